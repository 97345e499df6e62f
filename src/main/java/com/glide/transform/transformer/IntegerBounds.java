/*
 * IntegerBounds holds a set of integer indices as an optional low ray from 0 to unboundedLowEnd,
 * an optional high ray from unboundedHighEnd upward, and a list of SimpleRanges in between.
 * Mutators call consolidate, which sorts and merges the ranges and folds them into the rays. It
 * also sets overlapError when an index was covered twice or a ray was set twice.
 * getIndividualIndices expands the set up to a size cap, and containsRange and containsIndex test
 * membership.
 */
package com.glide.transform.transformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IntegerBounds
{
	boolean unboundedLow = false;
	boolean unboundedHigh = false;
	int unboundedLowEnd = 0;
	int unboundedHighEnd = Integer.MAX_VALUE;
	List<SimpleRange> inBetweens = new ArrayList<SimpleRange>();
	/**
	 * Once set, this flag is never cleared by this class.
	 */
	boolean overlapError = false;
	
	IntegerBounds() {
	}
	
	void setUnboundedLowEnd(int index) {
		if (unboundedLow) {overlapError = true;}
		// The low end keeps the larger of the old and new values, whereas the high end below is
		// simply overwritten.
		unboundedLowEnd = Math.max(index,unboundedLowEnd);
		unboundedLow = true;
		consolidate();
	}
	
	IntegerBounds withUnboundedLowEnd(int index) {
		setUnboundedLowEnd(index);
		return this;
	}
	
	void setUnboundedHighEnd(int index) {
		if (unboundedHigh) {overlapError = true;}
		unboundedHighEnd = index;
		unboundedHigh = true;
		consolidate();
	}
	
	IntegerBounds withUnboundedHighEnd(int index) {
		setUnboundedHighEnd(index);
		return this;
	}
	
	void addAdditionalIndex(int index) {
		
		// containsRange consolidates first, so the check sees merged state.
		if (containsIndex(index)) {
			System.err.println("duplicate index");
			overlapError = true;
			return;	
		}
		
		inBetweens.add(new SimpleRange(index));
		consolidate();
	}
	
	IntegerBounds withAdditionalIndex(int index) {
		addAdditionalIndex(index);
		return this;
	}
	
	void addAdditionalIndexRange(int min, int max) {
		inBetweens.add(new SimpleRange(min,max));
		consolidate();
	}
	
	IntegerBounds withAdditionalIndexRange(int min, int max) {
		addAdditionalIndexRange(min,max);
		return this;
	}
	
	List<Integer> getIndividualIndices(int size) {

		consolidate();
		List<Integer> indexList = new ArrayList<Integer>();

		if (unboundedLow && unboundedHigh && unboundedLowEnd >= unboundedHighEnd+1) {
			for (int i=1; i <= size; i++) {
				indexList.add(i);
			}
			return indexList;
		}
		
		if (unboundedLow) {
			// The low ray starts at 0; for example, low end 2, range 5-6, high end 9 and size 10
			// give [0,1,2,5,6,9,10].
			for (int i=0; i <= unboundedLowEnd && i <= size; i++) {indexList.add(i);}
		}
		
		if (!inBetweens.isEmpty()) {
			for (SimpleRange sr : inBetweens) {
				if (sr.min <= size) {
					for (int i=sr.min;i<=sr.max && i <= size;i++) {indexList.add(i);}
				}
			}			
		}
		
		if (unboundedHigh) {
			for (int i=unboundedHighEnd;i<=size;i++) {indexList.add(i);}
		}
		
		return indexList;

	}
	
	IntegerBounds consolidate() {
		
		// Rays that meet or touch, such as low end 4 and high end 5, cover everything, so they are
		// reset to 0 and 1 and the middle ranges are dropped.
		if (unboundedLow && unboundedHigh && unboundedLowEnd >= unboundedHighEnd -1) {
			if (unboundedLowEnd >= unboundedHighEnd || !inBetweens.isEmpty()) {
				overlapError = true;
			}
			unboundedLowEnd=0;
			unboundedHighEnd=1;
			inBetweens.clear();
		}
		

		if (!inBetweens.isEmpty()) {
			Collections.sort(inBetweens);	
			
			boolean consolidated = false;
			// Each merge restarts the scan because it shifts list positions; the loop stops after
			// a pass with no combinable pair.
			while (!consolidated) {
				consolidated = true;
				for (int i=0;i<inBetweens.size() && consolidated;i++) {
					for (int j=i+1;j<inBetweens.size();j++) {
						SimpleRange a = inBetweens.get(i);
						SimpleRange b = inBetweens.get(j);
						if (a.combinableWith(b)) {
							if (a.overlapsWith(b)) {
								overlapError = true;
							}

							inBetweens.add(i, a.combine(b)); // preserves order
							inBetweens.remove(a);
							inBetweens.remove(b);

							consolidated = false;
							break; 
						}
						
						
					}					
				}				
			}

			
			if (unboundedLow) {
				SimpleRange a = inBetweens.get(0);
				// The lowest range is absorbed when it starts at most one past the low end; for
				// example, low end 3 and range 4-6 give low end 6 with no error.
				if (a.min <= unboundedLowEnd+1) {
					if (a.min <= unboundedLowEnd) {
						overlapError = true;
					}
					unboundedLowEnd = Math.max(unboundedLowEnd, a.max);
					inBetweens.remove(a);					
				}
			}
			
			if (!inBetweens.isEmpty() && unboundedHigh) {
				SimpleRange b = inBetweens.get(inBetweens.size()-1);
				// This mirrors the low side; for example, high end 10 and last range 7-9 give high
				// end 7.
				if (b.max >= unboundedHighEnd -1) {
					if (b.max >= unboundedHighEnd) {
						overlapError = true;
					}
					unboundedHighEnd = Math.min(unboundedHighEnd, b.min);
					inBetweens.remove(b);					
				}
			}

		}
		
		if (unboundedLow && unboundedHigh && unboundedLowEnd >= unboundedHighEnd) {
			unboundedLowEnd=0;
			unboundedHighEnd=1;
			inBetweens.clear();
		}
		
		return this;
	}
	
	boolean containsRange(int min, int max) {

		consolidate();
		
		// This uses the same full-coverage test as consolidate, so the reset state contains every
		// range.
		if (unboundedLow && unboundedHigh && unboundedLowEnd >= unboundedHighEnd-1) {
			return true;
		}
		if (unboundedLow && unboundedLowEnd >= max) {return true;}
		if (unboundedHigh && unboundedHighEnd <= min) {return true;}
		
		for (SimpleRange sr : inBetweens) {
			if (sr.min <= min && sr.max >= max) {
				return true;
			}
		}
		
		return false;
	}
	
	boolean containsIndex(int index) {
		return containsRange(index,index);
	}
	
}
