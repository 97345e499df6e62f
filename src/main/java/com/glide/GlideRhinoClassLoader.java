package com.glide;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

/**
 * Class loader for the Java packages scripts reach through <code>Packages</code>: a class that
 * has a proxy class registered (original name to proxy name) is loaded as its proxy.
 */
public class GlideRhinoClassLoader extends URLClassLoader {

	private Map fProxyClasses;

	public GlideRhinoClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	public void setProxyClasses(Map proxyClasses) {
		fProxyClasses = proxyClasses;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Object proxy = (fProxyClasses == null) ? null : fProxyClasses.get(name);
		if (proxy != null)
			name = (String) proxy;

		return super.loadClass(name, resolve);
	}
}
