package com.glide.sourcecontrol;

import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CommonGitWorkingDirectoryHelper {

    /*
     * Matches both scope and app filenames.
     */
    private static final Pattern SCOPE_FILE_REGEX = Pattern.compile("(sys_app|sys_scope)_.{32}\\.xml");
    private static final Pattern APP_CUSTOMIZATION_REGEX = Pattern
            .compile("(sys_app_customization)_.{32}\\.xml");
    private static final String VENDOR_APP = "vendor_app";
    private static final String VENDOR_APP_VERSION = "vendor_app_version";

    public static String getSysIdTagValue(AGitRepository gitRepository) throws SourceControlException {

        // Get the root element of the Application XML file from the repo
        Element repoRootElement = getDocumentElementFromRepoRoot(gitRepository);

        // locate the sys_id tag and return the value
        Element sysIdElem = XMLUtil.getElementByTagName(repoRootElement, "sys_id");
        if (sysIdElem == null) {
            return null;
        }
        return XMLUtil.getText(sysIdElem);
    }

    /**
     * This function gets the value of the given tag from the App's XML file
     * stored locally in the repo.
     * 
     * @return String - value of the tag
     * @throws SourceControlException
     */
    public static String getLocalRepoAppTagValue(AGitRepository gitRepository, String tagName)
            throws SourceControlException {
        // get the local repo app folder
        File appFile = getAppFileFromRepoRoot(gitRepository);
        if (appFile == null) {
            return null;
        }

        // load the app.xml file into a Document
        Document xmlDoc = XMLUtil.load(appFile);
        if (xmlDoc == null) {
            throw new SourceControlException(ISourceControlConstants.ErrorCode.APP_IMPORT_INVALID_REPOSITORY);
        }

        Element repoRootElement = xmlDoc.getDocumentElement();
        if (repoRootElement == null) {
            throw new SourceControlException(ISourceControlConstants.ErrorCode.APP_IMPORT_INVALID_REPOSITORY);
        }

        // locate the requested tag and return the value
        Element elem = XMLUtil.getElementByTagName(repoRootElement, tagName);
        if (elem == null) {
            return null;
        }
        return XMLUtil.getText(elem);
    }

    /**
     * This function returns the Document Element from the app file in the repo.
     * 
     * @return the element representing the root of the app file.
     * @throws SourceControlException
     */
    public static Element getDocumentElementFromRepoRoot(AGitRepository gitRepository)
            throws SourceControlException {
        File appFile = getAppFileFromRepoRoot(gitRepository);
        if (appFile == null) {
            return null;
        }

        // load the xml file into a Document
        Document xmlDoc = XMLUtil.load(appFile);
        if (xmlDoc == null) {
            throw new SourceControlException(ISourceControlConstants.ErrorCode.APP_IMPORT_INVALID_REPOSITORY);
        }

        // Get the root element of the Application XML file from the repo
        Element repoRootElement = xmlDoc.getDocumentElement();
        if (repoRootElement == null) {
            throw new SourceControlException(ISourceControlConstants.ErrorCode.APP_IMPORT_INVALID_REPOSITORY);
        }

        return repoRootElement;
    }

    /**
     * This routine determines if the app is a customization of another app.
     * 
     * It does that by:
     * {@see getMatchingFileFromDirectory(File, Pattern) getMatchingFileFromDirectory}
     * 
     * @param gitRepository
     * @return Boolean True if this is an app customization application.
     * @throws SourceControlException
     */
    public static Boolean isAppCustomization(AGitRepository gitRepository) throws SourceControlException {
        File appFolder = gitRepository.getRepoAppFolder();
        if (appFolder == null) {
            return false;
        }

        if (getMatchingFileFromDirectory(appFolder, APP_CUSTOMIZATION_REGEX) != null) {
            if (getMatchingFileFromDirectory(appFolder, SCOPE_FILE_REGEX) != null) {
                throw new SourceControlException(ISourceControlConstants.ErrorCode.APP_IMPORT_INVALID_REPOSITORY,
                        "The repo contains both an app and a app customization file");
            }
            return true;
        }
        return false;
    }

    /**
     * This function returns a file path for the application file in the
     * repository locally.
     * 
     * Looks for the name of the application file as follows:
     * {@see getScopedAppFileFromRepoRoot(AGitRepository) getScopedAppFileFromRepoRoot}
     * and as follows:
     * {@see getAppCustomizationFileFromRepoRoot(AGitRepository) getAppCustomizationFileFromRepoRoot}
     * 
     * @param gitRepository - a GitRepository
     * @return a File representing the path to the expected application file
     *         name.
     * @throws SourceControlException
     */
    public static File getAppFileFromRepoRoot(AGitRepository gitRepository) throws SourceControlException {
        return getAppFileFromRepoRoot(gitRepository,
                isAppCustomization(gitRepository) ? APP_CUSTOMIZATION_REGEX : SCOPE_FILE_REGEX);
    }

    /**
     * This function returns a file path for the application file in the
     * repository locally.
     * 
     * {@see getAppFileFromRepoRoot(AGitRepository) getAppFileFromRepoRoot}
     * 
     * @param gitRepository
     * @param regex
     * @return a File representing the path to the expected application file
     *         name.
     * @throws SourceControlException
     */
    public static File getAppFileFromRepoRoot(AGitRepository gitRepository, Pattern regex)
            throws SourceControlException {

        // get the local repo app folder
        File gitFolderPath = gitRepository.getRepoAppFolder();
        if (null == gitFolderPath) {
            Log.warn(String.format("local git directory by sys_repo_config.sys_id: %s does not exist",
                    gitRepository));
            return null;
        }

        return getMatchingFileFromDirectory(gitFolderPath, regex);
    }

    /**
     * This function creates a file object for the scpoed application file.
     * 
     * {@see getScopedAppFileFromRepoRoot(AGitRepository) getScopedAppFileFromRepoRoot}
     * 
     * @param gitRepository
     * @return Returns a file object for the app file if the location in the
     *         repository is a directory and the filename matches exactly one
     *         acceptable filename.
     * @throws SourceControlException
     */
    public static File getScopedAppFileFromRepoRoot(AGitRepository gitRepository) throws SourceControlException {
        return getAppFileFromRepoRoot(gitRepository, SCOPE_FILE_REGEX);
    }

    /**
     * This function creates a file object for the app customization file.
     * 
     * {@see getAppCustomizationFileFromRepoRoot(AGitRepository) getAppCustomizationFileFromRepoRoot}
     * 
     * @param gitRepository
     * @return Returns a file object for the app customization file if the
     *         location in the repository is a directory and the filename
     *         matches exactly one acceptable filename.
     * @throws SourceControlException
     */
    public static File getAppCustomizationFileFromRepoRoot(AGitRepository gitRepository)
            throws SourceControlException {
        return getAppFileFromRepoRoot(gitRepository, APP_CUSTOMIZATION_REGEX);
    }

    /**
     * This function returns the application sys_id found in the applicaiton xml
     * file located in the repository root.
     * 
     * {@see getIdFromDocument(Document) getIdFromDocument}
     * 
     * @param xmlDocument
     * @return The sys_id of the scoped application.
     */
    public static String getIdFromDocument(Document xmlDocument) {
        return CommonGitWorkingDirectoryHelper.getInfoFromXmlDocument(xmlDocument, "sys_id");
    }

    /**
     * This function returns the scope name from the applicaiton xml file
     * located in the repo root.
     * 
     * {@see getScopeFromDocument(Document) getScopeFromDocument}
     * 
     * @param xmlDocument
     * @return The scope name of the application.
     */
    public static String getScopeFromDocument(Document xmlDocument) {
        return CommonGitWorkingDirectoryHelper.getInfoFromXmlDocument(xmlDocument, "scope");
    }

    /**
     * This function returns the display value of the vendor_app element from
     * the applicaiton xml file located in the repo root.
     * 
     * {@see getVendorAppIdFromDocument(Document) getVendorAppIdFromDocument}
     * 
     * @param xmlDocument
     * @return The vendor_app name of the application.
     */
    public static String getVendorAppDisplayValueFromDocument(Document xmlDocument) {
        return CommonGitWorkingDirectoryHelper.getInfoFromXmlDocument(xmlDocument, VENDOR_APP, "display_value");
    }

    /**
     * This function returns the version value from the applicaiton xml file
     * located in the repo root.
     * 
     * {@see getVendorAppVersionFromDocument(Document) getVendorAppVersionFromDocument}
     * 
     * @param xmlDocument
     * @return The vendor version of the application.
     */
    public static String getVendorAppVersionFromDocument(Document xmlDocument) {
        return CommonGitWorkingDirectoryHelper.getInfoFromXmlDocument(xmlDocument, VENDOR_APP_VERSION);
    }

    /**
     * This function returns the vendor_app value from the application xml file
     * located in the repo root.
     * 
     * {@see getVendorAppDisplayValueFromDocument(Document)
     * getVendorAppDisplayValueFromDocument}
     * 
     * @param xmlDocument
     * @return The vendor_app sys_id of the application.
     */
    public static String getVendorAppIdFromDocument(Document xmlDocument) {
        return CommonGitWorkingDirectoryHelper.getInfoFromXmlDocument(xmlDocument, VENDOR_APP);
    }

    /**
     * Load application file into {@link Document}
     * 
     * @param appFile
     * @return {@link Document}
     */
    public static Document loadDocument(File appFile) {
        if (null == appFile) {
            Log.warn("Unable to find Application file in repository root");
            return null;
        }
        // load the xml file into a Document
        Document xmlDoc = XMLUtil.load(appFile);
        if (xmlDoc == null) {
            Log.warn(String.format("Repository file is invalid for %s ", appFile.getPath()));
            return null;
        }
        return xmlDoc;
    }

    /**
     * Get application info from {@link Document}
     * 
     * @param xmlDoc
     * @param elementTag
     *            - the element in the Document
     * @return a String value from the requested element tag.
     */
    public static String getInfoFromXmlDocument(Document xmlDoc, String elementTag) {
        return getInfoFromXmlDocument(xmlDoc, elementTag, null);
    }

    /**
     * Get application info from {@link Document}
     * 
     * @param xmlDoc
     * @param elementTag
     *            - the element in the Document
     * @param attribute
     *            - the attribute name of the requested element tag.
     * @return a String value from the requested tag or attribute if one was
     *         requested.
     */
    public static String getInfoFromXmlDocument(Document xmlDoc, String elementTag, String attribute) {
        // Get the root element of the Application XML file from the repo
        Element repoRootElement = xmlDoc.getDocumentElement();

        // locate the requested tag and return its text or attribute value
        Element elem = XMLUtil.getElementByTagName(repoRootElement, elementTag);
        if (StringUtil.nil(attribute)) {
            return XMLUtil.getText(elem);
        } else {
            return elem == null ? null : elem.getAttribute(attribute);
        }
    }

    /**
     * Return matching {@link File}
     * 
     * @param repoDirectory
     *            - this is the git repository Directory file object on the
     *            system.
     * @param regex
     *            - this is a pattern to match against the filenames in the
     *            repoDirectory.
     * @return the single file within the repoDirectory matching the pattern,
     *         or null.
     */
    protected static File getMatchingFileFromDirectory(File repoDirectory, Pattern regex) {
        String[] files = repoDirectory.list((dir, name) -> {
            Matcher m = regex.matcher(name);
            return m.matches();
        });

        if (files.length == 1) {
            return new File(repoDirectory, files[0]);
        }
        if (files.length > 1) {
            Log.warn(
                    "Invalid application package. Repository must contain one sys_scope, sys_app, or sys_app_customization resource, but multiple were found.");
            return null;
        }
        return null;
    }

    /**
     * Hard resets the local branch to its origin counterpart.
     */
    public static void resetLocalBranch(AGitRepository gitRepo, String branchName)
            throws SourceControlException {
        try {
            gitRepo.hardReset("origin/" + branchName);
        } catch (SourceControlException ex) {
            // Should not be the case
            Log.error(String.format("Hard reset on branch %s failed due to %s", branchName, ex));
            throw new SourceControlException(ISourceControlConstants.ErrorCode.INVALID_REF_TO_RESET_BEFORE_IMPORT);
        }
    }
}
