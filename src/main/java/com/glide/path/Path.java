package com.glide.path;

import com.glide.collections.SncCollections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An immutable IPath implementation.
 * <p>
 * To create a path, use the factory methods in Path.
 */
public final class Path implements IPath {

    /** An empty path. */
    public static final Path EMPTY_PATH = new Path(SEGMENT_ARRAY);

    public static final Pattern NODEPATH_SEGMENTER = Pattern.compile("((?:\\[(\\p{javaDigit}+|\\*)])|" +
            "(?:(?:\\p{javaJavaIdentifierStart}|(?:\\\\[uU][0-9a-fA-F]{4}))(?:[\\p{javaJavaIdentifierPart}-]|" +
            "(?:\\\\[uU][0-9a-fA-F]{4}))*?))" + "(?:$|(?:\\.(?=\\p{javaJavaIdentifierStart}|" +
            "(?:\\\\[uU][0-9a-fA-F]{4})))|(?=\\[))");

    /**
     * This uses the same grammar as NODEPATH_SEGMENTER, anchored to the whole string and repeated
     * zero or more times, so an empty string is valid.
     */
    public static final Pattern NODEPATH_VALIDATOR = Pattern.compile("^(?:(?:(?:\\[(?:\\p{javaDigit}+|\\*)])|" +
            "(?:(?:\\p{javaJavaIdentifierStart}|(?:\\\\[uU][0-9a-fA-F]{4}))(?:[\\p{javaJavaIdentifierPart}-]|" +
            "(?:\\\\[uU][0-9a-fA-F]{4}))*?))(?:$|(?:\\.(?=\\p{javaJavaIdentifierStart}|" +
            "(?:\\\\[uU][0-9a-fA-F]{4})))|(?=\\[)))*$");

    /**
     * Group 2 holds the digits or '*' of a bracketed index, group 3 a plain name, group 4 the text
     * of a ['...'] segment. A leading "$" is consumed only at the start. After that, \G makes each
     * match begin where the previous one ended, so no text can be skipped between segments. A lone
     * "$" matches the first alternative with no group set.
     */
    public static final Pattern JPATH_SEGMENTER = Pattern.compile("(?:^\\$$)|(?:(?:(?:^\\$(?:\\.|" +
            "(?=\\[)))|\\G)(?:(\\[(\\p{javaDigit}+|\\*)])|(\\p{javaJavaIdentifierStart}" +
            "[\\p{javaJavaIdentifierPart}-]*)|(?:\\['((?:(?:\\\\')|[^'])+)']))(?:$|(?:\\.(?=\\p{javaJavaIdentifierStart}))|" +
            "(?:\\.?(?=\\[))))");

    /**
     * The "$" prefix is optional, and zero segments are allowed, so an empty string is valid.
     * Inside ['...'] a quote may appear escaped as \'.
     */
    public static final Pattern JPATH_VALIDATOR = Pattern.compile("^(?:\\$(?:$|\\.(?=\\p{javaJavaIdentifierStart})|" +
            "(?=\\[)))?(?:(?:(?:(?:\\[(?:\\p{javaDigit}+|\\*)]))|(?:\\p{javaJavaIdentifierStart}" +
            "[\\p{javaJavaIdentifierPart}-]*)|(?:\\['(?:(?:\\\\')|[^'])+']))(?:$|(?:\\.(?=\\p{javaJavaIdentifierStart}))|" +
            "(?:\\.?(?=\\[))))*$");

    /**
     * Group 2 holds the index digits or '*', group 3 is "@" for an attribute, and group 4 is the
     * name. A leading "/" is allowed only at the start, and \G chains each match to the end of the
     * previous one. Names may not begin with "xml" in any letter case. The ASCII '0' is excluded
     * as the first index digit, so "[0]" does not parse.
     */
    public static final Pattern XPATH_SEGMENTER = Pattern.compile("(?:^/$)|" +
            "(?:(?:(?:(?:^/)?(?=[:A-Za-z0-9_\u00c0-\u00d6\u00d8-\u00f6\u00f8-\u02ff\u0370-\u037d\u037f-" +
            "\u1fff\u200c\u200d\u2070-\u2fef\u3001-\ud7ff\uf900-\ufdcf\ufdf0-\ufffd]))|\\G)" +
            "(?:(?:(\\[((?:[\\p{javaDigit}&&[^0\u0660\u06f0\u07c0\u0966\u09e6\u0a66\u0ae6\u0b66\u0be6\u0c66" +
            "\u0ce6\u0d66\u0de6\u0e50\u0ed0\u0f20\u1040\u1090\u17e0\u1810\u1946\u19d0\u1a80\u1a90\u1b50" +
            "\u1bb0\u1c40\u1c50\ua620\ua8d0\ua900\ua9d0\ua9f0\uaa50\uabf0\uff10]]\\p{javaDigit}*)|\\*)]))|" +
            "(?:(?:(@)?((?![xX][mM][lL])[:A-Za-z0-9_\u00c0-\u00d6\u00d8-\u00f6\u00f8-\u02ff\u0370-\u037d" +
            "\u037f-\u1fff\u200c\u200d\u2070-\u2fef\u3001-\ud7ff\uf900-\ufdcf\ufdf0-" +
            "\ufffd][:A-Za-z0-9_\u00c0-\u00d6\u00d8-\u00f6\u00f8-\u02ff\u0370-\u037d\u037f-" +
            "\u1fff\u200c\u200d\u2070-\u2fef\u3001-\ud7ff\uf900-\ufdcf\ufdf0-\ufffd.0-9\u00b7" +
            "\u0300-\u036f\u203f-\u2040-]*))))(?:$|(?:/(?=@?[:A-Za-z0-9_\u00c0-\u00d6\u00d8-\u00f6\u00f8-" +
            "\u02ff\u0370-\u037d\u037f-\u1fff\u200c\u200d\u2070-\u2fef\u3001-\ud7ff\uf900-\ufdcf" +
            "\ufdf0-\ufffd]))|(?=\\[)))");

    /**
     * With matches(), the first alternative accepts only "/" on its own. Unlike the other
     * validators, "+" requires at least one segment, so an empty string is invalid. A path may not
     * begin with '['.
     */
    public static final Pattern XPATH_VALIDATOR = Pattern.compile("^/|" +
            "(?:/?(?!\\[)(?:(?:(?:\\[(?:(?:[\\p{javaDigit}&&[^0\u0660\u06f0\u07c0\u0966\u09e6\u0a66\u0ae6\u0b66" +
            "\u0be6\u0c66\u0ce6\u0d66\u0de6\u0e50\u0ed0\u0f20\u1040\u1090\u17e0\u1810\u1946\u19d0\u1a80\u1a90" +
            "\u1b50\u1bb0\u1c40\u1c50\ua620\ua8d0\ua900\ua9d0\ua9f0\uaa50\uabf0\uff10]]\\p{javaDigit}*)|\\*)])|" +
            "@?(?![xX][mM][lL])[:A-Za-z0-9_\u00c0-\u00d6\u00d8-\u00f6\u00f8-\u02ff\u0370-\u037d\u037f-" +
            "\u1fff\u200c\u200d\u2070-\u2fef\u3001-\ud7ff\uf900-\ufdcf\ufdf0-\ufffd][:A-Za-z0-9" +
            "_\u00c0-\u00d6\u00d8-\u00f6\u00f8-\u02ff\u0370-\u037d\u037f-\u1fff\u200c\u200d" +
            "\u2070-\u2fef\u3001-\ud7ff\uf900-\ufdcf\ufdf0-\ufffd.0-9\u00b7\u0300-" +
            "\u036f\u203f-\u2040-]*)" + "(?:$|(?:/(?=@?[:A-Za-z0-9_\u00c0-\u00d6\u00d8-\u00f6\u00f8-" +
            "\u02ff\u0370-\u037d\u037f-\u1fff\u200c\u200d\u2070-\u2fef\u3001-\ud7ff\uf900-\ufdcf" +
            "\ufdf0-\ufffd]))|(?=\\[)))+)$");

    private static final EnumSet<PathSegment.SegmentKind> NO_JPATH_SEPARATOR = EnumSet.of(PathSegment.SegmentKind.INDEX,
            PathSegment.SegmentKind.QUOTED, PathSegment.SegmentKind.QUOTED_ATTRIBUTE);

    /**
     * Returns the path as a JPath string.
     *
     * @param path
     *            the PathSegments
     * @return the JPath string
     */
    public static String getJPath(Iterable<? extends PathSegment> path) {
        final char JPATH_SEPERATOR = '.';
        // The output always starts with "$", so an empty path gives "$".
        StringBuilder sb = new StringBuilder(100).append('$');
        for (PathSegment segment : path) {
            if (!NO_JPATH_SEPARATOR.contains(segment.segmentKind())) {
                sb.append(JPATH_SEPERATOR); // separator shall be inserted before a segment of any type other than
                                            // INDEX, QUOTED or QUOTED_ATTRIBUTE
            }
            segment.appendSegmentJPathName(sb);
        }
        return sb.toString();
    }

    /**
     * Returns the path as an XPath string without a document node.
     *
     * @param path
     *            the PathSegments
     * @return the XPath string
     */
    public static String getXPath(Iterable<? extends PathSegment> path) {
        return getXPath(path, null);
    }

    /**
     * Returns the path as an XPath string with the given document node.
     *
     * @param path
     *            the PathSegments
     * @param rootName
     *            the name of the document node, or null or empty string to omit it
     * @return the XPath string
     */
    public static String getXPath(Iterable<? extends PathSegment> path, String rootName) {
        return getXPath(path, rootName, false);
    }

    /**
     * Returns the path as an XPath string with the given document node.
     *
     * @param path
     *            the PathSegments
     * @param rootName
     *            the name of the document node, or null or empty string to omit it
     * @param alreadyIncremented
     *            passed on to {@code PathSegment.appendSegmentXPathName(StringBuilder, boolean)} for each segment
     * @return the XPath string
     * @throws InvalidPathException
     *             if the XPath would begin with an array index
     */
    public static String getXPath(Iterable<? extends PathSegment> path, String rootName, boolean alreadyIncremented) {
        final char XPATH_SEPARATOR = '/';
        StringBuilder sb = new StringBuilder(100);
        // Only with a root name can the XPath start with an index, because the root supplies the
        // leading "/name".
        if (rootName != null && !rootName.isEmpty()) {
            sb.append(XPATH_SEPARATOR).append(rootName);
        }
        for (PathSegment segment : path) {
            if (segment.segmentKind() != PathSegment.SegmentKind.INDEX) {
                sb.append(XPATH_SEPARATOR); // separator shall be inserted before a segment of any type other than INDEX
            } else if (sb.length() == 0) {
                throw new InvalidPathException("XPath may not begin with an array index: " + path); //$NON-NLS-1$
            }
            segment.appendSegmentXPathName(sb, alreadyIncremented);
        }
        return sb.toString();
    }

    /**
     * Returns the path for a JPath string.
     *
     * @param jpath
     *            the JPath string
     * @return the Path
     * @throws InvalidPathException
     *             if the JPath is invalid
     * @see #forPath(PathSyntaxType, CharSequence)
     * @see #forPath(CharSequence)
     * @see #forXPath(CharSequence)
     */
    public static Path forJPath(CharSequence jpath) throws InvalidPathException {
        return forPath(PathSyntaxType.JPATH, jpath);
    }

    /**
     * Returns the path for an XPath string, without a document node.
     *
     * @param xpath
     *            the XPath string
     * @return the Path
     * @throws InvalidPathException
     *             if the XPath is invalid
     * @see #forPath(PathSyntaxType, CharSequence)
     * @see #forPath(CharSequence)
     * @see #forJPath(CharSequence)
     */
    public static Path forXPath(CharSequence xpath) throws InvalidPathException {
        return forPath(PathSyntaxType.XPATH, xpath);
    }

    /**
     * Returns the path for a normalized path string.
     *
     * @param path
     *            the node path string
     * @return the Path
     * @throws InvalidPathException
     *             if the path is invalid
     * @see #forPath(PathSyntaxType, CharSequence)
     * @see #forJPath(CharSequence)
     * @see #forXPath(CharSequence)
     */
    public static Path forPath(CharSequence path) throws InvalidPathException {
        return forPath(PathSyntaxType.NODEPATH, path);
    }

    /**
     * Returns the Path for a path string and syntax type.
     *
     * @param type
     *            the syntax type of the path string
     * @param path
     *            the path string
     * @return the Path
     * @throws InvalidPathException
     *             if the path is invalid
     * @see #forPath(CharSequence)
     * @see #forJPath(CharSequence)
     * @see #forXPath(CharSequence)
     */
    public static Path forPath(PathSyntaxType type, CharSequence path) throws InvalidPathException {
        return forSegments(segmentsFor(type, path));
    }

    /**
     * Returns the path segments for a normalized path string.
     *
     * @param path
     *            the node path string
     * @return the path segment iterable
     * @throws InvalidPathException
     *             if the path is invalid
     * @see #segmentIterableFor(PathSyntaxType, CharSequence)
     * @see #segmentIteratorFor(CharSequence)
     * @see #segmentIteratorFor(PathSyntaxType, CharSequence)
     * @see #segmentIteratorFor(PathSyntaxType, CharSequence, List)
     */
    public static Iterable<PathSegment> segmentIterableFor(CharSequence path) throws InvalidPathException {
        return segmentIterableFor(PathSyntaxType.NODEPATH, path, null);
    }

    /**
     * Returns the path segments for a path string of the given syntax type.
     *
     * @param type
     *            the syntax type of the path string
     * @param path
     *            the path string
     * @return the path segment iterable
     * @throws InvalidPathException
     *             if the path is invalid
     * @see #segmentIterableFor(CharSequence)
     * @see #segmentIteratorFor(CharSequence)
     * @see #segmentIteratorFor(PathSyntaxType, CharSequence)
     * @see #segmentIteratorFor(PathSyntaxType, CharSequence, List)
     */
    public static Iterable<PathSegment> segmentIterableFor(PathSyntaxType type, CharSequence path)
            throws InvalidPathException {
        return segmentIterableFor(type, path, null);
    }

    /**
     * Returns the path segments for a wildcard path string of the given syntax type. If indexes are given, the
     * wildcard segments ([*]) will be replaced in order by the corresponding index.
     *
     * @param type
     *            the syntax type of the path string
     * @param path
     *            the path string
     * @param indexes
     *            the indexes (may be null, in which case wildcard segments are left as they are; otherwise there
     *            must be exactly one index per wildcard segment)
     * @return the path segment iterable
     * @throws InvalidPathException
     *             if the path is invalid
     * @see #segmentIterableFor(CharSequence)
     * @see #segmentIterableFor(PathSyntaxType, CharSequence)
     * @see #segmentIteratorFor(CharSequence)
     * @see #segmentIteratorFor(PathSyntaxType, CharSequence)
     * @see #segmentIteratorFor(PathSyntaxType, CharSequence, List)
     */
    public static Iterable<PathSegment> segmentIterableFor(PathSyntaxType type, CharSequence path,
            List<Integer> indexes)
            throws InvalidPathException {
        // The path is parsed again on every iterator() call, so parse errors surface while
        // iterating, not when this method returns.
        return () -> segmentIteratorFor(type, path, indexes);
    }

    /**
     * Returns an iterator for query segments for a normalized path string.
     *
     * @param path
     *            the path string
     * @return the path segment iterator
     * @throws InvalidPathException
     *             if the path is invalid
     * @see #segmentIterableFor(CharSequence)
     * @see #segmentIterableFor(PathSyntaxType, CharSequence)
     * @see #segmentIterableFor(PathSyntaxType, CharSequence, List)
     * @see #segmentIteratorFor(PathSyntaxType, CharSequence, List)
     */
    public static Iterator<PathSegment> segmentIteratorFor(CharSequence path) throws InvalidPathException {
        return segmentIteratorFor(PathSyntaxType.NODEPATH, path, null);
    }

    /**
     * Returns an iterator for query segments for a path string of the given syntax type.
     *
     * @param type
     *            the syntax type of the path string
     * @param path
     *            the path string
     * @return the path segment iterator
     * @throws InvalidPathException
     *             if the path is invalid
     * @see #segmentIterableFor(CharSequence)
     * @see #segmentIterableFor(PathSyntaxType, CharSequence)
     * @see #segmentIterableFor(PathSyntaxType, CharSequence, List)
     * @see #segmentIteratorFor(CharSequence)
     * @see #segmentIteratorFor(PathSyntaxType, CharSequence, List)
     */
    public static Iterator<PathSegment> segmentIteratorFor(PathSyntaxType type, CharSequence path) {
        return segmentIteratorFor(type, path, null);
    }
    /**
     * Returns an iterator for query segments for a path string of the given syntax type. If indexes are given, the
     * wildcard segments ([*]) will be replaced in order by the corresponding index.
     *
     * @param type
     *            the syntax type of the path string
     * @param path
     *            the path string
     * @param indexes
     *            the indexes (may be null, in which case wildcard segments are left as they are; otherwise there
     *            must be exactly one index per wildcard segment)
     * @return the iterator
     * @throws InvalidPathException
     *             if the path is invalid or the number of indexes does not match the number of wildcard segments
     * @see #segmentIterableFor(CharSequence)
     * @see #segmentIterableFor(PathSyntaxType, CharSequence)
     * @see #segmentIterableFor(PathSyntaxType, CharSequence, List)
     * @see #segmentIteratorFor(CharSequence)
     * @see #segmentIteratorFor(PathSyntaxType, CharSequence)
     */
    public static Iterator<PathSegment> segmentIteratorFor(PathSyntaxType type, CharSequence path,
            List<Integer> indexes)
            throws InvalidPathException {
        abstract class SegmentIterator implements Iterator<PathSegment> {
            protected final Matcher fMatcher;
            private PathSegment fNext;
            // Wildcard indexes, if provided, will be applied to the wildcard segments in order:
            private int fIndexesIndex;
            // End of the last segment matched
            private int fEnd;

            /**
             * This looks ahead one segment at construction, so a bad first segment throws as soon
             * as the iterator is created. segment() runs from this constructor, so subclasses must
             * not depend on fields of their own.
             */
            SegmentIterator(Pattern segmenter) {
                this.fMatcher = segmenter.matcher(path);
                findNext();
            }

            @Override
            public boolean hasNext() {
                if (fNext != null) {
                    return true;
                }
                // The path is exhausted. If any given indexes are still unused, the path had fewer
                // wildcard segments than indexes, so this throws from hasNext rather than
                // returning false.
                if (indexes != null && indexes.size() > fIndexesIndex) {
                    throw new InvalidPathException(
                            type + " has too few wildcard indexes (expected " + indexes.size() + //$NON-NLS-1$
                                    ", have " + fIndexesIndex + "): " + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                return false;
            }

            @Override
            public PathSegment next() {
                PathSegment n = fNext;
                if (n == null) {
                    throw new NoSuchElementException();
                }
                findNext();
                return n;
            }

            private void findNext() {
                boolean found;
                // Once the matcher has touched the end of the input no further find is tried, so
                // the last segment ends the iteration. Each segment must start where the previous
                // one ended and the last must end at the end of the path; text that no segment
                // pattern accepts is reported as an invalid path.
                if (fMatcher.hitEnd()) {
                    fNext = null;
                } else if (!((found = fMatcher.find()) || fMatcher.hitEnd())) {
                    // Unmatched text remains before the end of the path
                    throw new InvalidPathException();
                } else if (!found) {
                    if (fEnd != path.length()) {
                        // Unmatched text remains after the last segment
                        throw new InvalidPathException();
                    }
                    fNext = null;
                } else if (fMatcher.start() != fEnd) {
                    // Unmatched text was skipped before this segment
                    throw new InvalidPathException();
                } else {
                    fEnd = fMatcher.end();
                    fNext = segment();
                    // Wildcards are recognised by identity, so segment() must return the
                    // WILDCARD_SEGMENT constant itself. Each wildcard takes the next unused index,
                    // in path order.
                    if (fNext == PathSegment.WILDCARD_SEGMENT && indexes != null) {
                        if (fIndexesIndex >= indexes.size()) {
                            throw new InvalidPathException(type + " has too many wildcard indexes (expected " + //$NON-NLS-1$
                                    indexes.size() + "): " + path); //$NON-NLS-1$
                        }
                        fNext = PathSegment.segmentFor(indexes.get(fIndexesIndex++));
                    }
                }
            }

            protected abstract PathSegment segment();
        }
        // A null or empty path yields no segments before any pattern or index check runs. A
        // non-empty indexes list is then never compared against wildcards, and type is not checked
        // either.
        if (path == null || path.length() == 0) {
            return Collections.emptyIterator();
        }
        switch (type) {
        case NODEPATH:
            return new SegmentIterator(NODEPATH_SEGMENTER) {
                @Override
                protected PathSegment segment() {
                    String index = fMatcher.group(2);
                    // Integer.parseInt accepts any Unicode decimal digits, but an index too large
                    // for an int throws NumberFormatException, not InvalidPathException.
                    return index == null ? PathSegment.segmentFor(fMatcher.group(1), false)
                            : index.charAt(0) == '*' ? PathSegment.WILDCARD_SEGMENT
                                    : PathSegment.segmentFor(Integer.parseInt(index));
                }
            };
        case JPATH:
            return new SegmentIterator(JPATH_SEGMENTER) {
                @Override
                protected PathSegment segment() {
                    String index = fMatcher.group(2);
                    return index == null
                            ? PathSegment.segmentFor(fMatcher.group(3) != null ? fMatcher.group(3)
                                    : fMatcher.group(4).replace("\\'", "'")) :
                            index.charAt(0) == '*' ? PathSegment.WILDCARD_SEGMENT :
                                    PathSegment.segmentFor(Integer.parseInt(index));
                }
            };
        case XPATH:
            return new SegmentIterator(XPATH_SEGMENTER) {
                @Override
                protected PathSegment segment() {
                    String index = fMatcher.group(2);
                    return index == null
                            ? fMatcher.group(3) == null ? PathSegment.segmentFor(fMatcher.group(4)) :
                                    PathSegment.segmentForAttribute(fMatcher.group(4))
                            : index.charAt(0) == '*' ? PathSegment.WILDCARD_SEGMENT :
                                    PathSegment.segmentFor(
                                            Integer.parseInt(index) - 1); // compensate for XPath being 1-based
                }
            };
        default:
            throw new IllegalArgumentException("Unsupported path syntax type: " + type); //$NON-NLS-1$
        }
    }

    /**
     * Returns the segments as parsed from a path string of a particular type.
     *
     * @param type
     *            the syntax type of the path string
     * @param path
     *            the path string
     * @return the path segments
     */
    public static PathSegment[] segmentsFor(PathSyntaxType type, CharSequence path) throws InvalidPathException {
        // Unlike segmentIterableFor, this parses eagerly, so an invalid path throws here.
        Iterator<PathSegment> iter = segmentIteratorFor(type, path);
        List<PathSegment> segments = new ArrayList<>();
        while (iter.hasNext()) {
            segments.add(iter.next());
        }
        return segments.toArray(SEGMENT_ARRAY);
    }

    /**
     * Returns the segment names as parsed from a path string of a particular type.
     *
     * @param type
     *            the syntax type of the path string
     * @param path
     *            the path string
     * @return the segment names
     */
    public static String[] segmentNamesFor(PathSyntaxType type, CharSequence path)
            throws InvalidPathException {
        Iterator<PathSegment> iter = segmentIteratorFor(type, path);
        List<String> segments = new ArrayList<>();
        while (iter.hasNext()) {
            segments.add(iter.next().segmentName());
        }
        return segments.toArray(STRING_ARRAY);
    }

    /**
     * Returns a path constructed from path segments.
     *
     * @param pathSegments
     *            the path segments
     * @return the path
     */
    public static Path forSegments(PathSegment... pathSegments) {
        // A caller's array is stored directly by the constructor. Any null element is rejected
        // with InvalidPathException.
        return pathSegments == null || pathSegments.length == 0 ? EMPTY_PATH : new Path(pathSegments);
    }

    /**
     * Returns a path constructed from path segments.
     *
     * @param pathSegments
     *            the path segments
     * @return the path
     */
    public static Path forSegments(Collection<? extends PathSegment> pathSegments) {
        return pathSegments == null || pathSegments.isEmpty() ? EMPTY_PATH
                : new Path(pathSegments.toArray(SEGMENT_ARRAY));
    }

    /**
     * Returns a path constructed from path segment names.
     *
     * @param pathSegmentNames
     *            the path segment names
     * @return the path
     * @throws InvalidPathException
     *             if any segment name is invalid
     */
    public static Path forSegmentNames(CharSequence... pathSegmentNames) throws InvalidPathException {
        return pathSegmentNames == null || pathSegmentNames.length == 0 ? EMPTY_PATH : new Path(pathSegmentNames);
    }

    /**
     * Returns a path constructed from path segment names.
     *
     * @param pathSegmentNames
     *            the path segment names
     * @return the path
     * @throws InvalidPathException
     *             if any segment name is invalid
     */
    public static Path forSegmentNames(List<? extends CharSequence> pathSegmentNames) throws InvalidPathException {
        return pathSegmentNames == null || pathSegmentNames.isEmpty() ? EMPTY_PATH
                : new Path(pathSegmentNames.toArray(CHAR_SEQUENCE_ARRAY));
    }

    /**
     * Returns a static path for the given path: the path itself if it is a Path, otherwise a new Path with the same
     * segments.
     *
     * @param path
     *            the path
     * @return the static path
     */
    public static Path staticPath(Iterable<? extends PathSegment> path) {
        // A Path is already immutable and is returned as is. Other iterables are copied, and null
        // throws IllegalArgumentException.
        return path instanceof Path ? (Path)path : new Path(path);
    }

    /**
     * Returns a static path for the object (one of IPath, PathSegment, CharSequence,
     * PathSegment[], CharSequence[]), or null.
     *
     * @param object
     *            the object
     * @return the static path (may be null)
     */
    public static Path staticPath(Object object) {
        if (object == null) {
            return null;
        }
        // IPath is tested before CharSequence, and a CharSequence is parsed as node path syntax
        // and may throw. Arrays are dispatched on their declared element type, so an Object[]
        // holding segments gives null.
        if (object instanceof IPath) {
            return object instanceof Path ? (Path)object : new Path((IPath)object);
        } else if (object instanceof PathSegment) {
            return forSegments((PathSegment)object);
        } else if (object instanceof CharSequence) {
            return forPath((CharSequence)object);
        }
        if (object.getClass().isArray()) {
            Class<?> elementClass = object.getClass().getComponentType();
            if (PathSegment.class.isAssignableFrom(elementClass)) {
                return forSegments((PathSegment[])object);
            } else if (CharSequence.class.isAssignableFrom(elementClass)) {
                return forSegmentNames((CharSequence[])object);
            }
        }
        return null;
    }

    /**
     * Tests validity of a path string per the given syntax type.
     *
     * @param type
     *            the PathSyntaxType
     * @param path
     *            the path string
     * @return true if the path is valid, false if invalid
     */
    public static boolean isValid(PathSyntaxType type, CharSequence path) {
        Pattern validator;
        switch (type) {
        case NODEPATH:
            validator = NODEPATH_VALIDATOR;
            break;
        case JPATH:
            validator = JPATH_VALIDATOR;
            break;
        case XPATH:
            validator = XPATH_VALIDATOR;
            break;
        default:
            throw new IllegalArgumentException("Unsupported path syntax type: " + type); //$NON-NLS-1$
        }
        return validator.matcher(path).matches();
    }

    /**
     * Verifies validity of a path string per the given syntax type.
     *
     * @param type
     *            the PathSyntaxType
     * @param path
     *            the path string
     * @throws InvalidPathException
     *             if the path is invalid
     */
    public static void validatePath(PathSyntaxType type, CharSequence path) throws InvalidPathException {
        if (!isValid(type, path)) {
            throw new InvalidPathException("Invalid " + type + " path: " + path); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Returns a new path by appending the child path segment to the given path.
     *
     * @param path
     *            the initial path
     * @param childSegment
     *            the child segment for creating a new path which has one more segment than the parent path
     * @return the child path
     */
    public static Path childPathFor(Iterable<? extends PathSegment> path, CharSequence childSegment) {
        return childPathFor(path, PathSegment.segmentFor(childSegment));
    }

    /**
     * Returns a new path by appending the child path segment to the given path.
     *
     * @param path
     *            the initial path
     * @param childSegment
     *            the child segment for creating a new path which has one more segment than the parent path
     * @param strict
     *            passed on to {@code PathSegment.segmentFor(CharSequence, boolean)}
     * @return the child path
     */
    public static Path childPathFor(Iterable<? extends PathSegment> path, CharSequence childSegment, boolean strict)
            throws InvalidPathException {
        return childPathFor(path, PathSegment.segmentFor(childSegment, strict));
    }

    /**
     * Returns a new path by appending the child path segment to the given path.
     *
     * @param path
     *            the initial path
     * @param childSegment
     *            the child segment for creating a new path which has one more segment than the parent path
     * @return the child path
     */
    public static Path childPathFor(Iterable<? extends PathSegment> path, PathSegment childSegment) {
        PathSegment[] segments;
        if (path instanceof Path) {
            PathSegment[] source = ((Path)path).fSegments;
            segments = Arrays.copyOf(source, source.length + 1);
        } else if (path instanceof IPath) {
            IPath p = (IPath)path;
            segments = new PathSegment[p.pathLength() + 1];
            // This fills the array from the leaf backwards, leaving the last slot for the child.
            // Each step walks up one parent.
            for (int i = segments.length - 2; i >= 0; i--) {
                segments[i] = p.leafSegment();
                p = p.parentPath();
            }
        } else {
            @SuppressWarnings("unchecked")
            Collection<? extends PathSegment> c = (path instanceof Collection<?>) ? (Collection<? extends PathSegment>)path
                    : SncCollections
                            .arrayList(path);
            // Collection.toArray sets the slot after the last element to null when the array is
            // longer than the collection. With two segments, slot 2 of the length-3 array is
            // nulled here and then filled with the child below.
            segments = c.toArray(new PathSegment[c.size() + 1]);
        }
        // A null child makes the constructor throw InvalidPathException.
        segments[segments.length - 1] = childSegment;
        return new Path(segments);
    }

    private final PathSegment[] fSegments;
    private Path fParentPath;

    /*
     * Creates a path with the segments of the given path
     */
    private Path(Iterable<? extends PathSegment> path) {
        if (path == null) {
            throw new IllegalArgumentException("null path"); //$NON-NLS-1$
        } else if (path instanceof IPath) {
            IPath p = (IPath)path;
            fSegments = new PathSegment[p.pathLength()];
            // The segments are copied from leaf to root, because an IPath here is only reached
            // through leafSegment and parentPath.
            for (int i = fSegments.length - 1; i >= 0; i--) {
                fSegments[i] = p.leafSegment();
                p = p.parentPath();
            }
        } else {
            // A plain Iterable is first copied into a list so it can be turned into an array.
            @SuppressWarnings("unchecked")
            Collection<? extends PathSegment> c = (path instanceof Collection<?>) ? (Collection<? extends PathSegment>)path
                    : SncCollections
                            .arrayList(path);
            fSegments = c.toArray(SEGMENT_ARRAY);
        }
    }

    /*
     * Creates a path using the given segment array, which must not contain null
     */
    private Path(PathSegment[] segments) throws InvalidPathException {
        for (PathSegment s : segments) {
            if (s == null) {
                throw new InvalidPathException("null segment"); //$NON-NLS-1$
            }
        }
        // The array is kept as given, not copied, so callers must not change it afterwards. Every
        // public entry that reaches here passes a fresh array or one owned by the caller of
        // forSegments.
        fSegments = segments;
    }

    /*
     * Creates a path from strictly parsed segment names
     */
    private Path(CharSequence[] segmentNames) throws InvalidPathException {
        int len = segmentNames.length;
        PathSegment[] segments = new PathSegment[len];
        for (int i = 0; i < len; i++) {
            // Names are parsed strictly, one segment per name. No name is split on separators
            // here.
            segments[i] = PathSegment.segmentFor(segmentNames[i], true);
        }
        fSegments = segments;
    }

    @Override
    public boolean isDynamic() {
        return false;
    }

    @Override
    public PathSegment rootSegment() {
        return fSegments.length == 0 ? null : fSegments[0];
    }

    @Override
    public String rootSegmentName() {
        return fSegments.length == 0 ? null : fSegments[0].segmentName();
    }

    @Override
    public PathSegment leafSegment() {
        return fSegments.length == 0 ? null : fSegments[fSegments.length - 1];
    }

    @Override
    public String leafSegmentName() {
        return fSegments.length == 0 ? null : fSegments[fSegments.length - 1].segmentName();
    }

    @Override
    public IPath removeRoot(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("count: " + count); //$NON-NLS-1$
        }
        // A count past the length gives null, and an exact count gives EMPTY_PATH. For example,
        // removing 1 from [a, b, c] gives [b, c].
        return fSegments.length < count ? null
                : count == 0 ? this
                        : fSegments.length == count ? EMPTY_PATH
                                : new Path(Arrays.copyOfRange(fSegments, count, fSegments.length));
    }

    @Override
    public PathSegment[] getSegments() {
        // This returns a copy so the internal array never escapes. iterator() wraps the array in a
        // list view whose remove() is unsupported.
        return fSegments.clone();
    }

    @Override
    public String[] getSegmentNames() {
        PathSegment[] segments = fSegments;
        if (segments.length == 0) {
            return STRING_ARRAY;
        }
        String[] names = new String[segments.length];
        for (int i = 0; i < segments.length; i++) {
            names[i] = segments[i].segmentName();
        }
        return names;
    }

    @Override
    public IPath parentPath(int count) {
        Path path;
        // A path of length n has no parent at count n or more, so the parent of a one-segment path
        // is null, not EMPTY_PATH. A negative count pads the copy with nulls, which the
        // constructor rejects.
        if (fSegments.length <= count) {
            path = null;
        } else if (count == 1) {
            if (fParentPath != null) {
                path = fParentPath;
            } else {
                // Only the immediate parent is cached. Other counts build a new path on each call.
                this.fParentPath = path = new Path(Arrays.copyOf(fSegments, fSegments.length - 1));
            }
        } else {
            path = new Path(Arrays.copyOf(fSegments, fSegments.length - count));
        }
        return path;
    }

    @Override
    public IPath childPath(CharSequence relativeChildPath) {
        // The string is parsed as node path syntax.
        return childPath(forPath(relativeChildPath));
    }

    @Override
    public IPath childPath(IPath relativeChildPath) {
        // The argument's iterator must yield exactly pathLength() segments. Fewer leave a null
        // slot that the constructor rejects, and more overflow the array.
        PathSegment[] segments = Arrays.copyOf(fSegments, fSegments.length + relativeChildPath.pathLength());
        int i = fSegments.length;
        for (PathSegment segment : relativeChildPath) {
            segments[i++] = segment;
        }
        return new Path(segments);
    }

    @Override
    public IPath commonPath(IPath path) {
        int count = getCountOfCommonSegments(path);
        // When one path is a prefix of the other, that path instance itself is returned, not a
        // copy. No shared first segment gives null.
        return count == 0 ? null
                : count == fSegments.length ? this : count == path.pathLength() ? path
                        : new Path(Arrays.copyOf(fSegments, count));
    }

    @Override
    public IPath relativePathFrom(IPath ancestorPath) {
        int len;
        if (ancestorPath == null || (len = ancestorPath.pathLength()) > fSegments.length) {
            return null;
        } else if (isSameOrDescendantOf(ancestorPath)) {
            // For example, [a, b, c] relative to [a] is [b, c]. Relative to itself it is
            // EMPTY_PATH.
            return len == fSegments.length ? EMPTY_PATH
                    : new Path(Arrays.copyOfRange(fSegments, len, fSegments.length));
        }
        return null;
    }

    @Override
    public int pathLength() {
        return fSegments.length;
    }

    @Override
    public Iterator<PathSegment> iterator() {
        return Arrays.asList(fSegments).iterator();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof IPath)) {
            return false;
        } else if (o.getClass() == getClass()) {
            return Arrays.equals(fSegments, ((Path)o).fSegments);
        } else {
            IPath p = (IPath)o;
            if (fSegments.length != p.pathLength()) {
                return false;
            }
            for (int i = fSegments.length; --i >= 0;) {
                if (!fSegments[i].equals(p.leafSegment())) {
                    return false;
                }
                p = p.parentPath();
            }
            return true;
        }
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fSegments);
    }

    /**
     * Returns the node path representation of this path.
     *
     * @return the path
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        for (PathSegment segment : fSegments) {
            // No '.' is written at the start or before an INDEX segment. For example, segments a,
            // index, b give "a", then the index name, then ".b".
            if (sb.length() > 0 && segment.segmentKind() != PathSegment.SegmentKind.INDEX) {
                sb.append('.');
            }
            sb.append(segment.segmentName());
        }
        return sb.toString();
    }

    private int getCountOfCommonSegments(IPath path) {
        int count;
        if (path == null || fSegments.length == 0 || path.pathLength() == 0) {
            count = 0;
        } else {
            count = 0;
            // This stops at the first mismatch or once every segment of this path has matched. For
            // example, [a, b] against [a, b, c] gives 2.
            for (PathSegment segment : path) {
                if (!fSegments[count].equals(segment)) {
                    break;
                }
                if (++count >= fSegments.length) {
                    break;
                }
            }
        }
        return count;
    }

}
