package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * This class can be used for zipping and unzipping. 
 *
 * <p>
 * You can also set listeners to be notified when a file is being zipped
 * or unzipped.
 *
 */
@GlideScriptable(name = "GlideZipUtil")
public class ZipUtil implements ICharsetConstants {
    public static final String ZIP_ZIPPING = "zipping";

    public static final String ZIP_UNZIPPING = "unzipping";

    public static final String ZIP_WRITTEN = "written";

    private static final int BUFFER = 2048;

    private static final String ZIPUTIL_CHECK_DESTINATION = "glide.ziputil.check_destination";

    // For security reasons, the destination check defaults to true; anyone that needs it off
    // must explicitly set the property to false.
    private static final GlideProperty fZipUtilCheckDestination = new GlideProperty(ZIPUTIL_CHECK_DESTINATION, true);

    private boolean fIncludeSubdirectories = true;

    private ArrayList fZipListeners = new ArrayList();

    private String fSubstituteStartOld;

    private String fSubstituteStartNew;

    private String fUnzippedFilePath;

    private String fFileTypes;

    private PatternCompiler fCompiler;

    private PatternMatcher fMatcher;

    private ZipEntry fEntry;

    /**
     * Determines if the file is a valid archive.
     * @param zipFile A String containing the name of the possible archive.
     * @return true if the file is a valid archive, false if not
     */
    public boolean isValidZip(String zipFile) {
        return isValidZip(new File(zipFile));
    }

    /**
     * Determines if the file is a valid archive.
     * @param zipFile A File instance for the possible archive
     * @return true if the file is a valid archive, false if not
     */
    public boolean isValidZip(File zipFile) {
        boolean isValid = true;
        // try to make a new ZipFile (java.util) from the file
        try {
            // Opening the file as a ZipFile reads its directory, so any exception marks the file
            // as invalid.
            new ZipFile(zipFile).close();
        } catch (Exception zex) {
            // If it fails, then it's not valid
            isValid = false;
        }

        return isValid;
    }

    /**
     * Extract the contents of the zip file
     * @param zipFile Zip file to be unzipped
     * @param outputDir File to which contents are unzipped
     * @return number of files unzipped from the zip file, or -1 on error
     */
    public int unzip(File zipFile, File outputDir) {
        try {
            // Any failure, including an unreadable zipFile, is reported as -1.
            return unzip(outputDir, new FileInputStream(zipFile));
        } catch (Exception e) {
            Log.error(e);
        }
        return -1;
    }

    /**
     * Extract the contents of the zip file
     * @param zipFile Zip file to be unzipped
     * @param outputDir File to which contents are unzipped
     * @return number of files unzipped from the zip file
     */
    public int unzip(String zipFile, File outputDir) {
        int answer = 0;
        try {
            FileInputStream fis = new FileInputStream(zipFile);
            answer = unzip(outputDir, fis);
        } catch (Exception e) {
            Log.error(e);
        }
        return answer;
    }

    /**
     * Extract the contents of the zip file and checks that the output directory is within the temp dir.
     * @param outputDir File to which contents are unzipped
     * @param fis The input stream
     * @return The number of files unzipped
     */
    @GlideScriptable(name = "unzip")
    public int jsFunction_unzip(File outputDir, InputStream fis) throws IOException {
        String tempDir = FileUtil.getTempDir().getCanonicalPath() + File.separator;
        String outputPath = outputDir.getCanonicalPath() + File.separator;
        // Both paths end with a separator, so outputDir may be the temp directory itself or lie
        // under it. A sibling such as "tmp2" is rejected.
        if (!outputPath.startsWith(tempDir)) {
            throw new IOException(
                "Unzip output path is not within temp directory. Please use GlideSysFileUtil.getTempDir().");
        }
        return unzip(outputDir, fis);
    }

    /**
     * Extract the contents of the zip file
     * @param outputDir File to which contents are unzipped
     * @param fis The input stream
     * @return The number of files unzipped
     */
    public int unzip(File outputDir, InputStream fis) throws IOException {
        int zcnt = 0;
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        try {

        ZipEntry entry;
        String outputDirPath = outputDir.getCanonicalPath() + File.separator;
        while ((entry = zis.getNextEntry()) != null) {
            // The start substitution is applied before the destination check, so the rewritten
            // name is the one tested.
            File targetFile = new File(outputDirPath, substituteStart(entry.getName()));
            // This is stored before the listener runs, so a listener can read the current entry
            // through getLastUnzippedFilePath. The value is instance state and is shared by every
            // call on this object.
            fUnzippedFilePath = targetFile.getCanonicalPath();
            // Both paths are canonical, and the directory path ends with a separator. So ".." in
            // an entry name is resolved before the prefix test, and a sibling like "/out2/x"
            // cannot pass as inside "/out". The check is skipped when the property is false.
            if (fZipUtilCheckDestination.isTrue() && !fUnzippedFilePath.startsWith(outputDirPath)) {
                throw new IOException("Unzipped path lies outside of destination directory");
            }
            byte[] data = new byte[BUFFER];
            File f = new File(fUnzippedFilePath);
            fEntry = entry;
            // When any listener returns false, the entry is skipped. It is not extracted and not
            // counted.
            if (!zipListener(ZIP_UNZIPPING, f))
                continue;
            Log.info("Extracting: " + fUnzippedFilePath);
            // Directory entries are created but never counted in the return value.
            if (entry.isDirectory()) {
                if (!f.exists()) {
                    f.mkdirs();
                }
                continue;
            }
            try {
                if (f.getParentFile() != null && !f.getParentFile().exists())
                    f.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(f);
                BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
                int count;
                try {
                    while ((count = zis.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                } finally {
                    dest.close();
                }
                // Only written files are counted. The return value of the ZIP_WRITTEN notification
                // is ignored.
                zcnt++;
                zipListener(ZIP_WRITTEN, f);
                // The timestamp is set after the stream is closed, so no later write changes it.
                f.setLastModified(entry.getTime());
            } catch (FileNotFoundException e) {
                Log.error(e);
            } catch (IOException e) {
                Log.error(e);
            }
        }
        return zcnt;
        } finally {
            zis.close();
        }
    }

    /**
     * When you load attchements, we must NOT just read them blindly into a byte array. We could easily get the system
     * into an unacceptable state. So, we check the uncompressed size of the zipfile against the max size.
     * If we pass that value, return true. This method is what we call to handle this.
     *
     * This API limits "zip bombs", where a small file is uncompressed to produce a very large one. These are often used
     * in virus attacks. If you are unzipping a vetted (read trusted) file, use the unzip method.
     *
     */
    public boolean uncompressedSizeExceedsMax(File zipFile, long maxSize) throws IOException, ArithmeticException {
        return uncompressedSizeExceedsMax(zipFile, maxSize, -1);
    }

    /**
     * Checks the uncompressed size of the zip file and the number of entries. The sizes reported by
     * ZipEntry.getSize() are checked first; since the uncompressed size of an entry can be unknown,
     * the entries are then read to measure their actual size. A maxEntryNumber of -1 means no limit.
     */
    public boolean uncompressedSizeExceedsMax(File zipFile, long maxSize, int maxEntryNumber)
            throws IOException, ArithmeticException {

        // The cheap check on declared sizes runs first. The stream is read only when that check
        // passes.
        if (uncompressedSizeExceedsMaxUsingEntrySize(zipFile, maxSize, maxEntryNumber)) {
            return true;
        }
        if (uncompressedSizeExceedsMaxUsingReadingInBuffer(zipFile, maxSize, maxEntryNumber)) {
            return true;
        }
        return false;
    }

    public boolean uncompressedSizeExceedsMaxUsingEntrySize(File zipFile, long maxSize, int maxEntryNumber)
            throws IOException {

        ZipFile zFile = new ZipFile(zipFile);
        long exSize = 0;
        String fileName = zipFile.getName();
        try {
            Enumeration<? extends ZipEntry> entries = zFile.entries();
            int entNum = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (maxEntryNumber != -1) {
                    // Entries are counted only when a limit is set, and -1 disables the limit. A
                    // limit of 0 rejects any archive that has an entry.
                    if (++entNum > maxEntryNumber) {
                        Log.warn("The number of entries in " + fileName
                                + " exceeds the maximun number of enrties (" + maxEntryNumber + ")");
                        return true;
                    }
                }
                // sum up the uncompressed size of the entries
                exSize += entry.getSize();
            }
            // Declared sizes are summed over all entries before the single comparison.
            if (exSize > maxSize) {
                Log.warn("The uncompressed size of entries in " + fileName
                        + " exceeds the maximun size (" + maxSize + ")");
                return true;
            }
            return false;
        } finally {
            zFile.close();
        }
    }

    /*
     * The uncompressed size of an entry can be unknown in zipfile. And if you want to ensure the uncompressed size of
     * the file, you need to read it and calculate the size in memory. But, we can't adopt this method always because
     * it spends a lot of time sometimes.
     */
    public boolean uncompressedSizeExceedsMaxUsingReadingInBuffer(File zipFile, long maxSize, int maxEntryNumber)
            throws IOException, ArithmeticException {
        ZipInputStream zis;
        long exSize = 0;
        FileInputStream fis = new FileInputStream(zipFile);
        zis = new ZipInputStream(new BufferedInputStream(fis));
        ZipEntry entry;
        String fileName = zipFile.getName();
        int entNum = 0;
        try {
            while ((entry = zis.getNextEntry()) != null) {
                if (maxEntryNumber != -1) {
                    if (++entNum > maxEntryNumber) {
                        Log.warn("The number of entries in " + fileName
                                + " exceeds the maximun number of enrties (" + maxEntryNumber + ")");
                        return true;
                    }
                }
                byte[] data = new byte[BUFFER];

                // Directories still count toward the entry limit but add no bytes.
                if (entry.isDirectory())
                    continue;

                int count;
                while ((count = zis.read(data, 0, BUFFER)) != -1) {
                    // Math.addExact() checks an overflow of 'exSize',
                    // which throws ArithmeticException
                    exSize = Math.addExact(exSize, count);
                    // The total is checked after every read, so reading stops at most one buffer
                    // (2048 bytes) past maxSize. With maxSize 5000 and full reads, it stops at
                    // 6144.
                    if (exSize > maxSize) {
                        Log.warn("The uncompressed size of entries in " + fileName
                                + " exceeds the maximun size (" + maxSize + ")");
                        return true;
                    }
                }
            }
            return false;
        } finally {
            fis.close();
            zis.close();
        }
    }

    /**
     * Create the zip file from the directory
     * @param dir Directory to compress into the zip file
     * @param outFile The zip archive to be created
     */
    public void zip(String dir, File outFile) {
        try {
            zip(dir, new FileOutputStream(outFile));
        } catch (FileNotFoundException e) {
            Log.error(e);
        }
    }

    /**
     * Create the zip file from the directory
     * @param dir Directory to compress into the zip file
     * @param outputStream The output stream to write the zip archive to
     */
    public void zip(String dir, OutputStream outputStream) {
        try {
            ZipOutputStream out = new ZipOutputStream(outputStream);
            // workDir and dir2zip are the same at the top level, so entry names are relative to
            // dir.
            zipDir(dir, dir, out);
            out.close();
        } catch (FileNotFoundException e) {
            Log.error(e);
        } catch (IOException e) {
            Log.error(e.toString());
        }
    }

    /**
     * Zip the data with file name.
     * @param entryName The name of the entry to add to the zip file.
     * @param data The data to compresss and add to the zip file.
     * @param os The output stream to write the zipped stream to.
     */
    public void zip(String entryName, byte[] data, OutputStream os) {
        try {
            ZipOutputStream out = new ZipOutputStream(os);            
            addEntry(data,entryName,out);
            out.close();
        } catch(Exception e) {
            Log.error(e);
        }
    }

    /**
     * Zip the an input stream.
     * @param entryName The name of the entry to add to the zip file.
     * @param is The input stream to compresss and add to the zip file.
     * @param os The output stream to write the zipped stream to.
     */
    public void zip(String entryName, InputStream is, OutputStream os) {
        try {
            ZipOutputStream out = new ZipOutputStream(os);
            addEntry(is,entryName,out);
            out.close();
        } catch(Exception e) {
            Log.error(e);
        }
    }

    /**
     * Creates a zip file from the directory
     * @param workDir Directory used as our base directory
     * @param dir2zip The name of the directory to zip
     * @param zos The output stream to zip up
     */
    public void zipDir(String workDir, String dir2zip, ZipOutputStream zos) {
        try {
            File toZip = new File(dir2zip);
            if (toZip.isDirectory()) {
                String[] dirList = toZip.list();
                for (int i = 0; i < dirList.length; i++) {
                    File f = new File(toZip, dirList[i]);
                    if (f.isDirectory()) {
                        String filePath = f.getPath();
                        // Recursion keeps the same workDir, so nested files keep their subpath.
                        // When subdirectories are off, only the top-level files are added.
                        if (fIncludeSubdirectories)
                            zipDir(workDir, filePath, zos);
                    } else {
                        if (included(f)) {
                            if (zipListener(ZIP_ZIPPING, f))
                                try {
                                    addEntry(workDir, zos, f);
                                } catch (IOException e) {
                                    // A file that cannot be read is left out, and the rest are
                                    // still zipped.
                                    Log.error(f.getPath() + ": " + e);
                                }
                        }
                    }
                }
            } else {
                addEntry(workDir, zos, toZip);
            }
        } catch (IOException e) {
            Log.error(e.toString());
        }
    }

    private boolean included(File f) {
        if (StringUtil.nil(fFileTypes))
            return true;
        if (fCompiler == null)
            fCompiler = new Perl5Compiler();
        if (fMatcher == null)
            fMatcher = new Perl5Matcher();
        try {
            // The pattern is compiled for each file and matched as a case-insensitive "contains".
            // So "txt" matches "notes.TXT" and also "txtfile.doc". A malformed pattern excludes
            // every file.
            Pattern p = fCompiler.compile(fFileTypes, Perl5Compiler.CASE_INSENSITIVE_MASK);
            if (!fMatcher.contains(f.getName(), p))
                return false;
        } catch (MalformedPatternException e) {
            Log.warn("Malformed regex", e);
            return false;
        }
        return true;
    }

    private boolean zipListener(String action, File f) {
        for (int i = 0; i < fZipListeners.size(); i++) {
            // Listeners are asked in the order they were added. The first false stops the rest and
            // vetoes the action.
            IZipListener l = (IZipListener) fZipListeners.get(i);
            if (!l.zipAction(action, f))
                return false;
        }
        return true;
    }

    /**
     * Method adds the specified file to the zip
     * @param workDir The base directory the entry name is made relative to
     * @param zos The output stream to write to
     * @param zipDir The file to add to the zip file
     * @throws FileNotFoundException If the file to add is not found
     * @throws IOException If there is an error in reading or writing
     */
    private static void addEntry(String workDir, ZipOutputStream zos, File zipDir)
            throws FileNotFoundException, IOException {
        FileInputStream fis = new FileInputStream(zipDir);
        try {
        // The entry name is the path after workDir and its separator. With workDir "/d/x" and file
        // "/d/x/a/b.txt" this gives "a/b.txt", and zip names use '/' on every platform. The file
        // path must start with workDir plus a separator.
        String relative = zipDir.getPath().substring(workDir.length() + 1);
        relative = relative.replace(File.separatorChar, '/');
        addEntry(fis, relative, zos);
        } finally {
            fis.close();
        }
    }

    /**
     * Method adds the specified stream to the zip
     * @param zipItem The stream to zip
     * @param fileName The file name
     * @param zipOut The output stream
     * @throws IOException If there is an error in reading or writing
     */
    public static void addEntry(InputStream zipItem, String fileName, ZipOutputStream zipOut) throws IOException {
        byte[] data = new byte[BUFFER];
        int count = 0;
        ZipEntry entry = new ZipEntry(fileName);
        // Data goes between putNextEntry and closeEntry. zipOut stays open because the caller owns
        // it.
        zipOut.putNextEntry(entry);

        while ((count = zipItem.read(data)) != -1) {
            zipOut.write(data, 0, count);
        }

        zipOut.closeEntry();
    }

    /**
     * Method adds the specified data to the zip
     * @param data The data to add to the zip file.
     * @param fileName The name of the archive entry.
     * @param zipOut The output stream
     * @throws IOException If there is an error in reading or writing
     */
    public static void addEntry(String data, String fileName, ZipOutputStream zipOut) throws IOException {
        ZipEntry entry = new ZipEntry(fileName);
        zipOut.putNextEntry(entry);
        // Text is always stored as UTF-8 bytes.
        zipOut.write(data.getBytes("UTF-8"));
        zipOut.closeEntry();
    }

    /**
     * Method adds the specified data to the zip
     * @param data The data to add to the zip file.
     * @param fileName The name of the archive entry.
     * @param zipOut The output stream
     * @throws IOException If there is an error in reading or writing
     */
    public static void addEntry(byte[] data, String fileName, ZipOutputStream zipOut) throws IOException {
        ZipEntry entry = new ZipEntry(fileName);
        zipOut.putNextEntry(entry);
        zipOut.write(data);
        zipOut.closeEntry();
    }

    /**
     * Method sets the start path substitution applied to entry names when unzipping
     * @param expecting The expected path
     * @param changeTo The path to be changed to
     */
    public void setStartPath(String expecting, String changeTo) {
        fSubstituteStartOld = expecting;
        fSubstituteStartNew = changeTo;
    }

    private String substituteStart(String path) {
        if (StringUtil.nil(fSubstituteStartOld))
            return path;
        if (path.startsWith(fSubstituteStartOld)) {
            // Only a leading match is replaced, and only once. With old "a/", new "b/" and entry
            // "a/a/x", the result is "b/a/x".
            path = fSubstituteStartNew + path.substring(fSubstituteStartOld.length());
        }
        return path;
    }

    /**
     * Sets whether to include files in subdirectories
     * @param includeSubdirectories true to include subdirectories, false to not
     */
    public void setIncludeSubdirectories(boolean includeSubdirectories) {
        fIncludeSubdirectories = includeSubdirectories;
    }

    /**
     * Method sets the file types to include in the zip
     * @param fileTypes A regular expression matched against the file names to include
     */
    public void setFileTypes(String fileTypes) {
        fFileTypes = fileTypes;
    }

    /**
     * Adds a listener to this zip util
     * @param listener The listener to be added
     */
    public void addListener(IZipListener listener) {
        fZipListeners.add(listener);
    }

    /**
     * Removes a listener from this zip util
     * @param listener The listener to be removed
     */
    public void removeListener(IZipListener listener) {
        int i = fZipListeners.indexOf(listener);
        // Only the first occurrence is removed. A listener that was never added is ignored.
        if (i < 0)
            return;
        fZipListeners.remove(i);
    }

    /**
     * Returns the path for the last unzipped file
     * @return the path for the last unzipped file
     */
    public String getLastUnzippedFilePath() {
        return fUnzippedFilePath;
    }

    /**
     * Returns the last entry read while unzipping
     * @return the ZipEntry instance
     */
    public ZipEntry getEntry() {
        return fEntry;
    }

}
