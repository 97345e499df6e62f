/*
 * Wraps a DOM Document in a dynamic proxy so every call passes through invoke. Calls to
 * createTextNode go to the local method, which cleans the text with XMLUtil.removeInvalidChars
 * first; every other call is forwarded by reflection to the wrapped document.
 */
package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.mozilla.javascript.GlideInvocationHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Text;

@GlideScriptable(name="GlideDocument")
public class GlideDocument implements GlideInvocationHandler, ICharsetConstants{

	private Document fDocument;

	public GlideDocument(Document d){
		fDocument = d;
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		String name = method.getName();
		
		if("createTextNode".equals(name)){
			String text = null;
			// A null argument array or null first argument yields null text.
			if(args != null && args[0] != null)
				text = args[0].toString();
			return createTextNode(text);
		}
		
		try {
			return method.invoke(fDocument, args);
		} catch(Throwable t) {
			String msg = method.getName() + " - " + t.getMessage();
			Log.error(msg, t);
			return null;
		}
	}
	
	public Text createTextNode(String data) {
		return fDocument.createTextNode((XMLUtil.removeInvalidChars(data)));
	}
	
	
	public static Document getDocument(Document d) {
		GlideDocument gd = new GlideDocument(d);
		// The proxy implements only Document, so callers may cast it to that interface alone.
		Class[] proxyInterfaces = new Class[] { Document.class };
		return (Document) Proxy.newProxyInstance(
				Document.class.getClassLoader(), proxyInterfaces, gd);
	}
	
	public Class<?> getProxiedClass(Method m) {
		return Document.class;
	}

}
