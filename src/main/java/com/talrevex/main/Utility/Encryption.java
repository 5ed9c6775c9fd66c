/*
 * Encrypts a string with AES in CBC mode and returns Base64 text holding a two-byte header, the
 * random IV and the ciphertext. The key is a fixed 32-byte array with the pass key's UTF-8 bytes
 * added into its first positions.
 */
package com.talrevex.main.Utility;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

	public static String Encrypt(String value){
		return Encrypt(value, "");
	}
	
	public static String Encrypt(String value, String passKey) {
		try{
	        byte[] secondKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // placeholder key
	        byte[] secondKeyPassword = passKey.getBytes("UTF8");
	        
	        // Only the first 32 pass-key bytes count, and each sum is a byte addition that wraps
	        // past 127.
	        for (int index = 0; index < 32 && index < secondKeyPassword.length; ++index)
	            secondKey[index] += secondKeyPassword[index];
	        
	        
	        SecureRandom random = new SecureRandom();
	        // A fresh random 16-byte IV on each call makes equal inputs encrypt to different
	        // output.
	        random.setSeed(random.generateSeed(16));
	        
	        byte[] iV = new byte[16];	   
	        random.nextBytes(iV);
	        IvParameterSpec ivSpec = new IvParameterSpec( iV );
	        SecretKeySpec newSecretKeySpec = new SecretKeySpec(secondKey, "AES");
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
	        cipher.init(Cipher.ENCRYPT_MODE, newSecretKeySpec, ivSpec);
	        // UTF-16LE takes two bytes per char before PKCS7 padding.
	        byte[] encryptedBytes = cipher.doFinal(value.getBytes("UTF-16LE"));
	        
	        // Bytes 0 and 1 hold the header 2, 0, bytes 2 to 17 the IV, the rest the ciphertext:
	        // five chars give 10 bytes, padded to 16, so 34 bytes and 48 Base64 chars.
	        byte[] array = new byte[encryptedBytes.length + 18];
	        
	        array[0] = 2;
	        array[1] = 0;
	        
	        System.arraycopy( iV, 0, array, 2, 16 );
	        System.arraycopy( encryptedBytes, 0, array, 18, encryptedBytes.length );   
	        value = Base64.encodeToString(array, Base64.NO_WRAP);     
		}
		catch(Exception e){
			
		}
	        // On any exception the input string comes back unchanged.
	        return value;
	    }	

	
}
