/*
 * Walks the direct children of one DOM element, advancing one node per step and returning from
 * next only element children whose tag name or local name equals the filter. A null or empty
 * filter accepts every element. fCurrent starts at the parent, which marks that the next step goes
 * to the first child.
 */
package com.glide.util;

import com.glide.script.api.GlideScriptable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Iterates through the child elements of an element, optionally filtered by name.
 * 
 */
@GlideScriptable(name = "GlideElementIterator")
public class ElementIterator {
    String fName;
    /**
     * Counts every child node stepped over, whether or not it is an element.
     */
    int fIndex = 0;
    Element fParent;
    Node fCurrent;

    @GlideScriptable
    public ElementIterator(Element parent, String elementName) {
        this(parent);
        fName = elementName;
    }

    @GlideScriptable
    public ElementIterator(Element parent) {
        fParent = parent;
        fCurrent = parent;
    }

    @GlideScriptable
    public Element next() {
        Element e = null;
        boolean in_loop = true;
        // Example: for the parent <a><b/>text<c/></a> and the filter "c", this visits b, the text
        // node and c, and returns c with fIndex 3. The next call returns null, and so does every
        // call after it. An exception from the DOM is logged and the walk goes on.
        while (in_loop) {
            try {
                if (fParent == fCurrent) {
                    fCurrent = (fParent != null) ? fParent.getFirstChild() : null;
                } else {
                    fCurrent = (fCurrent != null) ? fCurrent.getNextSibling() : null;
                }
                if (fCurrent == null) {
                    in_loop = false;
                } else {
                    fIndex++;
                    if (fCurrent instanceof Element) {
                        Element e1 = (Element) fCurrent;
                        if ((fName == null) || (fName.length() == 0)) {
                            e = e1;
                            in_loop = false;
                        } else if (fName.equals(e1.getTagName())) {
                            e = e1;
                            in_loop = false;
                        } else if (fName.equals(e1.getLocalName())) {
                            e = e1;
                            in_loop = false;
                        }
                    }
                }
            } catch (Exception ex) {
                Log.error(ex);
            }
        }

        return (e);
    }

    @GlideScriptable
    public Node getCurrent() {
        return (fCurrent);
    }
}
