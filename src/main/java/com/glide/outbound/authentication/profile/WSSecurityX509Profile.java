/*
 * Holds X.509 signing settings for a WS-Security profile. The constructor sets the key store id,
 * password and alias and the certificate id once. The key and certificate PEM text stay null until
 * their setters run. toString describes the profile without exposing secrets.
 */
package com.glide.outbound.authentication.profile;

import com.glide.util.StringUtil;

public class WSSecurityX509Profile extends WSSecurityProfile {
    private String fKeyStoreId;
    private String fKeyStorePassword;
    private String fKeystoreAlias;
    private String fCertificateId;
    /**
     * The PEM strings are mutable and absent from the constructor, so callers fill them in after
     * creating the profile.
     */
    private String fkeyPEM;
    private String fcertPEM;

    public WSSecurityX509Profile(String keyStoreId, String keyStorePassword, String keystoreAlias, String certificateId) {
        this.fKeyStoreId = keyStoreId;
        this.fKeyStorePassword = keyStorePassword;
        this.fKeystoreAlias = keystoreAlias;
        this.fCertificateId = certificateId;
    }

    public String getKeyStoreId() {
        return fKeyStoreId;
    }

    public String getKeyStorePassword() {
        return fKeyStorePassword;
    }

    public String getKeystoreAlias() {
        return fKeystoreAlias;
    }

    public String getCertificateId() {
        return fCertificateId;
    }

    public String getKeyPEM(){
        return fkeyPEM;
    }

    public String getCertPEM(){
        return fcertPEM;
    }

    public void setKeyPEM(String keyPEM) {
        fkeyPEM = keyPEM;
    }

    public void setCertPEM(String certPEM) {
        fcertPEM = certPEM;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder(1024);
        sb.append(super.toString());
        sb.append("\tKey store Id: ").append(fKeyStoreId).append("\n");
        // The key store password is masked or shown as "<empty>", and is never printed.
        sb.append("\tKey store Password: ").append(StringUtil.nil(fKeyStorePassword) ? "<empty>" : "********").append("\n");
        sb.append("\tKey store Alias: ").append(fKeystoreAlias).append("\n");
        // The PEM fields are not printed.
        sb.append("\tCertificate Id: ").append(fCertificateId).append("\n");
        return sb.toString();
    }
}
