/*
 * Edits a properties file while keeping its layout. The constructor reads every line as UTF-8,
 * setProperty and deleteProperty only record changes in memory, and save rewrites the whole file.
 * In save, a line whose key has a recorded change is replaced by key=value, or dropped for a
 * deletion. Comments, blank lines and untouched keys are copied unchanged, and keys that never
 * appeared are appended after one blank line.
 */
package com.glide.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlidePropertiesWriter implements ICharsetConstants {
	/**
	 * Group 1 is the trimmed text before the first equals sign, so the line "  db.url = x" yields
	 * db.url. Lines without an equals sign never match.
	 */
	protected static final Pattern PROPERTIES_PATTERN = Pattern.compile("\\s*([^=]+?)\\s*=.*");
	/**
	 * Sentinel value marking a deletion. Setting a property to this exact string has the same
	 * effect as deleteProperty.
	 */
	protected static final String DELETE_STRING = "DELETEME_DELETEME_DELETEME";
	
	private final ArrayList fLines = new ArrayList();
	private final HashMap fProperties = new HashMap();
	/**
	 * Stays false only if reading the file threw. A file that does not exist leaves zero lines and
	 * still counts as valid.
	 */
	private boolean fIsValid;
	private File fPropertiesFile;
	
	public GlidePropertiesWriter(File f) {
		fPropertiesFile = f;
		try {
			load();
			fIsValid = true;
		} catch (Exception e) {
			Log.warn("Unable to find properties", e);
		}
	}
	
	private void load() throws FileNotFoundException, IOException {
		if (fPropertiesFile == null || (!fPropertiesFile.exists())) {
			return;
		}
		InputStream is = new FileInputStream(fPropertiesFile);
		load(is);
		is.close();
	}
	
	private void load(InputStream is) throws IOException {
		InputStreamReader isr = new InputStreamReader(is, "UTF-8");
		BufferedReader reader = new BufferedReader(isr);
		String line;
        while((line = reader.readLine()) != null) {
        	fLines.add(line);
        }
		reader.close();
		isr.close();
	}
	
	public void save() throws FileNotFoundException {
		ArrayList usedProps = new ArrayList();
		FileOutputStream fos = new FileOutputStream(fPropertiesFile.getAbsolutePath());
		PrintWriter pw = new PrintWriter(fos);
		for (int i=0; i<fLines.size(); i++) {
			String line = (String)fLines.get(i);
			Matcher matcher = PROPERTIES_PATTERN.matcher(line);
			if (matcher.find()) {
				String propName = matcher.group(1);
				// Every line with a matching key is rewritten, so a key repeated in the file is
				// replaced at each occurrence.
				if (fProperties.containsKey(propName)) {
					String value = (String)fProperties.get(propName);
					if (!DELETE_STRING.equals(value)) {
						pw.println(propName+"="+value);
					}
					usedProps.add(propName);	
				} else {
					pw.println(line);	
				}
			} else {
				pw.println(line);
			}
		}
		
		boolean headerSpace = false;
		// Appended keys follow HashMap iteration order, not the order in which they were set.
		for (Iterator it = fProperties.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			String value = (String)fProperties.get(key);
			if (usedProps.contains(key) || value.equals(DELETE_STRING)) {
				continue;
			}
			if (!headerSpace) {
				// Written once, before the first appended key only. Nothing extra is added if
				// every change hit an existing line.
				pw.println("");
				headerSpace = true;
			}
			pw.println(key+"="+value);
		}
		pw.close();
		IOUtils.closeQuietly(fos);
	}
	
	public void setProperty(String name, String value) {
		// A later call for the same name replaces an earlier set or delete.
		fProperties.put(name,value);
	}
	
	public void deleteProperty(String name) {
		fProperties.put(name,DELETE_STRING);
	}
	
	public boolean isValid() {
		return fIsValid;
	}
}
