/*
 * Process-wide registry of client sessions keyed by application name. newClient creates a
 * ClientInfo with a fresh ObserverBinder, or returns the one already registered. The lookup
 * methods go through getClient, which maps an empty name or the native default name to the master
 * controller's default app name before searching. Listener changes are passed to the client's
 * binder, and logout, removeClient and resetClients end sessions through ClientInfo.quitApp. All
 * access to the map is synchronized on the map itself.
 */
package com.landicorp.android.eptapi.service;

import android.text.TextUtils;

import com.landicorp.android.eptapi.listener.EventCode;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class ClientManager {
	final static Logger logger = Logger.getLogger(ClientManager.class) ;
	/**
	 * Eager singleton, created when the class loads.
	 */
	private final static ClientManager instance = new ClientManager() ;
	private Map<String, ClientInfo> clientList ;
	
	private ClientManager() {
		clientList = new HashMap<String, ClientInfo>() ;
	}
	
	public static ClientManager instance() {
		return instance ;
	}
	
	public boolean isLogin(String appName) {
		ClientInfo client = getClient(appName) ;
		// An unknown app counts as not logged in.
		return client == null ? false : client.isLogin() ;
	}
	
	public ClientInfo newClient(String appName) {
		synchronized (clientList) {
			// Uses appName exactly as given, without the default-name conversion that getClient
			// applies. A duplicate name returns the existing client and creates no new binder.
			if (clientList.containsKey(appName)) {
				logger.warn("newClient | appName: " + appName + " already exists!") ;
				return clientList.get(appName) ;
			} else {
				ObserverBinder appBinder = new ObserverBinder() ;
				ClientInfo client = new ClientInfo(appName, appBinder);
				clientList.put(appName, client);
				logger.debug("newClient | appName: " + appName + ", appBinder: " + appBinder);
				return client ;
			}
		}
	}
	
	public void removeClient(String appName) {
		synchronized (clientList) {
			if (clientList.containsKey(appName)) {
				// The client is removed from the map before quitApp runs, so lookups no longer
				// find it while it is being torn down.
				ClientInfo client = clientList.remove(appName) ;
				logger.debug("removeClient | appName: " + appName);
				client.quitApp();
			} else {
				logger.warn("removeClient | appName: " + appName + " not exists!") ;
			}
		}		
	}

	public void logout(String appName) {
		ClientInfo client = getClient(appName) ;
		// Acts only on a client that is logged in. The client stays registered with the same
		// binder afterwards, unlike removeClient.
		if (client != null && client.isLogin()) {
			client.quitApp();
			logger.debug("logout | appName: " + appName);
		} else {			
			logger.warn("logout | appName: " + appName + " is not login!") ;
		}
	}
	
	public void resetClients() {
		synchronized (clientList) {
			// Each registered client is told about the crash before its session ends. The entries
			// stay in the map.
			for (String appName : clientList.keySet()) {
				ClientInfo client = clientList.get(appName) ;
				if (client != null) {
					client.getAppBinder().notifySerivceCrash();
					client.quitApp();
					logger.debug("resetClients | appName: " + client.getPackageName());
				}
			}
		}		
	}
	
	public ClientInfo getClient(String appName){
		synchronized (clientList) {
			// Example: getClient("") or getClient("__DEFAULT_NATIVE_APP_NAME__") looks up the
			// default app name from MasterController instead.
			appName = convertAppNameIfNeeded(appName) ;
			if (clientList.containsKey(appName)) {
	            return clientList.get(appName) ;
			} else {
				logger.warn("getClient | appName: " + appName + " not found!") ;
				return null ;
			}
		}
	}
	
	public void installListener(String appName, RemoteListener listener) {
		ClientInfo client = getClient(appName) ;
		if (client != null) {
			ObserverBinder appBinder = client.getAppBinder();
			// A client with a null binder is skipped without a log line.
			if(appBinder != null) {   
				appBinder.installListener(listener);
				logger.debug("installListener | appName: " + appName);
			}
		} else {
			logger.warn("installListener | appName: " + appName + " not found!") ;
		}		
	}
	
	public void uninstallListener(String appName, RemoteListener listener) {
		ClientInfo client = getClient(appName) ;
		if (client != null) {
			ObserverBinder appBinder = client.getAppBinder();
			if(appBinder != null) {   
				appBinder.uninstallListener(listener);
				logger.debug("uninstallListener | appName: " + appName);
			}
		} else {
			logger.warn("uninstallListener | appName: " + appName + " not found!") ;
		}	
	}

	/**
	 * Uninstalls the listener from every client that holds it.
	 */
	public void uninstallListener(RemoteListener listener) {
		// Unlike the per-app overload, this does no name lookup and no logging.
		synchronized (clientList) {
			for (ClientInfo client : clientList.values()) {
				client.getAppBinder().uninstallListener(listener);
			}
		}
	}

	public void uninstallListeners(String appName, int eventId) {
		ClientInfo client = getClient(appName);
		if (client != null) {
			ObserverBinder appBinder = client.getAppBinder();
			if(appBinder != null) {   
				appBinder.uninstallListeners(eventId) ;
				logger.debug("uninstallListeners | appName: " + appName + ", eventId: " + EventCode.getDescription(eventId));
			}
		} else {
			logger.warn("uninstallListeners | appName: " + appName + ", eventId: " + EventCode.getDescription(eventId) + " not found!") ;
		}
	}
		
	
	public static String convertAppNameIfNeeded(String appName) {
		if (isNativeAppName(appName)) {
			return MasterController.getInstance().getDefaultAppName();
		} else {
			return appName;
		}
	}
	
	private static boolean isNativeAppName(String appName) {
		// The comparison ignores case, so any casing of the marker name counts as native.
		return TextUtils.isEmpty(appName) || "__default_native_app_name__".equalsIgnoreCase(appName);
	}

	
}
