package com.glide.util;

/**
 * Holds a key; once the store is marked broken the key can no longer be read
 * until a new byte key is set.
 *
 */
public abstract class AKeyStore {
    /**
     * The F key
     */
    private byte[] fKey;
    /**
     * The F broken
     */
    private boolean fBroken;

    /**
     * Gets key.
     *
     * @return the key
     * @throws Exception the exception
     */
    public byte[] getKey() throws Exception {
        if (isBroken())
            throw new Exception();

        return fKey;
    }

    /**
     * Sets key.
     *
     * @param key the key
     */
    public void setKey(String key) {
        fKey = key.getBytes();
    }

     /**
      * Sets key.
      *
      * @param key the key
      */
     public void setKey(byte[] key) {
        fBroken = false;
        fKey = key;
    }

    /**
     * Sets broken.
     */
    public void setBroken() {
        fBroken = true;
    }

    /**
     * Is broken boolean.
     *
     * @return the boolean
     */
    public boolean isBroken() {
        return fBroken;
    }
}
