package com.glide.path;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable representation of a single path segment referring to a child by name, attribute name or index.
 */
public class PathSegment 
{
    public static final int             NUM_CACHED_INDEX_SEGMENTS = 100;
    public static final PathSegment[]   CACHED_INDEXES;

    /**
     * The kinds of segments. ATTRIBUTE and QUOTED_ATTRIBUTE segments are prefixed with '@' in their XPath form;
     * QUOTED and QUOTED_ATTRIBUTE segments hold names that had to be escaped.
     */
    public enum SegmentKind { NAME, INDEX, ATTRIBUTE, QUOTED, QUOTED_ATTRIBUTE }
    
    /**
     * Leading zeros and any Unicode digits are accepted here, so "[007]" parses to index 7. The
     * XPath index form forbids a leading zero.
     */
    static final String     NODE_SEGMENT_INDEX_REGEX = "(?:\\[(?:\\p{javaDigit}+|\\*)])";
    
    // XML name start characters and name characters
    static final String     XML_NAME_START_CHAR_REGEX = ":" + "A-Za-z_\u00c0-\u00d6\u00d8-\u00f6\u00f8-\u02ff\u0370-\u037d\u037f-\u1fff\u200c\u200d\u2070-\u2fef\u3001-\ud7ff\uf900-\ufdcf\ufdf0-\ufffd";
    static final String     XML_NAME_CHAR_REGEX = ":" + "A-Za-z0-9_\u00c0-\u00d6\u00d8-\u00f6\u00f8-\u02ff\u0370-\u037d\u037f-\u1fff\u200c\u200d\u2070-\u2fef\u3001-\ud7ff\uf900-\ufdcf\ufdf0-\ufffd" + "." + "0-9\u00b7\u0300-\u036f\u203f-\u2040-";
        
    /** JPath identifier matcher for segment names and indices */
    static final String     JPATH_SEGMENT_REGEX = "(?:(?:(?:\\[(?:\\p{javaDigit}+|\\*)]))|(?:\\p{javaJavaIdentifierStart}[\\p{javaJavaIdentifierPart}-]*)|(?:\\['(?:(?:\\\\')|[^'])+']))";

    // No leading zeros
    static final String     NON_ZERO_DIGIT_REGEX = "[\\p{javaDigit}&&[^0\u0660\u06f0\u07c0\u0966\u09e6\u0a66\u0ae6\u0b66\u0be6\u0c66\u0ce6\u0d66\u0de6\u0e50\u0ed0\u0f20\u1040\u1090\u17e0\u1810\u1946\u19d0\u1a80\u1a90\u1b50\u1bb0\u1c40\u1c50\ua620\ua8d0\ua900\ua9d0\ua9f0\uaa50\uabf0\uff10]]";
            
    /** XPath identifier matcher for segment names and indices */
    static final String     XPATH_SEGMENT_INDEX_REGEX = "(?:\\[(?:(?:" + NON_ZERO_DIGIT_REGEX + "\\p{javaDigit}*)|\\*)])";
    /**
     * The lookahead rejects names starting with "xml" in any letter case.
     */
    static final String     XPATH_SEGMENT_NAME_REGEX = "(?![xX][mM][lL])[" + XML_NAME_START_CHAR_REGEX + "][" + XML_NAME_CHAR_REGEX + "]*";
    static final String     XPATH_SEGMENT_REGEX = "(?:" +  
            XPATH_SEGMENT_INDEX_REGEX + "|" + XPATH_SEGMENT_NAME_REGEX +
            ")";
    
    /** NodePath identifier matcher for segment names */
    public static final String     NODE_SEGMENT_NAME_REGEX = 
            "(?:" + 
                "(?:" + 
                    "\\p{javaJavaIdentifierStart}" +
                    "|" + 
                    "(?:\\\\[uU][0-9a-fA-F]{4})" +
                ")" +
                "(?:" + 
                    "[\\p{javaJavaIdentifierPart}-]" +
                    "|" + 
                    "(?:\\\\[uU][0-9a-fA-F]{4})" +
                ")*?" +
            ")";
    
    /** A single index or identifier segment */
    public static final String NODE_SEGMENT_REGEX = 
            "(?:" + 
                NODE_SEGMENT_INDEX_REGEX + 
                "|" + 
                NODE_SEGMENT_NAME_REGEX + 
            ")";
    
    /** Compiled validation patterns */
    public static final Pattern NODE_SEGMENT_INDEX_VALIDATOR =
        Pattern.compile(NODE_SEGMENT_INDEX_REGEX);
    
    /**
     * matches() forces a full match, so the lazy quantifier in the name regex does not shorten
     * what is accepted.
     */
    public static final Pattern NODE_SEGMENT_NAME_VALIDATOR =
        Pattern.compile(NODE_SEGMENT_NAME_REGEX);
    
    /**
     * Matches characters that must be escaped in node names: a backslash not starting a \\uXXXX escape,
     * an illegal leading character or an illegal later character.
     */
    static final Pattern NODE_SEGMENT_NAME_REPLACER = 
        Pattern.compile("(\\A(?:\\\\(?![uU][0-9a-fA-F]{4})|[^\\\\\\p{javaJavaIdentifierStart}])" +
                "|" + 
                "(?:\\\\(?![uU][0-9a-fA-F]{4})|[^\\\\\\p{javaJavaIdentifierPart}-]))");
    
    /**
     * Only a backslash followed by u or U and exactly four hex digits is decoded. Other
     * backslashes are left as they are.
     */
    static final Pattern NAME_SEGMENT_UNESCAPER = 
        Pattern.compile("\\\\[uU]([0-9a-fA-F]{4})");
    
    static final Pattern XPATH_SEGMENT_NAME_VALIDATOR =
        Pattern.compile(XPATH_SEGMENT_NAME_REGEX);
    
    public static final String WILDCARD_NAME = "[*]";
    public static final int WILDCARD_INDEX = -1;
    public static final int     NO_INDEX = -2;
    
    public static final PathSegment WILDCARD_SEGMENT;
    public static final PathSegment UNNAMED_SEGMENT;

    static 
    {
        // The cache is filled before WILDCARD_SEGMENT and UNNAMED_SEGMENT are assigned. That works
        // only because PathSegment(int) never reads UNNAMED_SEGMENT. Any constructor that reads
        // UNNAMED_SEGMENT would see null here.
        CACHED_INDEXES = new PathSegment[NUM_CACHED_INDEX_SEGMENTS];
        for (int i = 0; i < NUM_CACHED_INDEX_SEGMENTS; i++)
            CACHED_INDEXES[i] = new PathSegment(i);
        WILDCARD_SEGMENT = new PathSegment(SegmentKind.INDEX, WILDCARD_NAME, WILDCARD_INDEX);
        // This segment's name "_" is also what the (kind, index) constructor and the escape
        // helpers use for a missing name.
        UNNAMED_SEGMENT = new PathSegment(SegmentKind.NAME, "_", NO_INDEX);
    }
    
    /** Compares first to second. Segments have no special order except: WILDCARD < array segment < non-array segment */
    public static int compare(PathSegment seg0, PathSegment seg1)
    {
        if (seg0 == null || seg1 == null)
            throw new NullPointerException();
        // Indexes 0 to 99 and the wildcard are shared instances, so equal index segments often hit
        // this shortcut.
        if (seg0 == seg1)                                           // cached segments are same object
            return 0;

        // Index segments sort before named segments
        if (seg0.segmentKind() != seg1.segmentKind())
        {                                    
            // Only INDEX against another kind decides by kind. All other kinds compare by name
            // alone, so a NAME and an ATTRIBUTE with the same name compare equal.
            if (seg0.segmentKind() == PathSegment.SegmentKind.INDEX)
                return -1;
            else if (seg1.segmentKind() == PathSegment.SegmentKind.INDEX)
                return 1;
        }
        
        /*
         * When comparing array segments, negative indexes sort BEFORE
         * (less than) non-negative segments. They precede "[0]". Named segments sort lexicographically.
         */
        return       
            seg0.segmentKind() == PathSegment.SegmentKind.INDEX ?
                seg0.segmentIndex() - seg1.segmentIndex() :
                seg0.segmentName().compareTo(seg1.segmentName());
    }
    
    /** Returns segment for {@code segmentName}. If {@code null} or empty, {@link PathSegment#UNNAMED_SEGMENT} is returned. */
    public static PathSegment segmentFor(CharSequence segmentName) throws InvalidPathException
    {
        return segmentFor(segmentName, false, false);
    }
            
    /** 
     * Returns segment for {@code segmentName}. If {@code null} or empty and strict is {@code true}, 
     * {@link InvalidPathException} is thrown; if {@code strict} is {@code false}, {@link PathSegment#UNNAMED_SEGMENT} is returned.
     * Index expressions such as "[0]" and the wildcard "[*]" yield index segments; names that are not valid node names
     * are escaped into a quoted segment, or rejected if {@code strict} is {@code true}.
     */
    public static PathSegment segmentFor(CharSequence segmentName, boolean strict) throws InvalidPathException
    {
        return segmentFor(segmentName, strict, false);
    }

    /**
     * Returns segment for {@code segmentName} representing an XML node attribute. If {@code null} or empty and strict is {@code true}, 
     * {@link InvalidPathException} is thrown; if {@code strict} is {@code false}, {@link PathSegment#UNNAMED_SEGMENT} is returned.
     * Names that are not valid node names are escaped into a quoted attribute segment, or rejected if {@code strict} is {@code true}.
     */
    public static PathSegment segmentForAttribute(CharSequence segmentName) throws InvalidPathException
    {
        return segmentFor(segmentName, false, true);
    }

    public static PathSegment segmentForAttribute(CharSequence segmentName, boolean strict) throws InvalidPathException
    {
        return segmentFor(segmentName, strict, true);
    }
    
    private static PathSegment segmentFor(CharSequence segmentName, boolean strict, boolean isAttribute)
            throws InvalidPathException
    {
        // With strict false, null and empty names both map to the shared UNNAMED_SEGMENT, whose
        // name is "_".
        if (segmentName == null || segmentName.length() == 0)
            if (strict)
                throw new InvalidPathException("null or empty segment name");
            else
                return PathSegment.UNNAMED_SEGMENT;
        
        String segmentString = segmentName.toString();

        // Attributes skip the wildcard and index checks. An attribute named "[0]" fails name
        // validation and becomes a quoted attribute, or is rejected when strict.
        if (!isAttribute)
        {
            // This is checked before the '[' branch because the index validator also accepts
            // "[*]", which Integer.parseInt cannot parse.
            if (WILDCARD_NAME.equals(segmentString))
                return PathSegment.WILDCARD_SEGMENT;
            
            // Check for index expression
            if (segmentString.charAt(0) == '[')
            {
                if (!PathSegment.NODE_SEGMENT_INDEX_VALIDATOR.matcher(segmentString).matches())
                    throw new InvalidPathException("Invalid fNode index segment: " + segmentString);
                // For "[12]", substring(1, 3) yields "12". Non-ASCII digits parse too. Digits
                // beyond int range throw NumberFormatException, not InvalidPathException.
                return segmentFor(Integer.parseInt(segmentString.substring(1, segmentString.length() - 1)));
            }
        }
        
        // Validate and encode if required
        if (PathSegment.NODE_SEGMENT_NAME_VALIDATOR.matcher(segmentString).matches() && !segmentString.contains("\\"))
            return new PathSegment(isAttribute ? SegmentKind.ATTRIBUTE : SegmentKind.NAME, segmentString);
        
        // Illegal OR validation passed, but must quote name
        if (strict)
            throw new InvalidPathException("Invalid fNode path segment: " + segmentString);
        return new PathSegment(isAttribute ? SegmentKind.QUOTED_ATTRIBUTE : SegmentKind.QUOTED, segmentNodeNameFor(segmentString));
    }

    /**
     * Returns {@code PathSegment} for non-negative {@code index}; cached segment instance if {@code index} &lt; {@link PathSegment#NUM_CACHED_INDEX_SEGMENTS};
     * otherwise a new instance. If {@code index} == {@link PathSegment#WILDCARD_INDEX}, returns {@link PathSegment#WILDCARD_SEGMENT}.
     * @throws InvalidPathException if {@code index} &lt; {@link PathSegment#WILDCARD_INDEX}
     */
    public static PathSegment segmentFor(int index) throws InvalidPathException 
    {
        // -1 is accepted as the wildcard. Anything lower is rejected.
        if (index < -1)
            throw new InvalidPathException("Invalid path index value: " + index);
        // Indexes from 0 to NUM_CACHED_INDEX_SEGMENTS - 1 return a shared instance. Larger ones
        // allocate a new segment each call.
        return index == -1 ? WILDCARD_SEGMENT : (index < PathSegment.NUM_CACHED_INDEX_SEGMENTS ? PathSegment.CACHED_INDEXES[index] : new PathSegment(index));
    }

    /** 
     * Returns array of path segments with the names in {@code names}. {@link PathSegment#UNNAMED_SEGMENT} is used for each 
     * {@code null} or empty name; names that are not valid node names are quoted.
     */
    public static PathSegment[] segmentsFor(CharSequence[] names)
    {
        return segmentsFor(names, false);
    }
    
    /** 
     * Returns array of path segments with the names in {@code names}. If {@code strict} is {@code true}, {@link InvalidPathException} is thrown for the first
     * null, empty or invalid name; if {@code strict} is {@code false}, {@link PathSegment#UNNAMED_SEGMENT} is used for each null or empty name.
     * @throws NullPointerException if {@code names} is {@code null}
     */
    public static PathSegment[] segmentsFor(CharSequence[] names, boolean strict) throws InvalidPathException
    {
        // A null array throws NullPointerException. In strict mode the first bad name throws, and
        // no partial result is returned.
        PathSegment[] result = new PathSegment[names.length];
        for (int i = 0; i < names.length; i++)
            result[i] = PathSegment.segmentFor(names[i], strict);
        return result;
    }

    /**
     * Returns names for {@code segments}.
     */
    public static String[] namesFor(PathSegment[] segments)
    {
        String[] result = new String[segments.length];
        for (int i = 0; i < segments.length; i++)
            result[i] = segments[i].segmentName();
        return result;
    }
    
    /**
     * Returns node name for path segment name {@code segmentName}, escaping illegal characters as \\uXXXX.
     */
    public static String segmentNodeNameFor(CharSequence segmentName)
    {
        // Empty input yields "_" rather than an empty string, matching UNNAMED_SEGMENT.
        if (segmentName == null || segmentName.length() == 0)
            return UNNAMED_SEGMENT.segmentName();
        Matcher m = NODE_SEGMENT_NAME_REPLACER.matcher(segmentName);
        if (!m.find())
            return segmentName.toString();
        StringBuffer sb = new StringBuffer(segmentName.length() * 4);
        do
        {
            String g = m.group(1);
            StringBuilder esc = new StringBuilder();
            for (int i = 0; i < g.length(); i++)
                esc.append(String.format("\\\\u%04x", (int)g.charAt(i)));
            m.appendReplacement(sb, esc.toString());
        }
        while (m.find());
        return m.appendTail(sb).toString();
    }
    
    public static String unescapedSegmentNameFor(CharSequence segmentNodeName)
    {
        if (segmentNodeName == null || segmentNodeName.length() == 0)
            return UNNAMED_SEGMENT.segmentName();
        Matcher m = NAME_SEGMENT_UNESCAPER.matcher(segmentNodeName);
        if (!m.find())
            return segmentNodeName.toString();
        StringBuffer sb = new StringBuffer(segmentNodeName.length());
        do
        {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.format("%c", Integer.parseInt(m.group(1), 16))));
        }
        while (m.find());
        return m.appendTail(sb).toString();
    }

    private final SegmentKind   fKind;              // one of NAME, INDEX, ATTRIBUTE, QUOTED, QUOTED_ATTRIBUTE
    private final String        fName;              // node path form, escaped for quoted kinds, includes [] for INDEX
    private final int           fIndex;
    
    protected PathSegment(SegmentKind kind, int index) 
    {
        // This reads UNNAMED_SEGMENT, so it must not run during static initialisation before that
        // field is assigned.
        this(kind, UNNAMED_SEGMENT.segmentName(), index);
    }
    
    protected PathSegment(SegmentKind kind, CharSequence name) 
    {
        this(kind, name, NO_INDEX);
        // This check follows the delegation because this(...) must be the first statement.
        if (kind == SegmentKind.INDEX)
            throw new IllegalArgumentException("Use segmentsFor(int)");
    }

    protected PathSegment(int index) throws InvalidPathException 
    {
        // -1 gets the wildcard name "[*]". Any other index gets its bracketed decimal form, e.g. 5
        // gives "[5]".
        this(SegmentKind.INDEX, index == -1 ? WILDCARD_NAME : "[" + index + "]", index);
        if (index < WILDCARD_INDEX)
            throw new InvalidPathException(Integer.toString(index));
    }

    protected PathSegment(SegmentKind kind, CharSequence name, int index) 
    {
        if (kind == null || name == null)
            throw new IllegalArgumentException();

        fKind = kind;
        fName = name.toString();
        fIndex = index;
    }

    /** Returns node path representation; this may differ from JPath or XPath. */
    public String segmentName()
    {
        return fName;
    }
    
    public String unescapedSegmentName()
    {
        SegmentKind kind = segmentKind();
        return kind == SegmentKind.QUOTED || kind == SegmentKind.QUOTED_ATTRIBUTE ?
                unescapedSegmentNameFor(fName) :
                fName;
    }
    
    /** Returns XPath form of this segment; indexes are one-based and attributes are prefixed with '@'. */
    public String segmentXPathName()
    {
        return appendSegmentXPathName(new StringBuilder(40), false).toString();
    }

    StringBuilder appendSegmentXPathName(StringBuilder sb, boolean alreadyIncremented)
    {
        SegmentKind kind = segmentKind();
        String name = fName;
        if (kind == SegmentKind.INDEX)
        {
            int i = segmentIndex();
            if (alreadyIncremented)
                return i == WILDCARD_INDEX ? sb.append("[*]") : sb.append('[').append(i).append(']');
            // Stored indexes are zero-based and XPath is one-based, so [0] is written as "[1]".
            // alreadyIncremented means the caller has already added one. The wildcard is written
            // as "[*]" either way.
            return i == WILDCARD_INDEX ? sb.append("[*]") : sb.append('[').append(i + 1).append(']');
        }
        if (kind == SegmentKind.QUOTED || kind == SegmentKind.QUOTED_ATTRIBUTE)
        {
            name = unescapedSegmentNameFor(name);
            // The unescaped name must be a legal XML name or this throws. Names beginning with
            // "xml" in any case are also rejected.
            if (!PathSegment.XPATH_SEGMENT_NAME_VALIDATOR.matcher(name).matches())
                throw new InvalidPathException("Illegal XML name: " + name);
        }
        if (kind == SegmentKind.ATTRIBUTE || kind == SegmentKind.QUOTED_ATTRIBUTE)
            sb.append('@');
        return sb.append(name);
    }
    
    public String segmentJPathName()
    {
        SegmentKind kind = segmentKind();
        // Quoted names are written in bracket form with each single quote backslash-escaped. For
        // example, it's becomes ['it\'s'].
        return kind == SegmentKind.QUOTED || kind == SegmentKind.QUOTED_ATTRIBUTE ?
                "['" + unescapedSegmentNameFor(fName).replaceAll("'", "\\\\'") + "']" :
                fName;
    }
    
    StringBuilder appendSegmentJPathName(StringBuilder sb)
    {
        SegmentKind kind = segmentKind();
        return kind == SegmentKind.QUOTED || kind == SegmentKind.QUOTED_ATTRIBUTE ?
                sb.append("['").append(unescapedSegmentNameFor(fName).replaceAll("'", "\\\\'")).append("']") :
                sb.append(fName);
    }

    /**
     * Returns the segment name in the form used by {@code syntaxType}.
     * @throws UnsupportedOperationException for an unknown syntax type
     */
    public String unescapedSegmentNameFor(PathSyntaxType syntaxType)
    {
        // NODEPATH returns the unescaped name, not the stored escaped form.
        switch (syntaxType)
        {
            case NODEPATH:
                return unescapedSegmentName();
            case JPATH:
                return segmentJPathName();
            case XPATH:
                return segmentXPathName();
        }
        throw new UnsupportedOperationException();
    }

    /** Kind of name, index, attribute, quoted, attribute identifier segment */
    public SegmentKind segmentKind()
    {
        return fKind;
    }
    
    /** If kind is index, returns index component; otherwise {@link PathSegment#NO_INDEX} */
    public int segmentIndex() 
    {
        return fIndex;
    }
    
    public int compareTo(PathSegment o)
    {
        return PathSegment.compare(this, o);
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality follows compare, so segments of different non-index kinds with the same name
        // are equal.
        return o == this || (o instanceof PathSegment && PathSegment.compare(this, ((PathSegment)o)) == 0);
    }

    @Override
    public int hashCode() 
    {
        // Hashing on the name alone stays consistent with equals, since compare treats segments
        // with different names as unequal.
        return segmentName().hashCode();
    }

    @Override
    public String toString() 
    {
        return segmentName();
    }
    
    /**
     * Constructs a path of length one from this segment.
     */
    public IPath asPath()
    {
        return Path.forSegments(this);
    }
}
