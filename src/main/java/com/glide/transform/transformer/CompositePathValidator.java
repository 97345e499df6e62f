package com.glide.transform.transformer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Services for consuming paths of the Indexed data model (IDM).
 * Paths in this datamodel may have "indices" of the form
 * [n] or something more general such as [0,1-4,6] or
 * [1-4,6, *] where the indices specify lists, ranges, unbounded
 * intervals, etc.
 *
 * This class allows for indices of the form 0, 0-3,
 * 0,1-5,9. 0-, -10, [ *,1] and combinations of these
 */
public class CompositePathValidator {

	/**
	 * Each form pattern is applied with matches(), so it must cover a whole trimmed piece; the
	 * forms are disjoint, so their test order in interpret does not matter.
	 */
	static String singleFormRegex = "([\\d]+)";
	static String rangeFormRegex = "([\\d]+)-([\\d]+)";
	static String unboundedLowFormRegex = "-([\\d]+)";
	static String unboundedHighFormRegex = "([\\d]+)-";
	static String wildCardFormRegex = "\\*";

	/**
	 * Group 1 is the alphanumeric segment name, group 2 everything between the first '[' and the
	 * final ']': "d[0,2-4]" gives "d" and "0,2-4".
	 */
	static String generalIndexRegex = "([\\p{Alnum}]+)\\[(.+)\\]";
	/**
	 * Group 1 runs through the last '[' and group 3 starts at the ']' after it; expandPath
	 * rewrites only group 2. In paths accepted by isPathListValid no bracket follows the first
	 * index term.
	 */
	static String generalPathRegex = "(.+\\[)(.+)(\\].*)";

	static Pattern singlePattern = Pattern.compile(singleFormRegex);
	static Pattern rangePattern = Pattern.compile(rangeFormRegex);
	static Pattern unboundedLowPattern = Pattern.compile(unboundedLowFormRegex);
	static Pattern unboundedHighPattern = Pattern.compile(unboundedHighFormRegex);
	static Pattern wildCardPattern = Pattern.compile(wildCardFormRegex);
	static Pattern generalIndexPattern = Pattern.compile(generalIndexRegex);
	static Pattern generalPathPattern = Pattern.compile(generalPathRegex);

	/**
	 * Always escaped with a backslash before going to String.split, which takes a regex.
	 */
	static String segmentSplitter = ".";
	static String indexStarter = "[";
	/**
	 * The leading greedy ".*" picks the last single-number bracket: "a[2].b[7]" yields 7, "a[1-3]"
	 * yields -1.
	 */
	static String indexRegex = ".*\\[(\\d+)\\].*";
	static Pattern indexPattern = Pattern.compile(indexRegex);
	/**
	 * Needs digits then '-' or ',' right after '[': "a[3-7]" and "a[3,9]" give 3, while "a[5]" and
	 * "a[-4]" give -1.
	 */
	static String lowerBoundRegex = ".*\\[(\\d+)[-,].*\\].*";
	static Pattern lowerBoundPattern = Pattern.compile(lowerBoundRegex);

	/**
	 * The first list index must be all indexed "at the same place"
	 * For instance, "a[15-20].b.c" and "a[22-24]" represent
	 * a valid list of paths.  However, "a[1].b.c[2].d" and
	 * "a.b.c[2].d" do not.  More generally, given two paths,
	 * starting at the beginning, each segment must match exactly
	 * until the first index term, and no further index terms
	 * may follow it.
	 * 
	 * @param paths a list of paths
	 * @return whether or not each path includes the first index at the correct place
	 */
	static boolean isPathListValid(List<String> paths) {
		// An empty list is invalid, not vacuously valid.
		if (paths.size() == 0)
			return false;
		String firstPath = paths.get(0);
		// Split the path at the period delimiter
		String[] segments = firstPath.split("\\" + segmentSplitter);
		// We take the first pathSegment that contains an index and find the
		// index of the segment.
		List<Object> firstIndexSegmentInfo = extractFirstIndexSegment(firstPath);
		if (firstIndexSegmentInfo == null)
			return false;
		// This is the full path up to the first index term.
		List<String> beforeSegments = new ArrayList<String>();
		// The segments before the index term are copied from the first path, and every other path
		// must repeat them.
		for (int i = 0; i < (int) firstIndexSegmentInfo.get(0); i++) {
			beforeSegments.add(segments[i]);
		}
		// Element 1 already ends in an escaped '[', so "a.b[1-3].c" gives the prefix
		// "a\.b\[[\*0-9,-]+\]": only digits, '*', ',' and '-' are allowed inside, with no spaces.
		beforeSegments.add((String) firstIndexSegmentInfo.get(1));
		// Finally we join them with the escaped period delimiter.
		String validPathStart = String.join("\\" + segmentSplitter, beforeSegments) + "[\\*0-9,-]+\\]";

		// Construct the regex to check each path.
		Pattern validPathPattern = Pattern.compile(validPathStart
				+ String.format("[[%s][[[\\p{Alnum}]+]&&[^\\[\\]]]]*", "\\" + segmentSplitter));

		// The tail allows only dots and alphanumerics, so a second index term fails the match; the
		// first mismatch ends the check.
		for (String path: paths) {
			if (!validPathPattern.matcher(path).matches()) {
				System.err.println("One or more paths do not index (first) at the same segment");
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether the path is a valid (or at least possible) composite path
	 * from the IDM.
	 */
	static boolean isPathValid(String path) {
		List<String> paths = new ArrayList<String>();
		paths.add(path);
		return isPathListValid(paths);
	}

	/**
	 * Verifies that the combined index expressions of the paths have no
	 * overlap and contain the integers between first and last, inclusive.
	 */
	static boolean isPathListIntegral(List<String> paths, int first, int last) {
		// Error case 
		if (first > last) {
			System.err.println("integral range: low bound is larger than high bound");
			return false;
		}
		// An empty list covers no range and returns false.
		if (paths.size() == 0)
			return false;

		// One IntegerBounds gathers every path's expression, so overlaps between different paths
		// are caught, not just those within one path.
		IntegerBounds integerBounds = new IntegerBounds();
		// Extract the first segment (the full text) with an index expression.
		List<Object> firstIndexSegmentInfo = extractFirstIndexSegment(paths.get(0));
		// The first path must hold an index term, so check with isPathListValid first; the segment
		// position taken from it is reused for every path.
		for (String path: paths) {
			// Retrieve the text of the indexed segment
			String indexSegment = path.split("\\" + segmentSplitter)[(int) firstIndexSegmentInfo.get(0)];
			// Extract the subexpression of the Indexing expression (careful
			// with the parentheses)
			Matcher generalIndexMatcher = generalIndexPattern.matcher(indexSegment);
			generalIndexMatcher.matches(); // Needed before group() can be read
			String indexExpression = generalIndexMatcher.group(2);
			// Aggregate the Index expression (which will be added to an empty one).
			interpret(indexExpression, integerBounds);
		}
		// Both tests must pass: no overlap recorded, and every integer from first to last covered.
		return !integerBounds.overlapError && integerBounds.containsRange(first, last);
	}

	/**
	 * Given a path and some large number, expands the path's Indexed expression
	 * into a sequence of path, each with a single index.  For instance,
	 * "a.b.c.d[0,2-4,6]" expands to a list of five paths
	 * "a.b.c.d[0]", "a.b.c.d[2]", "a.b.c.d[3]", "a.b.c.d[4]", "a.b.c.d[6]" if the
	 * large number is 10.
	 */
	static List<String> expandPath(String path, int maxIndex) {
		Matcher matcher = generalPathPattern.matcher(path);
		// A path without brackets yields null, not an empty list.
		if (!matcher.matches()) {
			System.err.println("expandPath: Invalid path");
			return null;
		}
		List<Object> firstIndexSegmentInfo = extractFirstIndexSegment(path);
		IntegerBounds integerBounds = new IntegerBounds();
		// Extract the subexpression of the Indexing expression (careful with
		// the parentheses)
		String indexExpression = (String) firstIndexSegmentInfo.get(2);

		// The numbers come from the first index segment, and the text around them from
		// generalPathPattern.
		interpret(indexExpression, integerBounds);
		List<String> expandedPaths = new ArrayList<String>();
		for (int index: integerBounds.getIndividualIndices(maxIndex)) {
			// Only the bracket contents change: "a.b[1-2].c" becomes "a.b[1].c" and "a.b[2].c".
			StringBuilder singleIndexPath = new StringBuilder(matcher.group(1));
			singleIndexPath.append(index).append(matcher.group(3));
			expandedPaths.add(singleIndexPath.toString());
		}
		return expandedPaths;
	}

	/**
	 * This assumes the given path is a valid IDM path and returns the
	 * last single integer index in [ ] brackets parsed as an integer
	 * or -1 if there is none.
	 */
	static int indexFrom(String path) {
		Matcher indexMatcher = indexPattern.matcher(path);
		if (indexMatcher.matches()) {
			// Digits beyond int range make Integer.valueOf throw NumberFormatException.
			return Integer.valueOf(indexMatcher.group(1));
		}
		return -1;
	}

	/**
	 * This assumes the given path is a valid IDM path and returns the
	 * lower bound of the last bracketed list or range expression
	 * or -1 if there is none.
	 */
	static int lowerBoundFrom(String path) {
		Matcher lowerBoundMatcher = lowerBoundPattern.matcher(path);
		if (lowerBoundMatcher.matches()) {
			return Integer.valueOf(lowerBoundMatcher.group(1));
		}
		return -1;
	}

	/**
	 * A helper method to extract the first index segment from the path.
	 * It returns null if no segment has an index.
	 */
	private static List<Object> extractFirstIndexSegment(String path) {
		// The result holds the segment position, the name followed by an escaped '[' for regex
		// use, and the bracket contents: "x.y[0-2].z" gives [1, "y\[", "0-2"].
		String[] segments = path.split("\\" + segmentSplitter);
		for (int firstIndexSegment = 0; firstIndexSegment < segments.length; firstIndexSegment++) {
			Matcher generalIndexMatcher = generalIndexPattern.matcher(segments[firstIndexSegment]);
			if (generalIndexMatcher.matches()) {
				// Segment position, segment name with escaped bracket, index expression
				List<Object> result = new ArrayList<Object>();
				result.add(firstIndexSegment);
				result.add(generalIndexMatcher.group(1) + String.format("\\%s", indexStarter));
				result.add(generalIndexMatcher.group(2));
				return result;
			}
		}
		System.err.println("No indexes in path");
		return null;
	}

	/**
	 * This takes an IDM subexpression, for instance "3", "4,6", "3-7,9-",
	 * "0,-2",
	 * and interprets it.
	 */
	static IntegerBounds interpret(String indexExpression, IntegerBounds existingBounds) {
		// Each comma-separated piece adds to existingBounds, which the caller may already have
		// filled.
		String[] subExpressions = indexExpression.split(",");
		// At this point each subExpression is of the form "d*", "-d*",
		// "d*-", "d*-d*" or "*"
		for (String subExpression: subExpressions) {

			// Trimming lets "1, 3-5" parse, though isPathListValid rejects spaces inside brackets.
			subExpression = subExpression.trim();

			// the pattern will be one of these forms:
			// Integer
			Matcher singleMatcher = singlePattern.matcher(subExpression);
			// integer dash integer
			Matcher rangeMatcher = rangePattern.matcher(subExpression);
			// dash integer
			Matcher unboundedLowMatcher = unboundedLowPattern.matcher(subExpression);
			// integer dash
			Matcher unboundedHighMatcher = unboundedHighPattern.matcher(subExpression);
			// wild card
			Matcher wildCardMatcher = wildCardPattern.matcher(subExpression);

			if (wildCardMatcher.matches()) {
				// '*' is recorded exactly as if "-0,1-" were given.
				existingBounds.setUnboundedLowEnd(0);
				existingBounds.setUnboundedHighEnd(1);
			} else if (unboundedLowMatcher.matches()) { // -d
				existingBounds.setUnboundedLowEnd(Integer.parseInt(unboundedLowMatcher.group(1)));
			} else if (unboundedHighMatcher.matches()) { // d-
				existingBounds.setUnboundedHighEnd(Integer.parseInt(unboundedHighMatcher.group(1)));
			} else if (singleMatcher.matches()) { // d
				existingBounds.withAdditionalIndex(Integer.parseInt(singleMatcher.group(1)));
			} else if (rangeMatcher.matches()) { // d-d
				existingBounds.withAdditionalIndexRange(Integer.parseInt(rangeMatcher.group(1)),
						Integer.parseInt(rangeMatcher.group(2)));
			} else {
				// A piece that fits no form is reported and skipped, and the other pieces still
				// count.
				System.err.println("Invalid sub-Index expression:" + subExpression);
			}
		}
		return existingBounds;
	}

}
