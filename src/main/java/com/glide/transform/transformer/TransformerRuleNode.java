/*
 * Represents a rule whose content is a nested list of rules, with its own source type and a flag
 * telling whether the target should hold it as an array. The nested Builder is driven by
 * TransformerRuleList.Builder: it owns the child list builder that collects the node's rules. Its
 * build turns that child into the node's rule list, so the child list's build checks apply when
 * the node is built.
 */
package com.glide.transform.transformer;

import com.glide.transform.adapter.AdapterRule;

public class TransformerRuleNode extends TransformerRule {
    private final TransformerType fTransformerType;
    private final TransformerRuleList fTransformerRuleList;
    // indicates if the node must be produced as an array at the target
    private final boolean fMakeArray;

    public static TransformerRuleNode createNode(String pSymbol, String pPath, TransformerType pTransformerType, TransformerRuleList pTransformerRuleList) {
        return new TransformerRuleNode(null, null, pSymbol, pPath, pTransformerType, pTransformerRuleList);
    }

    public static TransformerRuleNode createNode(String pId, String pName, String pSymbol, String pPath, TransformerType pTransformerType, TransformerRuleList pTransformerRuleList) {
        return new TransformerRuleNode(pId, pName, pSymbol, pPath, pTransformerType, pTransformerRuleList);
    }

    public static TransformerRuleNode createNode(String pId, String pName, String pSymbol, String pPath, TransformerType pTransformerType, TransformerRuleList pTransformerRuleList, boolean pMakeArray) {
        return new TransformerRuleNode(pId, pName, pSymbol, pPath, pTransformerType, pTransformerRuleList, pMakeArray);
    }

    private TransformerRuleNode(String pId, String pName, String pSymbol, String pPath, TransformerType pTransformerType, TransformerRuleList pTransformerRuleList) {
        super(pId, pName, pSymbol, pPath, null);
        this.fTransformerType = pTransformerType;
        this.fTransformerRuleList = pTransformerRuleList;
        this.fMakeArray = false;
    }

    private TransformerRuleNode(String pId, String pName, String pSymbol, String pPath, TransformerType pTransformerType, TransformerRuleList pTransformerRuleList, boolean pMakeArray) {
        super(pId, pName, pSymbol, pPath, null);
        this.fTransformerType = pTransformerType;
        this.fTransformerRuleList = pTransformerRuleList;
        this.fMakeArray = pMakeArray;
    }

    private TransformerRuleNode(TransformerRuleNode.Builder ruleBuilder) {
        super(null, null, ruleBuilder.fSymbol, ruleBuilder.fPath, null);
        this.fTransformerType = ruleBuilder.fTransformerType;
        // Building the node builds the child list, which throws IllegalStateException when the
        // child's type is unset or its closure flag is still false.
        this.fTransformerRuleList = ruleBuilder.fTransformerRuleListBuilder.build();
        this.fMakeArray = ruleBuilder.fMakeArray;
    }

    public TransformerType getfTransformerType() {
        return fTransformerType;
    }

    public TransformerRuleList getRuleList() {
        return fTransformerRuleList;
    }

    public boolean mustBeArray() {return this.fMakeArray;}

    public static class Builder extends TransformerRule.Builder {

        /**
         * Package-private so TransformerRuleList.Builder can read the child builder and set the
         * array flag directly.
         */
        TransformerType fTransformerType;
        TransformerRuleList.Builder fTransformerRuleListBuilder;
        TransformerRuleList.Builder fParentTransformerRuleListBuilder;
        boolean fMakeArray;

        public static TransformerRuleNode.Builder create(String pSymbol, String pPath, TransformerType pTransformerType, TransformerRuleList.Builder pParent) {
            return new TransformerRuleNode.Builder(pSymbol, pPath, pTransformerType, pParent);
        }

        private Builder(String pSymbol, String pPath, TransformerType pTransformerType, TransformerRuleList.Builder pParent) {
            // The cast fixes which overloaded base constructor receives the null adapter.
            super(pSymbol, pPath, ((AdapterRule) null));
            this.fTransformerType = pTransformerType;
            // The child keeps the parent so its endComplexNode can return there.
            this.fTransformerRuleListBuilder = TransformerRuleList.Builder.create(pTransformerType, pParent);
            this.fParentTransformerRuleListBuilder = pParent;
            this.fMakeArray = false;
        }

        @Override
        public TransformerRuleNode build() {
            // Call only once the child list is closed; TransformerRuleList.Builder.endComplexNode
            // keeps that order.
            return new TransformerRuleNode(this);
        }
    }
}
