package com.draritra.json.xpath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * A simple absolute path over a JSON document, e.g. /result/items/items: each step names a child;
 * the items of an array are reached by repeating the array's name. Matches come in document order.
 */
public class SNXPathJSON {

	private final String fPath;
	private final String[] fSteps;
	private SNXPathNavigatorJSON fNavigator;
	private boolean fDiscard;
	// pending levels of the walk: for each depth, the children not yet visited
	private Deque<Iterator<Element>> fStack;
	private Element fLastMatch;

	public SNXPathJSON(String path) {
		fPath = path;
		List<String> steps = new ArrayList<>();
		for (String s : path.split("/"))
			if (s.length() > 0)
				steps.add(s);
		fSteps = steps.toArray(new String[0]);
	}

	public void setNavigator(SNXPathNavigatorJSON navigator) {
		fNavigator = navigator;
	}

	/**
	 * With discard on, each match is let go once the next one is asked for.
	 */
	public void setDiscard(boolean discard) {
		fDiscard = discard;
	}

	public Object selectFirstNode(Object document) {
		fStack = new ArrayDeque<>();
		fLastMatch = null;
		Element root = (Element) document;
		if (fSteps.length == 0)
			return root;

		fStack.push(root.getChildIterator());
		return selectNextNode();
	}

	public Object selectNextNode() {
		if (fStack == null)
			return null;

		if (fDiscard && fLastMatch != null)
			fLastMatch.discard();

		fLastMatch = null;
		while (!fStack.isEmpty()) {
			Iterator<Element> it = fStack.peek();
			if (!it.hasNext()) {
				fStack.pop();
				continue;
			}

			Element e = it.next();
			int depth = fStack.size() - 1;
			if (e.getName() == null || !e.getName().equals(fSteps[depth]))
				continue;

			if (depth == fSteps.length - 1) {
				fLastMatch = e;
				return e;
			}

			fStack.push(e.getChildIterator());
		}

		return null;
	}

	@Override
	public String toString() {
		return fPath;
	}
}
