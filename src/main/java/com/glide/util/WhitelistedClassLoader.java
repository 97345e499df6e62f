package com.glide.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Ensure that loaded classes are in the allowed whitelist.
 */
public class WhitelistedClassLoader {

    //startup instance
    private static WhitelistedClassLoader INSTANCE;

    /** custom exception message */
    private static final String CLASS_ACCESS_DENIED = "Class access denied: ";

    /** default name of properties file to be loaded, that contains an allowed list of classes and packages */
    private static final String FILENAME_WHITELIST_PROPERTIES = "glide.class.whitelist";

    /** Pattern of built-in allowed packages at the start of string. */
    private static final Pattern DEFAULT_ALLOWED_PATTERN = Pattern.compile("\\A(java\\.lang\\.*|java\\.math\\.*|com\\.glide\\.*|com\\.snc\\.*)");
    /**
     * Matches JVM array names, such as "[I" for a primitive element or "[[Ljava.lang.String;" for
     * an object element.
     */
    private static final Pattern ARRAY_CLASSNAME = Pattern.compile("(\\[+[SZBIFCJD])|(\\[+L.*;$)");
    
    /** Allowed classes and packages as specified in properties file(s) */
    private Set<String> fAllowedClassesAndPackages;

    /**
     * Constructor for singleton.
     * <ul>
     * <li>loads properties from file, if the property file is not found logs a message at info level, and continue.</li>
     * </ul>
     */
    private WhitelistedClassLoader() {
        loadProperties();
    }

    /**
     * Create a new instance of {@link WhitelistedClassLoader} with specific classes and packages added to the allowed
     * list
     * 
     * @param allowedClassesAndPackages - allowed classes and packages
     */
    private WhitelistedClassLoader(Set<String> allowedClassesAndPackages) {
        super();
        if ((allowedClassesAndPackages == null) || allowedClassesAndPackages.isEmpty())
            return;
        fAllowedClassesAndPackages = Collections.unmodifiableSet(allowedClassesAndPackages);
    }

    /**
     * Initialise this class, loading the properties of allowed packages and classes from the config file if present.
     */
    private void loadProperties() {
        // A relative resource name resolves against this class's package, so the file is looked up
        // next to this class.
        try (InputStream propertiesInputStream = WhitelistedClassLoader.class.getResourceAsStream(FILENAME_WHITELIST_PROPERTIES)) {
            if (propertiesInputStream == null) {
                Log.info("ClassWhitelistManager properties resource not found");
                return;
            }
            String value = org.apache.commons.io.IOUtils.toString(propertiesInputStream, "UTF-8");
            // The file holds one entry per line and duplicates collapse in the set. The set is
            // unmodifiable, so callers of getAllowedPackages cannot change it.
            fAllowedClassesAndPackages = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(value.split("\n"))));

            return;
        } catch (NullPointerException | IOException e) {
            Log.info("ClassWhitelistManager properties resource not found");
        }
    }

    /**
     * @return set of allowed packages from properties file (does not include default packages)
     */
    public Set<String> getAllowedPackages() {
        return fAllowedClassesAndPackages;
    }

    /**
     * Check if class or package is explicitly allowed
     * 
     * @param className - name of class
     * @param packageName - name of package
     * @return true if in whitelist, else false
     */
    private boolean classOrPackageAllowed(String className, String packageName) {
        return fAllowedClassesAndPackages != null
                && (fAllowedClassesAndPackages.contains(className) || fAllowedClassesAndPackages.contains(packageName));
    }

    /**
     * @return instance for read access by other classes, lazily created, loads properties file from default location
     */
    public static synchronized WhitelistedClassLoader get() {
        // Synchronized so concurrent first calls still create and load only one instance.
        if (INSTANCE == null) {
            INSTANCE = new WhitelistedClassLoader();
        }
        return INSTANCE;
    }

    /**
     * @return instance with the specified classes and packages as the whitelisted allowed list
     */
    public static WhitelistedClassLoader newInstance(Set<String> allowedClassesAndPackages) {
        // This bypasses the singleton: each call builds a separate instance and reads no
        // properties file.
        return new WhitelistedClassLoader(allowedClassesAndPackages);
    }

    /**
     * Check if a class name provided is allowed based on the built-in default package pattern and the
     * explicitly allowed classes and packages.
     * 
     * @throws IllegalArgumentException if class has no package
     */
    public boolean isAllowed(String className) {
        // The package is everything before the last dot, so "java.util.HashMap" gives "java.util".
        int lastIndexOfSeprator = className.lastIndexOf('.');
        if (lastIndexOfSeprator == -1)
            throw new IllegalArgumentException("Package name required");
        String packageName = className.substring(0, lastIndexOfSeprator);

        //check for default allowed package pattern first
        if (DEFAULT_ALLOWED_PATTERN.matcher(packageName).find())
            return true;

        // Explicit entries must equal the full class name or its immediate package; parent
        // packages listed in the file do not match.
        return classOrPackageAllowed(className, packageName);

    }

    /**
     * Load and return the requested saved form of Class - which may be an Array. For arrays the element class name
     * is checked.
     * <p>
     * The class name must be an allowed class, see {@link #isAllowed(String)}.
     * 
     * @param className string form of class to be checked
     * @return reference to Class (loads if necessary)
     * @throws ClassNotFoundException - unknown class
     * @throws IllegalAccessException - class is not allowed
     * @throws IllegalArgumentException - if className is nil
     * @see Class
     */
    public Class getClass(String className) throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException {
        if (StringUtil.nil(className)) {
            throw new IllegalArgumentException("Class name required");
        }

        // For "[[Ljava.lang.String;" the last '[' is at 1, so startIndex is 2 and the char there
        // is 'L'. The trailing ';' is dropped, and substring(3, length - 1) gives
        // "java.lang.String".
        if (ARRAY_CLASSNAME.matcher(className).find()) {
            int startIndex = className.lastIndexOf("[") + 1;
            // An array of a primitive type names no class to check.
            if (className.charAt(startIndex) != 'L')
                return Class.forName(className);
            int endIndex = className.charAt(startIndex) == 'L' ? className.length() - 1 : className.length();
            String elementClassName = className.substring(startIndex + 1, endIndex);
            if (isAllowed(elementClassName)) {
                // Only the element class is checked; the full array name is passed on to
                // Class.forName.
                return Class.forName(className);
            }

            throw new IllegalAccessException(CLASS_ACCESS_DENIED + className);
        }
        if (isAllowed(className)) {
            return Class.forName(className);
        }

        throw new IllegalAccessException(CLASS_ACCESS_DENIED + className);
    }

}
