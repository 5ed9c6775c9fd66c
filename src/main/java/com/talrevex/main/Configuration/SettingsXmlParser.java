package com.talrevex.main.Configuration;

import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.RootViews.View;
import com.talrevex.main.RootViews.ViewItem;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Keeps the server list in an XML file read and written through IOConfFile. The root TalrevexMobile
 * holds TalrevexServers, whose ID attribute stores the highest server ID handed out. Its Server
 * children carry the attributes plus a Views child followed by a DynamicViews child.
 */
public class SettingsXmlParser {
	
	private static SettingsXmlParser instance;
	IOConfFile mIO;
	
	/**
	 * Creates the shared instance on first call. The constructor is public, so other instances
	 * with their own IOConfFile can still exist.
	 */
	public static SettingsXmlParser GetInstance(){
		if(instance == null){
			instance = new SettingsXmlParser();
		}
		return instance;
	}
	
	public SettingsXmlParser(){
		mIO = new IOConfFile();
	}
	
	/*
	 * populates the settings dictionary from the xml using the iofile class
	 * restores from old settings file if migrating from a previous version
	 * if no settings file is found at all a default is created
	 */
	public void ReadSettings(AppSettings settings){
		String xmlDataString = null;
		
		try {
			xmlDataString = mIO.ReadCollection();
		} catch (Exception e1) {
			// An empty file must exist before AddDemoServer, because its WriteSettings call reads
			// and parses that file to rebuild it.
			WriteSettingsZero();
			AddDemoServer(settings);
			
			try {
				// When no old-format file can be read, xmlDataString stays null, parsing below
				// fails and is caught, and settings keeps only the servers added in memory above.
				xmlDataString = mIO.ReadOldCollection();
				MergeOldSettings(settings, xmlDataString);
			} catch (Exception e) {

			}
			e1.printStackTrace();
		}
		
		Document xmlDoc = null;
		try {
			xmlDoc = ConvertStringToDoc(xmlDataString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(xmlDoc != null){
			/* For each TalrevexServers node */
			NodeList servers = xmlDoc.getElementsByTagName("TalrevexServers");
			
			for (int s = 0; s < servers.getLength(); s++){
				Element talrevexServers = (Element) servers.item(s);
				String maxID = talrevexServers.getAttribute("ID");
				
				// Each TalrevexServers node needs a numeric ID attribute; a missing one reads as ""
				// and parseInt throws. WriteSettingsZero always writes "0".
				settings.mServers.MaxID = Integer.parseInt(maxID);
				settings.mServers.AddServerWithXml(talrevexServers);	
				
			}
		}
	}
	
	/*
	 * Initializes the legacy views of the server from the Views child of its server node
	 */
	public EServer RetainViews(EServer server,Element eServerNode){
		boolean foundViews = false;
		Element viewNode = null;
		
		// The Views child is used, which WriteSettings writes first; text between the elements
		// (line breaks, indentation) is passed over.
		NodeList views = eServerNode.getElementsByTagName("Views");
		if(views.getLength() > 0){
			foundViews = true;
			viewNode = (Element)views.item(0);
		}
		
		if(foundViews)
			server.getLegacyViews().InitializeWithXml(viewNode);
		
		return server;
	}
	
	/*
	 * Writes the current server entries to the settings file
	 */
	public void WriteSettings(AppSettings settings){
		Document xmlDoc = null;
		String xmlDataString = null;
		
		try {
			xmlDataString = mIO.ReadCollection();
		} catch (Exception e) {
			// xmlDataString stays null after this, so parsing fails and this call saves nothing.
			// The next call finds the empty file.
			WriteSettingsZero();
			e.printStackTrace();
		}
		try {
			xmlDoc = ConvertStringToDoc(xmlDataString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(xmlDoc != null){
			/* For each TalrevexServers node */
			NodeList servers = xmlDoc.getElementsByTagName("TalrevexServers");
			
			/*
			 Repopulate each node with the values from its associated server entry in the EServes dictionary
			 */
			for (int s = 0; s < servers.getLength(); s++){
				Element talrevexServers = (Element) servers.item(s);
				
				/*
				 We remove every child node in TalrevexServers. Child nodes are fetched with talrevexServers.getFirstChild()
				 */
				for(int c = 0, ie = talrevexServers.getChildNodes().getLength(); c < ie; c++){
					talrevexServers.removeChild(talrevexServers.getFirstChild());
				}
				
				// Server nodes are rebuilt entirely from the in-memory dictionary, in its key
				// iteration order. Anything only present in the file is dropped.
				for (Integer eServerID : settings.mServers.getmEServerDictionary().keySet()) {
					EServer server = settings.mServers.getmEServerDictionary().get(eServerID);
					
					Attr id = xmlDoc.createAttribute("ID");
					id.setValue(String.format("%d", server.mESID));
					Attr name = xmlDoc.createAttribute("Name");
					name.setValue(server.mESName);
					Attr displayIP = xmlDoc.createAttribute("DisplayIP");
					displayIP.setValue(server.mESDisplayIP);
					Attr displayPort = xmlDoc.createAttribute("DisplayPort");
					displayPort.setValue(String.format("%d", server.mESDisplayPort));
					Attr ip = xmlDoc.createAttribute("IP");
					ip.setValue(server.mESLocalIP);
					Attr port = xmlDoc.createAttribute("Port");
					port.setValue(String.format("%d", server.mESLocalPort));
					Attr UseES = xmlDoc.createAttribute("UseEAS");
					// Booleans are written as "true"/"false", unlike the camera flags in
					// CreateViewElement, which use "True"/"False".
					UseES.setValue(server.mESUseEAS.toString());
					Attr ExternalIP = xmlDoc.createAttribute("ExternalIP");
					ExternalIP.setValue(server.mESExternalIP);
					Attr ExternalPort = xmlDoc.createAttribute("ExternalPort");
					ExternalPort.setValue(String.format("%d", server.mESExternalPort));
					Attr UseExternal = xmlDoc.createAttribute("UseExternal");
					UseExternal.setValue(server.mUsingExternal.toString());
				    Attr ClientConfigID = xmlDoc.createAttribute("ClientConfigID");
				    ClientConfigID.setValue(server.mClientConfigID);
				    
				    Attr StoredUsername;
				    // A null username or password leaves the attribute out, rather than writing an
				    // empty one.
				    if(server.mStoredUsername != null){
				    	StoredUsername = xmlDoc.createAttribute("StoredUsername");
				    	StoredUsername.setValue(server.mStoredUsername);
				    }else
				    	StoredUsername = null;
				    
				    Attr StoredPassword;
				    if(server.mStoredPassword != null){
				    	StoredPassword = xmlDoc.createAttribute("StoredPassword");
				    	StoredPassword.setValue(server.mStoredPassword);
				    }else
				    	StoredPassword = null;
				    
					Attr RememberLogin = xmlDoc.createAttribute("RememberLogin");
			    	RememberLogin.setValue(server.mRememberLogin.toString());
			    	Attr UseSSL = xmlDoc.createAttribute("UseSSL");
			    	UseSSL.setValue(server.mUsesSSL.toString());
			    	
				    Element talrevexServer = xmlDoc.createElement("Server");
				    talrevexServer.setAttributeNode(id);
				    talrevexServer.setAttributeNode(name);
				    talrevexServer.setAttributeNode(displayIP);
				    talrevexServer.setAttributeNode(displayPort);
				    talrevexServer.setAttributeNode(ip);
				    talrevexServer.setAttributeNode(port);
				    talrevexServer.setAttributeNode(UseES);
				    talrevexServer.setAttributeNode(ExternalIP);
				    talrevexServer.setAttributeNode(ExternalPort);
				    talrevexServer.setAttributeNode(UseExternal);
				    talrevexServer.setAttributeNode(ClientConfigID);
				    if(StoredUsername != null)
				    	talrevexServer.setAttributeNode(StoredUsername);
				    if(StoredPassword != null)
				    	talrevexServer.setAttributeNode(StoredPassword);
				    talrevexServer.setAttributeNode(RememberLogin);
				    talrevexServer.setAttributeNode(UseSSL);
				    
				    // Views is appended before DynamicViews, which keeps it the first child that
				    // RetainViews reads.
				    this.AppendViewsForServer(xmlDoc, talrevexServer, server);
				    talrevexServers.appendChild(talrevexServer);
				}
				
				// The old ID attribute is replaced by the current MaxID, e.g. 3 after three
				// servers were added to an empty file.
				talrevexServers.removeAttribute("ID");
				Attr maxID = xmlDoc.createAttribute("ID");
				maxID.setValue("" +String.format("%d",settings.mServers.MaxID));
				talrevexServers.setAttributeNode(maxID);
			}
			try {
				mIO.SaveCollection(ConvertXmlDocToString(xmlDoc));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	/*
	 * Creates an empty settings xml file
	 */
	public void WriteSettingsZero(){
		// Overwrites any existing file with a root holding an empty TalrevexServers node whose ID
		// is 0.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		try {
			docBuilder = dbFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element talrevexMobile = doc.createElement("TalrevexMobile");
			Element talrevexServers = doc.createElement("TalrevexServers");
			talrevexServers.setAttribute("ID", "0");
			talrevexMobile.appendChild(talrevexServers);
			doc.appendChild(talrevexMobile);
			
			mIO.SaveCollection(ConvertXmlDocToString(doc));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Imports lowercase "server" nodes with name, ip and port attributes. A non-numeric or missing
	 * port throws out of this method before the final save, leaving only the servers added so far
	 * in memory.
	 */
	private void MergeOldSettings(AppSettings settings, String oldSettings){
		Document xmlDoc = null;
		
		try {
			xmlDoc = ConvertStringToDoc(oldSettings);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(xmlDoc != null){
			/* For each server node of the old settings file */
			NodeList servers = xmlDoc.getElementsByTagName("server");
			
			for (int s = 0; s < servers.getLength(); s++){
				Element eXML = (Element) servers.item(s);
				
				String name = eXML.getAttribute("name");
				String ip = eXML.getAttribute("ip");
				String port = eXML.getAttribute("port");
				
				EServer server = new EServer();
				server.mESName = name;
				server.mESLocalIP = ip;
				server.mESLocalPort = Integer.parseInt(port);
				server.mESDisplayIP = ip;
				server.mESDisplayPort = server.mESLocalPort;
				server.PopulateViewsLeaf();
				// Distinct IDs rely on AddServer raising MaxID after each server.
				server.mESID = settings.mServers.MaxID+1;
				server.setmParent(settings.mServers);
				settings.mServers.AddServer(server,server.mESID);
			}
			// The imported servers are saved in one write after the loop.
			settings.WriteSettings();
		}
	}
	
	/**
	 * Adds the demo entry with the next ID and saves it to the file at once.
	 */
	public void AddDemoServer(AppSettings settings){
		EServer server = new EServer();
		server.mESName = "Talrevex Demo";
		server.mESLocalIP = "demo.cameraserver.example";
		server.mESLocalPort = 1235;
		server.mESDisplayIP = server.mESLocalIP;
		server.mESDisplayPort = server.mESLocalPort;
		server.mESID = settings.mServers.MaxID+1;
		server.setmParent(settings.mServers);
		settings.mServers.AddServer(server,server.mESID);
		settings.WriteSettings();
	}
	
	
	
	/*
	 * Converts the passed document to an xml string for storage
	 */
	private String ConvertXmlDocToString(Document xmlDoc){
		try{
			DOMSource domSource = new DOMSource(xmlDoc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer(); 
			transformer.transform(domSource, result);
			return writer.toString();
		}catch(TransformerException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	/**
	 * Throws on a null string or malformed XML. Callers catch this and treat the document as
	 * absent.
	 */
	private Document ConvertStringToDoc(String xmlStr) throws Exception{
		DocumentBuilder builder;  
	    
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        builder = factory.newDocumentBuilder();
	        StringReader  reader   =    new StringReader(xmlStr);
	        InputSource   xmlInputSource = new InputSource(reader);
	        Document parsedDocument   =   builder.parse(xmlInputSource);
	        reader.close();
	        // Merges adjacent text nodes so the tree matches what a fresh parse of the saved
	        // output gives.
	        parsedDocument.getDocumentElement().normalize();
	        return parsedDocument;
	}
	/*
	 * populates a document object with the passed view,
	 * used to write out the views for a server
	 */
	private Element CreateViewElement(Document xmlDoc, View view){
		// Builds View > ViewItems > ViewItem > Camera. Numbers are written with %d and camera
		// flags as "True"/"False".
		Element talrevexView = xmlDoc.createElement("View");
	    talrevexView.setAttribute("Type", "View");
	    talrevexView.setAttribute("Name", view.getmName());
	    talrevexView.setAttribute("Rows", String.format("%d",view.getmRows()));
	    talrevexView.setAttribute("Cols", String.format("%d",view.getmCols()));
	    talrevexView.setAttribute("ID", String.format("%d",view.getmID()));
	    
	    Element viewItems = xmlDoc.createElement("ViewItems");
	    
	    for(ViewItem item : view.getmViewItems().getmViewItemCollection()){
	        Element viewItem = xmlDoc.createElement("ViewItem");
	    	viewItem.setAttribute("Row", String.format("%d",item.getmRow()));
	       	viewItem.setAttribute("Col", String.format("%d",item.getmCol()));
	       	viewItem.setAttribute("Height", String.format("%d",item.getmHeight()));
	      	viewItem.setAttribute("Width", String.format("%d",item.getmWidth()));
	      	viewItem.setAttribute("ID", String.format("%d",item.getmID()));
           	
           	Element camera = xmlDoc.createElement("Camera");
           	
           	String showCameraName;
           	if(item.getmCameraItem().isShowCameraName() == true)
           		showCameraName = "True";
           	else
           		showCameraName = "False";
           	
           	String showCross;
           	if(item.getmCameraItem().isShowCross() == true)
           		showCross = "True";
           	else
           		showCross = "False";
           	
           	camera.setAttribute("ShowCameraName", showCameraName);
           	camera.setAttribute("ShowCross", showCross);
           	camera.setAttribute("CameraRefID", String.format("%d",item.getmCameraItem().getmCameraRefID()));
           	viewItem.appendChild(camera);
           	
           	viewItems.appendChild(viewItem);
	    }
	    talrevexView.appendChild(viewItems);
        return talrevexView;
	}
	
	/*
	 * Appends all views for a given server to the body of a server node
	 */
	private Element AppendViewsForServer(Document xmlDoc, Element talrevexServer, EServer server){
		
		Element views = xmlDoc.createElement("Views");
		for(Integer viewId : server.getLegacyViews().getmViewCollection().keySet()){
			View view = server.getLegacyViews().getmViewCollection().get(viewId);
			Element viewEl = CreateViewElement(xmlDoc, view);
			views.appendChild(viewEl);
		 }
		talrevexServer.appendChild(views);
		
		Element dynamicViews = xmlDoc.createElement("DynamicViews");
		for (String configID : server.GetDynamicViewKeys()){
			View view = server.GetDynamicView(configID);
			Element viewEl = CreateViewElement(xmlDoc, view);
			// Only dynamic views carry configID, which is the key they are stored under on the
			// server.
			viewEl.setAttribute("configID", configID);
			dynamicViews.appendChild(viewEl);
		}
		talrevexServer.appendChild(dynamicViews);
        return talrevexServer;
	}

	/**
	 * Replaces the child nodes (Views and DynamicViews) of every Server node whose ID matches
	 * server.mESID with the server's current views, keeps its attributes, then saves the file.
	 * Nothing is saved when the file cannot be read.
	 */
	public void SaveCurrentView(String description, EServer server) {
		Document xmlDoc = null;
		String xmlDataString = null;
		
		try {
			xmlDataString = mIO.ReadCollection();
		} catch (Exception e) {
			WriteSettingsZero();
			e.printStackTrace();
		}
		
		try {
			xmlDoc = ConvertStringToDoc(xmlDataString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(xmlDoc != null){
			/* For each Server node */
			NodeList Eservers = xmlDoc.getElementsByTagName("Server");
			for (int s = 0; s < Eservers.getLength(); s++){
				Element talrevexServer = (Element) Eservers.item(s);
				String ServerID = talrevexServer.getAttribute("ID");
				
				if(ServerID.equals(String.format("%d", server.mESID))){
					/*
					 We remove every child node of the matching Server node. Child nodes are fetched with talrevexServer.getFirstChild()
					 */
					for(int c = 0, ie = talrevexServer.getChildNodes().getLength(); c < ie; c++){
						talrevexServer.removeChild(talrevexServer.getFirstChild());
					}
					this.AppendViewsForServer(xmlDoc, talrevexServer, server);
				}
			}
			
			try {
				mIO.SaveCollection(ConvertXmlDocToString(xmlDoc));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Reloads the legacy views of the matching Server node from the file into server. Nothing is
	 * written back.
	 */
	public void RestoreCurrentView(String description, EServer server){
		Document xmlDoc = null;
		String xmlDataString = null;
		
		try {
			xmlDataString = mIO.ReadCollection();
		} catch (Exception e) {
			WriteSettingsZero();
			e.printStackTrace();
		}
		
		try {
			xmlDoc = ConvertStringToDoc(xmlDataString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(xmlDoc != null){
			/* For each Server node, restore the views of the matching one */
			NodeList Eservers = xmlDoc.getElementsByTagName("Server");
			for (int s = 0; s < Eservers.getLength(); s++){
				Element talrevexServer = (Element) Eservers.item(s);
				
				String ServerID = talrevexServer.getAttribute("ID");
				
				if(ServerID.equals(String.format("%d", server.mESID))){
					RetainViews(server, talrevexServer);
				}
			}
		}
	}
}
