/*
 * Parses, normalizes and classifies 48-bit MAC addresses. Each instance holds one address three
 * ways: six bytes, a lowercase colon-separated string, and a long in the low 48 bits. The
 * constructors fill in all three, so the getters only read fields. The string constructor tries
 * the six-group separator pattern first and falls back to a run of 8 to 12 hex digits, which it
 * hands to the long constructor. Equality and hashing use only the long, and the manufacturer
 * check looks up the top three octets in a set built once from the static table.
 */
package com.draritra.commons.networks;

import com.glide.script.api.GlideScriptable;
import com.glide.util.StringUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for dealing with media access control (MAC) addresses (or physical addresses).
 */
@GlideScriptable(name="SncMACAddress")
public class MACAddress {
    
    /**
     * Each entry is compared with bits 47 to 24 of the address after isKnownVirtual masks them;
     * entries written with fewer than six hex digits have leading zero octets.
     */
    private static final int[] VIRTUAL_MFR_CODES_ARRAY = new int[] {
        0x0569
        , 0x0C29
        , 0x1C14
        , 0x5056
        , 0x1C42
        , 0x0003FF
        , 0x000D3A
        , 0x00125A
        , 0x00155D
        , 0x0017FA
        , 0x001DD8
        , 0x002248
        , 0x0025AE
        , 0x0050F2
        , 0x7CED8D
        , 0x004047
        , 0x00163E
    };
    /**
     * Must stay below the array, because static fields initialize in textual order; moved above
     * it, getMfrCodes would read a null array.
     */
    private static final Set VIRTUAL_MFR_CODES = getMfrCodes();
    
    // the following will match MAC strings like: AA:BB:CC:DD:EE:FF or aa:bb:cc:dd:ee:ff or aa:bb:c:d:ee:ff
    // or aa-bb-cc-dd-ee-ff or aa bb cc dd ee ff or any other similar combination with similar valid separators.
    private static final Pattern MAC_GROUPS_PATTERN = Pattern
            .compile("([0-9a-fA-F]{1,2})[ \\-:_;=+\\.,/\\|]+([0-9a-fA-F]{1,2})[ \\-:_;=+\\.,/\\|]+([0-9a-fA-F]{1,2})[ \\-:_;=+\\.,/\\|]+([0-9a-fA-F]{1,2})[ \\-:_;=+\\.,/\\|]+([0-9a-fA-F]{1,2})[ \\-:_;=+\\.,/\\|]+([0-9a-fA-F]{1,2}).*?$");
    
    // for catching 0 padded hex EG: 000A390E3122
    private static final Pattern MAC_HEX_PATTERN = Pattern.compile("(?:0[Xx])?([0-9a-fA-F]{8,12})");
    
    private byte[] fAddressAsBytes;
    private String fAddressAsString;
    /**
     * Holds the address in the low 48 bits with the first octet highest; the top 16 bits stay
     * zero, and equals and hashCode compare only this value.
     */
    private long fAddressAsLong;
    
    @GlideScriptable
    public MACAddress (long macLong){
        fAddressAsLong = macLong;   
        fAddressAsBytes = new byte[6];
        for (int i=0; i<6; i++){
            // Byte i takes the octet at shift 8*(5-i): for 0x0A1B2C3D4E5F, i=0 shifts by 40 and
            // keeps 0x0A, and i=5 keeps 0x5F.
            fAddressAsBytes[i] = (byte) ( (0x0000000000FFL & (fAddressAsLong >>> 8*(5 - i)) ) );
        }
        makeStringFromBytes();
    }
    
    @GlideScriptable
    public MACAddress (String macStr){
        Matcher mat = MAC_GROUPS_PATTERN.matcher(macStr);
        // find() may match anywhere in the input and the trailing .*?$ absorbs the rest, so text
        // around the address is tolerated.
        if (mat.find()){
            fAddressAsBytes = new byte[6];
            for (int i=0; i<6; i++){
                // Each group is one or two hex digits, so "c" becomes 0x0c; values above 0x7F wrap
                // to negative bytes here.
                fAddressAsBytes[i] = (byte) Integer.parseInt(mat.group(i+1), 16);
            }
            makeStringFromBytes();
            fAddressAsLong = 0;
            for (int i=0; i<6; i++){
                fAddressAsLong <<= 8;
                // Masking with 0xFF undoes sign extension of negative bytes, so
                // "AA:BB:CC:DD:EE:FF" builds up to 0xAABBCCDDEEFF.
                fAddressAsLong |=  ( (long) (fAddressAsBytes[i] & 0x00FF) );
            }
        }
        else{
            mat = MAC_HEX_PATTERN.matcher(macStr);
            if (mat.find()){
                // At most 12 hex digits are captured, which always fits in a long; a longer run
                // yields its first 12, and fewer than 8 digits fall through to the exception.
                long longMac = Long.parseLong(mat.group(1), 16);
                // Reusing the long constructor gives the fields the same normalized form as the
                // other path, so 000A390E3122 keeps its leading zero octet as "00".
                MACAddress ma = new MACAddress(longMac);
                fAddressAsLong = ma.fAddressAsLong;
                fAddressAsString = ma.fAddressAsString;
                fAddressAsBytes = ma.fAddressAsBytes;
            }
            else{
                throw new IllegalArgumentException("The input MAC address string does not contain a recognizable MAC address format! It looks like '" + macStr + "'");
            }
        }
    }
    
    public boolean isMulticast(){
        // Bit 40 is the least significant bit of the first octet; it is set for group (multicast)
        // addresses.
        return (0 != (fAddressAsLong & 0x010000000000L));
    }
    
    public boolean isGlobal(){
        // Bit 41, the second bit of the first octet, is clear for globally administered addresses
        // and set for locally administered ones.
        return (0 == (fAddressAsLong & 0x020000000000L));
    }
    
    /**
     * Returns true if this ID is known to be issued by an mfr of virtual machines or virtual network interface cards.
     */
    public boolean isKnownVirtual(){
        // Shifting by 24 leaves the first three octets, and the mask clears the multicast and
        // local bits. So 0x020C29AABBCC yields 0x000C29, the same key as 0x000C29AABBCC.
        Integer test = new Integer((int)(0xFCFFFFL & (fAddressAsLong >> 24)));
        // The raw Set lookup works because Integer equality compares values.
        return VIRTUAL_MFR_CODES.contains(test);
    }
    
    /**
     * Factory method that won't throw an exception if input is null, empty or not a MAC address.
     */
    @GlideScriptable
    public static MACAddress getMACAddressInstance(String mac){
        // Blank input returns null before parsing is attempted.
        if (StringUtil.nil(mac)){
            return null;
        }
        MACAddress result = null;
        try{
            // Any exception from parsing, including number format errors, becomes a null result.
            result = new MACAddress(mac);
        }catch(Exception ex){
            result = null;
        }
        return result;
    }

    private static Set getMfrCodes() {
        Set result = new HashSet();
        for (int i=0; i<VIRTUAL_MFR_CODES_ARRAY.length; i++){
            result.add(new Integer(VIRTUAL_MFR_CODES_ARRAY[i]));
        }
        return result;
    }
    
    private void makeStringFromBytes(){
        StringBuffer buf = new StringBuffer();
        // Writes six two-digit groups joined by ':', so bytes 0x0A and 0xFF start the string as
        // "0a:ff".
        for (int i=0; i<6; i++){
            if (i > 0){
                buf.append(':');
            }
            buf.append(hexByte(fAddressAsBytes[i]));
        }
        fAddressAsString = buf.toString();
    }
    
    /**
     * Returns the field itself; writing into the array does not update the string or long forms.
     */
    public byte[] getAddressAsBytes(){
        return fAddressAsBytes;
    }
    
    public long getAddressAsLong(){
        return fAddressAsLong;
    }
    
    /**
     * @return the MAC address in standard hex format: xx:xx:xx:xx:xx:xx
     */
    @GlideScriptable
    public String getAddressAsString(){
        return fAddressAsString;
    }
    
    @GlideScriptable
    @Override
    public String toString() {
        return fAddressAsString;
    }
    
    private String hexByte(byte b){
        // OR-ing in 0x100 forces three hex digits so substring(1) keeps a leading zero: 0x0A gives
        // "10a" then "0a", and byte -1 gives 0x1FF then "ff".
        int i = 0x0100 | (b & 0xFF);
        return Integer.toHexString(i).substring(1);
    }
    
    
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // Folds the two 32-bit halves of the long together; with only 48 bits in use, the high
        // half holds just the first two octets.
        result = PRIME * result + (int) (fAddressAsLong ^ (fAddressAsLong >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final MACAddress other = (MACAddress) obj;
        // Only the long is compared; the byte and string forms are derived from it, so they agree
        // whenever the longs do.
        if (fAddressAsLong != other.fAddressAsLong)
            return false;
        return true;
    }
}
