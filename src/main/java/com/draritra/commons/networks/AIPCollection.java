package com.draritra.commons.networks;

import java.util.ArrayList;

/**
 * Base of the IP collections: the members of IPCollection that follow from the others, and the
 * bounds handling that every splitAt shares.
 */
public abstract class AIPCollection implements IPCollection {

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public boolean containsAll(IPCollection pThat) {
		IPIterator it = pThat.iterator();
		while (it.hasNext()) {
			if (!contains(it.next()))
				return false;
		}
		return true;
	}

	/**
	 * Returns null when pSplitPoint lies inside this collection, so that the caller splits it.
	 * Otherwise returns the finished result: this collection and an empty one, in that order for a
	 * split point at or past the end, the other way round for one at or before the start.
	 */
	protected ArrayList validateSplit(int pSplitPoint) {
		int size = size();
		if (pSplitPoint > 0 && pSplitPoint < size)
			return null;

		if (pSplitPoint <= 0)
			return makeSplitResult(new IPList(), this);

		return makeSplitResult(this, new IPList());
	}

	/**
	 * Returns the two halves of a split as the two elements of a list.
	 */
	protected ArrayList makeSplitResult(IPCollection pFirst, IPCollection pSecond) {
		ArrayList result = new ArrayList(2);
		result.add(pFirst);
		result.add(pSecond);
		return result;
	}
}
