package com.draritra.commons.networks.js;

import com.draritra.commons.networks.DiscoveryRanges;
import com.draritra.commons.networks.IPCollection;
import com.draritra.commons.networks.IPMetaCollection;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;

/**
 * IPMetaCollectionDB is the Rhino version of IPMetaCollection. It exposes only a limited set of operations on the
 * wrapped collection to scripts.
 */
public class IPMetaCollectionDB extends ScriptableObject {

	private static final long serialVersionUID = -1L;
	private IPMetaCollection fIPCollection;  
	

	/**
	 * Scripts get an empty collection on every construction, because the arguments are ignored.
	 */
	public static IPMetaCollectionDB jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		return new IPMetaCollectionDB();
	}

	public IPMetaCollectionDB() {
		super();
		this.fIPCollection = new IPMetaCollection();
	}
	
	/**
	 * Takes Object because the stock engine defines no function with an IPCollection parameter;
	 * the script's (wrapped) collection is unwrapped here.
	 */
	public void jsFunction_add(Object collection) {
		if (fIPCollection == null) {
			fIPCollection = new IPMetaCollection();
        }
        fIPCollection.add((IPCollection) Context.jsToJava(collection, IPCollection.class));
	}
	
	public boolean jsFunction_isEmpty() {
		// Empty means no collections have been added.
		return fIPCollection.size() == 0;
	}
	
	public Document jsFunction_toXML() {
		return new DiscoveryRanges(fIPCollection).toXML();
	}
	
	public String jsFunction_getSummary() {
		return fIPCollection.getSummary();
	}
	
	/**
	 * Returns the wrapped collection itself, so changes made through it show up in this wrapper.
	 */
	public IPMetaCollection jsFunction_getIPCollection() {
		return this.fIPCollection;
	}

	@Override
	public String getClassName() {
		return IPMetaCollection.class.getSimpleName();
	}
}
