/*
 * Collects the fixed values that source control operations share: JGit push statuses that count as
 * success, progress and result texts for trackers, table and column names, system property names,
 * bundle file names, probe command names and numbered error codes. Callers read nearly all of it
 * directly as constants. The only behaviour is in ErrorCode, which finds a constant by its name or
 * finds a message by its numeric code through a map it builds on first use. Many texts are
 * templates with numbered placeholders such as {0} or with %s, so callers must pass arguments in
 * the order the placeholders use.
 */
package com.glide.sourcecontrol;

import com.google.common.base.Enums;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.transport.RemoteRefUpdate.Status;

/**
 * Because this is an interface, every field is implicitly public, static and final, including the
 * few declared without modifiers. Nested enums and interfaces are implicitly static, and a class
 * that implements this type can use all of these names without qualifying them.
 */
public interface ISourceControlConstants {
	/**
	 * Push outcomes accepted as success for an ordinary push. Arrays.asList gives a fixed-size
	 * list, so contains works but add or remove throws UnsupportedOperationException, and the
	 * order of the entries does not affect a contains check.
	 */
	public static final List<Status>
		PUSH_CODE_SUCCESS_DEFAULT = Arrays.asList(
			Status.OK,
			Status.UP_TO_DATE
		);
	/**
	 * A wider acceptance list for a push that creates a branch. A status of
	 * REJECTED_NONFASTFORWARD passes a contains check here but fails one against
	 * PUSH_CODE_SUCCESS_DEFAULT. Statuses such as REJECTED_NODELETE or NOT_ATTEMPTED are in
	 * neither list.
	 */
	public static final List<Status>
		PUSH_CODE_SUCCESS_CREATE_BRANCH = Arrays.asList(
			Status.OK,
			Status.UP_TO_DATE,
			Status.REJECTED_NONFASTFORWARD,
			Status.REJECTED_REMOTE_CHANGED
		);

	// tracker specific

	public static final String BASE_APP_UPGRADE_TRACKER_RESULT_KEY = "upgrade_result_needed";

	public static final String MESSAGE_TRACKER_DOES_NOT_EXIST = "The source control operation you have requested a status for does not exist";
	public static final String ERROR_MESSAGE_CHANGES_ARE_PRESENT = "Changes are present in the repository that must be applied before an export can be performed";
	/**
	 * Each of these push-rejection texts is named after one JGit RemoteRefUpdate status:
	 * AWAITING_REPORT, NON_EXISTING, NOT_ATTEMPTED, REJECTED_NODELETE and REJECTED_OTHER_REASON.
	 * Keep the names in step with those statuses so the pairing stays readable.
	 */
	public static final String ERROR_MESSAGE_REMOTE_SERVER_REJECTED_PUSH_WITH_AWAITING_REPORT = "The remote repository did not provide a response code. Please validate if your changes are in the remote repository and try again if necessary.";
	public static final String ERROR_MESSAGE_REMOTE_SERVER_REJECTED_PUSH_WITH_NON_EXISTING = "The remote repository rejected your change because the branch does not exist.";
	public static final String ERROR_MESSAGE_REMOTE_SERVER_REJECTED_PUSH_WITH_NOT_ATTEMPTED = "There was a problem sending your changes to the remote repository and this change was not attempted. Please try again.";
	public static final String ERROR_MESSAGE_REMOTE_SERVER_REJECTED_PUSH_WITH_REJECTED_NO_DELETE = "This update was rejected by the remote repository because your change is attempting to delete something that is protected by the repository's policy.";
	/**
	 * The {0} slot takes the remote repository's own rejection text. The NO_DETAIL variant on the
	 * next line has no placeholder, so it needs no argument.
	 */
	public static final String ERROR_MESSAGE_REMOTE_SERVER_REJECTED_PUSH_WITH_REJECTED_OTHER_REASON = "The remote repository rejected this change with a custom message: {0}";
	public static final String ERROR_MESSAGE_REMOTE_SERVER_REJECTED_PUSH_WITH_REJECTED_OTHER_REASON_NO_DETAIL = "The remote repository rejected this change for an unknown reason.";
	public static final String ERROR_MESSAGE_NON_THIRD_PARTY_STORE_APPS_NOT_SUPPORTED = "Source Control operations of non-third party store apps is not currently supported.";


	/**
	 * Table and field names. The same strings come back as column names inside the nested
	 * interfaces below, so a value such as "sys_repo_config" can name either a table or a
	 * reference column depending on where it is used.
	 */
	public static final String SYS_APP = "sys_app";
	public static final String SYS_REPO_CONFIG = "sys_repo_config";
	public static final String SYS_REPO_BRANCH = "sys_repo_branch";
	public static final String SYS_REPO_STASH = "sys_repo_stash";
	public static final String SYS_REPO_TAG = "sys_repo_tag";
	public static final String MID_SERVER_ID = "mid_server_id";

	public static final String ECC_MESSAGE_ID = "ecc_message_id";

	/**
	 * Short progress details for the local storage and repository steps. They take no arguments,
	 * unlike the templated tracker messages further down.
	 */
	public static final String TRACKER_DETAIL_CREATING_LOCAL_STORAGE =             "Creating local storage";
	public static final String TRACKER_DETAIL_OPENING_GIT_REPOSITORY =             "Opening git repository";
	public static final String TRACKER_DETAIL_CLONING_GIT_REPOSITORY =             "Cloning git repository";

	public static final String COMMIT_MSG = "commit_msg";

	/**
	 * The prefix ends with a space, so prefix plus message reads naturally. For example,
	 * MID_SERVER_TRACKER_MESSAGE_PREFIX + TRACKER_MESSAGE_START_PROCESSING gives "MID: Starting
	 * processing on the MID Server".
	 */
	public static final String MID_SERVER_TRACKER_MESSAGE_PREFIX =                 "MID: ";
	public static final String TRACKER_MESSAGE_START_PROCESSING =                  "Starting processing on the MID Server";
	public static final String TRACKER_MESSAGE_PROCESSING_COMPLETE =              "Processing completed on the MID Server";
	public static final String TRACKER_MESSAGE_GET_INCOMING_BUNDLE =              "Getting the incoming bundle";
	public static final String TRACKER_MESSAGE_CREATE_OUTGOING_BUNDLE =           "Creating the outgoing bundle";
	public static final String TRACKER_MESSAGE_GET_BUNDLE_FAILURE =               "Failure downloading the bundle from the instance";
	public static final String TRACKER_MESSAGE_GET_BUNDLE_SUCCESS =               "Bundle downloaded from the instance successfully";
	/**
	 * This text and TRACKER_MESSAGE_APP_CURRENT match, character for character, the messages of
	 * ErrorCode.APP_DIRTY (1106) and ErrorCode.APP_CURRENT (1107). If you edit one without the
	 * other, the tracker text and the error text will no longer match.
	 */
	public static final String TRACKER_MESSAGE_APP_DIRTY =                         "The application has been changed since it was last imported or exported. Either export the changes or elect to lose unsaved work.";
	public static final String TRACKER_MESSAGE_APP_CURRENT =                       "Import was canceled because the application appears to be up to date. To import anyway set the flag to execute even if current.";
	public static final String TRACKER_MESSAGE_IMPORT_APP_CHECK_APP_DIRTY =        "Checking if the application has local changes.";
	public static final String TRACKER_MESSAGE_IMPORT_APP_CHECK_IF_APP_CURRENT =   "Checking if the application is already up to date.";
	public static final String TRACKER_MESSAGE_IMPORT_APP_VALIDATE_APP =           "Validating the application to import.";
	public static final String TRACKER_MESSAGE_IMPORT_APP_UNINSTALL_APP =          "Uninstalling the application.";
	public static final String TRACKER_MESSAGE_IMPORT_APP_INSTALL_APP =            "Importing the application.";
	public static final String TRACKER_MESSAGE_SANITIZING_APP =                    "Sanitizing the application.";
	/**
	 * The duplicate-name texts for branches and tags take no argument. The success texts that
	 * follow take the branch or tag name at {0}.
	 */
	public static final String TRACKER_MESSAGE_CREATE_BRANCH_DUP_NAME =            "Create branch was canceled because the branch name is a duplicate of a previous branch name.";
	public static final String TRACKER_MESSAGE_CREATE_BRANCH_LOCAL_CREATE_BRANCH = "Creating branch locally";
	public static final String TRACKER_MESSAGE_CREATE_BRANCH_LOCAL_CHECKOUT_BRANCH = "Switching to new branch";
	/**
	 * {0} is the branch name and sits inside single quotes in the text. The same layout is used by
	 * every branch message that quotes '{0}'.
	 */
	public static final String TRACKER_MESSAGE_CREATE_BRANCH_PUSH_BRANCH =         "Creating new branch '{0}' remotely";
	public static final String TRACKER_MESSAGE_CREATE_BRANCH_SUCCESS =             "Successfully created new branch '{0}'";
	public static final String TRACKER_MESSAGE_CREATE_TAG_LOCAL_CREATE_TAG =       "Creating tag locally";
	public static final String TRACKER_MESSAGE_CREATE_TAG_DUP_NAME =               "Create tag was canceled because the tag name is a duplicate of a previous tag name.";
	public static final String TRACKER_MESSAGE_CREATE_TAG_PUSH_TAG =               "Committing new tag to source control";
	public static final String TRACKER_MESSAGE_CREATE_TAG_SUCCESS =                "Successfully created new tag '{0}'";
	public static final String TRACKER_MESSAGE_VALIDATING_STASH_PREVIEW =          "Validating stash preview";
	public static final String TRACKER_MESSAGE_COMMITTING_STASH_PREVIEW =          "Committing stash preview";
	/**
	 * Same text as the unnamed form above, with the stash name inserted at {0}.
	 */
	public static final String TRACKER_MESSAGE_COMMITTING_STASH_PREVIEW_NAMED =    "Committing stash preview named {0}";
	public static final String TRACKER_MESSAGE_COMMIT_STASH_SUCCESS =              "Successfully committed stash into the instance";
	public static final String TRACKER_MESSAGE_GENERATE_STASH_SUCCESS =            "Successfully generated a stash preview";
	public static final String TRACKER_MESSAGE_GENERATING_STASH_PREVIEW_RECORDS =  "Generating stash preview records";
	public static final String TRACKER_MESSAGE_PREVIEWING_STASH =                  "Running the update set previewer on the stash";
	public static final String TRACKER_MESSAGE_CHECKING_GIT_CONFLICTS =            "Checking for git conflicts";
	public static final String TRACKER_MESSAGE_CHECKING_LOCAL_CONFLICTS =          "Checking for conflicting local changes";
	public static final String TRACKER_MESSAGE_TEST_CONNECTION_CHECK_READ =        "Checking user's read access";
	public static final String TRACKER_MESSAGE_TEST_CONNECTION_CHECK_URL =         "Checking the url of git repository";
	public static final String TRACKER_MESSAGE_TEST_CONNECTION_CHECK_WRITE =       "Checking user's write access";
	public static final String TRACKER_MESSAGE_VALIDATE_APP =                      "Validating Application";
	public static final String TRACKER_MESSAGE_TEST_CONNECTION_SUCCESS =           "Connection is OK";
	public static final String TRACKER_MESSAGE_TEST_CONNECTION_FAILURE =           "Test Connection failed";
	public static final String TRACKER_MESSAGE_EXPORT_APP =                        "Attempting to Export App";
	public static final String TRACKER_MESSAGE_THIS_OPERATION_FAILED =             "This operation failed";
	public static final String TRACKER_MESSAGE_THIS_OPERATION_SUCCEEDED =          "This operation succeeded";
	public static final String TRACKER_MESSAGE_WRITE_ACCESS_CLEANUP_FAILED =       "Test Connection encountered an unexpected error while checking write access. Check the node log file";
	/**
	 * {0} is the application name. TRACKER_MESSAGE_IMPORT_APP_ALREADY_EXISTS_AND_OUT_OF_SCOPE
	 * below uses {0} twice, so one argument fills both places.
	 */
	public static final String TRACKER_MESSAGE_OUT_OF_SCOPE =                      "Switch to application '{0}' before operating on it";
	public static final String TRACKER_MESSAGE_APP_ALREADY_EXISTS =                "An application with the name '{0}' already exists";
	public static final String TRACKER_MESSAGE_APP_CUSTOMIZATION_ALREADY_EXISTS =  "An App Customization already exists for application with the name '{0}'";
	public static final String TRACKER_MESSAGE_APP_ASSOCIATED_WITH_DIFF_REPO =     "Application '{0}' is already associated with another repository configuration";
	public static final String TRACKER_MESSAGE_IMPORT_APP_ALREADY_EXISTS_AND_OUT_OF_SCOPE = "An application with the name '{0}' already exists.  Switch to application '{0}' before operating on it";
	public static final String TRACKER_MESSAGE_SAVE_BUNDLE_FAILED =                "Saving the bundle from the ecc queue response failed";
	public static final String TRACKER_MESSAGE_BAD_ECC_RESPONSE =                  "Invalid response to an ECC request";
	/**
	 * {0} is the commit identifier in both the export and import success texts. The delta import
	 * text has no placeholder because no commit is named when nothing changed.
	 */
	public static final String TRACKER_MESSAGE_EXPORT_SUCCESS_SHA1 =               "Successfully committed {0} to source control";
	public static final String TRACKER_MESSAGE_IMPORT_SUCCESS_SHA1 =              "Successfully applied commit {0} from source control";
	public static final String TRACKER_MESSAGE_DELTA_IMPORT_SUCCESS =              "Operation succeeded, no files were updated";
	public static final String TRACKER_MESSAGE_SWITCH_BRANCH_SUCCESS =              "Successfully switched to branch '{0}'";
	public static final String TRACKER_MESSAGE_LOADING_BRANCH_TAG_CHANGES =         "Loading branch and tag changes from the remote repository";
	public static final String TRACKER_MESSAGE_REFRESH_REPOSITORY_SUCCESS =         "Successfully refreshed metadata from remote repository";
	/**
	 * Success texts form a grid by index. The plain form has only {0}, and the warnings form adds
	 * the warning count at {1}. The tag name always comes after the highest index already used, so
	 * it is {2} with warnings and {1} without. The same layout holds for the switch-branch and
	 * create-and-switch families.
	 */
	public static final String TRACKER_MESSAGE_IMPORT_SUCCESS_SHA1_WITH_WARNINGS = "Successfully applied commit {0} from source control with {1} warning(s)";
	public static final String TRACKER_MESSAGE_SWITCH_BRANCH_SUCCESS_WITH_WARNINGS = "Successfully switched to branch '{0}' with {1} warning(s)";

	//MESSAGE WITH TAG DETAILS

	public static final String TRACKER_MESSAGE_IMPORT_SUCCESS_SHA1_WITH_WARNINGS_AND_TAGNAME = "Successfully applied commit {0} from source control with {1} warning(s). You can review the commit under tag: {2}.";
	/**
	 * Switch-branch variants that follow the same index layout. For example, with arguments
	 * ("dev", 3, "t1") the warnings-and-tag form reads "Successfully switched to branch 'dev' with
	 * 3 warning(s). You can review the commit under tag: t1."
	 */
	public static final String TRACKER_MESSAGE_SWITCH_BRANCH_SUCCESS_WITH_WARNINGS_AND_TAGNAME = "Successfully switched to branch '{0}' with {1} warning(s). You can review the commit under tag: {2}.";
	public static final String TRACKER_MESSAGE_SWITCH_BRANCH_SUCCESS_WITH_TAGNAME = "Successfully switched to branch '{0}'. You can review the commit under tag: {1}.";
	public static final String TRACKER_MESSAGE_IMPORT_SUCCESS_SHA1_WITH_TAGNAME = "Successfully applied commit {0} from source control. You can review the commit under tag: {1}.";

	/**
	 * {0} is the application name. The two claim-conflict texts differ only in which tab they
	 * point the user to.
	 */
	public static final String TRACKER_MESSAGE_IMPORT_SUCCESS_WITH_CLAIM_CONFLICTS = "Some files were skipped in the application {0}. Click View Details to view the list in the Claim Outcomes to Review tab.";
	public static final String TRACKER_MESSAGE_IMPORT_SUCCESS_WITH_CLAIM_CONFLICTS_AND_WARNINGS = "Some files were skipped in the application {0}. Click View Details to view the list in the Upgrade Details tab.";

	//tags errors/conflicts exporting

	public static final String TRACKER_MESSAGE_IMPORT_SUCCESS_SHA1_WITH_WARNINGS_AND_TAGNAME_ERROR = "Successfully applied commit {0} from source control with {1} warning(s). Error exporting tag. Check the logs for details";
	public static final String TRACKER_MESSAGE_SWITCH_BRANCH_SUCCESS_WITH_WARNINGS_AND_TAGNAME_ERROR = "Successfully switched to branch '{0}' with {1} warning(s). Error exporting tag. Check the logs for details";
	public static final String TRACKER_MESSAGE_SWITCH_BRANCH_SUCCESS_WITH_TAGNAME_ERROR = "Successfully switched to branch '{0}'. Error exporting tag. Check the logs for details";
	public static final String TRACKER_MESSAGE_IMPORT_SUCCESS_SHA1_WITH_TAGNAME_ERROR = "Successfully applied commit {0} from source control. Error exporting tag. Check the logs for details";


	/**
	 * Create-and-switch variants follow the switch-branch layout. The plain warnings form comes a
	 * few lines further down.
	 */
	public static final String TRACKER_MESSAGE_CREATE_AND_SWITCH_BRANCH_SUCCESS = "Successfully created and switched to branch '{0}'";
	public static final String TRACKER_MESSAGE_CREATE_AND_SWITCH_BRANCH_SUCCESS_WITH_WARNINGS_AND_TAGNAME = "Successfully created and switched to branch '{0}' with {1} warning(s). You can review the commit under tag: {2}.";
	public static final String TRACKER_MESSAGE_CREATE_AND_SWITCH_BRANCH_SUCCESS_WITH_TAGNAME = "Successfully created and switched to branch '{0}'. You can review the commit under tag: {1}.";

	public static final String TRACKER_MESSAGE_CREATE_AND_SWITCH_BRANCH_SUCCESS_WITH_WARNINGS_AND_TAGNAME_ERROR = "Successfully created and switched to branch '{0}' with {1} warning(s). Error exporting tag. Check the logs for details";
	public static final String TRACKER_MESSAGE_CREATE_AND_SWITCH_BRANCH_SUCCESS_WITH_TAGNAME_ERROR = "Successfully created and switched to branch '{0}'. Error exporting tag. Check the logs for details";



	public static final String TRACKER_MESSAGE_CREATE_AND_SWITCH_BRANCH_SUCCESS_WITH_WARNINGS = "Successfully created and switched to branch '{0}' with {1} warning(s)";

    /**
     * A String.format pattern, not a numbered template. For example,
     * String.format(SOURCE_CONTROL_SANITIZED_TAG_NAME, "abc") gives "snc/sanitized/abc".
     */
    public static final String SOURCE_CONTROL_SANITIZED_TAG_NAME = "snc/sanitized/%s";
	/**
	 * Tracker names describe a whole operation. The TRACKER_MESSAGE_ texts describe steps or
	 * outcomes within one.
	 */
	public static final String TRACKER_MESSAGE_WAITING_FOR_MID_SERVER =            "Waiting for MID Server";
	public static final String TRACKER_NAME_INITIALIZING_THE_GIT_REPOSITORY =      "Initializing the git repository";
	public static final String TRACKER_NAME_TEST_CONNECTION =                      "Testing the connection to the repository";
	public static final String TRACKER_NAME_UPDATE_REPO_CONFIG =                   "Updating the git repository configuration";
	public static final String TRACKER_NAME_UPDATE_REPO_CONFIG_TC =                "Testing the connection for the new repository configuration";
	public static final String TRACKER_NAME_REGISTER_A_REPOSITORY =                "Registering a repository";
	public static final String TRACKER_NAME_STORE_REPOSITORY_INFORMATION =         "Storing repository information";
	public static final String TRACKER_NAME_CREATE_BRANCH =                        "Creating branch on the repository";
	public static final String TRACKER_NAME_IMPORT_APPLICATION =                   "Importing application from the repository";
	public static final String TRACKER_NAME_EXPORT_APPLICATION =                   "Exporting application to the repository";
	public static final String TRACKER_NAME_CREATE_TAG =                           "Creating tag on the repository";
	public static final String TRACKER_NAME_REFRESH_REPOSITORY =                   "Refreshing metadata from the remote repository";
	public static final String TRACKER_NAME_COMMIT_STASH =                         "Committing stash into instance";
	public static final String TRACKER_NAME_GENERATE_STASH =                       "Generating stash preview for the current state";
	/**
	 * Keys for tracker result entries. Most use a dotted "table.column" form, such as
	 * "sys_repo_config.sys_id" for the configuration record's sys_id.
	 */
	public static final String TRACKER_RESULT_KEY_EXCEPTION_CLASS =                "exception.class";
	public static final String TRACKER_RESULT_KEY_EXCEPTION_MESSAGE =              "exception.message";
	public static final String TRACKER_RESULT_KEY_CLONE_PERFORMED =                "clone.performed";
	public static final String TRACKER_RESULT_KEY_ERROR_CODE =                     "error.code";
	public static final String TRACKER_RESULT_KEY_ERROR_MESSAGE =                  "error.message";
	public static final String TRACKER_RESULT_KEY_SYS_REPO_CONFIG_SYS_ID =         "sys_repo_config.sys_id";
	public static final String TRACKER_RESULT_KEY_SYS_APP_SYS_ID =                 "sys_app.sys_id";
	public static final String TRACKER_RESULT_KEY_SYS_REPO_TAG_OBJECT_ID =          "sys_repo_tag.object_id";
	public static final String TRACKER_RESULT_KEY_SYS_REPO_STASH_SYS_ID =          "sys_repo_stash.sys_id";

	/**
	 * Result keys that carry upgrade history data. Only the first three are in
	 * COPY_TRACKER_RESULT_TOKENS below.
	 */
	public static final String TRACKER_RESULT_UPGRADE_HISTORY =                    "sys_upgrade_history.object_id";
	public static final String TRACKER_RESULT_UPGRADE_WARNING_COUNT = 			   "sys_upgrade_history.warning_count";
	public static final String TRACKER_RESULT_UPGRADE_ERROR_COUNT = 			   "sys_upgrade_history.error_count";
	public static final String TRACKER_RESULT_CONFLICT_COUNT = 					   "sys_upgrade_history.conflict_count";
	public static final String TRACKER_RESULT_INSTALL_CONFLICTS_VIEW_DETAILS_LINK= "sys_upgrade_history.view_details_link";

	/**
	 * Holds three of the five sys_upgrade_history keys above. The conflict count and the
	 * view-details link are not included. It is a HashSet wrapped in unmodifiableSet, so it has no
	 * defined iteration order and any attempt to add or remove throws
	 * UnsupportedOperationException.
	 */
	Set<String> COPY_TRACKER_RESULT_TOKENS = Collections.unmodifiableSet(Sets.newHashSet(TRACKER_RESULT_UPGRADE_HISTORY, TRACKER_RESULT_UPGRADE_WARNING_COUNT, TRACKER_RESULT_UPGRADE_ERROR_COUNT));

	/**
	 * Every state code other than success is negative. Every ErrorCode value is positive (10 and
	 * up), so these codes can never be mistaken for one. NO_ERROR_CODE and
	 * ERROR_CODE_IS_NOT_AN_INTEGER describe an error code that is absent or not numeric, which
	 * sets them apart from a real ErrorCode.
	 */
	public static final int TRACKER_STATE_CODE_NO_TRACKER =                        -1;
	public static final int TRACKER_STATE_CODE_CANCELLED =                         -2;
	public static final int TRACKER_STATE_CODE_PENDING =                           -3;
	public static final int TRACKER_STATE_CODE_RUNNING =                           -4;
	public static final int TRACKER_STATE_CODE_NO_ERROR_CODE =                     -6;
	public static final int TRACKER_STATE_CODE_ERROR_CODE_IS_NOT_AN_INTEGER =      -7;
	public static final int TRACKER_STATE_CODE_SUCCESS =                           0;

	/**
	 * The three export policies. Their trailing comments give the meaning of each.
	 */
	public enum SourceControlExportMode {
		Always,       // export every update as its processed
		Disabled,     // do not export anything
		WhenSanitized; // export when the application is sanitized

		/**
		 * Returns exactly the constant name, for example "WhenSanitized". That keeps the text the
		 * same as what SourceControlExportMode.valueOf accepts, so a stored value can be turned
		 * back into the constant.
		 */
		@Override
		public String toString()
		{
			return name();
		}
	}

	/**
	 * GIT is the only source control type defined.
	 */
	public enum SourceControlType {
		GIT;
	}

	/**
	 * The kinds of source control operation. The lone semicolon ends the constant list, so new
	 * members can be added before it without reformatting.
	 */
	public enum SourceControlOperation {
		IMPORT,
		EXPORT,
		CREATE_BRANCH,
		SWITCH_BRANCH,
		CREATE_AND_SWITCH_BRANCH,
		REFRESH,
		STASH,
		;
	}

	String REPOSITORY_CONFIGURATION = "Repository Configuration";

	/**
	 * Pairs each failure with a numeric code and a user-facing message. Codes are grouped in
	 * ranges: 1000s general, 1100s import, 1200s export, 1300s branch, 1400s tag, 1500s stash,
	 * 1600s MID Server, 1700s remote checks and 1800s app customization. UNKNOWN alone uses 10.
	 * Codes are not unique, so look up by constant name when an exact constant is needed.
	 */
	public static enum ErrorCode {
		LOCAL_REPO_PROBLEM(1000, "An error occurred while executing that operation. Try again, check logs, and contact support if the error persists"),
		INVALID_CREDENTIALS(1001, "Repository authentication failed, check credentials. Make sure the user has both read and write access"),
		UNREACHABLE_REPOSITORY(1002, "The repo cannot be accessed. Check URL, username, and password, and confirm user has read, write, and create branch access"),
		UNSUPPORTED_URL(1003, "Unsupported URL. The protocol must be http or https and the URL must be a valid repository"),
		NO_WRITE_PERMISSION(1004, "The user only has read access to the repo. Make sure the user has both read and write access"),
		INVALID_SYS_REPO_CONFIG(1006, "Invalid Repository Configuration. Apply changes from source control and then retry this action."),
		INVALID_CHECKSUM(1007, "checksum.txt either is missing or contains an invalid checksum. Ensure your repository contains a valid, unmodified source image exported by an instance"),
		/**
		 * Passing true as the third argument sets the display flag. Only five constants do so:
		 * OUT_OF_SCOPE, REMOTE_REPOSITORY_PUSH_REJECTION, APP_IMPORT_BRANCH_NAME_INVALID,
		 * VENDOR_APP_NEEDS_TO_UPGRADE and VENDOR_APP_NEEDS_TO_INSTALL.
		 */
		OUT_OF_SCOPE(1008, "Switch to the application before operating on it", true),
		REPO_HAS_CHANGES(1010, "Repository has changes that are not applied yet.  Apply changes from source control then retry this action."),
		MUTEX_NOT_OBTAINED(1011, "The current action cannot be performed while other users are working on the repository.  Try again shortly."),
		INVALID_REVISION(1012, "Invalid revision name"),
		UPSERT_REPO_CONFIG_WORKER_INSERT_FAILED(1013, "Repository configuration record insert failed, check logs for details"),
		UPSERT_REPO_CONFIG_WORKER_UPDATE_FAILED(1014, "Repository configuration record update failed, check logs for details"),
		APP_CHANGE_NOT_SUPPORTED(1015, "Application cannot be changed once it has been set"),
		REMOTE_REPOSITORY_PUSH_REJECTION(1016, "The remote repository rejected the operation. Check the log for more details.", true), // propagate the exception message to the user
		LOCAL_REPO_MISSING_PLEASE_REFRESH(1017, "The repository is missing on this node.  Please refresh the repository and try again."),
		PROBLEM_WRITING_APPLICATION_FILE(1018, "An error occurred while writing the application file."),
		PROBLEM_WRITING_APPLICATION_DICTIONARY_FILES(1019, "An error occurred while writing the application dictionary files."),
		PROBLEM_WRITING_METADATA_FILES(1020, "An error occurred while writing the metadata files for the application."),
		PROBLEM_WRITING_METADATA_LINK_FILES(1021, "An error occurred while writing the metadata link files for the application."),
		PROBLEM_WRITING_DEPENDENCY_RECORD_FILES(1022, "An error occured while writing the dependency record files for the application."),
		APP_ID_MISMATCH(1023, "App Validation Failed. Application sys_id mismatch."),
		APP_SCOPE_MISMATCH(1024, "App Validation Failed. Scope name mismatch."),
		INVALID_SCOPE_VAL(1025, "App Validation Failed. Scope name cannot be  null."),
		INVALID_APP_ID(1026, "App Validation Failed. Application Id doesn't exist."),
		CHECKSUM_VALIDATION_FAILED(1027, "Checksum validation for the repo failed."),
		LOCK_NOT_OBTAINED(1028, "The current action cannot be performed while other users are working on the repository.  Try again later."),
		MID_LINK_EXISTING_REPO_FAILED(1029, "Linking to non-empty repo is not supported by MID server configuration. Clean your branch and try again or use non-MID configuration."),
		/**
		 * This entry and the next one reuse 1030. getDescriptionByCode("1030") therefore returns
		 * the message of DELTA_CHANGES_INVALID_REVISIONS, the last of the three in declaration
		 * order.
		 */
		REMOTE_REPO_CONTAINS_DIFF_APP(1030, "Unable to complete action, Remote repository contains a different application."),
		APP_SCOPE_GLOBAL_INVALID(1030, "Source Control not enabled for global scope applications."),
		DELTA_CHANGES_INVALID_REVISIONS(1030, "Invalid Repository Current Ref ID And/or Head Ref ID"),

		APP_IMPORT_INVALID_REPOSITORY(1100, "Repository does not contain a valid Application"),
		APP_IMPORT_APPLICATION_ALREADY_USED(1102, "Repository contains an Application that is associated with another Repository Configuration record"),
		APP_IMPORT_NO_APP_FILE_IN_REPO(1103, "Repository does not contain an Application file to import"),
		APP_UNINSTALL_FAILURE(1104, "Error occurred while uninstalling the application, check logs for details."),
		APP_INSTALL_FAILURE(1105, "Error occurred while installing the application, check logs for details."),
		APP_DIRTY(1106, "The application has been changed since it was last imported or exported. Either export the changes or elect to lose unsaved work."),
		APP_CURRENT(1107, "Import was canceled because the application appears to be up to date. To import anyway set the flag to execute even if current."),
		APP_IMPORT_APP_ID_NOT_SET(1108, "The application ID is not provided."),
		APP_IMPORT_APP_NOT_LINKED_TO_REPO(1109, "The application has not been linked to any repository configuration yet."),
		APP_IMPORT_DIFF_APP_WITH_SAME_SCOPE_EXISTS(1110, "An application with that name already exists"),
		INVALID_CONTENT(1111, "Cannot process application due to invalid content in table definitions"),
		APP_IMPORT_CONFIGURATION_ALREADY_USED(1112, "Another application is already associated with the specified repository configuration"),
		/**
		 * {0} is the branch name. The next two entries also take the branch name at {0}.
		 */
		APP_IMPORT_BRANCH_DOESNT_EXIST(1113, "The branch {0} does not exist"),
		INVALID_REF_TO_RESET_BEFORE_IMPORT(1114, "The branch {0} has no valid reference"),
		APP_IMPORT_BRANCH_NAME_INVALID(1115, "The branch name {0} is not valid", true),
		/**
		 * {0} is the application and appears twice. {1} is the required version and also appears
		 * twice, and {2} is the installed version. The "v" before {1} and {2} is literal text, so
		 * pass bare version numbers.
		 */
		VENDOR_APP_NEEDS_TO_UPGRADE(1116, "Importing customizations for {0} requires upgrading the application to v{1} from currently installed v{2}. Do you want system to upgrade {0} to v{1}?", true),
		VENDOR_APP_NEEDS_TO_INSTALL(1117, "Importing customizations for {0} requires installing the application v{1}. Do you want system to install {0} v{1}?", true),
		DOWNGRADE_NOT_ALLOWED(1118, "Base app version downgrade is not allowed for app customizations"),

		INVALID_APP(1201, "Invalid application"),
		NO_COMMIT_MESSAGE(1202, "No commit message was specified"),
		INVALID_REF_TO_RESET_BEFORE_EXPORT(1203, "That action cannot be performed because the current reference is invalid."),
		APP_EXPORT_GLOBAL_APP_NOT_SUPPORTED(1204, "This application cannot be exported because it is in the global scope. Because they can contain critical components of the core platform, globally scoped applications are not presently safe to use with source control."),

		INVALID_BRANCH_NAME(1300, "That branch name is not valid. Try a different name"),
		DUPLICATE_BRANCH_NAME(1301, "That branch name has already been used for this repository. Try a different name"),
		BRANCH_NOT_EXIST(1302, "That branch name does not exist in this repository"),
		BRANCH_REMOTELY_DELETED(1303, "This branch was deleted from the remote branch, so switching to that branch is not possible"),



		INVALID_TAG_NAME(1400, "That tag name is not valid. Try a different name"),
		DUPLICATE_TAG_NAME(1402, "That tag name has already been used for this repository. Try a different name"),
		TAG_NOT_FOUND(1403, "The tag name does not exist in the repository"),
		NO_HEAD(1404, "Cannot create a tag on a repository with no commits"),

		STASH_PREVIEW_NOT_FOUND(1501, "There is no previewed stash for the current commit"),
		STASH_PREVIEW_COULD_NOT_BE_UPDATED(1502, "The existing stash preview for the current commit could not be updated"),
		STASH_PREVIEW_COULD_NOT_BE_INSERTED(1503, "The stash preview for the current commit could not be inserted"),
		STASH_NOT_FOUND(1504, "There is no stash for the indicated source commit"),
		STASH_COULD_NOT_INSERT_XML(1505, "Unable to insert a record in Customer Updates while building the stash preview"),
		STASH_COMMIT_UNRESOLVED_CONFLICTS(1506, "The stash preview has unresolved conflicts. To commit this stash you must address all problems"),
		STASH_COMMIT_LOCAL_COLLISION(1507, "A file in the stash has been modified locally since preview was last run. Preview the stash again before committing"),

		/**
		 * MID_UNKNOWN_MID and CREDENTIALS_MUST_BE_VALID_TYPE share 1601. The map keeps the later
		 * one, so a lookup of "1601" returns the credentials message.
		 */
		MID_UNKNOWN_MID(1601, "Unknown MID Server"),
		CREDENTIALS_MUST_BE_VALID_TYPE(1601, "The MID server requires the use of 'Basic Auth' credentials for HTTPS or 'SSH Private Key' credentials for SSH"),
		UNABLE_TO_FIND_CREDENTIALS(1602, "Unable to find the specified Credential record"),
		CREDENTIALS_MUST_BE_BASIC(1603, "The MID server requires the use of 'Basic Auth' credentials for HTTPS"),
		CREDENTIALS_MUST_BE_SSH_PRIVATE_KEY(1604, "The MID server requires the use of 'SSH Private Key' credentials for SSH"),
		REQUEST_TIMED_OUT(1605, "Request timed out on the mid server"),
		IMPORT_FOLDER_CREATION_FAILED(1606, "Unable to create the import folder on mid work directory, please check your permissions"),
		INVALID_MID_ACTION(1607, "Invalid Mid Server Response"),


		REMOTE_BRANCH_DELETED(1701, "The branch {0} doesn't exist in the remote repository. Create or switch branch to edit repository configuration."),
		INVALID_REMOTE(1702, "The specified URL points to a different repo or new commits were made to the remote repo. Ensure URL is correct and apply remote changes before editing the repository configuration."),

		APP_CUSTOMIZATION_WITH_SAME_SCOPE_EXISTS(1801, "An App Customization already exist for this application"),
		APP_CUSTOMIZATION_DISABLED(1802, "App Customization feature is disabled."),
		APP_CUSTOMIZATION_IS_ALREADY_REGISTERED(1803, "An App Customization already exists for this application, install it to make customizations to your application."),

		/**
		 * UNKNOWN is declared last, so initializeMapping inserts it last. Its code 10 is shared
		 * with no other constant.
		 */
		UNKNOWN(10, "The operation encountered an unexpected error. Check the node log file");

		private final int code;
		private final String message;
		/**
		 * Not final, because the three-argument constructor first delegates to the two-argument
		 * one, which sets false, and then overwrites the value.
		 */
		private boolean displayExceptionMessageInstead;
		/**
		 * Null until the first getDescriptionByCode call fills it. An enum constructor cannot read
		 * the enum's own static fields, so the map is built lazily from values() rather than
		 * inside the constructors.
		 */
		private static Map<Integer, String> errorMap;

		private ErrorCode(int code, String message)
		{
			this.code = code;
			this.message = message;
			displayExceptionMessageInstead = false;
		}

		/**
		 * The delegation runs first so code and message are set; only then is the display flag
		 * changed from its default of false.
		 */
		private ErrorCode(int code, String message, boolean displayExceptionMessageInstead)
		{
			this(code, message);
			this.displayExceptionMessageInstead = displayExceptionMessageInstead;
		}

		public int getCode()
		{
			return code;
		}

		public String getMessage()
		{
			return message;
		}

		/**
		 * True only for the five constants built with the three-argument constructor. For those,
		 * the exception's own message is meant to reach the user in place of the fixed text.
		 */
		public boolean shouldDisplayExceptionMessageToUser()
		{
			return displayExceptionMessageInstead;
		}

		/**
		 * Matches on the constant name, not on the numeric code. For example, "APP_DIRTY" returns
		 * APP_DIRTY, while "1106" or any unknown name returns null instead of throwing as valueOf
		 * would.
		 */
		public static ErrorCode getIfPresent(String code)
		{
			return Enums.getIfPresent(ErrorCode.class, code).orNull();
		}

		/**
		 * Synchronized on the class, so concurrent first calls build errorMap only once and never
		 * see it half filled. The argument must be a decimal integer string.
		 */
		public static synchronized String getDescriptionByCode(String code)
		{
			if(errorMap == null)
			{
				initializeMapping();
			}
			// The code is parsed twice, once for the check and once for the get. A null or
			// non-numeric argument makes Integer.parseInt throw NumberFormatException before any
			// lookup happens.
			if(errorMap.containsKey(Integer.parseInt(code)))
			{
				return errorMap.get(Integer.parseInt(code));
			}

			// A well-formed number with no matching constant, such as "999", returns null.
			return null;
		}

		/**
		 * Walks values() in declaration order. HashMap.put replaces earlier entries, so for each
		 * shared code the last declared constant's message wins.
		 */
		private static void initializeMapping()
		{
			errorMap = new HashMap<Integer, String>();
			for(ErrorCode s : ErrorCode.values() )
			{
				errorMap.put(s.code, s.message);
			}
		}
	}

	/**
	 * The same file name appears in the text of ErrorCode.INVALID_CHECKSUM, so renaming it here
	 * leaves that message pointing at the old name.
	 */
	public static final String CHECKSUM_FILENAME = "checksum.txt";
	public static final String CHECKSUM_SALT = "13847517649127364086734598285943";
	/**
	 * The same relative resource path reached through two schemes. The classpath form adds the
	 * GLIDE-INF/plugins prefix before the plugin folder name.
	 */
	public static final String CHECKSUM_PLUGIN_URL = "plugin://com.glide.source_control/resource/resource.txt";
	public static final String CHECKSUM_CLASSPATH_URL = "classpath://GLIDE-INF/plugins/com.glide.source_control/resource/resource.txt";

	/**
	 * Declared without modifiers, but as an interface field it is still public, static and final.
	 */
	String DOT_GIT = ".git";
	public static final String README_FILE_NAME = "README.md";
	/**
	 * Markdown text joined from literals at compile time, written to go with README_FILE_NAME.
	 * Each line carries its own "\n", so any line added must end with one too or it will run into
	 * the next.
	 */
	public static final String README_FILE_CONTENTS = "# Generated files\n"
				+"This repository contains generated files and a checksum.\n"
				+"\n"
				+"If you find yourself unable to import your repository due to the presence of files edited outside an instance of ServiceNow, merge commits that mix files from different revisions, or other data that does not match the checksum, you may recover using either of the following techniques:\n"

				+"* Remove the problem commits:\n"
				+"  1. Clone your repository to a personal computer with the git command line tools installed and open a git command prompt in the repository root\n"
				+"  2. Run `git log` and take note of the SHA1s of the problem commits\n"
				+"  3. Build revert commits using `git revert SHA1` repeatedly, working backward in time, for each commit that introduced changes not generated by a ServiceNow instance\n"
				+"  4. Run `git push`\n"

				+"\n"
				+"* Overwrite the problem code snapshot with a known good one:\n"
				+"  1. Clone your repository to a personal computer with the git command line tools installed and open a git command prompt in the repository root,\n"
				+"  2. Locate a known good code snapshot and record its SHA1. For this step, `git log` can be useful.\n"
				+"  2. Run `git reset --hard SHA1` to a commit that was generated by a ServiceNow instance\n"
				+"  3. Run `git reset HEAD@{1}`\n"
				+"  4. Run `git add -A`\n"
				+"  5. Run `git commit`\n"
				+"  6. Run `git push`\n"
	;
	/**
	 * Ends with the line "Currently listed dependencies:" and a newline, so any text appended
	 * after it starts on a fresh line.
	 */
	public static final String README_FILE_DEPENDENCIES_NOTES_CONTENTS = "**Notes on dependencies**\n" +
		 "  1. Dependencies will not show up in the list of changes but will be exported/imported\n" +
		 "  2. It is your responsibility to resolve the dependencies before installing an application. ServiceNow source control will not manage these for you. In case you installed an application before installing its dependencies:\n" +
		 "   2.1 Delete the application\n" +
		 "   2.2 Activate/install all required dependencies\n" +
		 "   2.3 Re-import the application from source control\n" +
		 "   Currently listed dependencies:\n"

	;
	public static final String SCOPE = "scope";
	/**
	 * {0} is the commit the changes were developed on, {1} is the commit they were applied to
	 * (used twice) and {2} is the stash name. The arguments therefore run in a different order
	 * from how they appear in the text.
	 */
	public static final String LOCAL_UPDATE_SET_DESCRIPTION = "Stash committed onto instance.\n" +
			"Changes previewed in stash named \"{2}\".\n" +
			"Changes developed on commit {0}.\n" +
			"Changes applied to commit {1}. Contains changes overwritten by operation {1}.";
	public static final String LOCAL_UPDATE_SET_NAME = "Changes committed from stash (see description)";
	public static final String DEFAULT_STASH_DESCRIPTION = "Changes developed on commit {0} and then stashed.";
	public static final String STASH_NAME = "Stash of changes on {0}";
	/**
	 * Uses the same index layout as LOCAL_UPDATE_SET_DESCRIPTION: {0} for the source commit and
	 * {1} for the destination commit.
	 */
	public static final String STASH_PREVIEW_DESCRIPTION = "Preview of stash commit.\n" +
			"Changes developed on commit {0}.\n" +
			"Preview of changes being applied to commit {1}.\n" +
			"Can be committed once all preview problems are resolved.";
	/**
	 * Only {1} appears, so a caller must still pass an argument at index 0. With the arguments
	 * (source, destination), one array fills both this name and STASH_PREVIEW_DESCRIPTION.
	 */
	public static final String STASH_PREVIEW_NAME = "Stash preview to apply to {1}";
	/**
	 * TIMEOUT_SCRIPT below begins its constructor call with the same "sn_vcs." namespace, so the
	 * two must change together.
	 */
	public static final String VCS_NAME_SPACE = "sn_vcs";
	
	public static final String UNREGISTERED = "unregistered";
	public static final String SERVICENOW_DOT_COM = "service-now.com";
	public static final String INSTANCE_NAME = "instance_name";

	/**
	 * System property names read to turn features on or off. The delta-loading group below shares
	 * the "glide.source_control." prefix.
	 */
	public static final String GLIDE_SOURCE_CONTROL_EXPORT_SANITIZED_APP = "glide.source.control.export.sanitized.app";
	public static final String ALLOW_GLOBAL_APPS_IN_SC = "glide.source_control.allow_global_apps_in_sc";
	// flag enables delta loading for scoped apps
	public static final String ALLOW_DELTA_LOADING_IN_SCOPED_APP = "glide.source_control.allow_delta_loading_in_scopedapp";
	public static final String ENABLE_DELTA_LOADING_LOGGING_IN_SC = "glide.source_control.delta_loader_debug_enabled";
	public static final String DELTA_LOADING_ALWAYS_COMPARE_LOCAL = "glide.source_control.delta_loading_always_compare_local";
	public static final String DELTA_LOADING_ON_EXPORT = "glide.source_control.delta_loading_export";
	/**
	 * The property name that holds the default branch name, not the branch name itself.
	 */
	public static final String DEFAULT_BRANCH_NAME_PROPERTY = "glide.source_control.default_branch_name";

	/**
	 * Built with double-brace initialisation: an anonymous HashMap subclass whose instance
	 * initializer fills the entries. Each key is the name of a constant above, and its value is
	 * that constant's text. final fixes only the reference, so callers can still change entries.
	 * Names not listed return null; for example, get("TRACKER_MESSAGE_EXPORT_SUCCESS_SHA1") gives
	 * null.
	 */
	public static final HashMap<String, String> TRACKER_MESSAGES = new HashMap<String, String>() {
		{
			// These values copy the constants' text rather than referring to them, so an edit to a
			// constant above must be repeated here to keep the two in step.
			put("TRACKER_MESSAGE_IMPORT_SUCCESS_SHA1", "Successfully applied commit {0} from source control");
			put("TRACKER_MESSAGE_IMPORT_SUCCESS_SHA1_WITH_WARNINGS", "Successfully applied commit {0} from source control with {1} warning(s)");
			put("TRACKER_MESSAGE_IMPORT_SUCCESS_SHA1_WITH_WARNINGS_AND_TAGNAME", "Successfully applied commit {0} from source control with {1} warning(s). You can review the commit under tag: {2}.");
			put("TRACKER_MESSAGE_IMPORT_SUCCESS_SHA1_WITH_TAGNAME", "Successfully applied commit {0} from source control. You can review the commit under tag: {1}.");

			put("TRACKER_MESSAGE_IMPORT_SUCCESS_SHA1_WITH_WARNINGS_AND_TAGNAME_ERROR", "Successfully applied commit {0} from source control with {1} warning(s). Error exporting tag. Check the logs for details");
			put("TRACKER_MESSAGE_IMPORT_SUCCESS_SHA1_WITH_TAGNAME_ERROR", "Successfully applied commit {0} from source control. Error exporting tag. Check the logs for details");

			put("TRACKER_MESSAGE_SWITCH_BRANCH_SUCCESS", "Successfully switched to branch '{0}'");
			put("TRACKER_MESSAGE_SWITCH_BRANCH_SUCCESS_WITH_WARNINGS", "Successfully switched to branch '{0}' with {1} warning(s)");
			put("TRACKER_MESSAGE_SWITCH_BRANCH_SUCCESS_WITH_WARNINGS_AND_TAGNAME", "Successfully switched to branch '{0}' with {1} warning(s). You can review the commit under tag: {2}.");
			put("TRACKER_MESSAGE_SWITCH_BRANCH_SUCCESS_WITH_TAGNAME", "Successfully switched to branch '{0}'. You can review the commit under tag: {1}.");

			put("TRACKER_MESSAGE_SWITCH_BRANCH_SUCCESS_WITH_WARNINGS_AND_TAGNAME_ERROR", "Successfully switched to branch '{0}' with {1} warning(s). Error exporting tag. Check the logs for details");
			put("TRACKER_MESSAGE_SWITCH_BRANCH_SUCCESS_WITH_TAGNAME_ERROR", "Successfully switched to branch '{0}'. Error exporting tag. Check the logs for details");

			put("TRACKER_MESSAGE_CREATE_AND_SWITCH_BRANCH_SUCCESS", "Successfully created and switched to branch '{0}'");
			put("TRACKER_MESSAGE_CREATE_AND_SWITCH_BRANCH_SUCCESS_WITH_WARNINGS_AND_TAGNAME", "Successfully created and switched to branch '{0}' with {1} warning(s). You can review the commit under tag: {2}.");
			put("TRACKER_MESSAGE_CREATE_AND_SWITCH_BRANCH_SUCCESS_WITH_TAGNAME", "Successfully created and switched to branch '{0}'. You can review the commit under tag: {1}.");

			put("TRACKER_MESSAGE_CREATE_AND_SWITCH_BRANCH_SUCCESS_WITH_WARNINGS_AND_TAGNAME_ERROR", "Successfully created and switched to branch '{0}' with {1} warning(s). Error exporting tag. Check the logs for details");
			put("TRACKER_MESSAGE_CREATE_AND_SWITCH_BRANCH_SUCCESS_WITH_TAGNAME_ERROR", "Successfully created and switched to branch '{0}'. Error exporting tag. Check the logs for details");

			put("TRACKER_MESSAGE_CREATE_AND_SWITCH_BRANCH_SUCCESS_WITH_WARNINGS", "Successfully created and switched to branch '{0}' with {1} warning(s)");
		}
	};

	/**
	 * File names for the bundles exchanged with the MID Server. BUNDLE_DIR names the folder that
	 * the upload content type on the next lines says is zip.
	 */
	public static final String INCOMING_BUNDLE_NAME = "incoming.bundle";
	public static final String OUTGOING_BUNDLE_NAME = "outgoing.bundle";
	public static final String RESPONSE_BUNDLE_NAME = "response.bundle";
	public static final String UPDATED_BUNDLE_NAME = "updated.bundle";
	public static final String GOLDEN_BUNDLE_NAME = "golden.bundle";
	public static final String RENAMED_BUNDLE_NAME = "old.incoming.bundle";
	public static final String BUNDLE_DIR = "Bundle";
	public static final String SOURCE_CONTROL = "Source Control";
	public static final String CONTENT_TYPE_APPLICATION_ZIP = "application/zip";
	public static final String ECC_AGENT_ATTACHMENT = "ecc_agent_attachment";
	/**
	 * Names given to the ECC agent attachments in each direction: "Git Incoming Bundle" for the
	 * request and "Git Outgoing Bundle" for the response.
	 */
	public static final String ECC_AGENT_ATT_NAME_REQ = "Git Incoming Bundle";
	public static final String ECC_AGENT_ATT_NAME_RES = "Git Outgoing Bundle";
	
	/**
	 * A String.format pattern with four %s slots filled in order: operation, tracker id, message
	 * id and retry count. For example, the arguments ("IMPORT", "t1", "m1", 2) produce
	 * .setRetryCount('2'), because every value is wrapped in single quotes as text.
	 */
	public static final String TIMEOUT_SCRIPT = "new sn_vcs.MIDTimeoutResponse()\n"
		+ ".setOperation('%s')\n"
		+ ".setTrackerId('%s')\n"
		+ ".setMessageId('%s')\n"
		+ ".setRetryCount('%s')\n"
		+ ".processTimeoutMessage();";

	/**
	 * Column names of the repository configuration table. SYS_APP and SYS_APP_ID are separate
	 * columns with different values.
	 */
	public interface SysRepoConfig
	{
		public static final String SYS_ID =             "sys_id";
		public static final String CURRENT_BRANCH =     "current_branch";
		public static final String CURRENT_REF =        "current_ref";
		public static final String URL =                "url";
		public static final String CREDENTIAL =         "credential";
		public static final String AUTHENTICATION =     "authentication";
		public static final String SHORT_DESCRIPTION =  "short_description";
		public static final String SYS_APP =            "sys_app";
		public static final String MID_SERVER =         "mid_server";
		public static final String SYS_APP_ID =        "sys_app_id";
		
	}

	/**
	 * The three outcomes of checking an edited repository configuration against its remote.
	 * INVALID_REMOTE_BRANCH and INVALID_REMOTE_CONFIG line up with error codes 1701 and 1702 by
	 * meaning.
	 */
	public enum EditRepoCheck
	{
		INVALID_REMOTE_CONFIG,
		INVALID_REMOTE_BRANCH,
		VALID_REMOTE_CONFIG
	}

	/**
	 * Column names of the branch table. SYS_REPO_CONFIG links each branch to its configuration
	 * record.
	 */
	public interface SysRepoBranch
	{
		public static final String SYS_REPO_CONFIG = "sys_repo_config";
		public static final String NAME = "name";
		public static final String OBJECT_ID = "object_id";
		public static final String IS_CURRENT = "is_current";
	}

	/**
	 * Column names of the stash table. SOURCE_COMMIT and DESTINATION_COMMIT hold the commits that
	 * fill {0} and {1} in the stash texts above.
	 */
	public interface SysRepoStash
	{
		public static final String APPLICATION = "application";
		public static final String DESCRIPTION = "description";
		public static final String DESTINATION_COMMIT = "destination_commit";
		public static final String NAME = "name";
		public static final String SOURCE_COMMIT = "source_commit";
		public static final String STATE = "state";
		public static final String SYS_ID = "sys_id";
		public static final String SYS_REPO_CONFIG = "sys_repo_config";
		public static final String SYS_CLASS_NAME = "sys_class_name";
		public static final String SYS_CREATED_ON = "sys_created_on";
	}

	/**
	 * Column names of the tag table. OBJECT_ID is the same column name the branch table uses.
	 */
	public interface SysRepoTag
	{
		public static final String SYS_REPO_CONFIG = "sys_repo_config";
		public static final String NAME = "name";
		public static final String OBJECT_ID = "object_id";
	}

	/**
	 * Keys read from or written to ECC queue messages. APP_ID's value is "sys_app_id", not
	 * "app_id", the same string as SysRepoConfig.SYS_APP_ID.
	 */
	public interface EccQueuePayload
	{
		public static final String TAG_NAME = "tag_name";
		public static final String URL = "url";
		public static final String CREDENTIAL_ID = "credential_id";
		
		public static final String ATTACHMENT_ID = "attachment_id";
		public static final String AGENT_ATTACHMENT_ID = "agent_attachment_id";
		public static final String TRACKER_ID = "tracker_id";
		public static final String APP_SCOPE = "app_scope";
		public static final String APP_CHECKSUM = "app_checksum";
		public static final String CURRENT_BRANCH = "current_branch";
		public static final String NEW_BRANCH = "new_branch";
		
		public static final String CURRENT_REF = "current_ref";
		public static final String APP_ID = "sys_app_id";
		public static final String RESPONSE = "response";
		public static final String ERROR_ATTRIBUTE = "error";
		
		/**
		 * RESULT_ELEMENT and ERROR_ATTRIBUTE name parts of the response, while the other keys name
		 * request fields.
		 */
		public static final String RESULT_ELEMENT = "results";
		public static final String REQUEST_EXP_TIME = "request_exp_time";
		public static final String SWITCH_PROTOCOL = "switch_protocol";
		public static final String SELECTIVE_COMMIT_ENABLED = "selective_commit_enabled";
		
	}

	/**
	 * Unlike the other nested interfaces, this one holds its own table name next to the column
	 * names.
	 */
	public interface SysRepoRemovedFiles
	{
		public static final String SYS_REPO_REMOVED_FILES = "sys_repo_removed_files";
		public static final String FILE_NAME = "file_name";
		public static final String UPDATE_NAME = "update_name";
	}

	public interface EccRequestCommand
	{
		/**
		 * Probe names sent as ECC commands. Each value is a class-style name ending in "Probe".
		 */
		public static final String CMD_TEST_CONNECTION = "TestConnectionProbe";
		public static final String CMD_CREATE_TAG = "CreateTagProbe";
		public static final String CMD_EXPORT_APPLICATION = "ExportApplicationProbe";
		public static final String CMD_EXPORT_NEW_APPLICATION = "ExportNewApplicationProbe";
		public static final String CMD_IMPORT_APPLICATION = "ImportApplicationProbe";
		public static final String CMD_IMPORT_NEW_APPLICATION = "ImportNewApplicationProbe";
		public static final String CMD_REFRESH_REPOSITORY = "RefreshRepositoryProbe";
		public static final String CMD_CREATE_BRANCH = "CreateBranchProbe";
		public static final String CMD_REMOTE_CLONE = "RemoteCloneProbe";
	}

	//Source Control UAE related Constants
	public static final String UAE_COMMIT = "sc.commit";
	public static final String UAE_IMPORT = "sc.import";
	public static final String UAE_CREATE_BRANCH = "sc.branch.create";
	public static final String UAE_SWITCH_BRANCH = "sc.branch.switch";
	public static final String UAE_CREATE_TAG = "sc.tag.create";
	public static final String UAE_STASH_CREATE = "sc.stash.create";
	public static final String UAE_STASH_APPLY = "sc.stash.apply";
	public static final String UAE_REGISTER_REPO = "sc.register";
	public static final String UAE_UPDATE_REPO_CONFIG = "sc.update.repo.config";
	/**
	 * Keys for the usage-event payloads, which go with the "sc."-prefixed event names above.
	 * SCOPE_UAE has the same value as SCOPE, "scope", so either constant produces the same key.
	 */
	public static final String USES_MIDSERVER = "uses_midserver";
	public static final String SUCCESS = "success";
	public static final String ERROR = "error";
	public static final String FROM_APP_CUSTOMIZATION = "from_app_customization";
	public static final String SCOPE_UAE = "scope";
	public static final String APP_NAME = "app_name";
}
