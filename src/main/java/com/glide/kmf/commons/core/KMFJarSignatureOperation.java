package com.glide.kmf.commons.core;

import com.glide.kmf.commons.CertificateValidationException;
import com.glide.kmf.commons.CryptoOperationException;
import com.glide.kmf.commons.certificate.KMFCertificateValidation;
import com.glide.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * This class provides methods for verification of jar files.
 */
public class KMFJarSignatureOperation {
    /**
     * Filled by verifyJarSignature and cleared at the start of each verify, so it holds the
     * entries of the jar last verified through this instance.
     */
    private Vector<JarEntry> fEntriesVec;

    /**
     * replace applies only to the literal, which is then appended. For example, java.home C:\jdk
     * gives C:\jdk\lib\security\cacerts.
     */
    private String fCacertsPath = System.getProperty("java.home")
            + "/lib/security/cacerts".replace('/', File.separatorChar);

    private static final int BUFSIZE = 8192;

    public KMFJarSignatureOperation() {
        fEntriesVec = new Vector<JarEntry>();
    }

    /**
     * This method verifies the signature for a given jar file.
     * 
     * @param filePath JAR file to be verified
     * @param keystore KeyStore to be used
     * @param keystorePw KeyStore password
     * @return Flag indicating whether verification succeeded or not
     * @throws CertificateException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws CertificateValidationException
     * @throws CryptoOperationException
     */
    boolean verify(String filePath, String keystore, String keystorePw)
            throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException,
                   CertificateValidationException, CryptoOperationException {

        // keystorePw may be null, as the one-argument overload passes it.
        JarFile jarFile = new JarFile(filePath);
        try {
        Objects.requireNonNull(jarFile, "Jar file can't be null");
        Objects.requireNonNull(keystore, "Keystore can't be null");

        // Every non-directory entry is read in full here first. That is what makes getCertificates
        // below return signers. Directories never enter the vector and are not checked.
        fEntriesVec.clear();
        fEntriesVec = extractJarEntryFromFile(jarFile);

        Enumeration e = fEntriesVec.elements();

        while (e.hasMoreElements()) {
            JarEntry je = (JarEntry)e.nextElement();
            Certificate[] certs = je.getCertificates();
            if ((certs == null) || (certs.length == 0)) {
                // Only entries inside the META-INF directory are exempt, whether
                // signed or not.
                if (!je.getName().startsWith("META-INF/")) {
                    throw new CryptoOperationException("The provider has unsigned class files.");
                }
            } else {
                if (je.getName().startsWith("META-INF/"))
                    continue;
                // The signers are split into chains and each chain is checked against the
                // keystore. The first failing entry returns false.
                List<X509Certificate[]> certChainList = constructCertChain(certs);
                KMFCertificateValidation certValidation = new KMFCertificateValidation();
                if (!certValidation.verifyCertChainRootCert(certChainList, keystore, keystorePw)) {
                    return false;
                }
            }
        }
        return true;
        } finally {
            jarFile.close();
        }
    }

    /**
     * This method verifies the signature of a given jar file.
     * 
     * @param filePath file to be verified
     * @return Flag indicating whether verification succeeded or not
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws CertificateValidationException
     * @throws CryptoOperationException
     */
    boolean verify(String filePath) throws IOException, CertificateException, NoSuchAlgorithmException,
                                           KeyStoreException, CryptoOperationException,
                                           CertificateValidationException {
        Objects.requireNonNull(filePath, "Jar file can't be null");
        // Falls back to the JRE cacerts file with no password.
        return verify(filePath, fCacertsPath, null);
    }

    /**
     * This method extracts the entries from the jar file.
     * 
     * @param jarFile jar file to be verified
     * @return {@link Vector} jar entries
     * @throws IOException
     * @throws CryptoOperationException
     */
    private Vector<JarEntry> extractJarEntryFromFile(JarFile jarFile) throws IOException, CryptoOperationException {
        Enumeration entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry je = (JarEntry)entries.nextElement();
            // If not a directory, capture the entry into entries.
            if (!je.isDirectory()) {
                // A failed digest aborts the whole verification with an exception instead of
                // returning false.
                if(!verifyJarSignature(je, jarFile)) {
                    throw new CryptoOperationException("File can't be verified");
                }
            }
        }
        return fEntriesVec;
    }

    /**
     * This method verifies the signature of the jar entry.
     * 
     * @param je {@link JarEntry} jarEntry
     * @param jarFile jar file to be verified
     * @return Flag indicating whether verification succeeded or not
     * @throws IOException
     */
    private boolean verifyJarSignature(JarEntry je, JarFile jarFile) throws IOException {
        // Read in each jar entry. A security exception will
        // be thrown if a signature/digest check fails.
        byte[] buffer = new byte[BUFSIZE];

        try {
            // Add to entries list to process later.
            fEntriesVec.addElement(je);
            try (InputStream is = jarFile.getInputStream(je)) {
                while ((is.read(buffer, 0, buffer.length)) != -1) {
                    // we just read. this will throw a SecurityException
                    // if a signature/digest check fails.
                }
            }
        } catch (SecurityException se) {
            // Logged at debug level only. The caller turns this false into
            // CryptoOperationException.
            Log.debug("Failed signature validation: " + se.toString());
            return false;
        }
        return true;
    }

    /**
     * This method constructs the certificate chain
     * 
     * @param certs list of certificates
     * @return {@link List} of certificate chain
     */
    private List<X509Certificate[]> constructCertChain(Certificate[] certs) {
        List<X509Certificate[]> listCertChain = new ArrayList<X509Certificate[]>();
        // Splits the flat signer list into runs where each certificate's issuer equals the next
        // one's subject. For example, [A issued by B, B, C] gives [A, B] and then [C]. Every
        // element must be an X509Certificate.
        for (int i = 0; i < certs.length; i++) {

            int startIndex = i;
            int j;
            int chainLength = 0;
            X509Certificate[] certChain;

            // check the chain
            for (j = startIndex; j < certs.length - 1; j++) {
                // compare subjectDN at level j + 1 with issuerDN at level j
                if ((((X509Certificate)certs[(j + 1)]).getSubjectDN())
                        .equals(((X509Certificate)certs[j]).getIssuerDN())) {
                    continue;
                } else {
                    break;
                }
            }

            // j is the index of the chain's last certificate, and the array's last element always
            // ends a chain.
            chainLength = j - startIndex + 1;
            certChain = new X509Certificate[chainLength];

            // copy the chain into its own array
            for (int k = 0; k < chainLength; k++) {
                certChain[k] = (X509Certificate)certs[(i + k)];
            }

            listCertChain.add(certChain);
            // Jumps to the chain's end, so the loop's i++ starts the next chain right after it.
            i = j;
        }
        return listCertChain;
    }
} // end for class KMFJarSignatureOperation
