package com.glide.lock;

import java.util.Arrays;
import java.util.Comparator;

/* Hands out multiple locks in a deterministic order (sorted by identity hash). */
public class LockMultiple {

    private static final Comparator<Object> IDENTITY_COMPARATOR 
    = Comparator.comparingInt(System::identityHashCode);

    private final Object[] fLocks;

    private int index;

    public LockMultiple(Object ...aLocks) {
	if (aLocks == null) {
	    throw new NullPointerException();
	}
	// Sorts the caller's array in place and keeps it, so callers with the same objects take them
	// in the same order.
	Arrays.sort(aLocks,IDENTITY_COMPARATOR);
	fLocks = aLocks;
    }
    
    /**
     * Each call returns the next object in sorted order.
     */
    public Object get() {
	return fLocks[index++];
    }
}
