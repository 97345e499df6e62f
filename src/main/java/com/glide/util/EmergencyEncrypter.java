/*
 * Encrypter built with the key from one shared DefaultKeyStore, which getKeyStore also returns to
 * subclasses.
 */
package com.glide.util;

public class EmergencyEncrypter extends Encrypter
{
    private static final AKeyStore fDefaultKey = new DefaultKeyStore();

    public EmergencyEncrypter() throws Exception 
    {
        super(getKeyStore().getKey());
    }
    
    protected static AKeyStore getKeyStore()
    {
        return fDefaultKey;
    }
}
