package com.glide.util;

import com.glide.script.api.GlideScriptable;
import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Static file helpers exposed to scripts as GlideFileUtil, with the maint role named on the
 * annotation.
 */
@GlideScriptable(name="GlideFileUtil", roleRequired="maint")
public class FileUtil {

    /**
     * Chunk size in chars for the character read and write loops; it changes only how text is
     * chunked, not the result.
     */
    private static final int kFILEBUFSIZE = 128;
    private static final Random fRandomizer = new Random();
    private static final String LOCATION_NOT_WRITEABLE = "Location not writable: ";
    /**
     * Read by isWriteRestricted with a default of true; when the property is false, write
     * restriction checks are skipped.
     */
    private static final String GLIDE_FILE_UTIL_WRITE_ACCESS_CHECK = "glide.fileutil.write_access_check";

    /**
     * Check to see if a file exists.
     *
     * @param fileName Full path filename of file
     * @return true if accessible, else false
     */
    @GlideScriptable
    public static boolean exists( String fileName ) {

        // A null name returns false rather than throwing, and a SecurityException is also reported
        // as not existing.
        if ( fileName == null )
            return false;

        File f = new File( fileName );
        boolean exists = false;

        try {
            if ( f.exists() )
                exists = true;
        } catch ( SecurityException se ) {
            exists = false;
        }
        return exists;
    }

    /**
     * Reads entire file and returns a String containing all text.
     *
     * @param file
     * @return
     * @throws IOException
     */
    @GlideScriptable
    public static String readFile(File file) throws IOException {
        // Defaults to UTF-8, unlike readCharacterFile(File), which goes through FileReader and the
        // platform default charset.
        return readFile(file, "UTF-8");
    }

    @GlideScriptable
    public static String readFile(File file, String encoding) throws IOException {
        InputStreamReader in = new InputStreamReader(new FileInputStream(file), encoding);
        return readCharacterFile(in);
    }

    public static void writeFile(File file, String value) throws IOException {
        writeFile(file, value, "UTF-8");
    }

    public static void writeFile(File file, String value, String encoding) throws IOException {
        // The writer is closed by writeCharacterFile(Writer), which also flushes the
        // BufferedWriter.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
        writeCharacterFile(out, value);
    }

    @GlideScriptable
    public static void writeFile(String fileName, ByteArrayOutputStream os) throws IOException {

        // Checked before the stream is opened, because opening a FileOutputStream creates or
        // truncates the target.
        if (isWriteRestricted(fileName)) {
            throw new AccessDeniedException(LOCATION_NOT_WRITEABLE + fileName);
        }

        FileOutputStream fos = new FileOutputStream(fileName);
        try {
            // Writes exactly os.size() bytes of the buffer's contents.
            fos.write(os.toByteArray(), 0, os.size());
        } finally {
            fos.close();
        }
    }

    /**
     * Reads an entire file and returns the file as one string.
     * 
     * @param fileName
     * @return String
     * @throws IOException
     */
    @GlideScriptable
    public static String readCharacterFile(String fileName) throws IOException {
        if ( fileName == null )
            throw new IllegalArgumentException( "supplied filename to FileUtil was null" );
        return readCharacterFile(new File(fileName));
    }

    @GlideScriptable
    public static String readCharacterFile(File theFile) throws IOException {
        if ( theFile == null )
            throw new IllegalArgumentException( "supplied File object to FileUtil was null" );
        return readCharacterFile(new FileReader(theFile));
    }

    /**
     * Read character file from reader.
     * <br/>
     * Closes the reader after reading.
     *
     * @param theReader
     * @return String
     * @throws IOException
     */
    public static String readCharacterFile(Reader theReader) throws IOException {
        if ( theReader == null )
            throw new IllegalArgumentException( "supplied Reader object to FileUtil was null" );

        try {
            StringWriter sw = new StringWriter();
            char[] text = new char[kFILEBUFSIZE];
            int n;
            // read returns -1 at end of stream, and a request for kFILEBUFSIZE chars never asks
            // for zero, so the loop ends only at end of input.
            while ((n = theReader.read(text, 0, kFILEBUFSIZE)) > 0) {
                sw.write( text, 0, n );
            }
            return sw.toString();
        } finally {
            // The reader belongs to this method once passed in and is closed even when a read
            // throws.
            theReader.close();
        }
    }
    
    /**
    	 * Write an entire file from the contents of a string.
    	 * 
    	 * @param fileName
    	 * @param contents
    	 * @throws IOException
    	 */
    
    @GlideScriptable(roleRequired="maint")
    public static void writeCharacterFile(String fileName, String contents) throws IOException {
    	// Checked before isWriteRestricted, because new File(null) throws NullPointerException.
    	if ( fileName == null )
    		throw new IllegalArgumentException( "supplied filename to FileUtil was null" );
    	
        if (isWriteRestricted(fileName)) {
            throw new AccessDeniedException(LOCATION_NOT_WRITEABLE + fileName);
        }
    	
    	// The FileWriter is opened only after the check, since opening it truncates the file.
    	writeCharacterFile( new FileWriter(fileName), contents);
    }

    private static boolean isWriteRestricted(String fileName) {
        return isWriteRestricted(new File(fileName));
    }

    /**
     * Canonicalizing resolves "." and ".." segments and symbolic links before the checks. Only the
     * final name and the name of its immediate parent directory are tested, not the whole path. An
     * IOException here is logged and treated as not restricted.
     */
    private static boolean isWriteRestricted(File file) {

        try {

            if (!GlideProperties.getBoolean(GLIDE_FILE_UTIL_WRITE_ACCESS_CHECK, true))
                return false;

            File canonicalFile = file.getCanonicalFile();
            // The parent is null for a filesystem root, hence the null check below.
            File canonicalParent = canonicalFile.getParentFile();
            return SecurityUtils.isWriteRestrictedFile(canonicalFile.getName()) ||
                    (canonicalParent != null && SecurityUtils.isWriteRestrictedDirectory(canonicalParent.getName()));
        } catch (IOException ioe) {
            Log.warn("FileUtil unable to validate write request destination " + ioe);
            return false;
        }
    }
    
    /**
    	 * Write an entire file from the contents of a string.
    	 * 
    	 * @param file
    	 * @param contents
    	 * @throws IOException
    	 */
    
    public static void writeCharacterFile(File file, String contents) throws IOException {
    	if ( file == null )
    		throw new IllegalArgumentException( "supplied File object to FileUtil was null" );
    	writeCharacterFile( new FileWriter(file), contents);
    }
    
    /**
     * A null contents makes StringReader throw inside the try, so the writer is still closed. In
     * that case a file opened through FileWriter is left empty.
     */
    public static void writeCharacterFile(Writer fileWriter, String contents) throws IOException {
    	if ( fileWriter == null )
    		throw new IllegalArgumentException( "supplied FileWriter to FileUtil was null" );
    	
        try {
    	StringReader sr = new StringReader(contents);
    	char[] text = new char[kFILEBUFSIZE];
    	int n;
		while ((n = sr.read(text, 0, kFILEBUFSIZE)) > 0) {
			fileWriter.write( text, 0, n );
		}            
        } finally {
            fileWriter.close();
        }

    }
    
    /**
         * Returns a BufferedReader on the file indicated by fileName.
         * 
         * @param fileName
         * @return
         */

    @GlideScriptable
    public static BufferedReader getBufferedReader(String fileName)
            throws IOException {

        // The caller owns the returned reader and must close it.
        return (new BufferedReader(new FileReader(fileName)));
    }

    /**
     * Delete directory and all contents.
     * @param dir
     * @return
     */
    public static boolean deleteDir(String dir) {
        return          deleteDir(new File(dir));
    }
    
    /**
     * Deletes depth first, because File.delete fails on a non-empty directory. It stops at the
     * first failure, so part of the tree may already be gone. A plain file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        
        if (dir.isDirectory()) { 
            String[] children = dir.list(); 
            for (int i=0; i<children.length; i++) { 
                boolean success = deleteDir(new File(dir, children[i])); 
                if (!success) { 
                    return false; 
                } 
            } 
        } 

    // The directory is now empty so delete it

    return dir.delete(); 

    }
    
    /**
     * Utility function for adding a string to a filename. 
     * This function handles the filename separator.
     * @param dir
     * @param dirAppend
     */
    public static String appendDir(String dir, String dirAppend) {

        // Either slash is accepted as an existing separator. On Unix, appendDir("/tmp", "logs")
        // gives "/tmp/logs/", and appendDir("/tmp/", "logs/") gives the same.
        if (!dir.endsWith("/") && !dir.endsWith("\\")) {
            dir = dir + File.separator;
        }
        dir = dir + dirAppend;
        if (!dir.endsWith("/") && !dir.endsWith("\\")) {
            dir = dir + File.separator;
        }
        
        return(dir);
        
    }
    
    /**
     * Delete a file.
     * @param source File to delete.
     * @return
     */
    @GlideScriptable
    public static boolean deleteFile( File source ) {
        
        // Returns false for null or missing files, otherwise the result of delete, which is also
        // false for a non-empty directory.
        if (source == null || !source.exists() )
            return false;

        return(source.delete());
        
    }    
    
    // Copy a file.
    
    @GlideScriptable(roleRequired="maint")
    public static boolean copyFile( File source, File target ) {
        
        try {

            // Checked before the target is opened, since opening truncates it. Every exception,
            // including this one, is logged and turned into a false return.
            if (isWriteRestricted(target)) {
                throw new AccessDeniedException(LOCATION_NOT_WRITEABLE + target.getName());
            }

            InputStream in = null;
            OutputStream out = null;
            try {
            in = new BufferedInputStream( new FileInputStream(source) );
            out = new BufferedOutputStream( new FileOutputStream(target) );
            
            // Transfer bytes from in to out
            
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close(); 
            } finally {
                ignoreCloseError(in);
                ignoreCloseError(out);
            }
            
            return(true);
        
        } catch ( Exception e ) {
            
            Log.error( e );
            
        }
        
        return(false);
    }
    
    // Used to sort a list of files by date.
    
    private static class DateAscComparator implements Comparator
        {
        /**
         * Compares by lastModified in milliseconds. Elements that are not File objects raise
         * ClassCastException.
         */
        public int compare( Object o1, Object o2 )
            {
            File f1 = (File ) o1;
            File f2 = (File ) o2;

            return ( MathUtil.compSignum( f1.lastModified(), f2.lastModified() ) );            
            }
        }
    
    // Returns the files underneath the given directory,
    // sorted by last modified date ascending.
    
    public static List getFilesSortedByDateAsc(File aStartingDir)
            throws FileNotFoundException {
        return getFilesSortedListing(aStartingDir, new DateAscComparator());
    }
        
    // Used to sort a list of files by name
    
    private static class FilenameAscComparator implements Comparator
        {
        public int compare( Object o1, Object o2 )
            {
            File f1 = (File ) o1;
            File f2 = (File ) o2;

            // Compares the bare name only, case-sensitively, so "B.txt" sorts before "a.txt".
            // Same-named files from different subdirectories end up next to each other.
            return (f1.getName().compareTo(f2.getName()));            
            }
        }
    
    // Returns the files underneath the given directory,
    // sorted by file name ascending.
    
    public static List getFilesSortedByFilenameAsc(File aStartingDir)
            throws FileNotFoundException {
        return getFilesSortedListing(aStartingDir, new FilenameAscComparator());
    }

    // Returns the files underneath the given directory,
    // sorted by the comparator 
    public static List getFilesSortedListing(File aStartingDir, Comparator comparator )
            throws FileNotFoundException {

        // Throws for a null, missing, non-directory or unreadable start. The result holds
        // directories as well as files, from every level. The combined list is re-sorted at each
        // level, so the final order is flat rather than grouped by directory. A null comparator
        // uses File's natural path order.
        validateDirectory(aStartingDir);
        List result = new ArrayList();

        File[] filesAndDirs = aStartingDir.listFiles();
        List filesDirs = Arrays.asList(filesAndDirs);
        Iterator filesIter = filesDirs.iterator();
        File file = null;
        while (filesIter.hasNext()) {
            file = (File) filesIter.next();
            result.add(file);
            // Anything that is not a regular file is recursed into. validateDirectory then throws
            // if it is not a directory.
            if (!file.isFile()) {
                // must be a directory
                // recursive call!
                List deeperList = getFilesSortedListing(file, comparator);
                result.addAll(deeperList);
            }
        }
        if (comparator != null)
            Collections.sort(result, comparator);
        else
            Collections.sort(result);
        return result;
    }

    /*
     * check that the path is relative and does not escape its base directory
     */
    public static boolean isValidPath(String path) {
    	// Rules, in order: null or empty passes, and any "~" fails. A bare name other than ".." with
    	// no directory part passes without further checks, and an absolute path fails. Otherwise the path
    	// passes only if canonicalizing leaves the absolute path unchanged. So "a/b.txt" passes,
    	// but "a/../b" and "a/./b" fail, as does any path through a symbolic link. An IOException
    	// also fails.
    	if (StringUtil.nil(path)) return true;  // an empty path is ok
    	if (path.contains("~")) return false;
		try {
			File f = new File(path);
			if (f.getParent() == null && !"..".equals(f.getPath()))
				return true;  // ok; get filename with no dir path
			if (f.isAbsolute())
				return false; // cannot point to absolute filesystem path
			if (f.getCanonicalPath().equals(f.getAbsolutePath()))
				return true;  // verify no characters in path are "../"
		} catch (IOException ioe) {
		}
		return false;
    }

    /**
     * Logs a security warning before throwing, so rejected paths are recorded even when the caller
     * catches the exception.
     */
    public static void validatePath(String path) {
    	if (!isValidPath(path)) {
    		String msg = String.format("Access not allowed to path [%s]", path);
    		Log.securityWarn(msg);
    		throw new IllegalArgumentException(msg);
    	}
    }

    /*
     * validate the input to ensure that the specified path (aDirectory) is a
     * directory and is readable
     */
    private static void validateDirectory(File aDirectory) throws FileNotFoundException {
        // Only a missing directory gives FileNotFoundException. createDirectoryIfNotExists relies
        // on that to decide when to create one.
        if (aDirectory == null) {
            throw new IllegalArgumentException("Directory should not be null.");
        }
        if (!aDirectory.exists()) {
            throw new FileNotFoundException("Directory does not exist: "
                    + aDirectory);
        }
        if (!aDirectory.isDirectory()) {
            throw new IllegalArgumentException("Is not a directory: "
                    + aDirectory);
        }
        if (!aDirectory.canRead()) {
            throw new IllegalArgumentException("Directory cannot be read: "
                    + aDirectory);
        }
        
    }
    
	/**
	 * An existing non-directory or an unreadable directory surfaces as IllegalArgumentException,
	 * not creation. mkdir creates only the last path element, so the parent must already exist.
	 */
	public static void createDirectoryIfNotExists(String fullPath) {
		File dir = new File(fullPath);
		try {
			FileUtil.validateDirectory(dir);
		} catch (FileNotFoundException e) {
			dir.mkdir();
		}

	}

 	/**
 	 * handy way to get a temp file name
 	 * 
 	 */
	public static String createTempFileName(String prefix, String suffix) {
        return createTempFileName(prefix, suffix, null);
	}
	
	/**
	 * Builds a name only; no file is created. A prefix of "exp_" and a suffix of ".csv" give
	 * "<tmpdir>/exp_<guid>.csv".
	 */
	public static String createTempFileName(String prefix, String suffix, Object o) {
        StringBuffer sb = new StringBuffer(255);
        sb.append( getTempDir().getAbsolutePath() + File.separator );
        sb.append( prefix + Guid.generate(o) + suffix  );
        return sb.toString();
    }
       
	/**
	 * delete a directory (and all contents)
	 *
	 */	
	public static void nuke( File path ) throws IOException {
		// Results of delete are ignored, so this returns normally even if some entries remain.
		File[] files = path.listFiles();
		for ( int i = 0; i < files.length; ++i ) {
			if ( files[i].isDirectory() )
				nuke(files[i]);
			files[i].delete();
		}
		path.delete();
	}
	
	/**
	 * Select a random line from a file by seeking to a random offset and
	 * backing up to the start of the line.
	 * 
	 * This allow the file to be very large (as opposed to getting the contents
	 * of an entire file into memory). This is only really designed to grab
	 * a *single* line from a file if you need a lot random lines, you probably
	 * want to do a large random sample with a reservoir sampling algorithm.
	 *
	 * @param	f				File handler for system file object
	 * @return					Returns a String containing the randomly selected
	 * 							line if found.
	 *
	 */
	 
	@GlideScriptable
	 public static String getRandomLine(File f) {
		 
		 String word = null;
		 
		 if (f == null || ! f.exists()) {
			 
		 	return( null );
			
		 }
		 
		 // Get random offset.
		
		 long size = f.length();
		 // r is in [0, size). The scan below walks backward from r to the previous newline, and
		 // readLine then returns the line that follows it.
		 long r = (long) ( fRandomizer.nextDouble() * size );

		 RandomAccessFile raf = null;
		 
		 try {
			
			 // A blank line repeats the search from the current offset, which moves further back,
			 // so the earlier line is taken. Any exception leaves word null, and null is returned.
			 while (StringUtil.nil( word ) ) {
			 
			 	if ( raf == null )
			 		raf = new RandomAccessFile( f, "r" );
			 	// Starting with a space makes the backward scan run at least once when r > 0.
			 	byte c = 32;			 	
			 	while ( c != '\n' && r > 0 ) {
			 		
			 		r--;
			 		raf.seek( r );
			 		c = raf.readByte();
			 		
			 	}
			 	// Stopped at the start of the file without a newline: the first line is read whole.
			 	if ( c != '\n' )
			 		raf.seek( r );
			 	
			 	// RandomAccessFile.readLine turns each byte into one char, so a multi-byte UTF-8
			 	// character comes back as several chars.
			 	word = raf.readLine();
			 	if ( r == 0 )
			 		break;
			 	
			 }			
			 
		 } catch ( Exception e2 ) {
		 } finally {
			 try {
				 if (raf != null)
					 raf.close();
			 } catch ( Exception e3 ) {}
		 }
		 
		 return (word);
	 }
	 
	 // Read lines from a file
	 
	 public static ArrayList readLines(File f ) throws IOException {
		 
		 ArrayList al = new ArrayList();
		 // FileReader uses the platform default charset.
		 FileReader fi = new FileReader( f );
		 BufferedReader br = new BufferedReader( fi );
		 
		 String s;
		 
		 try {
			 while ( (s = br.readLine( )) != null ) {
				 al.add( s );
			 }
		 } finally {
			 fi.close();
		 }
		 
		 return (al);
	 }
	 
	 // Read lines from a reader
	 public static List<String> readLines(Reader source) throws IOException {
	    List<String> result = Lists.newArrayList();
        BufferedReader br = new BufferedReader(source);
        String s;
        while ( (s = br.readLine( )) != null ) {
            result.add( s );
        }
        // Closes the caller's reader.
        source.close();	
        return result;
	 }
	 
	 public static ArrayList readLines(String fileName) throws IOException {
		 return( readLines( new File( fileName ) ) );
	 }
	 
	 /**
 	 * get the temp directory, creating it if it does not exist
 	 */
	@GlideScriptable
	public static File getTempDir() {
        // mkdirs also creates missing parent directories, and its result is not checked.
        String path = System.getProperty("java.io.tmpdir");
        File f = new File(path);
        if ( !f.exists() )
            f.mkdirs();
        return f;
    }
	
	public static long getLastModified(String fullPath) throws FileNotFoundException {
		// Goes through exists(), so a SecurityException also ends up as FileNotFoundException,
		// with no message.
		if ( !FileUtil.exists(fullPath))
			throw new FileNotFoundException();
		File file = new File(fullPath);
		return( file.lastModified());
	}
	
	/**
	 * Convert a java.io.File to the equivalent URL
	 * 
	 * @param f
	 * @return
	 * @throws MalformedURLException
	 */
	public static URL toURL(File f) throws MalformedURLException {
        // Going through URI percent-escapes special characters, so "a b.txt" becomes
        // ".../a%20b.txt".
        URI uri = f.toURI();
        return uri.toURL();
	}

	/**
	 * A null argument is a no-op. Only IOException is swallowed; runtime exceptions still
	 * propagate.
	 */
	public static void ignoreCloseError(Closeable xfer) {
		if (null == xfer)
			return;
		try {
			xfer.close();
		} catch (IOException e) {
			// close errors are ignored
		}
	}
}
