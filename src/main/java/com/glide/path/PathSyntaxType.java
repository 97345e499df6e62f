package com.glide.path;

/**
 * Constants for possible path expression syntax types.
 */
public enum PathSyntaxType
{
    /**
     * Node path syntax.
     */
    NODEPATH,
    
    /** 
     * JPath syntax; see {@link PathSegment#JPATH_SEGMENT_REGEX}.
     */
    JPATH,
    
    /**
     * A subset of XPath location path syntax; see {@link PathSegment#XPATH_SEGMENT_REGEX}.
     */
    XPATH;
}
