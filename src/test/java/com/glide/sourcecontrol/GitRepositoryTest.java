/*
 * Drives a subclass of AGitRepository against real repositories kept in a temporary folder for
 * each test. seeded() creates a bare remote and a first clone that has pushed one commit. Each
 * test then clones or opens more working copies and checks staging, sync, branches, tags, history,
 * diffs, bundles and the app XML read from a working tree. The sync scenario runs twice: once over
 * a file URL, and once over a loopback SSH server that accepts one generated RSA key for the user
 * git. Before each test, JGit's auto-gc is routed to a single-thread executor, which is drained
 * after the test.
 */
package com.glide.sourcecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.git.pack.GitPackCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.internal.storage.file.GC;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.util.FS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

/**
 * G1-G5: AGitRepository subclassed as a caller would, against a local bare repository over file://
 * and a loopback SSH git server (MINA sshd), and the application XML read from a working tree.
 */
class GitRepositoryTest {
	/**
	 * The 32 hex characters in this name match the sys_id written inside the XML that
	 * readsApplicationXmlFromWorkingTree stores under this name.
	 */
	private static final String APP_FILE = "sys_app_0123456789abcdef0123456789abcdef.xml";

	/**
	 * JUnit makes a new folder for each test and deletes it afterwards. Every remote, clone and
	 * bundle in these tests lives under it.
	 */
	@TempDir
	File fTmp;

	/** JGit's background auto-gc, drained before the temp folder is deleted (it holds gc.log.lock). */
	ExecutorService fGc;

	/**
	 * Runs before each test, so any gc started during that test goes to an executor the test owns
	 * and can drain.
	 */
	@BeforeEach
	void gcExecutor() {
		fGc = Executors.newSingleThreadExecutor();
		GC.setExecutor(fGc);
	}

	/**
	 * Waits at most 30 seconds. The result of awaitTermination is ignored, so a slow gc does not
	 * fail the test by itself.
	 */
	@AfterEach
	void drainGc() throws InterruptedException {
		fGc.shutdown();
		fGc.awaitTermination(30, TimeUnit.SECONDS);
	}

	/** A caller's subclass: no progress tracker, bundles in the temp folder. */
	class Repo extends AGitRepository {
		/**
		 * fTmp/folder is what getOrCreateRepoRootFolder returns, and write and read resolve paths
		 * against it.
		 */
		final File fRoot;

		/**
		 * midServerId is passed to the superclass. The three-argument form passes an empty string,
		 * and only historyDiffContentsAndBundle passes a real id, mid-1.
		 */
		Repo(String url, String folder, IGitCredentials cred, String midServerId) {
			super(url, folder, cred, midServerId);
			fRoot = new File(fTmp, folder);
		}

		Repo(String url, String folder, IGitCredentials cred) {
			this(url, folder, cred, "");
		}

		/**
		 * The progress and result callbacks do nothing, since no tracker exists in these tests.
		 */
		protected void getTrackerByName(String name) {}
		protected void updateResult(String name, HashMap<String, String> map) {}
		protected void success(String name, String message) {}
		protected void updateDetailMessage(String name, String message) {}
		protected void setMaxProgressValue(String name, int message) {}
		protected void updateProgressValue(String name, int message) {}
		protected File getOrCreateRepoRootFolder() { return fRoot; }
		/**
		 * Treats each message id as a MessageFormat pattern and fills in the arguments.
		 */
		protected String format(String id, String... args) { return MessageFormat.format(id, (Object[]) args); }
		/**
		 * Both bundle methods return fTmp/init.bundle, so a bundle made for one is the file the
		 * other hands to cloneGitFromBundle.
		 */
		public File getBundleFileForInit() { return new File(fTmp, "init.bundle"); }
		public File getBundleFileForBundle() { return new File(fTmp, "init.bundle"); }
		protected Git cloneGitFromBundle(File gitDir) throws SourceControlException {
			return fetchFromBundle(gitDir, getBundleFileForInit());
		}

		/**
		 * Creates the parent folders first, so nested paths such as app/update/a.xml can be
		 * written; the text is stored as UTF-8.
		 */
		File write(String path, String text) throws IOException {
			File f = new File(fRoot, path);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
			return f;
		}

		String read(String path) throws IOException {
			return new String(Files.readAllBytes(new File(fRoot, path).toPath()), StandardCharsets.UTF_8);
		}
	}

	/**
	 * There is never a passphrase, and SSH is chosen exactly when a key is given, so the file URL
	 * tests pass null for the key.
	 */
	static IGitCredentials cred(String user, String password, String key) {
		return new IGitCredentials() {
			public String getUsername() { return user; }
			public String getPassword() { return password; }
			public String getPassPhrase() { return null; }
			public String getKey() { return key; }
			public boolean useSsh() { return key != null; }
		};
	}

	/** A bare remote, and a first clone that pushed one commit to master. */
	private Repo seeded(String url, IGitCredentials cred) throws Exception {
		// The bare remote is always fTmp/remote.git. The url must therefore reach it, either as
		// its file URL or through the SSH server, which resolves paths under fTmp.
		Git.init().setBare(true).setDirectory(new File(fTmp, "remote.git")).call().close();
		Repo a = new Repo(url, "a", cred);
		// Folder a does not exist yet, so loading it clones, which the next assert checks.
		a.loadGit();
		assertTrue(a.isCloneOperationPerformed());
		a.write("readme.txt", "one");
		a.addAll();
		a.commit("first");
		a.push(false, "master");
		return a;
	}

	private static List<String> names(Iterable<Ref> refs) {
		List<String> out = new ArrayList<>();
		refs.forEach(r -> out.add(r.getName()));
		return out;
	}

	@Test
	void stageCommitStatusReset() throws Exception {
		// Before staging, the edited readme.txt is reported as modified and new.txt as untracked;
		// after add, new.txt moves to added.
		Repo a = seeded(new File(fTmp, "remote.git").toURI().toString(), cred("u", "p", null));
		a.write("readme.txt", "changed");
		a.write("new.txt", "new");
		Status st = a.status();
		assertEquals(Collections.singleton("readme.txt"), st.getModified());
		assertEquals(Collections.singleton("new.txt"), st.getUntracked());
		a.add("new.txt");
		assertEquals(Collections.singleton("new.txt"), a.status().getAdded());
		RevCommit c = a.commit("second", "Ann", "ann@example.com");
		assertEquals("Ann", c.getAuthorIdent().getName());
		// The commit took only the staged new.txt, so the edit to readme.txt is still reported as
		// modified afterwards.
		assertEquals("readme.txt", a.status().getModified().iterator().next());
		// Resetting and checking out just readme.txt brings back its committed text, one, and
		// leaves the status clean.
		a.resetAndCheckoutFiles(Collections.singleton("readme.txt"));
		assertTrue(a.status().isClean());
		assertEquals("one", a.read("readme.txt"));
		a.rm("new.txt");
		a.write("readme.txt", "dirty");
		// After the hard reset to HEAD, readme.txt holds its committed text again, and new.txt
		// exists in the working tree even though it was removed above.
		assertNotNull(a.hardReset("HEAD"));
		assertEquals("one", a.read("readme.txt"));
		assertTrue(new File(a.fRoot, "new.txt").exists());
		// A ref that does not exist gives null, while an empty ref is refused with a specific
		// error code.
		assertNull(a.hardReset("no-such-ref"));
		assertEquals(ISourceControlConstants.ErrorCode.INVALID_REF_TO_RESET_BEFORE_EXPORT,
				assertThrows(SourceControlException.class, () -> a.hardReset("")).getErrorCode());
		// an existing folder is opened, not cloned
		Repo again = new Repo("unused", "a", cred("u", "p", null));
		again.loadGit();
		assertFalse(again.isCloneOperationPerformed());
		// The folder that was opened reports the same head as the clone that made it.
		assertEquals(a.getHeadRefId(), again.getHeadRefId());
		// a clone of an empty remote has nothing to stage
		Git.init().setBare(true).setDirectory(new File(fTmp, "empty.git")).call().close();
		Repo e = new Repo(new File(fTmp, "empty.git").toURI().toString(), "e", cred("u", "p", null));
		e.loadGit();
		assertNull(e.addAll());
	}

	@Test
	void syncBranchesAndTagsOverFile() throws Exception {
		syncBranchesAndTags(new File(fTmp, "remote.git").toURI().toString(), cred("u", "p", null));
	}

	@Test
	void syncBranchesAndTagsOverSsh() throws Exception {
		// Generates a 2048-bit RSA pair. Its private key, as text, becomes the credential, and its
		// public key is the only key the server accepts.
		JSch jsch = new JSch();
		KeyPair kp = KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048);
		ByteArrayOutputStream prv = new ByteArrayOutputStream();
		kp.writePrivateKey(prv);
		PublicKey allowed = new ByteArrayBuffer(kp.getPublicKeyBlob()).getRawPublicKey();
		FS.DETECTED.setUserHome(fTmp); // no ~/.ssh of the machine is read or written
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which getPort reads back to build the URL.
		sshd.setPort(0);
		SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();
		hostKeys.setAlgorithm(KeyUtils.RSA_ALGORITHM);
		sshd.setKeyPairProvider(hostKeys);
		sshd.setPublickeyAuthenticator((user, key, session) -> "git".equals(user) && KeyUtils.compareKeys(allowed, key));
		// Every git command resolves repository paths under fTmp, so /remote.git in the URL is the
		// seeded bare remote.
		sshd.setCommandFactory(new GitPackCommandFactory().withGitLocationResolver((cmd, args, session, fs) -> fTmp.toPath()));
		sshd.start();
		try {
			String url = "ssh://git@127.0.0.1:" + sshd.getPort() + "/remote.git";
			syncBranchesAndTags(url, cred("git", null, new String(prv.toByteArray(), StandardCharsets.US_ASCII)));
		} finally {
			// Stopping in finally frees the server even when the sync fails.
			sshd.stop(true);
		}
	}

	private void syncBranchesAndTags(String url, IGitCredentials cred) throws Exception {
		Repo a = seeded(url, cred);
		Repo b = new Repo(url, "b", cred);
		b.loadGit();
		assertEquals("one", b.read("readme.txt"));
		// Seen by ls-remote from clone b, master on the remote points at the commit that a pushed.
		assertEquals(a.getHeadRefId(), b.lsRemote().get("refs/heads/master").getObjectId().getName());
		// The commit that a pushed is found on the remote master branch, which this check reports
		// as a valid remote configuration.
		assertEquals(ISourceControlConstants.EditRepoCheck.VALID_REMOTE_CONFIG, b.commitExistsinRemote(a.getHeadRefId(), "master"));

		// fetch and pull what another clone pushed; a stale push is refused
		a.write("readme.txt", "two");
		a.addAll();
		a.commit("second");
		a.push(false, "master");
		// Fetching alone leaves the working tree at one; only merging FETCH_HEAD brings in two.
		b.fetch();
		assertEquals("one", b.read("readme.txt"));
		assertTrue(b.mergeFetchHead().getMergeStatus().isSuccessful());
		assertEquals("two", b.read("readme.txt"));
		b.write("readme.txt", "three");
		b.addAll();
		b.commit("third");
		b.push(false, "master");
		assertTrue(a.pull().isSuccessful());
		assertEquals("three", a.read("readme.txt"));
		// Clone a commits on top of a state that b has since moved past, so the push is refused
		// with REPO_HAS_CHANGES. The hard reset to origin/master then drops that stale commit.
		a.write("readme.txt", "stale");
		b.write("b.txt", "b");
		b.addAll();
		b.commit("fourth");
		b.push(false, "master");
		a.addAll();
		a.commit("stale");
		assertEquals(ISourceControlConstants.ErrorCode.REPO_HAS_CHANGES,
				assertThrows(SourceControlException.class, () -> a.push(false, "master")).getErrorCode());
		a.hardReset("origin/master");

		// branches, locally and on the remote
		a.checkout("dev", false);
		assertEquals("dev", a.getCurrentBranch());
		a.write("dev.txt", "dev");
		a.addAll();
		a.commit("on dev");
		a.push(false, "dev");
		b.fetch();
		assertTrue(names(b.branchList(null, "remote")).contains("refs/remotes/origin/dev"));
		// The remote branch is gone from ls-remote right away, while the local dev branch stays
		// and is then renamed.
		a.deleteRemoteBranch("refs/heads/dev");
		assertFalse(a.lsRemote().containsKey("refs/heads/dev"));
		a.renameBranch("dev", "feature");
		assertEquals("feature", a.getCurrentBranch());
		a.checkout("master", true);
		// Deleting feature while on master returns its full ref name, which leaves master as the
		// only local branch.
		assertEquals(Collections.singletonList("refs/heads/feature"), a.deleteBranch("feature", true));
		assertEquals(Collections.singletonList("refs/heads/master"), names(a.branchList(null, null)));

		// tags, locally and on the remote, including deleting the remote tag
		a.createTag("v1");
		a.pushTag("v1");
		assertTrue(names(b.getRemoteTags()).contains("refs/tags/v1"));
		// V1 matches the existing v1, so the duplicate check ignores case.
		assertEquals(ISourceControlConstants.ErrorCode.DUPLICATE_TAG_NAME,
				assertThrows(SourceControlException.class, () -> b.checkDuplicateTag("V1")).getErrorCode());
		a.deleteTag("v1");
		assertTrue(a.getTags().isEmpty());
		// After the local delete, pushTag with true removes v1 from the remote too, so b's
		// duplicate check then passes without throwing.
		a.pushTag("v1", true);
		assertFalse(names(b.getRemoteTags()).contains("refs/tags/v1"));
		b.checkDuplicateTag("v1");
	}

	@Test
	void historyDiffContentsAndBundle() throws Exception {
		String url = new File(fTmp, "remote.git").toURI().toString();
		Repo a = seeded(url, cred("u", "p", null));
		String first = a.getHeadRefId();
		a.write("app/sys_x.xml", "<x/>");
		a.write("notes.txt", "n");
		a.write("readme.txt", "two");
		a.addAll();
		RevCommit second = a.commit("second");
		a.push(false, "master");

		List<String> messages = new ArrayList<>();
		// The log starts at second, holds at most 10 commits, and lists the newest first.
		a.log(second.name(), 10).forEach(c -> messages.add(c.getShortMessage()));
		assertEquals(List.of("second", "first"), messages);
		// Filtered to notes.txt, the first commit in the log is second, the only commit that
		// touched that file.
		assertEquals(second, a.logLastNCommits("notes.txt", 5).iterator().next());
		assertEquals(2, count(a.logAll()));
		assertEquals(first, a.getRevCommitByCommitId(first).name());
		// The second commit added app/sys_x.xml and notes.txt and changed readme.txt, which makes
		// the three changes that the diff below also counts.
		assertEquals(3, a.getChangesForCommit(second).size());

		assertEquals(3, a.diff(second.name(), first).size());
		// The pattern keeps only the XML entry, an ADD because first had no such file.
		List<DiffEntry> xml = a.deltaAnalyzerDiff(second.name(), first, Pattern.compile(".*\\.xml"));
		assertEquals(List.of("app/sys_x.xml"), xml.stream().map(DiffEntry::getNewPath).collect(Collectors.toList()));
		assertEquals(DiffEntry.ChangeType.ADD, xml.get(0).getChangeType());
		// The rev:path form reads the blob for readme.txt as of the second commit.
		assertEquals("two", new String(a.getObjectContents(second.name() + ":readme.txt").getBytes(), StandardCharsets.UTF_8));
		assertNull(a.getObjectContents("0000000"));
		// Here the abbreviated id is the first seven hex characters of the full name.
		assertEquals(second.name().substring(0, 7), a.abbreviateCommitId(second));

		// a MID server repository is built from the bundle, then points at the real remote
		assertTrue(new File(a.bundle()).isFile());
		Repo mid = new Repo(url, "mid", cred("u", "p", null), "mid-1");
		mid.loadGit();
		assertEquals(second.name(), mid.getHeadRefId());
		assertEquals("two", mid.read("readme.txt"));
		// Built from the bundle, the stored remote URL is still the url passed to the constructor.
		assertEquals(url, mid.getStoredRepoConfigURL());
	}

	/**
	 * Counts by going through the elements once, since an Iterable has no size.
	 */
	private static int count(Iterable<?> it) {
		int n = 0;
		for (Object o : it) {
			n++;
		}
		return n;
	}

	@Test
	void readsApplicationXmlFromWorkingTree() throws Exception {
		String url = new File(fTmp, "remote.git").toURI().toString();
		Repo a = seeded(url, cred("u", "p", null));
		// The properties file sets the app content folder to app, which both getRepoAppFolder and
		// the base path app/ follow.
		a.write(AGitRepository.SOURCE_CONTROL_PROPERTIES, "path=app\n");
		a.write("app/" + APP_FILE, "<?xml version=\"1.0\"?><record_update><sys_app><sys_id>0123456789abcdef0123456789abcdef</sys_id>"
				+ "<scope>x_demo</scope><vendor_app display_value=\"Acme\">v1id</vendor_app><vendor_app_version>1.2</vendor_app_version>"
				+ "</sys_app></record_update>");
		a.write("app/update/a.xml", "<a/>");
		a.addAll();
		a.commit("app");
		a.push(false, "master");

		Repo b = new Repo(url, "b", cred("u", "p", null));
		b.loadGit();
		assertEquals(new File(b.fRoot, "app").getCanonicalFile(), b.getRepoAppFolder().getCanonicalFile());
		assertEquals("app/", b.getAppRepoBaseOrLegacyBasePath());
		// These values are read from the sys_app element of the app file: its sys_id and scope,
		// then vendor_app's display_value attribute and text, and the version.
		assertEquals("0123456789abcdef0123456789abcdef", CommonGitWorkingDirectoryHelper.getSysIdTagValue(b));
		assertEquals("x_demo", CommonGitWorkingDirectoryHelper.getLocalRepoAppTagValue(b, "scope"));
		// No customization file exists yet, so this gives false. Once one is written beside the
		// app file, the same call throws.
		assertFalse(CommonGitWorkingDirectoryHelper.isAppCustomization(b));
		org.w3c.dom.Document doc = CommonGitWorkingDirectoryHelper.loadDocument(CommonGitWorkingDirectoryHelper.getAppFileFromRepoRoot(b));
		assertEquals("Acme", CommonGitWorkingDirectoryHelper.getVendorAppDisplayValueFromDocument(doc));
		assertEquals("v1id", CommonGitWorkingDirectoryHelper.getVendorAppIdFromDocument(doc));
		assertEquals("1.2", CommonGitWorkingDirectoryHelper.getVendorAppVersionFromDocument(doc));
		// an app file without vendor_app gives no display value
		assertNull(CommonGitWorkingDirectoryHelper.getVendorAppDisplayValueFromDocument(
				com.glide.util.XMLUtil.parse("<record_update><sys_app/></record_update>")));

		// staging the removal of the app content, then resetting the branch to its origin
		b.rmAll();
		assertEquals(2, b.status().getRemoved().size());
		// After rmAll has staged two removals, resetting the local master to its origin leaves the
		// status clean.
		CommonGitWorkingDirectoryHelper.resetLocalBranch(b, "master");
		assertTrue(b.status().isClean());
		b.write("app/sys_app_customization_0123456789abcdef0123456789abcdef.xml", "<c/>");
		assertThrows(SourceControlException.class, () -> CommonGitWorkingDirectoryHelper.isAppCustomization(b));
	}
}
