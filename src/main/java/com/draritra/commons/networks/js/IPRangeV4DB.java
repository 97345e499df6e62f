/*
 * Wraps one IPRangeV4 as a Rhino scriptable object, so scripts can get its XML form, a summary
 * string or the range itself. Only jsConstructor sets the range; the public no-argument
 * constructor leaves it unset, so the script-facing methods rely on the object having been made
 * through jsConstructor.
 */
package com.draritra.commons.networks.js;

import com.glide.script.RhinoHelper;
import com.draritra.commons.networks.DiscoveryRanges;
import com.draritra.commons.networks.IPRangeV4;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;

/**
 * IPRangeV4DB is the Rhino version of IPRangeV4. It exposes only a limited set of operations on the wrapped
 * range to scripts.
 */
public class IPRangeV4DB extends ScriptableObject {

	private static final long serialVersionUID = -4678531325200415158L;
	private IPRangeV4 fRange;

	/**
	 * Only the first argument is used, and it must already be an IPRangeV4; a null or empty
	 * argument array, or any other first argument, raises IllegalArgumentException.
	 */
	public static IPRangeV4DB jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		if (args == null || args.length == 0) {
			throw new IllegalArgumentException("Must have at least one argument");
		}
		Object arg = args[0];
		IPRangeV4DB result = new IPRangeV4DB();
		if (arg instanceof IPRangeV4) {
			result.fRange = (IPRangeV4) arg;
		} else {
			throw new IllegalArgumentException("Argument must be IPRangeV4 instance");
		}
		return result;
	}

	/**
	 * Each element that RhinoHelper returns from the script array is cast to IPRangeV4, so a
	 * non-range element raises ClassCastException.
	 */
	public static List<IPRangeV4> getListFromNativeArray(NativeArray na) {
		List<Object> nativeObjs = RhinoHelper.getListFromRhino(na, false, false);
		
		List<IPRangeV4> ranges = new ArrayList<>();
		for (Object obj : nativeObjs) {
			ranges.add((IPRangeV4) obj);
		}
		return ranges;
	}
	
	public IPRangeV4DB() {
		super();
	}


	@Override
	public String getClassName() {
		// Scripts see this object under the wrapped type's simple name.
		return IPRangeV4.class.getSimpleName();
	}

	public Document jsFunction_toXML() {
		return new DiscoveryRanges(fRange).toXML();
	}

	public String jsFunction_getSummary() {
		return fRange.toString();
	}
	
	public IPRangeV4 jsFunction_getRange() {
		return this.fRange;
	}
}
