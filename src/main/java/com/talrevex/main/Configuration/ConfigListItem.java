/*
 * Pairs a Name with an ID string; both start null.
 */
package com.talrevex.main.Configuration;

public class ConfigListItem {
	public String Name;
	public String ID;
	public ConfigListItem(){
		
	}
}
