/*
 * Holds an ordered list of transformer rules with an optional id and name, a source type, and a
 * flag telling whether any rule is a nested node. Instances come from the two createList
 * factories, which copy the given list, or from Builder. In Builder, each extract call queues one
 * simple rule, and extractComplexNode hands back a child builder for that node's own rules. Every
 * mutating builder call first flushes the queued rule, so rules land in call order. endComplexNode
 * builds the node and returns to the parent, and build checks that the type is set and every
 * opened node was closed.
 */
package com.glide.transform.transformer;

import com.glide.transform.adapter.AdapterRule;
import com.glide.transform.adapter.ListProducingAdapterRule;
import com.glide.transform.transformer.exceptions.TransformerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public final class TransformerRuleList {
    // unique identifying string for the rule list
    private final String fId;
    // descriptive name
    private final String fName;
    // source type (JSON, XML, CO or DSR)
    private final TransformerType fTransformerType;
    // list of transformer rules
    private final List<TransformerRule> fTransformerRules;
    // determines if the list is linear/single or nested/complex (contains at least one node rule)
    private final boolean fIsComplex;

    public static TransformerRuleList createList(TransformerType pTransformerType, List<TransformerRule> pTransformerRules) {
        return new TransformerRuleList(null, null, pTransformerType, pTransformerRules);
    }

    public static TransformerRuleList createList(String pId, String pName, TransformerType pTransformerType, List<TransformerRule> pTransformerRules) {
        return new TransformerRuleList(pId, pName, pTransformerType, pTransformerRules);
    }

    private TransformerRuleList(String pId, String pName, TransformerType pTransformerType, List<TransformerRule> pTransformerRules) {
        this.fId = pId;
        this.fName = pName;
        // Complex means at least one element is a TransformerRuleNode; a null or node-free list
        // gives false, and the scan stops at the first node found.
        final boolean isComplex; {
            boolean foundComplex = false;
            if (pTransformerRules != null) {
                for (final TransformerRule rule : pTransformerRules) {
                    if (rule instanceof TransformerRuleNode) {
                        foundComplex = true;
                        break;
                    }
                }
            }
            isComplex = foundComplex;
        }
        this.fIsComplex = isComplex;
        this.fTransformerType = pTransformerType;
        // Null and empty input both give a fresh empty list; any other input is copied into a new
        // ArrayList, so later changes to the caller's list do not reach the stored rules.
        this.fTransformerRules = ((pTransformerRules == null) || (pTransformerRules.isEmpty())) ? new ArrayList<>(0) : new ArrayList<>(pTransformerRules);
    }

    /**
     * Takes name, type, complex flag and rule list straight from the builder's fields; the id is
     * always null on this path.
     */
    private TransformerRuleList(Builder ruleListBuilder) {
        this.fId = null; // may be null
        this.fName = ruleListBuilder.fName; // may be null
        this.fIsComplex = ruleListBuilder.fIsComplex;
        this.fTransformerType = ruleListBuilder.fTransformerType;
        this.fTransformerRules = ruleListBuilder.fTransformerRules;
    }

    private TransformerRuleList() { // for JAXB
        this.fId = null;
        this.fName = null;
        this.fIsComplex = false;
        this.fTransformerType = null;
        this.fTransformerRules = null;
    }

    public String getId() {
        return fId;
    }

    public String getName() {
        return fName;
    }

    public boolean isComplex() {
        return fIsComplex;
    }

    public TransformerType getTransformerType() {
        return fTransformerType;
    }

    /**
     * Read-only view, so callers can inspect but not alter the stored rules.
     */
    public List<TransformerRule> getRules() {
        return Collections.unmodifiableList(fTransformerRules);
    }

    /**
     * Rule lists nest: each complex node gets its own child Builder whose parent is the builder
     * that opened it, and calls on the child add rules inside that node until endComplexNode
     * returns the parent. Example:
     * extract("a","x").extractComplexNode("n","p").extract("b","y").endComplexNode().build() gives
     * root rules [a, node n] with n holding [b].
     */
    public static final class Builder extends AdapterRuleBuilder<TransformerRuleList.Builder> {
        private String fName;
        private TransformerType fTransformerType;
        private final ArrayList<TransformerRule> fTransformerRules = new ArrayList<>();
        /**
         * Simple rule still being configured; it is held back so adapters can be attached, and is
         * added to the list only when the next builder call flushes it.
         */
        private TransformerRule.Builder fCurrentTransformerRuleBuilder;
        /**
         * Node builder opened last on this builder; endComplexNode on the child reads it to build
         * the node.
         */
        private TransformerRuleNode.Builder fCurrentTransformerRuleNodeBuilder;
        /**
         * Builder that endComplexNode returns to; null for a root builder.
         */
        private TransformerRuleList.Builder fParentTransformerRuleListBuilder;
        // false while a complex node opened on this builder has not been closed yet
        private boolean fComplexClosed = true;
        // is built type is complex/nested
        private boolean fIsComplex = false;

        public static TransformerRuleList.Builder create() {
            // Leaves the type unset, so withType must be called before build or build throws.
            return new Builder(null, null);
        }
        public static TransformerRuleList.Builder create(TransformerType pTransformerType) {
            return new Builder(pTransformerType, null, null);
        }
        public static TransformerRuleList.Builder create(TransformerType pTransformerType, List<TransformerRule> pTransformerRules) {
            return new Builder(pTransformerType, pTransformerRules, null);
        }
        public static TransformerRuleList.Builder create(TransformerType pTransformerType, Builder pParent) {
            return new Builder(pTransformerType, null, pParent);
        }
        private Builder(TransformerType pTransformerType, List<TransformerRule> pTransformerRules) {
            this.fTransformerType = pTransformerType;
            if (pTransformerRules != null) this.fTransformerRules.addAll(pTransformerRules);
        }

        private Builder(TransformerType pTransformerType, List<TransformerRule> pTransformerRules, Builder pParent) {
            this.fTransformerType = pTransformerType;
            if (pTransformerRules != null) this.fTransformerRules.addAll(pTransformerRules);
            this.fParentTransformerRuleListBuilder = pParent;
        }

        public TransformerRuleList.Builder withType(TransformerType pTransformerType) {
            this.fTransformerType = pTransformerType;
            return this;
        }

        public TransformerRuleList.Builder withName(String pName) {
            this.fName = pName;
            return this;
        }

        public TransformerRuleList.Builder addRules(TransformerRule... pTransformerRules) {
            this.buildOutstanding();
            if (pTransformerRules != null) this.fTransformerRules.addAll(Arrays.asList(pTransformerRules));
            return this;
        }

        public TransformerRuleList.Builder addRules(List<TransformerRule> pTransformerRules) {
            this.buildOutstanding();
            if (pTransformerRules != null)this.fTransformerRules.addAll(pTransformerRules);
            return this;
        }

        public TransformerRuleList.Builder extract(String pSymbol, String pPath, AdapterRule pAdapterRule) {
            this.buildOutstanding();
            this.fCurrentTransformerRuleBuilder = TransformerRule.Builder.create(pSymbol, pPath, pAdapterRule);
            return this;
        }

        public TransformerRuleList.Builder extract(String pSymbol, String pPath) {
            this.buildOutstanding();
            this.fCurrentTransformerRuleBuilder = TransformerRule.Builder.create(pSymbol, pPath);
            return this;
        }

        public TransformerRuleList.Builder extract(String pSymbol, AdapterRule pAdapterRule) {
            this.buildOutstanding();
            this.fCurrentTransformerRuleBuilder = TransformerRule.Builder.create(pSymbol, pAdapterRule);
            return this;
        }

        public TransformerRuleList.Builder extract(String pSymbol) {
            this.buildOutstanding();
            this.fCurrentTransformerRuleBuilder = TransformerRule.Builder.create(pSymbol);
            return this;
        }

        public TransformerRuleList.Builder extractComposite(String pSymbol, String pPath, ListProducingAdapterRule pCompositeAdapterRule) {
            this.buildOutstanding();
            this.fCurrentTransformerRuleBuilder = TransformerRule.Builder.create(pSymbol, pPath, pCompositeAdapterRule);
            return this;
        }

        //                              [COMPLEX]

        public TransformerRuleList.Builder extractComplexNode(String pSymbol, String pPath) {
            // Uses this builder's type at call time, so a later withType does not reach the node,
            // and an unset type makes the node's child list fail when the node is built.
            return this.extractComplexNode(pSymbol, pPath, this.fTransformerType);
        }

        public TransformerRuleList.Builder extractComplexNodeAsArray(String pSymbol, String pPath) {
            return this.extractComplexNodeAsArray(pSymbol, pPath, this.fTransformerType);
        }

        public TransformerRuleList.Builder extractComplexNode(String pSymbol, String pPath, TransformerType pTransformerType) {
            this.buildOutstanding();
            // node symbols get a postfix modifier
            pSymbol = TransformerRule.postfixSymbol(pSymbol);
            // The node builder makes its own child list builder with this as parent; that child is
            // what the caller continues on.
            this.fCurrentTransformerRuleNodeBuilder = TransformerRuleNode.Builder.create(pSymbol, pPath, pTransformerType, this);
            // Marks the child as open, so building it before endComplexNode throws for a missing
            // closure; this builder's own closure flag is untouched.
            this.fCurrentTransformerRuleNodeBuilder.fTransformerRuleListBuilder.fComplexClosed = false;
            this.fIsComplex = true;
            // Callers keep chaining on the returned child and must balance each open with one
            // endComplexNode to get back here.
            return this.fCurrentTransformerRuleNodeBuilder.fTransformerRuleListBuilder;
        }

        public TransformerRuleList.Builder extractComplexNodeAsArray(String pSymbol, String pPath, TransformerType pTransformerType) {
            this.buildOutstanding();
            // node symbols get a postfix modifier
            pSymbol = TransformerRule.postfixSymbol(pSymbol);
            this.fCurrentTransformerRuleNodeBuilder = TransformerRuleNode.Builder.create(pSymbol, pPath, pTransformerType, this);
            this.fCurrentTransformerRuleNodeBuilder.fTransformerRuleListBuilder.fComplexClosed = false;
            // Same steps as extractComplexNode, plus a flag asking for the node to be produced as
            // an array at the target.
            this.fCurrentTransformerRuleNodeBuilder.fMakeArray = true;
            this.fIsComplex = true;
            return this.fCurrentTransformerRuleNodeBuilder.fTransformerRuleListBuilder;
        }

        public TransformerRuleList.Builder endComplexNode() {
            // Flushes the child's last queued rule first, or it would be missing from the node.
            this.buildOutstanding();
            // Must come before the node build below: building the node builds this child list, and
            // that build throws while the flag is false.
            this.fComplexClosed = true;
            if (null != this.fParentTransformerRuleListBuilder) {
                // Builds the node through the parent's last opened node builder, which builds this
                // child list. The node is then added through addRules, so any rule the parent had
                // queued goes in first.
                this.fParentTransformerRuleListBuilder.addRules(this.fParentTransformerRuleListBuilder.fCurrentTransformerRuleNodeBuilder.build());
                return this.fParentTransformerRuleListBuilder;
            } else {
                // A root builder has no parent, so calling endComplexNode on it, for example once
                // more than nodes were opened, ends here.
                throw new IllegalStateException("Invalid rule structure; extraneous closures on a complex node rule");
            }
        }

        public TransformerRuleList build() {
            if (this.fTransformerType == null) throw new IllegalStateException("Must set transformer type before building");
            this.buildOutstanding();
            if (!this.fComplexClosed) throw new IllegalStateException("Incomplete rule structure; a complex node rule closure is missing");
            // Re-scans because nodes passed in through addRules or the creating list never went
            // through extractComplexNode and so never set the flag.
            for (final TransformerRule rule : this.fTransformerRules) {
                if (rule instanceof TransformerRuleNode) this.fIsComplex = true;
            }
            this.fTransformerRules.trimToSize();
            return new TransformerRuleList(this);
        }

        private void buildOutstanding() {
            // At most one simple rule is pending; adding it here and clearing the field keeps
            // rules in the order their extract calls were made.
            if (null != this.fCurrentTransformerRuleBuilder) {
                this.fTransformerRules.add(this.fCurrentTransformerRuleBuilder.build());
                this.fCurrentTransformerRuleBuilder = null;
            }
        }

        @Override
        protected ArrayList<AdapterRule> adapterRules() {
            // Adapters can attach only to a pending simple rule; after addRules, endComplexNode or
            // a node extract, each of which flushes it, none is pending and this throws.
            if (null == this.fCurrentTransformerRuleBuilder) {
                throw new IllegalStateException("Must call extract() before adding adapters");
            }
            return this.fCurrentTransformerRuleBuilder.adapterRules();
        }
    }

    /**
     * Throws instead of returning false, so a true result means the type is set and at least one
     * rule exists.
     */
    public boolean validate() throws TransformerException {
        if (this.getTransformerType() == null) {
            throw new TransformerException("Invalid transformer type for transformer rule list");
        }
        List<TransformerRule> rules = this.getRules();
        if (rules == null || rules.isEmpty()) {
            throw new TransformerException("No transformer rules defined for transformer rule list");
        }
        return true;
    }
}
