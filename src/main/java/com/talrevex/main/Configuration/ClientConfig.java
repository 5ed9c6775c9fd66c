/*
 * Turns a parsed configuration XML document into the app's views, IO buttons and active server
 * list. Load rejects cluster documents and builds views and buttons from the first RootSection's
 * Views element. It then walks every TalrevexServer element twice: first to see whether any
 * entry's Address matches the configuration server's local IP, then to build servers, reusing the
 * configuration server for its matching entry and creating and connecting a new server for each
 * other entry. The active server list lives in the shared AppContext settings, so Close, Load and
 * LoadLegacy each clear it before filling it. LoadLegacy ignores any document and uses the
 * configuration server alone.
 */
package com.talrevex.main.Configuration;

import com.talrevex.main.AppContext;
import com.talrevex.main.AppDelegate;
import com.talrevex.main.TalrevexServer.EServer;
import com.talrevex.main.IO.IOButton;
import com.talrevex.main.IO.IOButtons;
import com.talrevex.main.R;
import com.talrevex.main.RootViews.Views;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClientConfig {
	/**
	 * Becomes true only when Load or LoadLegacy completes; Close resets it.
	 */
	public boolean mLoaded = false;
	Views mViews;
	IOButtons mButtons;
	String mError;

	public Views getmViews() {
		return mViews;
	}

	public IOButtons getmButtons() {
		return mButtons;
	}

	public String getError() {
		return mError;
	}

	/**
	 * Returns false with mError set for cluster configs or when there are no TalrevexServer
	 * entries. Returns false with no message when there is no configuration server or an entry
	 * fails to parse. Only success sets mLoaded.
	 */
	public boolean Load(Document doc) {
		// Close clears mError and the shared active server list, so an error message has to be
		// assigned after it, as at the error returns below.
		Close();
		mViews = new Views();
		mButtons = new IOButtons();
		// A document with any TalrevexCluster element is rejected before any server is touched.
		if (doc.getElementsByTagName("TalrevexCluster").getLength() > 0) {
			mError = AppDelegate.getAppContext().getString(
					R.string.ErrorFromConfigClusterNotSupported);
			return false;
		}
		NodeList rootSections = doc.getElementsByTagName("RootSection");
		if (rootSections.getLength() > 0) {
			Element rsElement = (Element) rootSections.item(0);
			NodeList viewsNodes = rsElement.getElementsByTagName("Views");
			// Without a Views element only simple views are set up and mButtons stays empty; with
			// no RootSection neither initializer runs.
			if (viewsNodes.getLength() > 0) {
				Element viewsElement = (Element) viewsNodes.item(0);
				mViews.InitializeWithXml(viewsElement);
				mButtons.InitializeWithXml(viewsElement);
			} else {
				mViews.InitializeSimple();
			}
		}
		NodeList nodeList = doc.getElementsByTagName("TalrevexServer");
		if (nodeList.getLength() < 1) {
			// This second Close nulls mViews and mButtons again, so callers get no partial views
			// with this error.
			Close();
			mError = AppDelegate.getAppContext().getString(
					R.string.ErrorFromConfigNoServer);
			return false;
		}
		AppContext appCont = AppContext.getInstance();
		EServer configServer = appCont.getmAppSettings().getmServers()
				.getmConfigurationServer();
		if (configServer == null) {
			return false;
		}
		AppContext.getInstance().getmAppSettings().getmServers()
				.ClearActiveServers();

		// Set to 1 when any entry's Address differs from, or equals, the configuration server's
		// local IP; together they decide the swap below, which runs only when entries exist and
		// none of them matches.
		int isInternal = 0;
		int matchesConfigServer = 0;
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element currentNode = (Element) nodeList.item(i);
			String IPAddress = currentNode.getAttribute("Address");
			String externalIPAddress = currentNode
					.getAttribute("ExternalAddress");
			if (!configServer.mESLocalIP.equals(IPAddress)) {
				isInternal |= 1;
			}
			if (configServer.mESLocalIP.equals(IPAddress)) {
				matchesConfigServer |= 1;

			}
			if (externalIPAddress != "") {
				if (configServer.mESExternalIP.equals(externalIPAddress)) {
				}
			}
		}

		boolean activeServerFound = false;
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element currentNode = (Element) nodeList.item(i);
			String IPAddress = currentNode.getAttribute("Address");
			String IPPort = currentNode.getAttribute("Port");
			String configID = currentNode.getAttribute("ConfigID");
			String externalIPAddress = currentNode
					.getAttribute("ExternalAddress");
			String externalIPPort = currentNode.getAttribute("ExternalPort");
			String talrevexDNS = currentNode.getAttribute("TalrevexDNS");
			// Missing external values fall back to the configuration server's local IP and its
			// local port offset by the entry index, e.g. local port 8000 gives "8002" for the
			// third entry; DOM getAttribute returns an empty string for an absent attribute.
			if (externalIPAddress.isEmpty()) {
				externalIPAddress = configServer.mESLocalIP;
				externalIPPort = String.valueOf(configServer.mESLocalPort + i);
			} else if (externalIPPort.isEmpty()) {
				externalIPPort = String.valueOf(configServer.mESLocalPort + i);
			}
			// An TalrevexDNS name replaces the external address and forces the external port to
			// "0".
			if (talrevexDNS.isEmpty())
				talrevexDNS = externalIPAddress;
			else
				externalIPPort = "0";

			try {
				// No server entry uses the configured address: reach the servers through their external addresses
				if (isInternal != 0 && matchesConfigServer == 0) {
					String swp = IPAddress;
					IPAddress = talrevexDNS;
					talrevexDNS = swp;
					swp = IPPort;
					IPPort = externalIPPort;
					externalIPPort = swp;

				}

				// && binds tighter than ||, so an entry counts as the configuration server when
				// both address and port match, or when its ConfigID matches whatever its address.
				if (configServer.mESLocalIP.equals(IPAddress)
						&& String.valueOf(configServer.mESLocalPort).equals(IPPort)
						|| configServer.getServerConfigID().equals(configID)) {

					PopulateServer(configServer, currentNode);
					// A missing or non-numeric ID or port throws here, is caught below and makes
					// Load return false, with any servers added so far still in the active list.
					configServer.mESClientID = Integer.parseInt(currentNode
							.getAttribute("ID"));
					configServer.mELocalName = currentNode.getAttribute("Name");
					configServer.mESLocalIP = IPAddress;
					configServer.mESLocalPort = Integer.parseInt(IPPort);
					// Without both an external host and port the configuration server's external
					// endpoint is cleared, while a new server keeps its defaults.
					if (!talrevexDNS.isEmpty() && !externalIPPort.isEmpty()) {
						configServer.mESExternalIP = talrevexDNS;
						configServer.mESExternalPort = Integer
								.parseInt(externalIPPort);
					} else {
						configServer.mESExternalIP = "";
						configServer.mESExternalPort = 0;
					}

					// parseBoolean gives true only for "true" in any letter case, so an absent
					// ClientSecurity attribute means false.
					configServer.setIsSecurityServer(Boolean
							.parseBoolean(currentNode
									.getAttribute("ClientSecurity")));
					appCont.getmAppSettings().getmServers()
							.AddActiveServer(configServer);

					activeServerFound = true;
				} else {
					// Other entries get a fresh server that carries the configuration server's
					// credentials; each one starts connecting here, while the configuration server
					// completes its connection only after the loop.
					EServer newServer = new EServer();
					newServer.mCurrentUsername = configServer.mCurrentUsername;
					newServer.mCurrentPassword = configServer.mCurrentPassword;
					PopulateServer(newServer, currentNode);
					newServer.mESLocalIP = IPAddress;
					newServer.mESLocalPort = Integer.parseInt(IPPort);
					newServer.mESClientID = Integer.parseInt(currentNode
							.getAttribute("ID"));
					newServer.mELocalName = currentNode.getAttribute("Name");
					newServer.mESName = newServer.mELocalName;
					if (!talrevexDNS.isEmpty() && !externalIPPort.isEmpty()) {
						newServer.mESExternalIP = talrevexDNS;
						newServer.mESExternalPort = Integer
								.parseInt(externalIPPort);
					}
					newServer.setIsConfigurationServer(false);
					newServer.setIsActiveServer(true);
					newServer.setIsSecurityServer(Boolean
							.parseBoolean(currentNode
									.getAttribute("ClientSecurity")));
					appCont.getmAppSettings().getmServers()
							.AddActiveServer(newServer);
					newServer.StartConnect();
				}
			} catch (Exception ex) {
				return false;
			}
		}
		mLoaded = true;
		// The configuration server is marked active only if some entry matched it, but it still
		// completes its connection and writes its configuration.
		configServer.setIsActiveServer(activeServerFound);
		configServer.CompleteConnection();
		configServer.WriteConfiguration();
		return true;
	}

	/**
	 * Loads cameras from the first Cameras child, then gives InitializeIO the variable IDs of the
	 * buttons mButtons holds for this entry's ID, in map iteration order; mButtons must already be
	 * set, as Load does first.
	 */
	private void PopulateServer(EServer aServer, Element currentNode) {
		NodeList camsNode = currentNode.getElementsByTagName("Cameras");
		if (camsNode.getLength() > 0) {
			Element cams = (Element) camsNode.item(0);
			aServer.getmCameras().InitializeCamInfosWithXml(cams);
		}
		ArrayList<Integer> buttons = new ArrayList<Integer>();
		Map<Integer, IOButton> theButtonCollection = mButtons
				.GetButtonsForServer(Integer.valueOf(currentNode
						.getAttribute("ID")));
		for (Map.Entry<Integer, IOButton> entry : theButtonCollection
				.entrySet()) {
			buttons.add(entry.getValue().getmVarID());
		}
		aServer.InitializeIO(buttons);
	}

	/**
	 * Needs no document: the configuration server becomes the only active server, marked as
	 * security server, with cameras set up from null XML and views taken from the server itself;
	 * mError is left unchanged.
	 */
	public void LoadLegacy() {
		mViews = null;
		mButtons = new IOButtons();
		AppContext appCont = AppContext.getInstance();
		appCont.getmAppSettings().getmServers().ClearActiveServers();
		EServer configurationServer = appCont.getmAppSettings().getmServers()
				.getmConfigurationServer();
		configurationServer.setIsActiveServer(true);
		configurationServer.setIsSecurityServer(true);
		configurationServer.getmCameras().InitializeCamInfosWithXml(null);
		appCont.getmAppSettings().getmServers()
				.AddActiveServer(configurationServer);
		configurationServer.CompleteConnection();
		mViews = configurationServer.getLegacyViews();
		mLoaded = true;
	}

	/**
	 * Resets the load state and empties the active server list kept in the shared AppContext
	 * settings.
	 */
	public void Close() {
		mLoaded = false;
		mError = "";
		mViews = null;
		mButtons = null;
		AppContext.getInstance().getmAppSettings().getmServers()
				.ClearActiveServers();
	}

}
