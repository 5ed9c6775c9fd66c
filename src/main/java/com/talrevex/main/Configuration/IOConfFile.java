/*
 * Reads and writes the configuration text in app-private storage through one shared instance,
 * keeping the last text read in fileBody; reads come from either the current or the older file
 * name, and writes go only to the current one.
 */
package com.talrevex.main.Configuration;

import android.content.Context;

import com.talrevex.main.AppDelegate;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class IOConfFile {
	private String CONF_FILE_NAME = "Conf.txt";
	private String CONF_FILE_NAME_OLD = "conf_file";
	
	public String getFileBody() {
		return fileBody;
	}

	public void setFileBody(String fileBody) {
		this.fileBody = fileBody;
	}

	private String fileBody;
	
	protected IOConfFile(){}
	private static IOConfFile instance;
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static IOConfFile GetInstance()
	{
		if (instance==null){
			instance=new IOConfFile();
		}
		return instance;
	}
	public String ReadCollection() throws IOException
	{
		FileInputStream f = AppDelegate.getAppContext().
				openFileInput(this.CONF_FILE_NAME);
		// The buffer is sized from available() and the bytes are decoded with the platform default
		// charset.
		byte[] block = new byte[f.available()];
		f.read(block);
		fileBody = new String(block);
		f.close();
		// Replace the old demo server address with its host name
		int demoAddressIndex = fileBody.indexOf("203.0.113.10");
		// Only the first occurrence is replaced; the offset of 12 skips the length of the matched
		// address.
		if (demoAddressIndex > 0)
		{
			fileBody = fileBody.substring(0, demoAddressIndex) +
					"demo.server.example" + fileBody.substring(demoAddressIndex + 12);
		}
		return fileBody;		
	}
	
	public String ReadOldCollection() throws IOException
	{
		FileInputStream f = AppDelegate.getAppContext().
				openFileInput(this.CONF_FILE_NAME_OLD);
		byte[] block = new byte[f.available()];
		f.read(block);
		fileBody = new String(block);
		f.close();
		int demoAddressIndex = fileBody.indexOf("203.0.113.10");
		if (demoAddressIndex > 0)
		{
			fileBody = fileBody.substring(0, demoAddressIndex) +
					"demo.server.example" + fileBody.substring(demoAddressIndex + 12);
		}
		return fileBody;		
	}
	
	/**
	 * MODE_PRIVATE replaces any existing file contents instead of appending to them.
	 */
	public void SaveCollection(String aColl) throws IOException
	{
		FileOutputStream fos = AppDelegate.getAppContext().
				openFileOutput(CONF_FILE_NAME,Context.MODE_PRIVATE);
		fos.write(aColl.getBytes());
		fos.close();
	}

	
}
