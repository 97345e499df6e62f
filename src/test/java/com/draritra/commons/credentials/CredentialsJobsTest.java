/*
 * Checks that installing a credentials provider through the factory initializes it once and
 * notifies registered listeners, and that lookups then go through the installed provider. It also
 * checks that a debug trail of connection parameters and attempted credentials survives a round
 * trip through its string form as JSON. Credentials are dynamic proxies answering getters from a
 * map, and the provider is a map keyed by id. The listener is registered before the provider is
 * set, so the single reload the test counts comes from that call.
 */
package com.draritra.commons.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Job C7: a credentials provider registered and asked, and the debug trail of what was tried.
 */
class CredentialsJobsTest {

	/** A credential whose getters answer from a map of field name (without "get") to value. */
	static Credential credential(Map<String, String> fields) {
		// The type is itself a lambda over the map's "Type" entry, because getType must yield a
		// CredentialType rather than a String.
		CredentialType type = () -> fields.get("Type");
		// Every other getter name loses its three-letter "get" prefix and is looked up in the map,
		// so getUsername reads "Username"; a name with no entry yields null.
		return (Credential) Proxy.newProxyInstance(Credential.class.getClassLoader(), new Class[] { Credential.class },
				(p, m, a) -> m.getName().equals("getType") ? type : fields.get(m.getName().substring(3)));
	}

	/** An in-memory store keyed by credential id. */
	static class MemoryProvider implements ICredentialsProvider {
		final Map<String, Credential> fStore = new HashMap<>();
		/**
		 * Counts init calls so the test can check that setting the provider initializes it exactly
		 * once.
		 */
		int fInits;

		public void init() {
			fInits++;
		}

		public Credential getCredentialByID(String id) {
			return fStore.get(id);
		}
	}

	@Test
	void c7ProviderRegistryAndDebugTrail() throws Exception {
		MemoryProvider store = new MemoryProvider();
		Credential ssh = credential(Map.of("ID", "c1", "Type", "ssh", "Name", "root key", "Username", "root",
				"Password", "pw", "Tag", "", "Order", "100"));
		store.fStore.put("c1", ssh);
		// A one-element array lets the listener lambda change the count, since captured locals
		// must be effectively final.
		int[] reloads = { 0 };
		CredentialsProviderFactory.registerListener(() -> reloads[0]++);
		CredentialsProviderFactory.setCredentialsProvider(store);
		assertEquals(1, store.fInits);
		assertEquals(1, reloads[0]);
		assertEquals("root", CredentialsProviderFactory.getCredentialsProvider().getCredentialByID("c1").getUsername());
		assertNull(CredentialsProviderFactory.getCredentialsProvider().getCredentialByID("c2"));

		CredentialType[] types = { () -> "ssh", () -> "windows" };
		CredentialsDebugInfo info = new CredentialsDebugInfo().addConnectionParameters(types, "10.0.0.1", "c1", null)
				.tryAddOneCredential(ssh, "c1", false, "10.0.0.1:22").tryAddNoCredential(false);
		// The trail is rebuilt from its own toString before it is parsed as JSON, so the
		// assertions cover both writing and rereading it.
		JSONObject json = new JSONObject(new CredentialsDebugInfo(info.toString()).toString());
		assertEquals("[\"ssh\",\"windows\"]", json.getJSONObject("connection_parameters").getJSONArray("credential_types").toString());
		JSONObject tried = json.getJSONArray("credentials_attempted").getJSONObject(0);
		assertEquals("root key", tried.getString("credential_name"));
		assertTrue(tried.getBoolean("credential_matches_affinity"));
		assertFalse(tried.has("credential_tag"));
		assertEquals("ssh", info.getFirstCredentialTypeDBString());
	}
}
