/*
 * Tests the LDAP layer against two live directory servers through small subclasses of its abstract
 * classes, which read their configuration from in-memory maps exposed as IGlideRecord by a dynamic
 * proxy. Each TConfig registers itself by id in CONFIGS, and the TLdap instances the layer creates
 * look it up there. seed builds a fresh subtree of people before each server test. The tests cover
 * range splitting, paged search, DN lookup with an XML mapping, sample data, error codes 49 and
 * 32, and a listen cycle that hands a changed DN to a blocking queue through the queue and
 * transform subclasses.
 */
package com.glide.sys.ldap;

import static org.junit.jupiter.api.Assertions.*;

import com.glide.util.GlideProperties;
import com.glide.util.IGlideRecord;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.*;
import javax.naming.directory.*;
import javax.naming.ldap.InitialLdapContext;

import org.junit.jupiter.api.Test;

/**
 * S6 against slapd (ldap://127.0.0.1:3890/, see .ci/run), S7 against 389-ds with persistent search
 * (ldap://127.0.0.1:3891/). The classes below subclass the abstract LDAP layer as a caller does.
 */
class LdapJobsTest {
	/**
	 * Both server URLs can be overridden with system properties. Otherwise they default to the
	 * local ports named in the class comment.
	 */
	static final String URL = System.getProperty("ldap.test.url", "ldap://127.0.0.1:3890/");
	static final String PS_URL = System.getProperty("ldap.psearch.url", "ldap://127.0.0.1:3891/");
	/**
	 * Filled by the TConfig constructor and read by TLdap.getLDAPConfig. Entries are never
	 * removed, so a later config with the same id replaces the earlier one.
	 */
	static final Map<String, TConfig> CONFIGS = new HashMap<>();

	/** In-memory rows read through IGlideRecord; a config row is read in place, OU rows are iterated. */
	@SafeVarargs
	static IGlideRecord rows(boolean iterate, Map<String, String>... rows) {
		// The cursor lives in a one-element array so that the lambda can change it. An iterated
		// record starts at -1, so the first next() moves to row 0. A record read in place starts
		// at 0 and needs no next(). For example, rows(true, r1, r2) answers next() with true,
		// true, then false.
		int[] at = { iterate ? -1 : 0 };
		return (IGlideRecord) Proxy.newProxyInstance(IGlideRecord.class.getClassLoader(), new Class<?>[] { IGlideRecord.class },
				(p, m, a) -> {
					// The proxy dispatches on the method name alone. Any method not listed here
					// throws UnsupportedOperationException, so an unexpected call by the layer
					// fails at once.
					switch (m.getName()) {
					case "next": return ++at[0] < rows.length;
					case "getValue": return rows[at[0]].get(a[0]);
					// Only the exact string "true" reads as true. getIntValue reads an absent
					// field as 0.
					case "getBooleanValue": return "true".equals(rows[at[0]].get(a[0]));
					case "getIntValue": return Integer.parseInt(rows[at[0]].getOrDefault(a[0], "0"));
					default: throw new UnsupportedOperationException(m.getName());
					}
				});
	}

	static class TConfig extends AbstractLDAPConfig {
		final Map<String, String>[] fOURows;

		@SafeVarargs
		TConfig(String id, Map<String, String> row, Map<String, String>... ous) {
			// These are the abstract config's own fields, set directly. The instance also
			// registers itself in CONFIGS so that LDAP objects can resolve it by id.
			fID = id;
			fConfig = rows(false, row);
			fActive = true;
			fOURows = ous;
			CONFIGS.put(id, this);
		}

		public AbstractLDAP getLDAP() {
			// Each call returns a new TLdap bound to this config.
			TLdap l = new TLdap();
			l.setConfig(this);
			return l;
		}

		protected AbstractLDAPMapping getLDAPMapping() {
			return new TMapping();
		}

		public AbstractLDAPTarget getTarget(String table, String rdn) {
			// The target is chosen by comparing each OU row's "ou" value with the requested RDN.
			// When no row matches, the result is null.
			for (Map<String, String> ou : fOURows)
				if (ou.get("ou").equals(rdn))
					return new TTarget(this, ou);
			return null;
		}

		protected void getOURecords() {
			// The OU rows are exposed as an iterated record, so the caller must call next() before
			// reading the first row.
			fOU = rows(true, fOURows);
		}
	}

	static class TLdap extends AbstractLDAP {
		protected AbstractLDAPResult getLDAPResult() {
			return new TResult(this, null, null);
		}

		protected AbstractLDAPMapping getLDAPMapping(String id) {
			TMapping m = new TMapping();
			m.setID(id);
			return m;
		}

		protected AbstractLDAPConfig getLDAPConfig(String id) {
			// Resolves a config by the id it registered under, or returns null if no TConfig with
			// that id was built.
			return CONFIGS.get(id);
		}
	}

	static class TResult extends AbstractLDAPResult {
		TResult(AbstractLDAP l, InitialLdapContext ctx, NamingEnumeration answer) {
			super(l, ctx, answer);
		}

		protected AbstractLDAP getLDAP() {
			return new TLdap();
		}
	}

	static class TMapping extends AbstractLDAPMapping {
		protected void load() {
			fMapping = loadXML();
		}
	}

	static class TTarget extends AbstractLDAPTarget {
		TTarget(AbstractLDAPConfig c, Map<String, String> row) {
			fConfig = c;
			fTarget = rows(false, row);
			// The target gets its own fresh TLdap from the config.
			fLDAP = c.getLDAP();
		}

		protected AbstractLDAPMapping getLDAPMapping() {
			return new TMapping();
		}
	}

	static class TQueue extends AbstractLDAPTransformQueue {
		final BlockingQueue<HashMap> fOut;

		TQueue(BlockingQueue<HashMap> out) {
			fOut = out;
		}

		/**
		 * Hands the batch straight to the output queue on the calling thread, while transform
		 * hands it over from a separate thread.
		 */
		protected void transformAndWait() {
			fOut.add(fRecords);
		}

		protected void transform() {
			TTransform t = new TTransform(fOut);
			t.setList(fRecords);
			t.setSemaphore(fSemaphore);
			// The thread name carries the server id, and the shared semaphore is passed in before
			// the thread starts.
			t.startThread("ldap.transform-" + fServerID);
		}
	}

	static class TTransform extends AbstractLDAPListenTransform {
		final BlockingQueue<HashMap> fOut;

		TTransform(BlockingQueue<HashMap> out) {
			fOut = out;
		}

		public void run() {
			// The semaphore is taken before the batch is queued and released in finally, so the
			// permit is returned even if add throws.
			allocateSemaphore();
			try {
				fOut.add(fList);
			} finally {
				releaseSemaphore();
			}
		}
	}

	static class TCycle extends AbstractLDAPListenCycle {
		/**
		 * Synchronized because the listener thread writes these entries while the test thread
		 * polls them.
		 */
		final Map<String, String> fStatus = Collections.synchronizedMap(new HashMap<>());

		TCycle(String sid, String threadName, AbstractLDAPTransformQueue queue) {
			super(sid, threadName);
			fTransformQueue = queue;
		}

		/**
		 * The level is dropped and only name to message is kept. The S7 test reads the "<thread
		 * name>.last_change" entry from here.
		 */
		protected void setGlideStatus(String name, String message, String level) {
			fStatus.put(name, message);
		}

		protected void deleteGlideStatus(String name) {
			fStatus.remove(name);
		}

		/**
		 * Always false, so the listen cycle never waits on a pause.
		 */
		protected boolean isSystemPaused() {
			return false;
		}

		protected AbstractLDAPResult getLDAPResult(AbstractLDAP l, InitialLdapContext ctx, NamingEnumeration answer) {
			return new TResult(l, ctx, answer);
		}

		protected AbstractLDAP getLDAP() {
			return new TLdap();
		}

		protected void setConfig() {
			// The cycle's config is taken from the LDAP object it already holds.
			fConfig = fLdap.getConfig();
		}
	}

	static Map<String, String> server(String url, String dn, String pwd, String rdn) {
		// Returns a mutable copy, and both "name" and "rdn" are set to the RDN argument. The
		// timeouts are small numbers (read timeout 3, listen interval 1) so that the S7 test
		// settles within its polling window.
		return new HashMap<>(Map.of("name", rdn, "server_url", url, "dn", dn, "password", pwd, "rdn", rdn, "paging", "true",
				"vendor", "openldap", "read_timeout", "3", "listen_interval", "1"));
	}

	static Map<String, String> ou(String ou) {
		// The sys_id "target-" + ou is the key the S7 test expects in a batch, for example
		// "target-ou=people".
		return Map.of("sys_id", "target-" + ou, "ou", ou, "active", "true", "filter", "(objectClass=inetOrgPerson)", "query_field", "uid");
	}

	/** Removes the subtree at base if there, then adds base, ou=people, a role and count people (every third a contractor). */
	static DirContext seed(String url, String dn, String pwd, String base, int count) throws NamingException {
		// Simple bind with the given DN and password through the JNDI LDAP context factory.
		Hashtable<String, String> env = new Hashtable<>(Map.of(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory",
				Context.PROVIDER_URL, url, Context.SECURITY_PRINCIPAL, dn, Context.SECURITY_CREDENTIALS, pwd));
		DirContext c = new InitialDirContext(env);
		// Dropping first lets a rerun start from an empty subtree.
		drop(c, base);
		// The substring from index 3 up to the first comma is the value of the first RDN, for
		// example "ou=s6,dc=example,dc=com" gives "s6". This assumes the base starts with a
		// three-character prefix such as "ou=".
		c.createSubcontext(base, attrs("organizationalUnit", "ou", base.substring(3, base.indexOf(','))));
		c.createSubcontext("ou=people," + base, attrs("organizationalUnit", "ou", "people"));
		c.createSubcontext("cn=admins,ou=people," + base, attrs("organizationalRole", "cn", "admins"));
		for (int i = 1; i <= count; i++) {
			// The uids are zero-padded to two digits, from u01 up to u25 when count is 25.
			String uid = String.format("u%02d", i);
			// Each multiple of three is a contractor. With 25 people that makes 8 contractors (u03
			// to u24) and 17 staff.
			c.createSubcontext("uid=" + uid + ",ou=people," + base, attrs("inetOrgPerson", "uid", uid, "cn", "User " + i, "sn", "S" + i,
					"mail", uid + "@example.com", "employeeType", i % 3 == 0 ? "contractor" : "staff"));
		}
		// The context is returned still open, and the caller must close it.
		return c;
	}

	static void drop(DirContext c, String dn) throws NamingException {
		// Deletes depth first, since an LDAP entry that still has children cannot be destroyed. A
		// NameNotFoundException is swallowed, so dropping an absent subtree does nothing.
		try {
			NamingEnumeration<NameClassPair> l = c.list(dn);
			while (l.hasMore())
				drop(c, l.next().getNameInNamespace());
			c.destroySubcontext(dn);
		} catch (NameNotFoundException e) {
		}
	}

	static Attributes attrs(String objectClass, String... kv) {
		// The true argument makes attribute ids case-insensitive.
		Attributes a = new BasicAttributes(true);
		a.put("objectClass", objectClass);
		// kv is read as name and value pairs. An odd length would throw on the last name.
		for (int i = 0; i < kv.length; i += 2)
			a.put(kv[i], kv[i + 1]);
		return a;
	}

	/** A range split at its high step keeps the prefix and the upper bound. */
	@Test
	void nibblerSplitsTheHighStepWithinItsRange() {
		LDAPNibbler ab = new LDAPNibbler("ab", "ac");
		ab.setQueryField("uid");
		// Each getQuery call advances the nibbler. This first result is dropped, and the one
		// asserted next is the second range, starting at abz.
		ab.getQuery();
		assertEquals("(&((uid>=abz)(uid<=ac)))", ab.getQuery());
		LDAPNibbler abz = ab.getNextNibbler();
		abz.setQueryField("uid");
		// The two calls on the next nibbler return, in order, the range abz to abz- and then the
		// range abzz up to the original upper bound ac.
		assertEquals("(&((uid>=abz)(uid<=abz-))) (&((uid>=abzz)(uid<=ac)))", abz.getQuery() + " " + abz.getQuery());
	}

	/** S6: search under an RDN with a filter over two pages, fetch by DN with the XML mapping, samples, errors 49 and 32. */
	@Test
	void searchPagingLookupMappingAndErrors() throws Exception {
		String base = "ou=s6,dc=example,dc=com";
		seed(URL, "cn=admin,dc=example,dc=com", "secret", base, 25).close();
		// glide.home is set here only when it was unset, and only then is it removed afterwards,
		// so a configured home is left untouched.
		boolean ownHome = GlideProperties.get("glide.home") == null;
		if (ownHome)
			GlideProperties.set("glide.home", Files.createTempDirectory("glide-home").toString());
		File map = new File(GlideProperties.get("glide.home"), "properties/users/ldapmap.xml");
		map.getParentFile().mkdirs();
		// The mapping renames uid to user_name and mail to email, and turns the employeeType value
		// contractor into vendor.
		Files.writeString(map.toPath(), "<xml><ldap><user_name attribute=\"uid\"/><email attribute=\"mail\"/>"
				+ "<employee_type attribute=\"employeeType\"><value attribute=\"contractor\" glide=\"vendor\"/></employee_type></ldap></xml>");
		try {
			checkSearchPagingLookupAndErrors(base);
		} finally {
			map.delete();
			if (ownHome)
				GlideProperties.removeProperty("glide.home");
		}
	}

	void checkSearchPagingLookupAndErrors(String base) throws Exception {
		TConfig cfg = new TConfig("s6", server(URL, "cn=admin,dc=example,dc=com", "secret", base), ou("ou=people"));
		AbstractLDAP ldap = cfg.getLDAP();
		// Only staff match, 17 of the 25 people. paging() reports true, and next() is called until
		// it returns null, which collects results across pages.
		AbstractLDAPResult r = ldap.getMatching("ou=people", "employeeType=staff", false, 10);
		assertTrue(r.paging());
		List<Object> uids = new ArrayList<>();
		for (Hashtable h; (h = r.next()) != null;)
			uids.add(h.get("uid"));
		assertEquals(17, uids.size());
		// The set has the same size as the list, so no row came back twice across page boundaries.
		assertEquals(17, new HashSet<>(uids).size());
		assertFalse(uids.contains("u03"));

		// The lookup by DN with mapping on returns the mapped field names, the translated employee
		// type and a source of "ldap:" followed by the DN.
		Hashtable rec = ldap.getLDAPRecord("uid=u03,ou=people," + base, true);
		assertEquals("u03", rec.get("user_name"));
		assertEquals("u03@example.com", rec.get("email"));
		assertEquals("vendor", rec.get("employee_type"));
		assertEquals("ldap:uid=u03,ou=people," + base, rec.get("source"));

		ArrayList sample = new ArrayList();
		cfg.getUserTarget("ou=people").getSampleData(sample, 5);
		// The filter matches only inetOrgPerson entries, so asking for 40 samples returns all 25
		// people and not the OU or role entries.
		assertEquals(5, sample.size());
		sample.clear();
		cfg.getUserTarget("ou=people").getSampleData(sample, 40);
		assertEquals(25, sample.size());

		Map<String, String> bad = server(URL, "cn=admin,dc=example,dc=com", "wrong", base);
		AbstractLDAP badLdap = new TConfig("bad", bad).getLDAP();
		// A wrong password makes getMatching return null rather than throw. Opening a context
		// directly with the same setup throws, and its LDAP result code is 49, invalid
		// credentials.
		assertNull(badLdap.getMatching("ou=people", null, false, 10));
		NamingException e = assertThrows(NamingException.class, () -> new InitialLdapContext(badLdap.setup(), null));
		assertEquals(49, new CommonLDAPErrorAnalyzer(e).getErrorCode());

		// A DN that does not exist gives a null record.
		assertNull(ldap.getLDAPRecord("uid=nobody,ou=people," + base, false));
		e = assertThrows(NamingException.class, () -> new InitialLdapContext(ldap.setup(), null).lookup(ldap.getSearchRDN("ou=nowhere")));
		CommonLDAPErrorAnalyzer a = new CommonLDAPErrorAnalyzer(e, "ou=nowhere", ldap.getRDN());
		// Code 32 is the LDAP no-such-object result. The analyzer's message names the bad RDN and
		// the configured base.
		assertEquals(32, a.getErrorCode());
		assertEquals("Invalid RDN specified, 'ou=nowhere' does not exist within '" + base + "'", a.getErrorMessage());
	}

	/** S7: a change made on the server reaches the transform queue as a batch of DNs per target. */
	@Test
	void listenCycleHandsChangedDnToTransformQueue() throws Exception {
		String base = "ou=s7,dc=example,dc=com", dn = "uid=u02,ou=people," + base;
		// The admin context stays open for the whole test, because it makes the changes the
		// listener must notice.
		DirContext admin = seed(PS_URL, "cn=Directory Manager", "secret-389", base, 3);
		TConfig cfg = new TConfig("s7", server(PS_URL, "cn=Directory Manager", "secret-389", base), ou("ou=people"));
		BlockingQueue<HashMap> batches = new LinkedBlockingQueue<>();
		TCycle cycle = new TCycle("s7", cfg.getThreadName(), new TQueue(batches));
		AtomicBoolean stop = new AtomicBoolean();
		// The listener calls ldapListen repeatedly until stop is set. It is a daemon thread, so a
		// stuck listener cannot keep the JVM alive.
		Thread listener = new Thread(() -> {
			while (!stop.get())
				cycle.ldapListen();
		});
		listener.setDaemon(true);
		listener.start();
		HashMap batch = null;
		try {
			// changes made while the cycle restarts are not seen, so change until one is noted; the
			// batch is handed on once the server has been quiet for the read timeout
			for (int i = 0; i < 20 && !cycle.fStatus.containsKey(cfg.getThreadName() + ".last_change"); i++) {
				admin.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("description", "change " + i));
				Thread.sleep(1000);
			}
			// Waits up to 15 seconds for the first batch. If none arrives the result is null and
			// the assertion below fails.
			batch = batches.poll(15, TimeUnit.SECONDS);
		} finally {
			// stop is set before shutdown, so the loop exits once the current ldapListen returns.
			// The join is bounded so the test cannot hang.
			stop.set(true);
			cycle.shutdown();
			listener.join(15000);
			admin.close();
		}
		// A batch maps each target's sys_id to the list of changed DNs seen under it.
		assertEquals(Map.of("target-ou=people", List.of(dn)), batch);
		assertEquals(dn, cycle.fStatus.get(cfg.getThreadName() + ".last_change"));
	}
}
