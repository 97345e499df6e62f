package com.glide.kmf.commons;

import java.io.InputStream;
import java.security.Key;
import java.util.Base64;

/**
 * This class aggregates several properties and includes methods used for the KMF flows.
 *
 */

public class KMFObject
{
    private Key fKey;
    private byte[] fBytes;
    private boolean fIsFormatted;
    private KMFKeyMetadata fMetadataForKeyToOperate;
    KMFKeyWrapper fKeyUseToOperateWith;
    private String fKMFSignatureAlgorithm;
    private InputStream fInputStream;
    private byte[] fDataToBeVerified;
    IKMFKeySource keySource;

    /**
     * 
     * @return TRUE if the object is formatted.
     */
    public boolean isFormatted()
    {
        return fIsFormatted;
    }

    /**
     * Set if the object is formatted.
     * @param aIsFormatted
     */
    public void setFormatted( boolean aIsFormatted )
    {
        this.fIsFormatted = aIsFormatted;
    }

    /**
     * Get the metadata of the key to be used to operate.
     * @return {@link KMFKeyMetadata}
     */
    public KMFKeyMetadata getMetadataForKeyToOperate()
    {
        return fMetadataForKeyToOperate;
    }

    /**
     * Set the metadata of the key to be used to operate.
     * @param aMetadata
     */
    public void setMetadataForKeyToOperate( KMFKeyMetadata aMetadata )
    {
        this.fMetadataForKeyToOperate = aMetadata;
    }

    /**
     * Set the key.
     * @param aKey
     */
    public void setKey( Key aKey )
    { 
        this.fKey = aKey;
    }

    /**
     * Get the key.
     */
    public Key getKey()
    { 
        return this.fKey;
    }

    /**
     * Get the bytes.
     */
    public byte[] getBytes()
    {
        return fBytes;
    }

    /**
     * Set the bytes.
     * @param aBytes
     */
    public void setBytes( byte[] aBytes )
    {
        this.fBytes = aBytes;

        // The formatted flag is not derived from the new bytes. It keeps whatever setFormatted
        // last stored.
        this.fIsFormatted = isFormatted();
    }

    /**
     * @return {@link KMFKeyWrapper} Return the key to be used to operate with.
     */
    public KMFKeyWrapper getKeyUseToOperateWith()
    {
        return fKeyUseToOperateWith;
    }

    /**
     * @param aKeyUseToOperateWith the key to be used to operate with
     */
    public void setKeyUseToOperateWith( KMFKeyWrapper aKeyUseToOperateWith )
    {
        this.fKeyUseToOperateWith = aKeyUseToOperateWith;
    }

    /**
     * Get the Key Source object for the KMF object.
     */
    public IKMFKeySource getKeySource()
    {
        return this.keySource;
    }

    /**
     * Set the key source to be used for this object.
     * @param aKeySource
     */
    public void setKeySource( IKMFKeySource aKeySource )
    {
        this.keySource  =  aKeySource;
    }

    public String getKMFSignatureAlgorithm()
    {
        return fKMFSignatureAlgorithm;
    }

    public void setKMFSignatureAlgorithm( String aKMFSignatureAlgorithm )
    {
        this.fKMFSignatureAlgorithm = aKMFSignatureAlgorithm;
    }

    public InputStream getInputStream()
    {
        return fInputStream;
    }

    public void setInputStream( InputStream aInputStream )
    {
        this.fInputStream = aInputStream;
    }

    public byte[] getDataToBeVerified()
    {
        return fDataToBeVerified;
    }

    public void setDataToBeVerified( byte[] aDataToBeVerified )
    {
        this.fDataToBeVerified = aDataToBeVerified;
    }


    /**
     * Get the bytes, decoding the cipher text if the bytes are formatted.
     * @return the decoded cipher text if formatted, otherwise the bytes as they are
     */
    public byte[] getBytesFromFormatted( )
    {
        byte[] res = null;
        // Only bytes in KMFEncryptedString form are unwrapped. Any other bytes pass through
        // unchanged.
        if ( KMFEncryptedString.isEncryptedKey( fBytes ) )
        {
            // The bytes are turned into text with the platform default charset.
            KMFEncryptedString encStr = KMFEncryptedString.fromString( new String( fBytes ) );
            // Uses the URL-safe Base64 alphabet, matching the encoder in getFormattedBytes.
            res = Base64.getUrlDecoder().decode( encStr.getCipherText().getBytes() );
        }
        else
        {
            // Returns the stored array itself, not a copy.
            res = fBytes;
        }
        return res;
    }

    /**
     * Get formatted bytes from the {@link KMFObject}.
     */
    public byte[] getFormattedBytes()
    {
        // Requires fKeyUseToOperateWith and fBytes to be set. The key id comes from that wrapper's
        // metadata, and the URL-safe Base64 of the bytes is the cipher text that
        // getBytesFromFormatted decodes again.
        return new KMFEncryptedString.Builder( fKeyUseToOperateWith.getKMFKeyMetadata().getKeyId(), true, new String(Base64.getUrlEncoder().encode( this.fBytes )) ).
                useOldStartTags( false ).
                build().
                toString().getBytes();
    }
}
