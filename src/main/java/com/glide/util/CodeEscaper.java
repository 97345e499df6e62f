package com.glide.util;

import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 *  The CodeEscaper helper class escapes HTML in a given String, leaving
 *  content between [code] and [/code] tags unescaped when allowed by the
 *  glide.ui.security.allow_codetag property.
 */
class CodeEscaper implements IProperties {

    private final static GlideProperty fAllowCode = new GlideProperty(
            "glide.ui.security.allow_codetag", true);
    private final static GlideProperty fAllowDeepHtmlValidation = new GlideProperty(
            "glide.ui.allow_deep_html_validation", false);
    private final static GlideProperty fAllowCodeTagScript = new GlideProperty(
            "glide.ui.security.codetag.allow_script", false);

    private static final char[] CODE_START;
    private static final char[] CODE_END;
    private static final Pattern fPatternBR = Pattern.compile("&lt;br/&gt;");
    private static final Pattern fPatternHTML = Pattern.compile("&lt;html&gt;|html&gt;|&lt;html|&lt;/html&gt;|/html&gt;|&lt;/html");
    private static final Pattern fPatternBODY = Pattern.compile("&lt;body&gt;|&lt;body|&lt;/body&gt;|/body&gt;|&lt;/body");
    private static final Pattern fPatternNL = Pattern.compile("\n");

    private IFastResolver fEscapeResolver;

    static {
        CODE_START = "[code]".toCharArray();
        CODE_END = "[/code]".toCharArray();
    }

    CodeEscaper(final IFastResolver escapeResolver) {
        fEscapeResolver = escapeResolver;
    }

    // returns escaped html value when compatibility is not needed
    String getHTMLValue(final String value) {
        // performance improvement when escaper is set
        if (fEscapeResolver != null) {
            final String s = fEscapeResolver.get(value);
            if (s != null)
                return s;
        }

        String s = escapeCodedText(value);
        
        final Document htmlDocument = Jsoup.parse(s);
        htmlDocument.outputSettings(new Document.OutputSettings().prettyPrint(false));
        
        /**
         *  Remove comments from fieldvalue
         */  
        removeComments(htmlDocument);
        
        Elements htmlElement = htmlDocument.select("html,body,head,meta");
        
        for (Element e : htmlElement) {
            e.unwrap();
        }
        
        s = htmlDocument.html();

        // restore escaped line breaks
        s = fPatternBR.matcher(s).replaceAll("<br/>");
        if (fEscapeResolver != null)
            fEscapeResolver.put(value, s);

        return s;
    }

    /**
     *  This method is used to remove tags comments from html fieldvalues
     */ 
    private void removeComments(final Node node) {
        for (int i = 0; i < node.childNodes().size();) {
            final Node child = node.childNode(i);
            final String nodeName = child.nodeName();
            if (nodeName.equals("#comment"))
                child.remove();
            else {
                removeComments(child);
                i++;
            }
        }
    }

    // escapes the value and, if deep validation is enabled and the result is not
    // valid HTML, escapes it fully and prefixes it with locMsg
    String getHTMLValue(final String value, final String locMsg) {
        // performance improvement when escaper is set
        if (fEscapeResolver != null) {
            final String s = fEscapeResolver.get(value);
            if (s != null)
                return s;
        }
        String s = escapeCodedText(value);

        if (fAllowDeepHtmlValidation.isTrue() && !XMLUtil.isValidHTML(s)) {
            s = StringUtil.escapeHTML(s);

            // We don't need html, body in output so remove them from string
            if (s.contains("body") || s.contains("html")) {
                s = fPatternHTML.matcher(s).replaceAll("");
                s = fPatternBODY.matcher(s).replaceAll("");
            }

            s = ("<b>(" + locMsg + ")</b><br/>").concat(s);
        }

        // restore escaped line breaks
        s = fPatternBR.matcher(s).replaceAll("<br/>");
        if (fEscapeResolver != null)
            fEscapeResolver.put(value, s);
        return s;
    }

    /**
     * Perform escaping of the given string, escaping HTML outside of
     * [code]/[/code] blocks. Content inside code blocks is kept unescaped
     * when the property allowing code tags is set.
     * 
     * @param value
     *            The string to escape
     * @return The resulting escaped HTML.
     */
    private String escapeCodedText(final String value) {
        final char[] cv = value.toCharArray();

        final StringBuffer sb = new StringBuffer((int) (value.length() * 1.2));

        int startMatch = 0;
        int endMatch = 0;

        // how many start tags we've seen without matching (depth of the doc)
        int startCount = 0;

        char c;
        for (int i = 0; i < cv.length; i++) {
            c = cv[i];
            boolean opChar = false; // Is this char part of an opening or
            // closing sequence?

            if (CODE_START[startMatch] == c) {
                startMatch++;
                // Add to the start count if you see a new code block element
                if (startMatch == CODE_START.length) {
                    startCount++;
                    startMatch = 0;
                }
                opChar = true;
            }

            if (startCount > 0) {
                if (CODE_END[endMatch] == c) {
                    endMatch++;
                    if (endMatch == CODE_END.length) {
                        startCount--; // Back out a level
                        endMatch = 0;
                    } else if (endMatch > 1) {
                        // We had a start tag, but it wasn't a full code tag and now it fails the
                        // code end test (eg: "[c21]") reset the start tag
                        startMatch = 0;
                    }
                    opChar = true;
                }
            }

            // Only do all this stuff if the character isn't part of an
            // open/close sequence
            if (!opChar) {
                // pending start chars that weren't really part of a tag
                if (startMatch > 0) {
                    for (int j = 0; j < startMatch; j++) {
                        sb.append(CODE_START[j]);
                    }
                }

                // pending end chars that weren't really part of a tag
                // (only check for > 1 to ignore any single "[" that may have
                // been mistaken for part of an opening code tag)
                if (endMatch > 1) {
                    for (int j = 0; j < endMatch; j++) {
                        sb.append(CODE_END[j]);
                    }
                }
                // reset matches here since we dumped them into the block
                endMatch = 0;
                startMatch = 0;

                /**
                 * Escape unless code tags are allowed and this character is
                 * inside a code block
                 */
                if (!fAllowCode.isTrue() || startCount == 0) {
                    escapeReplaceChar(sb, c);
                } else if (c != '\n') { // Don't append eol characters when they are within code tags
                    sb.append(c);
                }
            }
        }

        // pending start/end chars left over at the end of the input
        for (int j = 0; j < startMatch; j++)
            sb.append(CODE_START[j]);
        for (int j = 0; endMatch > 1 && j < endMatch; j++)
            sb.append(CODE_END[j]);

        final String result = sb.toString();
        return fAllowCodeTagScript.isFalse() ? SecurityUtils.escapeScriptIfDetected(result) : result;
    }

    /**
     * Appends the escaped form of c to sb.
     * 
     * @param sb
     * @param c
     * @return true if c was a tab replaced by a space
     */
    private boolean escapeReplaceChar(final StringBuffer sb, final char c) {
        boolean wasReplaced = true;

        switch (c) {
        case '\t':
            sb.append(' ');
            break;
        default:
            wasReplaced = false;
            StringUtil.escapeChar(sb, c);
            break;
        }
        return wasReplaced;
    }

    /**
     * just do html escaping and eol conversion
     * 
     * @param value
     * @return
     */
    String simpleEscape(final String value) {

        String s = StringUtil.escapeHTML(value);

        if (s != value)
            // restore escaped line breaks
            s = fPatternBR.matcher(s).replaceAll("<br/>");

        s = fPatternNL.matcher(s).replaceAll("<br/>");

        if (fEscapeResolver != null)
            fEscapeResolver.put(value, s);

        return s;
    }

}
