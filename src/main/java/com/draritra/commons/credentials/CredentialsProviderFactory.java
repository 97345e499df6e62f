/*
 * Holds static state for getting a credentials provider and for telling listeners when credentials
 * reload. When a config provider is set, it supplies the provider, and its reload events reach
 * this class through MyEventListener. Otherwise the provider set directly is returned, and setting
 * that provider fires a reload itself. onCredentialsReload passes each event on to every
 * registered listener.
 */
package com.draritra.commons.credentials;

import com.glide.util.ClassUtil;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;

import java.util.ArrayList;
import java.util.List;

public class CredentialsProviderFactory {

	private static ICredentialsConfigProvider fConfigProvider = null;
	private static ICredentialsProvider fCredentialsProvider = null;
	
	private static class MyEventListener implements ICredentialEventListener {
		@Override
		public void onReload() {
			onCredentialsReload();
		}
	}
	
	private static List<ICredentialEventListener> fListeners = new ArrayList<ICredentialEventListener>();
	
	public static ICredentialsProvider getCredentialsProvider() {
		// The config provider wins whenever one is set; with neither provider set, null is
		// returned.
		if (fConfigProvider != null)
			return fConfigProvider.getCredentialsProvider();
		
		return fCredentialsProvider;
	}
	
	public static void setCredentialsProviderClassname(String classname) {
		ClassLoader cl = CredentialsProviderFactory.class.getClassLoader();
		setCredentialsProvider(ClassUtil.newInstance(cl, classname, ICredentialsProvider.class, null, null, null));
	}
	
	public static void setCredentialsProvider(ICredentialsProvider p) {
		if (fConfigProvider != null)
			throw new IllegalStateException("Only set the credentials provider directly when the config provider doesn't exist, as in a test.");
		
		fCredentialsProvider = p;
		// init runs before listeners are told, so they see a ready provider; a null argument
		// throws NullPointerException here.
		fCredentialsProvider.init();
		onCredentialsReload();
	}
	
	public static void setCredentialsConfigProvider(ICredentialsConfigProvider configProvider) {
		fConfigProvider = configProvider;
		fConfigProvider.registerListener(new MyEventListener());
	}
	
	public static void registerListener(ICredentialEventListener listener) {
		synchronized(fListeners) {
			fListeners.add(listener);
		}
	}
	
	private static void onCredentialsReload() {
		List<ICredentialEventListener> listeners;
		synchronized(fListeners) {
			// The list is copied under the lock and the listeners are called outside it, so one
			// may register another listener during onReload without blocking or altering the list
			// being iterated.
			listeners = new ArrayList<ICredentialEventListener>(fListeners);
		}
		
		for (ICredentialEventListener listener : listeners) {
			listener.onReload();
		}
	}
	
	public interface ICredentialEventListener {
		public void onReload();
	}
}
