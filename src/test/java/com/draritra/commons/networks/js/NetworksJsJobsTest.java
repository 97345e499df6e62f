/*
 * Registers the script-facing IP classes in a Rhino global scope and evaluates JavaScript that
 * creates addresses, lists, meta collections and a range wrapper. Each script returns a string
 * that the test checks. The scope from RhinoEnvironment.get is released in finally, so a failed
 * assertion still exits the environment.
 */
package com.draritra.commons.networks.js;

import static org.junit.jupiter.api.Assertions.*;

import com.draritra.commons.networks.IPRangeV4;
import com.glide.script.RhinoEnvironment;
import com.glide.script.RhinoUtils;
import com.glide.script.ScriptEvaluator;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Job C5: the IP classes defined in the script layer's global scope and used from JavaScript.
 */
class NetworksJsJobsTest {

	@Test
	void c5IpObjectsFromJavaScript() throws Exception {
		Scriptable global = RhinoEnvironment.get();
		try {
			// The classes are defined before the range object is constructed and before any script
			// names them.
			for (Class<? extends ScriptableObject> c : java.util.List.of(IPAddressV4.class, IPCollection.class, IPIterator.class,
					IPRangeV4DB.class, IPMetaCollectionDB.class))
				ScriptableObject.defineClass(global, c);
			global.put("range", global, RhinoUtils.get().construct("IPRangeV4",
					new Object[] { IPRangeV4.getIPRangeV4Instance("10.0.0.1-10.0.0.3") }));
			ScriptEvaluator se = new ScriptEvaluator();
			// IPAddressV4.get with an unparseable string gives null in script.
			assertEquals("10.1.2.3 A true null", se.evaluateString("var ip = IPAddressV4.get('10.1.2.3');"
					+ " ip.ip + ' ' + ip.getAddressClass() + ' ' + ip.isPrivateAddress() + ' ' + IPAddressV4.get('x')", false));
			// Adding nonsense returns false and leaves the size at 2. The iterator yields both
			// addresses, which are sorted before joining so the check does not rely on iteration
			// order.
			assertEquals("2 false true false | 10.0.0.9,10.1.2.3", se.evaluateString(
					"var list = IPCollection.newIPListCollection(); list.add('10.0.0.9'); list.add(ip);"
					+ " var meta = IPCollection.newIPMetaCollection(); meta.add(list);"
					+ " var seen = []; for (var it = meta.iterator(); it.hasNext() == true;) seen.push(it.next().getIP());"
					+ " list.size + ' ' + list.add('nonsense') + ' ' + meta.contains('10.0.0.9') + ' ' + meta.contains('10.0.0.2') + ' | ' + seen.sort().join()", false));
			// The XML of a meta collection holding one range has a first child named meta_coll.
			assertEquals("false 10.0.0.1-10.0.0.3 meta_coll", se.evaluateString(
					"var db = new IPMetaCollection(); db.add(range.getRange());"
					+ " db.isEmpty() + ' ' + range.getSummary() + ' ' + db.toXML().getDocumentElement().getFirstChild().getNodeName()", false));
			// A JavaScript array of Java ranges is converted to a Java list whose string form
			// lists both.
			assertEquals("[10.0.0.1-10.0.0.3, 10.0.0.1-10.0.0.3]", se.evaluateString("Packages.com.draritra.commons.networks.js"
					+ ".IPRangeV4DB.getListFromNativeArray([range.getRange(), range.getRange()]) + ''", false));
		} finally {
			RhinoEnvironment.exit();
		}
	}
}
