package com.talrevex.main.TalrevexServer;

import android.util.Base64;

import com.talrevex.main.Utility.Encryption;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;

public class ServerCommand {

  static final char STX = (char)2;
  static final char ACK =  (char)6;
  static final char ETX =  (char)3;
  private static final String EndDelimiter = "</Talrevex>";
  private static final String EndClientDelimiter = "</EthirisClient>\r\n";
  private static final byte[] EndStreaming = { 0, 0, 0, 0 };
  /**
   * Static, so a SetCharacterCoding call from any instance, including CreatePackagingForCmd,
   * changes the encoding of every later command and delimiter.
   */
  private static Charset cmdCharset;
  
  public static final String USASCII = "US-ASCII";
  public static final String ISO88591 = "ISO-8859-1";
  public static final String UTF8 = "UTF-8";
  public static final String UTF16BE = "UTF-16BE";
  public static final String UTF16LE = "UTF-16LE";
  public static final String UTF16 = "UTF-16";
  
	public String cmdString;
	
	public void CreateProduct(){
		cmdString = "";
	}
	public void AddProductIdentity(String cmdId){
		// Replaces anything already built, so the identity must be added first.
		cmdString = cmdId + STX;
	}
	public static void SetCharacterCoding(String coding){
		cmdCharset = Charset.forName(coding);
	}
	public void AddAttribute(String attr){
		cmdString += attr + ACK;
		
	}
	public void AddLastAttribute(String attr){
		cmdString += attr + ETX;
		
	}
	/**
	 * Each value is appended with a trailing semicolon: attr "Ids=" with {1, 2} adds "Ids=1;2;"
	 * plus ACK. A null element throws NullPointerException when it is unboxed.
	 */
	public void AddMultipleAttributeFromGenericNumbersArray(String attr, Integer[] values)	{
		for (int value : values)
			attr += String.format("%d;", value);
		cmdString += attr + ACK;
	}
	public void AddMultipleAttributeFromNumberCollection(String attr, Collection<Integer> list)	{
		for (int value : list) {
			attr += String.format("%d;", value);
		}
		cmdString +=  attr + ACK;
	}
	/**
	 * Pairs are written as key:value; in HashMap iteration order, which is not sorted; for
	 * example, "M=" with {3:"a"} adds "M=3:a;".
	 */
	public void AddMultipleAttributeFromDictonary(String attr, HashMap<Integer, String> dic)
	{
		for (int key : dic.keySet()) {
			String value = dic.get(key);
			attr += key + ":" + value + ";";
		}
		cmdString += attr + ACK;
	}
	public void AppendEndTag(){
		cmdString += ETX;
	}
	
	/**
	 * The text is encoded in cmdCharset, then converted to Base64 without line breaks, then
	 * appended after attr.
	 */
	public void AddEncodedAttribute(String attr, String encodStr) throws CharacterCodingException{
		ByteBuffer bb = cmdCharset.newEncoder().encode(CharBuffer.wrap(encodStr));
		byte[] bytearray = bb.array();
		String endcoded = Base64.encodeToString(bytearray, Base64.NO_WRAP);
		cmdString +=  attr + endcoded + ACK;
	}
	public void AddEncryptedAttribute(String attr, String encryptStr){
		String encrypted = Encryption.Encrypt(encryptStr);
		cmdString +=  attr + encrypted + ACK;
	}
	
	public void AddEncryptedAttribute(String attr, String encryptStr,String salt){
		
		String encrypted = Encryption.Encrypt(encryptStr,salt);
		cmdString +=  attr + encrypted + ACK;
	}

	
	public byte[] GetProduct() throws CharacterCodingException{
		ByteBuffer bb = cmdCharset.newEncoder().encode(CharBuffer.wrap(cmdString));
		return bb.array();
	}
	
	public static byte[] GetEndDelimiter() throws CharacterCodingException{
		ByteBuffer bb = cmdCharset.newEncoder().encode(CharBuffer.wrap(EndDelimiter));
		return bb.array();
	}
	public static byte[] GetEndClientDelimiter() throws CharacterCodingException{
		ByteBuffer bb = cmdCharset.newEncoder().encode(CharBuffer.wrap(EndClientDelimiter));
		return bb.array();
	}
	public static byte[] GetEndStreamDelimiter(){
		return EndStreaming;
	}
	public static String GetStringCommand(byte[] stringData) throws UnsupportedEncodingException{
		return new String(stringData,cmdCharset.displayName());
	}
	
	/**
	 * A non-static inner class: its methods write into the cmdString of the ServerCommand it was
	 * created from.
	 */
	public class ServerCmdQueuePackaging {
		String CmdIdentity;
		public boolean listenForResponse = false;
		HashMap<String,String> cdmArgs = new HashMap<String, String>();
	
		public void SetCmdIdentity(String cmd) {  CmdIdentity = cmd; }		
		public String GetCmdIdentity() { return CmdIdentity;}
		public void AddArgToCmd(String arg , String val){ cdmArgs.put(arg, val); }	
		/**
		 * Every value gets a trailing comma, so {4, 7} gives "4,7,".
		 */
		public void AddCommaSeparatedIntValuesToCmdArgs(String arg, int[] values) {
			int len = values.length;
			String joined = "";
				for (int i = 0; i < len; i++)
					joined += String.format("%d,", values[i]);
			cdmArgs.put(arg,joined);
		}
		
	/**
	 * Forces UTF-16LE for all commands, then writes the identity, one name=value attribute per
	 * argument in HashMap order, SessionID last, and finally ETX. The identity must be set
	 * beforehand, or the text "null" becomes the identity.
	 */
	public void CreatePackagingForCmd(String sessionId)
	{
		ServerCommand.SetCharacterCoding(ServerCommand.UTF16LE);
		AddProductIdentity(GetCmdIdentity());
		for (String argName : cdmArgs.keySet())
		{
			AddAttribute(argName+"=" + cdmArgs.get(argName));
			
		}
		AddAttribute("SessionID=" + sessionId);
		AppendEndTag();
	}
	
	public byte[] GetProductQueue() throws CharacterCodingException{
		return GetProduct();
	}
		
}


	
}
