/*
 * Builds the application's property set by reading several sources in a fixed order and handing
 * each one to the shared GlidePropertiesController through importProperties. loadProperties first
 * reads the classpath copies of glide.commons.properties and glide.properties, then a
 * glide.properties-style file under the glide home, then the distribution conf files and the two
 * overrides directories. Each file on disk is passed through EncryptionPropsFileHelper before it
 * is read, and values carrying the crypto service's prefix are decrypted before import. Read
 * failures are logged and skipped rather than thrown, except an I/O error while enumerating or
 * opening classpath resources. System properties whose names start with glide are imported
 * separately through loadSystemProperties.
 */
package com.glide.util;

import com.glide.security.EncryptionPropsFileHelper;
import com.glide.security.ICryptoService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class GlidePropertiesLoader {
	private static Logger LOG = Logger.getLogger(GlidePropertiesLoader.class.getName());

	public final static String FILENAME_GLIDE_COMMONS_PROPERTIES = "glide.commons.properties";
	public final static String FILENAME_GLIDE_PROPERTIES = "glide.properties";
	public final static String FILENAME_GLIDE_DB_PROPERTIES = "glide.db.properties";
	public final static String DIRNAME_PROPERTIES = "properties";
	public final static String DIRNAME_CONF = "conf";
	public final static String DIRNAME_OVERRIDES_D = "overrides.d";
	public final static String DIRNAME_OVERRIDES_D_CONVERGE = "overrides.d.converge";
	public final static String PROPERTY_GLIDE_PROPERTIES_FILENAME = "glide_properties";
	public final static String PROPERTY_GLIDE_HOME_DIST = "glide.home.dist";
	/**
	 * Computed once at class initialization from getPropertiesPath, giving the classpath prefix
	 * com/glide/util/ that is put before each resource name.
	 */
	public static final String PROPERTIES_PATH = getPropertiesPath();

	private static String getPropertiesPathRaw() {
		return "Xcom/glide/util/";
	}
	
	private static String getPropertiesPath() {
		// Removes only a single leading X, so the value from getPropertiesPathRaw becomes
		// com/glide/util/.
		return getPropertiesPathRaw().replaceFirst("^X", "");
	}
	
	/**
	 * Receives every imported Properties set, in the same order as the sources are read in
	 * loadProperties.
	 */
	private final GlidePropertiesController fProperties;
	/**
	 * Used both to encrypt files on disk before they are read and to decrypt prefixed values after
	 * reading.
	 */
	private final ICryptoService fCryptoService;

	public GlidePropertiesLoader(GlidePropertiesController properties, ICryptoService cryptoService) {
		fProperties = properties;
		fCryptoService = cryptoService;
	}
	
	/**
	 * loadProps only supplies the two lookup keys glide_properties and glide.home.dist, and its
	 * other entries are not imported here.
	 */
	public void loadProperties(String glideHome, Properties loadProps) {
		// Load classpath properties files.
		loadResource(PROPERTIES_PATH+FILENAME_GLIDE_COMMONS_PROPERTIES);
		// Unlike the single loadResource call above, this reads every glide.properties the context
		// class loader finds, so several classpath entries can each contribute one.
		loadResources(PROPERTIES_PATH+FILENAME_GLIDE_PROPERTIES);

		// Locate the correct propertyFilename to use for glide.properties.
		String glidePropsFile = loadProps.getProperty(PROPERTY_GLIDE_PROPERTIES_FILENAME);
		
		// Default to the glide.properties file to avoid empty filePath.
		if (StringUtil.nil(glidePropsFile))
			glidePropsFile = FILENAME_GLIDE_PROPERTIES;
		
		// Load from glideHome under <glideHome>/properties/<filename>.
		loadGlideHomePropertyFile(glideHome, glidePropsFile);

		// Load from <glideHomeDist>/conf.
		String glideHomeDist = loadProps.getProperty(PROPERTY_GLIDE_HOME_DIST);
		// Without glide.home.dist, the conf directory and both overrides directories are skipped
		// entirely.
		if (glideHomeDist != null)
			loadGlideHomeDistPropertyFiles(glideHomeDist);
	}

	/** Given input stream, return a new Properties file. */
	public Properties loadResource(InputStream inputStream) throws IOException {
		Properties result = new Properties();
		result.load(inputStream);
		return result;
	}
	
	// Do not close inputStream here. The caller closes it.
	public void loadResource(InputStream inputStream, String resourceDescription) {
		// Any failure, including one from importProperties, is logged as severe and swallowed, so
		// one bad resource does not stop later ones.
		try {
			Properties loader = loadResource(inputStream);
			fProperties.importProperties(loader);
			LOG.fine("Loaded resource: " + resourceDescription);
		} catch (Exception e) {
			LOG.severe(e.getClass().getName() + " loading resource: " + resourceDescription + ": " + e.getMessage());
		}
	}

	public void loadResource(String name) {
		// Uses the thread's context class loader, so which copy is found depends on the calling
		// thread, and only the first match is read.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		InputStream inputStream = null;
		try {
			inputStream = classLoader.getResourceAsStream(name);
			if (inputStream == null) {
				LOG.info("Resource: " + name + " not found on the classpath");
				return;
			}
			loadResource(inputStream, "classpath:" + name);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	public void loadResources(String name) {
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			// An IOException here, or from openStream below, is wrapped in a RuntimeException and
			// stops the remaining resources. Errors while parsing one resource are instead logged
			// inside loadResource.
			Enumeration enumeration = classLoader.getResources(name);
			while (enumeration.hasMoreElements()) {
				URL resourceUrl = (URL) enumeration.nextElement();

				InputStream inputStream = null;
				try {
					inputStream = resourceUrl.openStream();
					loadResource(inputStream, resourceUrl.toExternalForm());
				} finally {
					// Closed on each pass so each URL's stream is released before the next one is
					// opened.
					IOUtils.closeQuietly(inputStream);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void loadPropertyFile(File propertiesFile) {
		// Discards the status. Callers that need to know whether the file was imported use
		// loadPropertyAndGetStatus.
		loadPropertyAndGetStatus(propertiesFile);
    }

	public boolean loadPropertyAndGetStatus(File propertiesFile) {
		LOG.info("Loading properties file: " + propertiesFile.getAbsolutePath());
		// Runs before the file is opened, so the bytes read below are the already processed file.
		// A failure here only logs a warning, and loading still proceeds.
		encryptPropsFile(propertiesFile);
		
		InputStream inputStream = null;
		Properties fileProps = null;
		String resourceDescription = "file:"+propertiesFile.getPath();
		try {
			// A missing file surfaces here as FileNotFoundException and returns false with an info
			// log. Any other failure returns false with a severe log, and in both cases nothing
			// from the file is imported.
			inputStream = new FileInputStream(propertiesFile);
			fileProps = loadResource(inputStream);
			// Decryption happens before import so the controller receives the decrypted values.
			decryptProps(fileProps);
			fProperties.importProperties(fileProps);
			LOG.fine("Loaded resource: " + resourceDescription);
			return true;
		} catch (FileNotFoundException e) {
			LOG.info("Property file: " + propertiesFile.getPath() + " not found");
			return false;
		} catch (Exception e) {
			LOG.severe(e.getClass().getName() + " loading resource: " + resourceDescription + ": " + e.getMessage());
			return false;
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}


	private void encryptPropsFile(File propertiesFile) {
		// Encrypt values in the properties file in place before it is read.
		EncryptionPropsFileHelper propsFileHelper = new EncryptionPropsFileHelper(fCryptoService);
		try {
			propsFileHelper.processPropsFile(propertiesFile.getAbsolutePath(), true, null);
		} catch (Exception ex) {
			LOG.warning("Failed to encrypt values in properties file: "+propertiesFile.getAbsolutePath() + "... Error: "+ex.getMessage());
		}
	}


	private void decryptProps(Properties props) {
		// propertyNames also includes keys from any defaults, but the Properties built in
		// loadResource(InputStream) has none.
		Enumeration<?> eprops = props.propertyNames();
		while (eprops.hasMoreElements()) {
			String key = (String) eprops.nextElement();
			String val = props.getProperty(key);
			
			// Only non-nil values for which isPrefixed is true are touched; other values are
			// imported as read.
			if(!StringUtil.nil(val) && fCryptoService.isPrefixed(val)) {
				
				try {
					String valDecr = fCryptoService.decrypt(val);
					props.setProperty(key, valDecr);
				} catch (Exception ex) {
					// On failure the original prefixed value stays in props and is imported
					// unchanged. The log names the key but not the value.
					LOG.warning("Failed to decrypt property with key="+key+", error: "+ex.getMessage());
				}
			}
		}
	}


	/**
	 * Loads a properties file within <glideHome>/properties.
	 */
	private void loadGlideHomePropertyFile(String glideHome, String glidePropsFile) {
		File propDir = new File(glideHome, DIRNAME_PROPERTIES);
		File propsFile = new File(propDir, glidePropsFile);
		// The exists check means a missing file is skipped with no log at all, whereas
		// loadPropertyFile itself would log it as not found.
		if (propsFile.exists()) {
			loadPropertyFile(propsFile);
		}
	}

	/**
	 * Loads glide properties file, glide DB properties file and the overrides.d
	 * and overrides.d.converge directories within <glideHomeDist>/conf/.
	 */
	private void loadGlideHomeDistPropertyFiles(String glideHomeDist) {
		File confDir = new File(glideHomeDist, DIRNAME_CONF);

		// Load main glide properties file (glide.properties).
		File confMain = new File(confDir, FILENAME_GLIDE_PROPERTIES);
		// Files here are read in this order: glide.properties, then glide.db.properties, then
		// overrides.d, then overrides.d.converge.
		if (confMain.exists()) {
			loadPropertyFile(confMain);
		}

		// Load db specific glide properties file (glide.db.properties).
		File confDb = new File(confDir, FILENAME_GLIDE_DB_PROPERTIES);
		if (confDb.exists()) {
			loadPropertyFile(confDb);
		}
		
		// Load optional simple environment properties directory overrides.d
		File overrideDir = new File(confDir, DIRNAME_OVERRIDES_D);
		List overrideFiles = null;
        try {
            // A FileNotFoundException from the listing is treated as an absent directory and
            // ignored. Files are read in the order the returned list gives.
            overrideFiles = FileUtil.getFilesSortedByFilenameAsc(overrideDir);
            Iterator iterator = overrideFiles.iterator();
            File file = null;
            while (iterator.hasNext()) {
                file = (File) iterator.next();
                // Only names ending in .properties are read, so for example db.properties.bak is
                // skipped.
                if (file.getName().endsWith(".properties")) {
                    loadPropertyFile(file);
                }
            }
        } catch (FileNotFoundException fnf) {
            // ignore if not present
        }

        // Load optional environment properties directory overrides.d.converge
		File overrideDirConverge = new File(confDir, DIRNAME_OVERRIDES_D_CONVERGE);
		List overrideFilesConverge = null;
        try {
        	// Handled the same way as overrides.d, and read after it.
        	overrideFilesConverge = FileUtil.getFilesSortedByFilenameAsc(overrideDirConverge);
            Iterator iterator = overrideFilesConverge.iterator();
            File file = null;
            while (iterator.hasNext()) {
                file = (File) iterator.next();
                if (file.getName().endsWith(".properties")) {
                    loadPropertyFile(file);
                }
            }
        } catch (FileNotFoundException fnf) {
            // ignore if not present
        }
	}

	/**
	 * Load system properties with names beginning with "glide"
	 */
	public void loadSystemProperties() {
		Properties sysProps = System.getProperties();
		Properties glideProps = new Properties();
		// Keys are matched by plain prefix, so glide.home and glideFoo are both taken while
		// a.glide.x is not.
		for (Map.Entry<Object, Object> e : sysProps.entrySet()){
			String sysKey = (String)e.getKey();
			// Add to filtered set only "glide" properties.
			if (null != sysKey && sysKey.startsWith("glide"))
				glideProps.setProperty(sysKey, sysProps.getProperty(sysKey));
		}
		
		// Skips importProperties when no key matched.
		if (glideProps.isEmpty()) {
			return;
		}
		fProperties.importProperties(glideProps);
	}
}
