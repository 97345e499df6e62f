/*
 * Wraps a JGit handle around one local repository folder and runs git operations on it: clone,
 * open, add, commit, reset, branch, tag, fetch, pull, push, log, diff and bundle. Subclasses
 * supply the root folder, the bundle files, progress reporting and message formatting. Many
 * methods first call loadGit, which opens the repository or clones or initializes it (from the
 * remote URL or, when a MID server id is set, from a bundle) and caches the handle in fGit.
 * Read-only log and object lookups use openIfExists instead, so they never clone. The app content
 * folder is named by an optional sn_source_control.properties file at the root; it is cached and
 * re-read after operations that rewrite the working tree.
 */
package com.glide.sourcecontrol;

import static com.glide.util.StringUtil.nil;
import static com.glide.util.StringUtil.notNil;

import com.glide.util.GlideProperties;
import com.glide.util.GlideProperty;
import com.glide.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.DeleteBranchCommand;
import org.eclipse.jgit.api.DiffCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.InitCommand;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.RenameBranchCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidTagNameException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.api.errors.RefAlreadyExistsException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.BundleWriter;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.TransportBundleStream;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.FileTreeIterator;

/**
 * Wrapper class for the git core class.
 * Provides a set of standard methods to poll information from
 * a remote git repository as well as a set of methods to interact with
 * an eclipse jgit implementation
 */
public abstract class AGitRepository implements ISourceControlConstants {
    /**
     * Maps every ref to the same name locally, so a fetch with it mirrors all branches, tags and
     * other refs of the source; fetchFromBundle uses it when refetching from a bundle.
     */
    public static final String REF_SPEC = "refs/*:refs/*";

    /**
     * Skipped when staging top-level entries, since this directory holds the repository itself
     * rather than content.
     */
    private static final String DOT_GIT_DIRECTORY = ".git";
    /**
     * Expands to "refs/remotes/origin/"; the branch-name helpers treat a name with this prefix, or
     * with refs/heads/, as already full.
     */
    private static final String REMOTE_PREFIX = Constants.R_REMOTES + "origin/";
    /**
     * Milliseconds; falls back to the general HTTP timeout property and then to 175000, which
     * fTimeout turns into 175 seconds by integer division.
     */
    private static final GlideProperty CONN_TIMEOUT = new GlideProperty("glide.source_control.git.http.timeout",
            new GlideProperty("glide.http.timeout", 175_000).getInt());


    public static final String SOURCE_CONTROL_PROPERTIES = "sn_source_control.properties";
    /**
     * Top-level names rmAll never removes: the repository directory and the file that points at
     * the app folder.
     */
    private static final List<String> IGNORE_FILES =
            Collections.unmodifiableList(Arrays.asList(DOT_GIT_DIRECTORY, SOURCE_CONTROL_PROPERTIES));

    /**
     * Cached handle, null until loadGit or openIfExists opens the repository; methods that use it
     * without calling either need an earlier call to have set it.
     */
    private Git fGit;
    private String fUrl;
    protected String fFolderName;
    protected String fUserName;
    protected String fPassword;
    private String fMidServerId;
    /**
     * Only matters with a MID server: true makes cloneGitRepo clone from the remote URL instead of
     * from the bundle.
     */
    private boolean fCloneFromRemote;
    /**
     * Folder holding app content, either the repository root or the path named in the properties
     * file; filled when the repository is first opened.
     */
    private File fRepoAppFolder = null;
    /**
     * Raw path value read from the properties file; left as previously read when the file is
     * missing.
     */
    private String fRepoAppDirectoryPath;
    /**
     * Set by reset, checkout and pull so the next getRepoAppFolder re-reads the properties file,
     * whose content those operations may have changed.
     */
    private boolean fRepoContentUpdatedFromRemote = false;
    protected IGitCredentials fCredential;
    private static final String REMOTE = "remote";
    private static final String ORIGIN =  "origin";
    /**
     * Only consulted together with a MID server: makes openOrCloneGit run git init instead of
     * cloning.
     */
    private boolean fInitNewRepo;
    // connection timeout in seconds
    private final int fTimeout = CONN_TIMEOUT.getInt() / 1000;
    /**
     * True only after the loadGit call that created the local repository; any later loadGit call
     * resets it to false.
     */
    private boolean fCloneOperationPerformed = false;

    /**
     * Passes an empty MID server id, so usesMidServer returns false and clones go straight to the
     * remote URL.
     */
    public AGitRepository(String url, String folderName, IGitCredentials credential) {
        this(url, folderName, credential, "");
    }

    /**
     * Stores values only; nothing is opened or cloned until loadGit or openIfExists runs.
     */
    public AGitRepository(String url, String folderName, IGitCredentials credential, String midServerId) {
        fUrl = url;
        fFolderName = folderName;
        fCredential = credential;
        fMidServerId = midServerId;
    }

    /**
     * The progress callbacks below are keyed by an operation name; loadGit and openOrCloneGit pass
     * "Initializing the git repository" to each of them.
     */
    protected abstract void getTrackerByName(String name);

    /**
     * Receives the result map, which loadGit fills with clone.performed set to "true" or "false".
     */
    protected abstract void updateResult(String name, HashMap<String, String> map);

    protected abstract void success(String name, String message);

    protected abstract void updateDetailMessage(String name, String message);

    protected abstract void setMaxProgressValue(String name, int message);

    protected abstract void updateProgressValue(String name, int message);

    /**
     * Returns the root folder of the local repository.
     */
    protected abstract File getOrCreateRepoRootFolder() throws IOException;

    /**
     * Formats a user message from a text with positional {0}-style arguments, as
     * validatePushResult uses it.
     */
    protected abstract String format(String id, String... args);

    /**
     * Returns the bundle file used to initialize the repository.
     *
     * @return
     */
    public abstract File getBundleFileForInit() throws IOException;

    /**
     * Returns the file the repository bundle is written to.
     *
     * @throws IOException
     */
    public abstract File getBundleFileForBundle() throws IOException, SourceControlException;

    /**
     * Builds the local repository from a bundle when a MID server is used and remote cloning is
     * off; cloneGitRepo then records the origin URL.
     */
    protected abstract Git cloneGitFromBundle(File gitDir)
            throws IOException, SourceControlException, GitAPIException, URISyntaxException;

    /**
     * Must be set before the first loadGit, since the clone source is chosen only then.
     */
    public void setCloneFromRemote(boolean cloneFromRemote) {
        fCloneFromRemote = cloneFromRemote;
    }

    /**
     * Must be set before the first loadGit; only has effect when a MID server id is set.
     */
    public void setInitNewRepo(boolean initNewRepo) {
        this.fInitNewRepo = initNewRepo;
    }

    /**
     * Called once to handle cloning the remote git if it does not exist locally and open the git
     *
     * @throws Exception
     */
    public void loadGit() throws Exception {
        // Only the first call opens or clones; later calls just clear the clone flag, so
        // isCloneOperationPerformed reports true only right after the repository was created.
        if (fGit == null) {
            // calls abstract method in the implementing class which updates the ProgressTracker
            // based on the key.
            getTrackerByName("Initializing the git repository");

            // will be updated in openOrCloneGit call.
            HashMap<String, String> result = new HashMap<>();
            // Any failure, including a directory that could not be created, is wrapped so callers
            // handle one exception type.
            try {
                // open the local repository or clone it
                fGit = openOrCloneGit(result);
            } catch (Exception e) {
                throw new SourceControlException(e);
            }

            // Must follow the open because it writes to the opened repository's config; the value
            // is set in memory and not saved, so it lasts for this handle.
            turnJGitFuzzyRenameOff();

            // Written again after the open so the tracker receives the final flag together with
            // the success message.
            result.put("clone.performed", Boolean.toString(fCloneOperationPerformed));
            updateResult("Initializing the git repository", result);
            success("Initializing the git repository", "This operation succeeded");
        } else {
            fCloneOperationPerformed = false;
        }
    }

    /**
     * Sets diff.renames to false in the config held by this handle.
     */
    private void turnJGitFuzzyRenameOff() {
        fGit.getRepository().getConfig().setBoolean("diff", null, "renames", false);
    }

    /**
     * @throws Exception
     */
    private Git openOrCloneGit(HashMap<String, String> result) throws Exception {
        // attach the clone operation to the progress tracker

        getTrackerByName("Initializing the git repository");

        updateDetailMessage("Initializing the git repository", "Creating local storage");

        // Two steps: local folder prepared (1), then repository opened or cloned (2).
        setMaxProgressValue("Initializing the git repository", 2);

        // The subclass decides the root folder; a folder that does not exist yet leads to a clone
        // below.
        final File gitDir = getOrCreateRepoRootFolder();

        updateProgressValue("Initializing the git repository", 1);

        // clone when the local repository is missing or a MID server is used
        final Git git;
        // Clones or initializes when the folder is missing or whenever a MID server id is set,
        // even if the folder exists; otherwise opens what is on disk.
        if ((null != gitDir && !gitDir.exists()) || usesMidServer()) {
            if (!gitDir.exists()) {
                // mkdirs also creates missing parents and returns false on failure, which is
                // turned into an error before anything is cloned into a folder that does not
                // exist.
                boolean mkdirs = gitDir.mkdirs();

                // if the directory wasn't created throw an exception
                if (!mkdirs) {
                    throw new SourceControlException("Failed to create repository directory structure");
                }

                updateDetailMessage("Initializing the git repository", "Cloning git repository");
            }

            // create the git obj
            if (usesMidServer() && fInitNewRepo) {
                // initialize a new repository instead of cloning it from remote or midserver
                git = initRepo(gitDir);
            } else {
                // Clones from the bundle or from the remote URL, as cloneGitRepo decides.
                git = cloneGitRepo(fUrl, gitDir);
            }

            // Set for both clone and init, since either one creates the repository.
            fCloneOperationPerformed = true;
        } else {
            if (null == gitDir) {
                throw new SourceControlException(ErrorCode.LOCAL_REPO_PROBLEM,
                        "Failed to prepare the repository, contact support.");
            }

            updateDetailMessage("Initializing the git repository", "Opening git repository");

            // Opens the existing repository in place; nothing is fetched from the remote.
            git = Git.open(gitDir);
            fCloneOperationPerformed = false;
        }

        // Resolved from the working tree root, the parent of the .git directory, where the
        // properties file is looked up.
        if (fRepoAppFolder == null) {
            fRepoAppFolder = getOrCreateRepoAppDirectory(git.getRepository().getDirectory().getParentFile());
        }

        updateProgressValue("Initializing the git repository", 2);
        // Also written into result so loadGit can pass it to the tracker.
        result.put("clone.performed", Boolean.toString(fCloneOperationPerformed));
        return git;
    }

    /**
     * Opens the repository with the expectation that it already exists and will not attempt to create it
     */
    public boolean openIfExists() throws SourceControlException {
        // Already open: nothing is read from disk again.
        if (null != fGit) {
            return true;
        }

        try {
            // Unlike loadGit this never clones and reports no progress; any IOException, such as a
            // folder with no repository, yields false instead of an exception.
            File gitDir = getOrCreateRepoRootFolder();
            fGit = Git.open(gitDir);

            if (fRepoAppFolder == null) {
                fRepoAppFolder = getOrCreateRepoAppDirectory(gitDir);
            }

            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Returns the repository directory.
     *
     * @return
     * @throws Exception
     */
    public File getRepoDirectory() throws Exception {
        // The .git directory's parent is the working tree root.
        File repoDir = getGitDirectory();
        return repoDir.getParentFile();
    }

    public File getGitDirectory() throws Exception {
        // May clone the repository on first use.
        loadGit();
        Repository repo = fGit.getRepository();
        return repo.getDirectory();
    }

    /**
     * Performs a ls-remote git operation and returns the results in a map
     *
     * @return
     */
    public Map<String, Ref> lsRemote() throws SourceControlException {
        try {
            loadGit();

            // Lists the refs advertised by the configured remote, keyed by full ref name.
            LsRemoteCommand lsrc = fGit.lsRemote();

            // set the timeout for the ls-remote
            configure(lsrc);
            setAuthentication(lsrc);
            return lsrc.callAsMap();
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    /**
     * @throws SourceControlException
     */
    public DirCache add(String repoRelativePathToFile) throws SourceControlException {
        // The pattern is relative to the working tree root and uses forward slashes, as JGit file
        // patterns do.
        try {
            loadGit();
            AddCommand add = fGit.add();
            add.addFilepattern(repoRelativePathToFile);

            // return the dir cache
            return add.call();
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    /**
     * Adds all files in the directory to git
     *
     * @return
     * @throws SourceControlException
     */
    public DirCache addAll() throws SourceControlException {
        try {
            // Lists only the top level of the working tree; each directory name added as a pattern
            // covers its whole content.
            final File[] listFiles = getRepoDirectory().listFiles();
            if (null == listFiles) {
                return null;
            }

            loadGit();
            AddCommand add = fGit.add();
            boolean hasAddedFilePattern = false;
            for (File file : listFiles) {
                if (!file.getName().equals(DOT_GIT_DIRECTORY)) {
                    add.addFilepattern(file.getName());
                    hasAddedFilePattern = true;
                }
            }

            // JGit rejects an add with no patterns, so a tree holding only .git returns null
            // instead of calling the command.
            if (hasAddedFilePattern) {
                return add.call();
            }

            return null;
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    /**
     * Remove the file from disk and the index.
     *
     * @param file
     * @throws SourceControlException
     */

    public void rm(String file) throws SourceControlException {
        try {
            // This does not call loadGit, so fGit must already be open from an earlier call.
            fGit.rm().addFilepattern(file).call();
        } catch (GitAPIException e) {
            throw new SourceControlException(e);
        }
    }

    /**
     * @param commitMessage
     * @return
     * @throws SourceControlException
     */
    public RevCommit commit(String commitMessage) throws SourceControlException {
        try {
            // Commits whatever is staged, with author and committer both set to the default
            // identity.
            loadGit();
            CommitCommand commit = fGit.commit();
            commit.setMessage(commitMessage);
            commit.setCommitter(getDefaultCommiterUserName(), getDefaultCommitterEmailAddress());
            commit.setAuthor(getDefaultCommiterUserName(), getDefaultCommitterEmailAddress());
            return commit.call();
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    public RevCommit commit(String commitMessage, String committerUserName, String committerEmail) throws SourceControlException {
        // Empty name and empty email fall back separately to the defaults, so a caller may supply
        // only one of them.
        if (nil(committerUserName)) {
            committerUserName = getDefaultCommiterUserName();
        }

        if (nil(committerEmail)) {
            committerEmail = getDefaultCommitterEmailAddress();
        }

        try {
            loadGit();
            CommitCommand commit = fGit.commit();
            commit.setMessage(commitMessage);
            commit.setCommitter(committerUserName, committerEmail);
            commit.setAuthor(committerUserName, committerEmail);
            return commit.call();
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    /**
     * Determine the default committer user name.
     * If there is a default commit user name, this will be the fUsername.
     * If there is no default commit username the fUsername will be nil so
     * admin is used.
     *
     * @return
     */
    private String getDefaultCommiterUserName() {
        if (notNil(fUserName)) {
            return fUserName;
        }

        return "admin";
    }

    private String getDefaultCommitterEmailAddress() {
        final String instanceName = 
            GlideProperties.get("instance_name", "unregistered");

        return getDefaultCommiterUserName() + '@' + instanceName + '.'
            + "instance.example";
    }

    /**
     * Requires a ref; an empty one raises INVALID_REF_TO_RESET_BEFORE_EXPORT.
     */
    public Ref hardReset(String resetToRef) throws SourceControlException {
        return hardReset(resetToRef, false);
    }

    /**
     * An empty ref resets to HEAD, discarding uncommitted changes in the working tree and index.
     */
    public Ref forceHardReset(String resetToRef) throws SourceControlException {
        return hardReset(resetToRef, true);
    }

    private Ref hardReset(String resetToRef, boolean fallbackToHEAD) throws SourceControlException {
        String refName = resetToRef;
        if (nil(refName)) {
            if (!fallbackToHEAD) {
                throw new SourceControlException(ErrorCode.INVALID_REF_TO_RESET_BEFORE_EXPORT);
            }

            refName = Constants.HEAD;
        }
        try {
            loadGit();
            // A ref that does not resolve returns null and leaves the tree untouched.
            if (fGit.getRepository().resolve(refName) == null) {
                return null;
            }
            ResetCommand reset = fGit.reset();
            reset.setMode(ResetCommand.ResetType.HARD);
            reset.setRef(refName);
            Ref resetResult = reset.call();
            // Makes the next getRepoAppFolder re-read the properties file, which the reset may
            // have replaced.
            fRepoContentUpdatedFromRemote = true;
            return resetResult;
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    public DirCache rmAll() throws SourceControlException {
        try {
            // Prefix such as "app/" when the properties file points to an app folder, or empty
            // when the app folder is the root; it makes each pattern relative to the repository.
            final String relativePathToAppContent = getAppRepoBaseOrLegacyBasePath();
            // Only top-level entries of the app folder are listed; a directory pattern removes
            // everything under it.
            final File[] listFiles = getRepoAppFolder().listFiles();
            if (null == listFiles) {
                return null;
            }

            loadGit();
            RmCommand rm = fGit.rm();
            boolean hasAddedFilePattern = false;
            for (File file : listFiles) {
                // Example: with prefix "app/" and entries a.xml and sn_source_control.properties,
                // only "app/a.xml" is removed.
                if (!IGNORE_FILES.contains(file.getName())) {
                    rm.addFilepattern(relativePathToAppContent + file.getName());
                    hasAddedFilePattern = true;
                }
            }

            // No patterns means nothing to remove, so null is returned instead of running the
            // command.
            if (!hasAddedFilePattern) {
                return null;
            }

            // Removes the matched files from both the index and the disk.
            return rm.call();
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    /**
     * @param version
     * @return
     * @throws SourceControlException
     */
    public Ref createBranch(String version) throws SourceControlException {
        // With no start point the new branch starts at the current HEAD.
        return createBranch(version, null);
    }

    public Ref createBranch(String version, String tagName) throws SourceControlException {
        if (nil(version)) {
            throw new SourceControlException(ErrorCode.INVALID_BRANCH_NAME, "Branch name must be set");
        }

        // Any name containing '@' is rejected, not just "@" alone.
        if (version.indexOf('@') >= 0) {
            throw new SourceControlException(ErrorCode.INVALID_BRANCH_NAME, "Branch name cannot be '@'");
        }

        try {
            loadGit();
            CreateBranchCommand createBranchCommand = fGit.branchCreate();
            createBranchCommand.setName(version);
            // tagName, or any other ref name, is used as the start point when given.
            if (notNil(tagName)) {
                createBranchCommand.setStartPoint(tagName);
            }
            createBranchCommand.setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK);
            // Force makes the call reset an existing branch of the same name to the start point
            // instead of failing.
            createBranchCommand.setForce(true);
            return createBranchCommand.call();
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    /**
     * Checks out a local branch, creating it first if missing; force discards local changes that
     * would block the switch.
     */
    public Ref checkout(String branch, boolean force) throws Exception {
        return checkout(branch, force, false);
    }

    /**
     * An orphan checkout starts a branch with no history.
     */
    public Ref checkoutOrphan(String branch) throws Exception {
        return checkout(branch, true, true);
    }

    private Ref checkout(String branch, boolean force, boolean orphan) throws Exception {
        loadGit();

        // A repository with no branches at all, such as one just initialized, returns null and
        // nothing is checked out.
        if (0 != branchList(null, ListBranchCommand.ListMode.ALL.toString()).size()) {
            CheckoutCommand cc = fGit.checkout();
            // Example: "dev" becomes "refs/heads/dev"; "refs/remotes/origin/dev" stays as given.
            String fullBranchName = getFullBranchName(branch);
            cc.setName(fullBranchName);
            cc.setForce(force);
            cc.setOrphan(orphan);
            if (!orphan) {
                // A missing local branch is created from HEAD first, because checking out an
                // unknown name would fail.
                Ref refToCheck = fGit.getRepository().getRef(fullBranchName);
                if (refToCheck == null) {
                    createBranch(branch);
                }
            }
            Ref checkoutResult = cc.call();
            // Makes the next getRepoAppFolder re-read the properties file from the checked-out
            // tree.
            fRepoContentUpdatedFromRemote = true;
            return checkoutResult;
        }

        return null;
    }

    /**
     * @return
     * @throws Exception
     */
    public PullResult pull() throws Exception {
        // Fetches and merges the current branch's upstream, using the THEIRS strategy so the merge
        // takes the incoming tree.
        loadGit();
        PullCommand pullCommand = fGit.pull();
        configure(pullCommand);
        pullCommand.setStrategy(MergeStrategy.THEIRS);
        setAuthentication(pullCommand);

        try {
            PullResult pullResult = pullCommand.call();
            fRepoContentUpdatedFromRemote = true;
            return pullResult;
        } catch (JGitInternalException e) {
            // This happens when the remote repository has no refs. For example try to import from a new repository.
            if ("Could not get advertised Ref for branch master".equals(e.getMessage())) {
                Log.warn("Found nothing to pull from repository by url: " + fUrl);
                return null;
            }
            // Any other JGit internal error is rethrown unwrapped, unlike fetch, which wraps it.
            throw e;
        }
    }

    /**
     * @return
     * @throws SourceControlException
     */
    public FetchResult fetch() throws SourceControlException {
        try {
            loadGit();
            FetchCommand fetchCommand = fGit.fetch();
            configure(fetchCommand);
            // Removes remote-tracking refs whose branches were deleted on the remote.
            fetchCommand.setRemoveDeletedRefs(true);
            setAuthentication(fetchCommand);
            // Only fetches; mergeFetchHead applies the fetched commits.
            return fetchCommand.call();
        } catch (JGitInternalException e) {
            // This happens when the remote repository has no refs. For example try to import from a new repository.
            if ("Could not get advertised Ref for branch master".equals(e.getMessage())) {
                Log.warn("Found nothing to pull from repository by url: " + fUrl);
                return null;
            }
            throw new SourceControlException(e);
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    public MergeResult mergeFetchHead() throws SourceControlException {
        try {
            loadGit();

            // FETCH_HEAD is written by a fetch; before any fetch it does not resolve and null is
            // returned.
            AnyObjectId fetchHead = fGit.getRepository().resolve(Constants.FETCH_HEAD);
            if (fetchHead == null) {
                return null;
            }

            MergeCommand mergeCommand = fGit.merge();
            // THEIRS takes the fetched side's tree.
            mergeCommand.setStrategy(MergeStrategy.THEIRS);
            mergeCommand.include(fetchHead);

            return mergeCommand.call();
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    public void push(boolean dryRun, String branchName) throws SourceControlException {
        // Accepts only the statuses listed in PUSH_CODE_SUCCESS_DEFAULT.
        push(dryRun, PUSH_CODE_SUCCESS_DEFAULT, branchName);
    }

    /**
     * @param dryRun
     * @throws SourceControlException
     */
    public void push(boolean dryRun, List<RemoteRefUpdate.Status> successfulStatuses, String branchName) throws SourceControlException {
        try {
            loadGit();

            PushCommand pushCommand = fGit.push();
            configure(pushCommand);
            pushCommand.setDryRun(dryRun);
            String fullBranchName = getFullBranchName(branchName);
            // Same name on both sides: "dev" pushes refs/heads/dev:refs/heads/dev.
            pushCommand.setRefSpecs(new RefSpec(fullBranchName + ':' + fullBranchName));

            setAuthentication(pushCommand);

            Iterable<PushResult> results = pushCommand.call();
            // Throws when any ref update has a status outside successfulStatuses.
            validatePushResult(results, successfulStatuses);
        } catch (SourceControlException sce) {
            // Rethrown as is, so the specific error code set during validation is not lost in a
            // wrapper.
            throw sce;
        } catch (Exception e) {
            throw new SourceControlException(e);
        }

    }

    /**
     * Iterate through the given {@link PushResult}s and throw an error if any remote update is found without a
     * {@link RemoteRefUpdate.Status} that is in the given list of success statuses
     *
     * @param results
     * @param successFulStatuses
     * @throws SourceControlException
     */
    private void validatePushResult(Iterable<PushResult> results, List<RemoteRefUpdate.Status> successFulStatuses)
            throws SourceControlException {
        // Checks each ref update of each result in order and throws at the first one outside the
        // accepted list.
        for (PushResult result : results) {
            for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                RemoteRefUpdate.Status updateStatus = update.getStatus();
                if (successFulStatuses.contains(updateStatus)) {
                    continue;
                }

                // Prefers the messages of the whole push result and uses the update's own message
                // only when those are empty.
                String errorMessage = result.getMessages();
                if (nil(errorMessage) && notNil(update.getMessage())) {
                    errorMessage = update.getMessage();
                }
                // Log the message from the remote repo.
                boolean hasErrorMessageFromRepo = notNil(errorMessage);
                Log.warn(format("The remote repository rejected this push attempt for refspec: {0} with error code: {1} and error message (may be empty): {2}",
                    update.getSrcRef(), updateStatus.name(), errorMessage));

                // provide a more user friendly message based on the specific status
                String userFriendlyErrorMessage;
                switch (updateStatus) {

                    // these are success values, do nothing
                    case OK:
                    // Reached only when the caller's list omits OK or UP_TO_DATE; such a status
                    // ends validation at once without throwing, so later updates are not checked.
                    case UP_TO_DATE:
                        return;

                    // the remote repo has changes that aren't present locally yet
                    case REJECTED_NONFASTFORWARD:
                    // Both mean the remote has moved ahead, so the user must pull before
                    // exporting.
                    case REJECTED_REMOTE_CHANGED:
                        throw new SourceControlException(ErrorCode.REPO_HAS_CHANGES,
                                "Changes are present in the repository that must be applied before an export can be performed");

                    case AWAITING_REPORT:
                        userFriendlyErrorMessage = format("The remote repository did not provide a response code. Please validate if your changes are in the remote repository and try again if necessary.");
                        break;
                    case NON_EXISTING:
                        userFriendlyErrorMessage = format("The remote repository rejected your change because the branch does not exist.");
                        break;
                    case NOT_ATTEMPTED:
                        userFriendlyErrorMessage = format("There was a problem sending your changes to the remote repository and this change was not attempted. Please try again.");
                        break;
                    case REJECTED_NODELETE:
                        userFriendlyErrorMessage = format("This update was rejected by the remote repository because your change is attempting to delete something that is protected by the repository's policy.");
                        break;

                    // With a message from the remote the user sees that message; without one this
                    // case falls through to the default text.
                    case REJECTED_OTHER_REASON:
                        if (hasErrorMessageFromRepo) {
                            userFriendlyErrorMessage = format("The remote repository rejected this change with a custom message: {0}", errorMessage);
                            break;
                        }
                        // if fallthrough, just match the default below
                    default:
                        userFriendlyErrorMessage = format(
                                "The remote repository rejected this change for an unknown reason.");
                        break;
                }

                // Every status not returned or thrown above ends here with its user message.
                throw new SourceControlException(ErrorCode.REMOTE_REPOSITORY_PUSH_REJECTION, userFriendlyErrorMessage);
            }
        }
    }

    private Git cloneGitRepo(String url, File gitDir) throws GitAPIException, SourceControlException, IOException,
            URISyntaxException {
        // Bundle clone only with a MID server and remote cloning off; the origin URL is then
        // written and saved so later fetch, pull and push reach the remote.
        if (usesMidServer() && !fCloneFromRemote) {
            Git repo = cloneGitFromBundle(gitDir);
            StoredConfig config = repo.getRepository().getConfig();
            config.setString(REMOTE, ORIGIN, "url", url);
            config.save();
            return repo;
        } else {
            return cloneGitFromRemoteRepo(url, gitDir);
        }
    }

    private Git cloneGitFromRemoteRepo(String url, File gitDir) throws GitAPIException {
        // Clones every branch with the remote named origin, using the shared timeout and
        // credentials.
        final CloneCommand cloneCommand = Git.cloneRepository();
        configure(cloneCommand);
        cloneCommand.setURI(url);
        cloneCommand.setDirectory(gitDir);
        cloneCommand.setCloneAllBranches(true);
        cloneCommand.setRemote(ORIGIN);
        setAuthentication(cloneCommand);
        return cloneCommand.call();
    }

    /**
     * Creates an empty repository with no commits and no remote configured.
     */
    protected Git initRepo(File gitDir) throws GitAPIException {
        InitCommand initCommand = Git.init();
        initCommand.setDirectory(gitDir);
        return initCommand.call();
    }

    /**
     * Runs a git logs command and returns an iterator over the RevCommits
     *
     * @param id
     * @param max
     * @return
     * @throws SourceControlException
     */
    public Iterable<RevCommit> log(String id, int max) throws SourceControlException {
        return log(id, null, max);
    }

    /**
     * Works only on an existing local repository and returns null when it is missing or id does
     * not resolve.
     */
    public Iterable<RevCommit> log(String id, String path, Integer max) throws SourceControlException {
        try {
            // only allow operation if the repo already exists locally
            if (!openIfExists()) {
                return null;
            }

            Repository repository = fGit.getRepository();
            // id may be a commit id, branch, tag or other revision expression.
            ObjectId objId = repository.resolve(id);
            if (null == objId) {
                return null;
            }

            LogCommand logCommand = fGit.log();
            logCommand.add(objId);

            // A null max means no limit.
            if (null != max) {
                logCommand.setMaxCount(max);
            }

            // With a path, only commits touching that path are returned.
            if (StringUtils.isNotEmpty(path)) {
                logCommand.addPath(path);
            }

            return logCommand.call();
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    public Iterable<RevCommit> logAll() throws SourceControlException {
        return logAll(null);
    }

    public Iterable<RevCommit> logAll(String path) throws SourceControlException {
        try {
            // only allow operation if the repo already exists locally
            if (!openIfExists()) {
                return null;
            }

            // Walks commits reachable from every ref, not only HEAD.
            final LogCommand logCommand = fGit.log().all();

            if (StringUtils.isNotEmpty(path)) {
                logCommand.addPath(path);
            }
            return logCommand.call();
        } catch (NoHeadException ignore) {
            return null;
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    public List<DiffEntry> getChangesForCommit(RevCommit commit) throws SourceControlException {
        try {
            if (!openIfExists()) {
                return null;
            }

            final Repository repo = fGit.getRepository();
            // Compares the commit with its first parent only, so a merge commit shows changes
            // relative to that parent.
            final CanonicalTreeParser newCommitTree = new CanonicalTreeParser(null, repo.newObjectReader(), commit.getTree());

            final AbstractTreeIterator oldTreeIterator;
            if (commit.getParentCount() >= 1) {
                final RevCommit parentCommit = repo.parseCommit(commit.getParent(0));
                oldTreeIterator = new CanonicalTreeParser(null, repo.newObjectReader(), parentCommit.getTree());
            } else {
                // A root commit is compared with an empty tree, so every file appears as added.
                oldTreeIterator = new EmptyTreeIterator();
            }

            final DiffCommand diff = fGit.diff();
            // Only paths and change types are computed, not content hunks.
            diff.setShowNameAndStatusOnly(true);
            diff.setOldTree(oldTreeIterator);
            diff.setNewTree(newCommitTree);
            return diff.call();

        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    /**
     * @return
     * @throws Exception
     */
    public Status status() throws Exception {
        loadGit();

        // Reports working tree and index changes compared with HEAD.
        StatusCommand statusCommand = fGit.status();
        return statusCommand.call();
    }

    public List<DiffEntry> deltaAnalyzerDiff(String idOne, String idTwo, Pattern deltaFilterPattern) throws Exception {
        loadGit();
        final Repository repo = fGit.getRepository();
        RevWalk revWalk = new RevWalk(repo);

        try {
        final AnyObjectId commitOne = repo.resolve(idOne);
        // idOne is the new side of the diff.
        final RevTree commitOneTree = revWalk.parseCommit(commitOne).getTree();
        final CanonicalTreeParser treeItrOne = new CanonicalTreeParser(null, repo.newObjectReader(), commitOneTree);

        final AbstractTreeIterator oldTreeIterator;
        // Without idTwo the old side is the working tree on disk, so the result shows how idOne
        // differs from the current files.
        if (nil(idTwo)) {
            oldTreeIterator = new FileTreeIterator(repo);
        } else {
            final AnyObjectId commitTwo = repo.resolve(idTwo);
            final RevTree commitTwoTree = revWalk.parseCommit(commitTwo).getTree();
            oldTreeIterator = new CanonicalTreeParser(null, repo.newObjectReader(), commitTwoTree);
        }

        final DiffCommand diffCommand = fGit.diff();
        diffCommand.setNewTree(treeItrOne);
        diffCommand.setOldTree(oldTreeIterator);
        revWalk.close();
        // Keeps only the entries whose old or new path the pattern matches.
        final List<DiffEntry> entries = diffCommand.call();
        if (deltaFilterPattern != null) {
            // Added entries have /dev/null as old path and deleted ones as new path, so testing
            // both sides keeps each entry by its real path.
            entries.removeIf(entry -> !deltaFilterPattern.matcher(entry.getOldPath()).matches()
                    && !deltaFilterPattern.matcher(entry.getNewPath()).matches());
        }
        return entries;
        } finally {
          revWalk.close();
        }
    }
    /**
     * @param idOne
     * @param idTwo
     * @return
     * @throws Exception
     */
    public List<DiffEntry> diff(String idOne, String idTwo) throws Exception {
        // No filter: every entry between the two ids is returned.
        return deltaAnalyzerDiff(idOne, idTwo, null);

    }

    /**
     * @param contains
     * @param listMode
     * @return
     * @throws Exception
     */
    public List<Ref> branchList(String contains, String listMode) throws Exception {
        loadGit();
        ListBranchCommand branchListCommand = fGit.branchList();
        if (notNil(contains)) {
            branchListCommand.setContains(contains);
        }

        // listMode is compared case-insensitively with REMOTE or ALL; anything else, including
        // null, lists local branches only.
        if (notNil(listMode) && ListBranchCommand.ListMode.REMOTE.toString().equalsIgnoreCase(listMode)) {
            branchListCommand.setListMode(ListBranchCommand.ListMode.REMOTE);
        } else if (notNil(listMode) && ListBranchCommand.ListMode.ALL.toString().equalsIgnoreCase(listMode)) {
            branchListCommand.setListMode(ListBranchCommand.ListMode.ALL);
        }

        return branchListCommand.call();
    }

    /**
     * @return
     */
    public boolean isCloneOperationPerformed() {
        return fCloneOperationPerformed;
    }

    public String getCurrentBranch() throws Exception {
        loadGit();
        // Short name of the checked-out branch, or a commit id when HEAD is detached.
        return fGit.getRepository().getBranch();
    }

    public String getHeadRefId() throws Exception {
        loadGit();
        // Returns null when there is no HEAD ref.
        Ref ref = fGit.getRepository().getRef(Constants.HEAD);
        if (ref == null) {
            return null;
        }

        // Full hexadecimal id of the commit HEAD points to.
        return ref.getObjectId().getName();
    }

    // Deletes the given branch, resolved to its full local name when short
    public List<String> deleteBranch(String branch, boolean force) throws SourceControlException {
        if (nil(branch)) {
            throw new SourceControlException(ErrorCode.INVALID_BRANCH_NAME, "Branch name must be set");
        }

        try {
            loadGit();
            DeleteBranchCommand dbc = fGit.branchDelete();
            // Force deletes even an unmerged branch; the call returns the names deleted.
            dbc.setBranchNames(new String[] { getFullBranchName(branch) });
            dbc.setForce(force);
            return dbc.call();
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }


    public void deleteRemoteBranch(String branchName) throws SourceControlException {
        try {
            loadGit();
            branchName = getShortBranchName(branchName); // ensures that a full branch name is not passed in
            // master, in any letter case, is never deleted on the remote.
            if ("master".equalsIgnoreCase(branchName)) {
                return;
            }

            PushCommand pushCommand = fGit.push();
            // An empty source deletes the destination on the remote, e.g. ":refs/heads/dev".
            pushCommand.setRefSpecs(new RefSpec(":refs/heads/" + branchName));
            setAuthentication(pushCommand);
            Iterable<PushResult> results = pushCommand.call();
            // NON_EXISTING counts as success, so deleting a branch already gone from the remote
            // passes.
            List<RemoteRefUpdate.Status> successfulStatusValues = Arrays.asList(RemoteRefUpdate.Status.OK,
                    RemoteRefUpdate.Status.UP_TO_DATE, RemoteRefUpdate.Status.NON_EXISTING);
            validatePushResult(results, successfulStatusValues);
        } catch (SourceControlException sce) {
            throw sce;
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }


    public Ref renameBranch(String oldBranchName, String newBranchName) throws SourceControlException {
        if (nil(oldBranchName)) {
            throw new SourceControlException(ErrorCode.INVALID_BRANCH_NAME, "Old branch name must be set");
        }

        if (nil(newBranchName)) {
            throw new SourceControlException(ErrorCode.INVALID_BRANCH_NAME, "New branch name must be set");
        }

        try {
            loadGit();
            RenameBranchCommand rbc = fGit.branchRename();
            // The old name is expanded to a full ref while the new name is passed as given.
            rbc.setOldName(getFullBranchName(oldBranchName));
            rbc.setNewName(newBranchName);
            return rbc.call();
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    public String getFullBranchName(String branchName) {
        String fullBranchName;
        // Example: "dev" gives "refs/heads/dev"; names already under refs/heads/ or
        // refs/remotes/origin/ are returned unchanged; "refs/tags/v1" still gets refs/heads/
        // prepended.
        if (!branchName.startsWith(Constants.R_HEADS) && !branchName.startsWith(REMOTE_PREFIX)) {
            fullBranchName = Constants.R_HEADS + branchName;
        } else {
            fullBranchName = branchName;
        }
        return fullBranchName;
    }

    public String getRemoteFullBranchName(String branchName) {
        String fullBranchName;
        // Example: "dev" gives "refs/remotes/origin/dev"; a local full name such as
        // "refs/heads/dev" is returned unchanged.
        if (!branchName.startsWith(Constants.R_HEADS) && !branchName.startsWith(REMOTE_PREFIX)) {
            fullBranchName = REMOTE_PREFIX + branchName;
        } else {
            fullBranchName = branchName;
        }
        return fullBranchName;
    }

    public String getShortBranchName(Ref ref) {
        String branchName = ref.getName();
        return getShortBranchName(branchName);
    }

    /**
     * Takes a full or short branch name and returns the short branch name.
     *
     * @param branchName
     * @return
     */
    public String getShortBranchName(String branchName) {
        // The remote prefix is checked first: "refs/remotes/origin/dev" and "refs/heads/dev" both
        // give "dev", while "refs/tags/v1" is unchanged.
        if (branchName.startsWith(REMOTE_PREFIX)) {
            branchName = branchName.substring(REMOTE_PREFIX.length());
        } else if (branchName.startsWith(Constants.R_HEADS)) {
            branchName = branchName.substring(Constants.R_HEADS.length());
        }

        return branchName;
    }

    public List<Ref> getTags() throws SourceControlException {
        try {
            loadGit();
            // Lists local tags only.
            return fGit.tagList().call();
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    public Collection<Ref> getRemoteTags() throws SourceControlException {
        try {
            loadGit();
            if (usesMidServer()) { // MID server repositories return the local tags
                return getTags();
            } else {
                @SuppressWarnings("unchecked")
                LsRemoteCommand command = Git.lsRemoteRepository();
                setAuthentication(command);
                // Asks the remote at fUrl for its tags directly, without the local repository's
                // remote config or the shared timeout.
                return command.setTags(true).setRemote(fUrl).call();
            }
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    /**
     * @param tagName
     * @return
     * @throws SourceControlException
     */
    public Ref createTag(String tagName) throws SourceControlException {
        try {
            loadGit();
            // Creates the tag at HEAD.
            return fGit.tag().setName(tagName).call();
        } catch (InvalidTagNameException e) {
            // Invalid and already existing names get their own error codes; everything else is
            // wrapped generically.
            throw new SourceControlException(e, ErrorCode.INVALID_TAG_NAME);
        } catch (RefAlreadyExistsException e) {
            throw new SourceControlException(e, ErrorCode.DUPLICATE_TAG_NAME);
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    /**
     * @param tagName
     * @throws SourceControlException
     */
    public void deleteTag(String tagName) throws SourceControlException {
        try {
            loadGit();
            // Deletes the local tag only; pushTag with forDelete removes it on the remote.
            fGit.tagDelete().setTags(tagName).call();
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    public void pushTag(String tagName) throws SourceControlException {
        pushTag(tagName, false);
    }
    /**
     * @param tagName
     * @param forDelete
     * @throws SourceControlException
     */
    public void pushTag(String tagName, boolean forDelete) throws SourceControlException {
        try {
            loadGit();
            PushCommand pushCommand = fGit.push();
            configure(pushCommand);
            setAuthentication(pushCommand);
            // setPushTags asks the command to push tags along with tagRef.
            pushCommand.setPushTags();

            RefSpec tagRef = new RefSpec(tagName);

            if (forDelete) {
                // RefSpec is immutable: keep the returned spec, which deletes refs/tags/<tagName> on the remote.
                tagRef = tagRef.setSource(null).setDestination(Constants.R_TAGS + tagName).setForceUpdate(true);
                // Force is set both on the spec and on the command so the remote deletion is not
                // refused as a non-fast-forward.
                pushCommand.setForce(true);
            }
            pushCommand.setRefSpecs(tagRef);
            // Rejections become user messages through validatePushResult.
            validatePushResult(pushCommand.call(), PUSH_CODE_SUCCESS_DEFAULT);
        } catch (SourceControlException sce) {
            throw sce;
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }

    /**
     * Create a username password credentials provider
     * @return
     */
    protected UsernamePasswordCredentialsProvider getUsernamePasswordCredentialsProvider() {
        // Reads the user name and password from the credential on each call.
        return new UsernamePasswordCredentialsProvider(fCredential.getUsername(), fCredential.getPassword());
    }

    /**
     * Gets the file contents by commit or version id
     *
     * @param gitObjectId
     * @return
     */
    public ObjectLoader getObjectContents(String gitObjectId) throws SourceControlException {
        try {
            // only allow operation if the repo already exists locally
            if (!openIfExists()) {
                return null;
            }

            // Accepts any revision expression, not only a raw object id.
            ObjectId objectId = fGit.getRepository().resolve(gitObjectId);
            if (objectId == null) {
                // If a nonexistent object id was specified
                return null;
            }
            // The loader gives access to the raw object bytes, such as a file's content for a blob
            // id.
            return fGit.getRepository().open(objectId);
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }


    /**
     * Set the connection timeout on the command.
     */
    private <C extends GitCommand, T> void configure(TransportCommand<C, T> cmd) {
        // JGit uses seconds for timeouts, fTimeout is already converted from ms to s.
        cmd.setTimeout(fTimeout);
    }

    /**
     * Bundle all references in a git repository into a Bundle file.
     * Saves the bundle file to disk and returns its location.
     *
     * @return
     * @throws Exception
     */
    public String bundle() throws Exception {

        // Requires fGit to be open already; this method does not call loadGit.
        File bundle = getBundleFileForBundle();

        BundleWriter bw = new BundleWriter(fGit.getRepository());

        // Bundle all references
        Map<String, Ref> refMap = fGit.getRepository().getAllRefs();
        // Every ref, HEAD and remote-tracking refs included, goes into the bundle.
        for (Ref ref : refMap.values()) {
            bw.include(ref);
        }

        FileOutputStream out = new FileOutputStream(bundle);
        try {
            bw.writeBundle(NullProgressMonitor.INSTANCE, out);
            return bundle.getAbsolutePath();
        } finally {
            out.close();
        }
    }

    protected void setAuthentication(TransportCommand tc) {
        // SSH uses a transport callback built from the credential; otherwise a username/password
        // provider is attached.
        if (fCredential.useSsh()) {
            TransportConfigCallback transportConfigCallback = getSshTransportConfigCallback(fCredential);
            tc.setTransportConfigCallback(transportConfigCallback);
        } else {
            tc.setCredentialsProvider(getUsernamePasswordCredentialsProvider());
        }
    }

    /**
     * Creates the SSH transport config callback for the given credential
     * @return GitSSHTransportConfigCallback
     */
    protected GitSSHTransportConfigCallback getSshTransportConfigCallback(IGitCredentials credential) {
        return new GitSSHTransportConfigCallback(credential);
    }

    /**
     * uses midserver
     * @return boolean
     */
    public boolean usesMidServer() {
        // Any non-empty MID server id counts; the empty id from the short constructor does not.
        return notNil(fMidServerId);
    }

    public Git fetchFromBundle(File gitDir, File bundle) throws SourceControlException {
        try {
            // Deletes everything inside gitDir but keeps the folder, so the clone gets an empty
            // target.
            FileUtils.cleanDirectory(gitDir);

            // Clone the bundle repo into the cleaned directory
            final CloneCommand cloneMidCommand = Git.cloneRepository();
            cloneMidCommand.setCloneSubmodules(true);
            cloneMidCommand.setCloneAllBranches(true);
            cloneMidCommand.setURI(bundle.getAbsolutePath());
            cloneMidCommand.setDirectory(gitDir);
            // The clone's handle is closed at once; it only lays out the repository and working
            // tree.
            cloneMidCommand.call().close();

            // Reinitialize and fetch again from the bundle. This is because the remote set originally is not what we want.
            Git git = Git.init().setDirectory(gitDir).setBare(false).call();
            Repository gitRepo = git.getRepository();
            // The whole bundle is read into memory to feed the stream transport.
            byte[] array = Files.readAllBytes(Paths.get(bundle.getAbsolutePath()));
            URIish uri = new URIish(bundle.getAbsolutePath());
            InputStream in = new ByteArrayInputStream(array);
            RefSpec rs = new RefSpec(REF_SPEC);
            Set<RefSpec> refs = Collections.singleton(rs);
            TransportBundleStream transport = new TransportBundleStream(gitRepo, uri, in);
            try {
                transport.fetch(NullProgressMonitor.INSTANCE, refs);
            } finally {
                transport.close();
            }
            return git;
        }catch (Exception e) {
            // Any failure, from cleaning to fetching, becomes the same LOCAL_REPO_PROBLEM error.
            throw new SourceControlException(ErrorCode.LOCAL_REPO_PROBLEM,
                    "Failed to prepare the repository, contact support.");
        }
    }

    /**
     * Converts a commit id to its abbreviated form of at least 7 characters.
     * @return String
     * @throws SourceControlException
     */
    public String abbreviateCommitId(ObjectId commitId) throws SourceControlException {
        ObjectReader reader = null;
        try {
            loadGit();
            reader = fGit.getRepository().newObjectReader();
            // 7 is a minimum; JGit returns more characters when 7 would match several objects.
            AbbreviatedObjectId abbreviatedObjectId = reader.abbreviate(commitId, 7);
            return abbreviatedObjectId.name();
        } catch (Exception e) {
            throw new SourceControlException(e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    private File getOrCreateRepoAppDirectory(File repoRootDirectory) throws SourceControlException {
        // The properties file is always looked up directly in the given root.
        File sourceControlPropertiesFile = new File(repoRootDirectory, SOURCE_CONTROL_PROPERTIES);

        if (sourceControlPropertiesFile != null && sourceControlPropertiesFile.exists()) {
            Properties sourceControlProperties = new Properties();

            try (BufferedReader scPropertiesBR = Files.newBufferedReader(sourceControlPropertiesFile.toPath())) {
                sourceControlProperties.load(scPropertiesBR);
                // Only the path key is read; it names the app folder relative to the root.
                fRepoAppDirectoryPath = sourceControlProperties.getProperty("path");

                if (nil(fRepoAppDirectoryPath)) {
                    Log.info("sn_source_control.properties file does not have the app path defined, defaulting to the repo root");
                    return repoRootDirectory;
                }

                // Example: path=app resolves to the app folder under the root.
                final File repoAppDirectory = new File(repoRootDirectory, fRepoAppDirectoryPath);

                // The folder must exist and, after resolving ".." and links, stay under the root;
                // path=../other fails.
                if (!repoAppDirectory.exists() || !isInsideDirectory(repoRootDirectory, repoAppDirectory)) {
                    throw new SourceControlException(
                        String.format("Invalid path defined in sn_source_control_properties file for repo config %s, fix your configuration and try again",
                            fFolderName));
                }

                return repoAppDirectory;
            } catch (IOException e) {
                // Read errors are reported with the IO message only.
                throw new SourceControlException(String.format(
                    "Error reading sn_source_control.properties from the repo dir: %s", e.getMessage()));
            }
        }
        // No properties file: the app folder is the root itself.
        return repoRootDirectory;
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        Path base = directory.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        // Path.startsWith compares whole name elements, so /r/apple is not inside /r/app.
        return target.startsWith(base);
    }

    public String getAppRepoBaseOrLegacyBasePath() throws Exception {
        // Example: root /r/ and app folder /r/app/ give "app/"; equal folders give "". URIs of
        // existing directories end with '/', so a non-empty result ends with one too.
        return getRepoDirectory().toURI().relativize(getRepoAppFolder().toURI()).getPath();
    }

    public File getRepoAppFolder() throws SourceControlException{
        try {
            // First use opens the repository, which fills the field; afterwards it is resolved
            // again only after a reset, checkout or pull has set the flag.
            if (fRepoAppFolder == null) {
                loadGit();
            } else if (fRepoContentUpdatedFromRemote) {
                fRepoAppFolder = getOrCreateRepoAppDirectory(getRepoDirectory());
            }
        } catch (Exception e) {
            throw new SourceControlException(e);
        }

        // Cleared on every call, including when the folder came from loadGit.
        fRepoContentUpdatedFromRemote = false;
        return fRepoAppFolder;
    }

    public String getRepoAppDirectoryPath() throws SourceControlException {
        // Called for its side effect of reading the properties file when needed.
        getRepoAppFolder();

        return fRepoAppDirectoryPath;
    }
    
    public void resetAndCheckoutFiles(Set<String> filePaths) throws Exception {
        loadGit();
        CheckoutCommand cc = fGit.checkout();
        ResetCommand rc = fGit.reset();
        // A null or empty set does nothing.
        if (null != filePaths) {
            for (String filePath : filePaths) {
                rc.addPath(filePath);
                cc.addPath(filePath);
            }
            if (filePaths.size() > 0) {
                // Reset first returns the paths' index entries to HEAD, then checkout copies them
                // from the index to disk, so each file gets back its committed content.
                rc.call();
                cc.call();
            }

        }
    }

    /**
     * Returns the RevCommits individually for the given number of commits.
     * @param path
     * @param numberOfCommits
     * @return
     * @throws SourceControlException
     */
    public Iterable<RevCommit> logLastNCommits(String path, int numberOfCommits) throws SourceControlException {
        try {
            // only allow operation if the repo already exists locally
            if (!openIfExists()) {
                return null;
            }

            // Without a start commit JGit walks from HEAD.
            LogCommand logCommand = fGit.log();

            if (StringUtils.isNotEmpty(path)) {
                logCommand.addPath(path);
            }

            // Limits the result to numberOfCommits commits.
            logCommand.setMaxCount(numberOfCommits);
            return logCommand.call();
        } catch (NoHeadException ignore) {
            // An empty repository with no HEAD yields null.
            return null;
        } catch (Exception e) {
            throw new SourceControlException(e);
        }
    }
    /**
     * Check to determine if the tag is duplicate.  Duplicate tags are not allowed.
     */
    public void checkDuplicateTag(String tagName) throws Exception {
        //  checks if tag is duplicate or not
        @SuppressWarnings("unchecked")
        LsRemoteCommand tagCmd = fGit.lsRemote();
        configure(tagCmd);
        setAuthentication(tagCmd);
        // Requires fGit to be open already; lists every ref on the remote, not only tags.
        Collection<Ref> refs = tagCmd.call();
        tagName = Constants.R_TAGS + tagName;
        for (Ref ref : refs) {
            // Case-insensitive: "V1" matches a remote refs/tags/v1.
            if (tagName.equalsIgnoreCase(ref.getName())) {
                throw new SourceControlException(ErrorCode.DUPLICATE_TAG_NAME,
                        "Create tag was canceled because the tag name is a duplicate of a previous tag name.");
            }
        }
    }


    /**
     * Adds the identifier to the front of the repo name
     */
    public void setPrefixFolderName(String prefix) {
        // Example: prefix "abc" on folder "repo" gives "abc_repo"; each call adds another prefix.
        fFolderName = prefix + '_' + fFolderName;
    }


    public EditRepoCheck commitExistsinRemote (String currentRef, String currentBranch) throws GitAPIException {
        // Requires fGit to be open already; lists remote branches and tags.
        LsRemoteCommand lsRemote = fGit.lsRemote();
        lsRemote.setHeads(true);
        lsRemote.setTags(true);
        configure(lsRemote);
        setAuthentication(lsRemote);
        Collection<Ref> refs = lsRemote.call();

        for (Ref ref : refs) {
            // Only refs/heads/ is stripped, so tag names keep refs/tags/ and don't match a bare
            // branch name.
            String refString = ref.getName().replace(Constants.R_HEADS, "");
            if(refString.equals(currentBranch)) {
                // Branch found: valid only if currentRef appears in the ref's text form, a
                // substring test rather than an exact id comparison.
                return (ref.toString().contains(currentRef)) ? EditRepoCheck.VALID_REMOTE_CONFIG : EditRepoCheck.INVALID_REMOTE_CONFIG;
            }
        }

        // No remote branch has that name.
        return EditRepoCheck.INVALID_REMOTE_BRANCH;
    }

    /**
     * Update a remote repo URL if it does not equal the one being used to import/export.
     * Only the local repository configuration is changed, nothing is pushed to the remote repo.
     * @param url remote URL
     * @throws IOException
     */
    public void updateRemoteRepoURL(String url) throws IOException {
        // Opens its own handle, separate from fGit, which try-with-resources closes.
        File gitDirectory = getOrCreateRepoRootFolder();
        try (Git git = Git.open(gitDirectory)) {
            StoredConfig storeConfig = git.getRepository().getConfig();
            String storeConfigRemoteRepoURL = storeConfig.getString(REMOTE, ORIGIN, "url");

            // Only replaces an existing origin URL; a repository without one is left as it is, and
            // so is an empty url.
            if (notNil(storeConfigRemoteRepoURL) && notNil(url) && !url.equals( storeConfigRemoteRepoURL )) {
                storeConfig.setString( REMOTE, ORIGIN, "url", url);
                storeConfig.save();
            }
        }
    }


    public String getStoredRepoConfigURL() throws IOException {
        File gitDirectory = getOrCreateRepoRootFolder();
        try (Git git = Git.open(gitDirectory)) {
            StoredConfig storeConfig = git.getRepository().getConfig();
            // Returns null when origin has no URL.
            return storeConfig.getString(REMOTE, ORIGIN, "url");
        }
    }

    public RevCommit getRevCommitByCommitId(String commitId) throws SourceControlException {
        // Asks log for one commit starting at commitId, which is the commit it resolves to.
        Iterable<RevCommit> logs = log(commitId, 1);
        // Null when the repository is missing or the id does not resolve.
        if (null == logs) {
            return null;
        }
        return logs.iterator().next();
    }
}
