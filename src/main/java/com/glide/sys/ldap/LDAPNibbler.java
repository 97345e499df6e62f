/*
 * Splits a search over one attribute into a series of LDAP range filters so a large directory can
 * be read in slices. Each getQuery call advances fIndex: a full-set nibbler first yields an empty
 * filter, and the others yield a low range, a high range, then one range per adjacent pair of
 * fScan characters after the current prefix, until atEnd. getNextNibbler builds a nibbler that
 * subdivides the current slice with a longer prefix. processed records objects already seen, since
 * adjacent ranges share inclusive bounds. setQueryField must run before getQuery.
 */
package com.glide.sys.ldap;

import com.glide.util.StringUtil;

import java.util.Hashtable;

public class  LDAPNibbler {
    private static final String DEFAULT_QUERY_FIELD = "sAMAccountName";
    /**
     * 38 entries, so the last middle range pairs index 36 ("y") with 37 ("z") and atEnd compares
     * fIndex with length - 2.
     */
    private static final String[] fScan =  {"-", "_", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f",  "g",
        "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y","z"};
    /**
     * getQuery increments before testing, so a start of NO_RANGE - 1 yields the empty filter first
     * and a start of NO_RANGE goes straight to the low range.
     */
    private static final int NO_RANGE = -3;
    private static final int LOW_RANGE = -2;
    private static final int HIGH_RANGE = -1;

    private String fQueryField;
    private int fIndex = NO_RANGE-1;
    private String fLow;
    private String fHigh;
    
    /**
     * True when no upper bound was given; the high step is then replaced by the first middle
     * range.
     */
    private boolean fSkipHigh;
    
    private Hashtable fProcessed;
    private boolean fFullSet;
    
    
	public LDAPNibbler(boolean fullSet) {
		this.fFullSet = fullSet;
		if (!fFullSet)
			fIndex = NO_RANGE;
	}
    
    public LDAPNibbler(String low, String high) {
    	this.fLow = low;
    	this.fHigh = high;
    	
    	fIndex = NO_RANGE;
    	if (StringUtil.nil(high))
    		fSkipHigh = true;
	}
    
	public void setQueryField(String queryField) {
    	this.fQueryField = queryField;
    	if (StringUtil.nil(this.fQueryField))
    		this.fQueryField = DEFAULT_QUERY_FIELD;
    }
    
    public void setProcessed(Hashtable p) {
        this.fProcessed = p;
    }
    
    public Hashtable getProcessed() {
        return this.fProcessed;
    }
    
    public String getQuery() {
        // Without a query field no filter can be built, so the index jumps to the end and atEnd is
        // true after this empty filter.
        if (StringUtil.nil(this.fQueryField)) {
        	this.fIndex = fScan.length - 2;
        	return "";
        }
        
        fIndex++;
        
        
        if (fIndex == NO_RANGE) 
        	return "";
        if (fIndex == LOW_RANGE) 
        	return getLowRange();
        else if (fIndex == HIGH_RANGE) 
        	return getHighRange();
        else 
            return getMiddleRange();      
    }
    
    private String getMiddleRange() {
        // With fLow "a" and fIndex 2 this builds the range "a0" to "a1".
        if (StringUtil.nil(fLow))
            return doRange(fScan[fIndex], fScan[fIndex+1]);
        else
            return doRange(fLow+fScan[fIndex], fLow+fScan[fIndex+1]);
    }

    private String getHighRange() {
    	// Sets fIndex to 0 instead of incrementing, so the next getQuery continues with index 1.
    	if (this.fSkipHigh) {
    		this.fIndex = 0;
    		return this.getMiddleRange();
    	}
    	
    	// Without a prefix everything from "z" up is one open range; with a prefix the range runs
    	// from prefix plus "z" to the inherited upper bound.
    	if (StringUtil.nil(fLow))
    		return "("+fQueryField+">=z)";
        else
            return doRange(fLow+"z", this.fHigh);
    }

    private String getLowRange() {
        // With prefix "a" this covers "a" to "a-", ending where the first middle range "a-" to
        // "a_" starts.
        if (StringUtil.nil(fLow))
            return "("+fQueryField+"<=_)";
        else
            return doRange(fLow, fLow+fScan[0]);
    }

    
    private String doRange(String low, String high) {
      // Both ends are inclusive, so neighbouring ranges share their boundary value; field cn with
      // "b" and "c" gives (&((cn>=b)(cn<=c))).
      return "(&((" + fQueryField + ">="+low+")("+fQueryField+"<="+high+")))";
    }
    
    public boolean atEnd() {
        return fFullSet || fIndex == fScan.length -2;
    }
    
    public boolean canNibble() {
    	// getCurrentLow and getCurrentHigh index fScan with fIndex, which is negative before the
    	// high step, so getNextNibbler on a partial set should follow only a true result.
    	return this.fIndex >= HIGH_RANGE || this.fFullSet;
    }
    
    public LDAPNibbler getNextNibbler() {
    	// A full set gets a fresh nibbler over the whole alphabet with no prefix; otherwise the
    	// current slice's bounds become the new prefix and upper bound.
    	if (fFullSet)
    		return new LDAPNibbler(false);
		return new LDAPNibbler(getCurrentLow(),getCurrentHigh());
	}
 
	public String getCurrentLow() {
		// At the high step, the next nibbler starts at the prefix plus "z" and keeps the upper bound.
		if (this.fIndex == HIGH_RANGE)
			return StringUtil.nil(fLow) ? "z" : this.fLow + "z";
		if (StringUtil.nil(fLow))
			return fScan[this.fIndex];
		return this.fLow + fScan[this.fIndex];
	}
	/**
	 * At the high step with no prefix this returns null, so the next nibbler has no upper bound
	 * and skips its own high step.
	 */
	public String getCurrentHigh() {
		if (this.fIndex == HIGH_RANGE)
			return StringUtil.nil(fLow) ? null : this.fHigh;
		if (StringUtil.nil(fLow))
			return fScan[this.fIndex+1];
		return this.fLow + fScan[this.fIndex+1];
	}

	/**
	 * Returns true for an object seen before, otherwise records it and returns false; matching
	 * uses equals and hashCode, and the table is created on first use.
	 */
	public boolean processed(Object object) {
    	if (this.fProcessed == null)
    		this.fProcessed = new Hashtable();
    	
    	if (this.fProcessed.containsKey(object))
    		return true;
    	this.fProcessed.put(object, object);
    	return false;
	}
}
