package com.glide.util;

import com.glide.script.api.GlideScriptable;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * Utility class for email operations.
 *
 *
 */
@GlideScriptable(name = "GlideEmailUtil")
public class EmailUtil implements ICharsetConstants {
    /**
     * If defined, decides whether html tags are stripped from outbound plain text
     */
    protected static final String GLIDE_EMAIL_TEXT_PLAIN_STRIP_XHTML = "glide.email.text_plain.strip_xhtml";


    /**
     * Regex used to split the local part of an email address into name parts.
     */
    public static GlideProperty fNameSplit = new GlideProperty("glide.email.name_split", "\\.");
    private final static int MEGABYTE = 1024 * 1024;
    private final static int DEFAULT_BODY_BYTES_LIMIT = 1 * MEGABYTE;
    public static final String COM_GLIDE_EMAIL_MAX_BODY_BYTES = "com.glide.email.max_body_bytes";   //Inbound limit used if the inbound chars limit is not set
    public static final String GLIDE_EMAIL_INBOUND_MAX_BODY_CHARS = "glide.email.inbound.max_body_chars";    //Inbound limit
    public static final String GLIDE_EMAIL_OUTBOUND_MAX_BODY_BYTES = "glide.email.outbound.max_body_bytes";  //Outbound limit used if the outbound chars limit is not set
    public static final String GLIDE_EMAIL_OUTBOUND_MAX_BODY_CHARS = "glide.email.outbound.max_body_chars";  //Preferred outbound limit
    /**
     * Outbound limits subtract this: 256 bytes, i.e. 128 chars.
     */
    public static final int GLIDE_EMAIL_WATERMARK_PADDING = 256;    //Number of bytes to remove to account for the size of the watermark
    public static final int GLIDE_EMAIL_WATERMARK_PADDING_CHARS = GLIDE_EMAIL_WATERMARK_PADDING / 2;   //Number of chars to remove to account for the size of the watermark
    /**
     * Half the byte default at two bytes per char: 524,288 chars.
     */
    private final static int DEFAULT_BODY_CHARS_LIMIT = 1 * MEGABYTE / 2;


    private static final List<Pattern> fEndTagPatterns = Lists.newArrayList();
    static {
        fEndTagPatterns.add(compileEndTagPattern("p"));
        fEndTagPatterns.add(compileEndTagPattern("div"));
        fEndTagPatterns.add(compileEndTagPattern("tr"));
        fEndTagPatterns.add(compileEndTagPattern("li"));
        fEndTagPatterns.add(compileEndTagPattern("h\\d"));  //Heading tags
    }
    /**
     * Matches <br>, <br/> and <br /> in any case.
     */
    private static final Pattern fBreakPattern = Pattern.compile("<br\\s*/?>", Pattern.CASE_INSENSITIVE);

    private static Pattern compileEndTagPattern(String nameRe) {
        // Allows whitespace before ">", e.g. "</p >" or "</H2>".
        String tagRe = "</" + nameRe + "\\s*>";
        return Pattern.compile(tagRe, Pattern.CASE_INSENSITIVE);
    }

    // Turn <br> into \n
    private static String prepBreakTag(String htmlText) {
        Matcher m;
        m = fBreakPattern.matcher(htmlText);
        return m.replaceAll("\n");
    }

    //Make sure that the added newlines are actually separate from the tags for any more complicated pattern matchers that might come later
    private static String prepEndTags(String htmlText) {
        String result = htmlText;
        for (Pattern endTag : fEndTagPatterns) {
            // "$0" keeps the matched tag, so "</p>" becomes "</p>\n" and the line break survives
            // tag removal.
            result = endTag.matcher(result).replaceAll("$0\n");
        }
        return result;
    }

    /**
     * Takes an email address and splits it into first last userid and domain
     */
    public static class Name {
        private String fLastName = "";

        private String fFirstName = "";

        private String fDomain = "";

        public Name(String emailAddress) {
            if (StringUtil.nil(emailAddress))
                return;
            String[] parts = emailAddress.split("@");
            String names = parts[0];
            // The domain is the text between the first "@" and any second one.
            fDomain = parts.length > 1 ? parts[1] : "";

            ArrayList name = splitName(names);

            if (name.size() == 0) {
                Log.error("Name has no length.");
                return;
            }

            // Just first last format is assumed.
            if (name.size() == 2) {
                fFirstName = StringUtil.toUpperFirst((String) name.get(0));
                fLastName = StringUtil.toUpperFirst((String) name.get(1));
            }
            // If there's only one, then it's the last name.
            else if (name.size() == 1) {
                fLastName = StringUtil.toUpperFirst((String) name.get(0));
            } else {

                fFirstName = StringUtil.toUpperFirst((String) name.get(0));
                String long_last_name = "";
                // Otherwise, everything past the first word is a last name.
                for (int i = 1; name.size() > i; i++) {
                    long_last_name += StringUtil.toUpperFirst((String) name.get(i));
                    // Poor man's implode
                    if ((name.size() - 1) > i)
                        long_last_name += " ";
                }
                fLastName = long_last_name;
            }
        }

        /**
         * Get the split regex and split the name.
         */
        private ArrayList splitName(String names) {
            String nameSplit = fNameSplit.getValue();

            // A bare "." or an empty property value falls back to the escaped dot "\\.".
            if (nameSplit.equals(".") || StringUtil.nil(nameSplit))
                nameSplit = "\\.";

            // split the names.
            ArrayList list = StringUtil.split(names, nameSplit);

            // Now check to make sure we don't have any blanks in there.
            ArrayList name = new ArrayList();
            // Blank pieces, as from "john..smith", are dropped so they never become names.
            for (int i = 0; i < list.size(); i++) {
                if (!StringUtil.nil((String) list.get(i)))
                    name.add(list.get(i));
            }
            return name;
        }

        public String getDomain() {
            return fDomain;
        }

        public String getFirstName() {
            return fFirstName;
        }

        public String getLastName() {
            return fLastName;
        }

        public String getUserId() {
            // Joins first and last with a dot. With no first name, the user id is the last name
            // alone.
            if (fFirstName.length() > 0)
                return fFirstName.toLowerCase() + "." + fLastName.toLowerCase();
            else
                return fLastName.toLowerCase();
        }
    }

    /**
     * Reads the stream using the charset of the content type and returns its
     * text, optionally with the HTML stripped out.
     */
    public String getTextPlain(InputStream is, String contentType, boolean stripHTML) throws IOException, javax.mail.internet.ParseException {
        //get the charset name from the content type
        ContentType cType = new ContentType(contentType);
        String charSetName = cType.getParameter("charset");
        BufferedReader reader = getBufferedReader(is, charSetName);
        return getTextPlainInbound(reader, stripHTML);
    }

    private BufferedReader getBufferedReader(InputStream is, String charSetName) throws UnsupportedEncodingException {
        //ISO-8859-1 is read as WINDOWS-1252
        if (StringUtil.nil(charSetName)) {
            // Without a charset parameter, the platform default charset is used.
            return new BufferedReader(new InputStreamReader(is));
        }
        else if (charSetName.endsWith("8859-1")) {
            charSetName = "WINDOWS-1252";
        }
        // An unknown charset name throws UnsupportedEncodingException.
        return new BufferedReader(new InputStreamReader(is, charSetName));
    }

    private String getTextPlainInbound(BufferedReader reader, boolean stripHTML) throws IOException {
        BoundedStringBuilder boundedSb = new BoundedStringBuilder(getMaxInboundBodySize());
        String thisLine = null;
        while ((thisLine = reader.readLine()) != null) {
            // Stops at the first refused append, so reading ends once the inbound limit is
            // reached. Every kept line ends in "\n".
            if (!boundedSb.append(thisLine) || !boundedSb.append("\n")) {
                break;
            }
        }

        String msgString = boundedSb.trimStringBuilder();
        return getTextPlain(msgString, stripHTML);
    }

    /**
     * Returns the text plain of an outbound message. If the strip xhtml property is defined,
     * it decides whether the HTML is stripped.
     */
    @GlideScriptable
    public String getTextPlainOutbound(String msgString, boolean stripHTML) {
        // A defined strip_xhtml property overrides the caller's flag. Otherwise the flag is used
        // as given.
        stripHTML = GlideProperties.getBoolean(GLIDE_EMAIL_TEXT_PLAIN_STRIP_XHTML, stripHTML);
        return getTextPlain(msgString, stripHTML);
    }

    /**
     * Returns the text plain of an inbound message.
     *
     * The default implementation is to rely on the original message string.
     */
    public String getTextPlainInbound(String msgString, boolean stripHTML) {
        return getTextPlain(msgString, stripHTML);
    }

    /**
     * With stripHTML false, the text is returned unchanged.
     */
    public static String getTextPlain(String msgString, boolean stripHTML) {
        if (stripHTML) {

            // We look for the style tag and wipe out anything inside of the
            // style
            msgString = msgString.replaceAll("(?s)<style>.*?</style>", "<style></style>");
            // Only bare, all-lowercase or all-uppercase style tags without attributes are matched.
            msgString = msgString.replaceAll("(?s)<STYLE>.*?</STYLE>", "<STYLE></STYLE>");
            // Breaks and end tags become newlines before RemoveHTMLReader drops the tags, so block
            // boundaries stay as line breaks.
            msgString = prepBreakTag(msgString);
            msgString = prepEndTags(msgString);

            // Now the string reader used for the parser
            StringReader sr = new StringReader(msgString);
            BufferedReader in = new BufferedReader(new RemoveHTMLReader(sr));
            StringBuffer sbuf = new StringBuffer();
            String line;
            try {
                while ((line = in.readLine()) != null) {
                    // Every line, including the last, ends with "\n".
                    sbuf.append(line + "\n");
                }
                in.close();
            } catch (java.io.IOException e) {
                Log.error(e);
            }
            msgString = sbuf.toString();
            // Runs after tag removal, so an escaped "&lt;b&gt;" survives as literal text instead
            // of being stripped as a tag.
            msgString = StringUtil.unEscapeHTML(msgString);
        }
        return msgString;
    }

    /**
     * Uses the chars limit when defined, otherwise half the byte limit, e.g. 1,048,576 bytes gives
     * 524,288 chars. Negative values become 0.
     */
    public static int getMaxInboundBodySize() {
        int bodyPropertyValue;
        if (GlideProperties.isDefined(GLIDE_EMAIL_INBOUND_MAX_BODY_CHARS)) {
            bodyPropertyValue = GlideProperties.getInt(GLIDE_EMAIL_INBOUND_MAX_BODY_CHARS, DEFAULT_BODY_CHARS_LIMIT);
        } else {
            bodyPropertyValue = Math.floorDiv(GlideProperties.getInt(COM_GLIDE_EMAIL_MAX_BODY_BYTES, DEFAULT_BODY_BYTES_LIMIT), 2);
        }
        return bodyPropertyValue >= 0 ? bodyPropertyValue : 0;
    }

    /**
     * Must pick the same property as getMaxInboundBodySize.
     */
    public static String getInboundLimitPropertyName() {
        if (GlideProperties.isDefined(GLIDE_EMAIL_INBOUND_MAX_BODY_CHARS)) {
            return GLIDE_EMAIL_INBOUND_MAX_BODY_CHARS;
        } else {
            return COM_GLIDE_EMAIL_MAX_BODY_BYTES;
        }

    }

    /**
     * Same fallback as inbound, minus 128 chars of watermark padding. The default gives 524,288 −
     * 128 = 524,160. Results below zero become 0.
     */
    public static int getMaxOutboundBodySize() {
        int bodyPropertyValue;
        if (GlideProperties.isDefined(GLIDE_EMAIL_OUTBOUND_MAX_BODY_CHARS)) {
            bodyPropertyValue = GlideProperties.getInt(GLIDE_EMAIL_OUTBOUND_MAX_BODY_CHARS, DEFAULT_BODY_CHARS_LIMIT);
        } else {
            bodyPropertyValue = Math.floorDiv(GlideProperties.getInt(GLIDE_EMAIL_OUTBOUND_MAX_BODY_BYTES, DEFAULT_BODY_BYTES_LIMIT), 2);
        }
        bodyPropertyValue = bodyPropertyValue - GLIDE_EMAIL_WATERMARK_PADDING_CHARS;    //Respect normal message body limit when watermark is added
        return bodyPropertyValue >= 0 ? bodyPropertyValue : 0;
    }

    /**
     * Must pick the same property as getMaxOutboundBodySize.
     */
    public static String getOutboundLimitPropertyName() {
        if (GlideProperties.isDefined(GLIDE_EMAIL_OUTBOUND_MAX_BODY_CHARS)) {
            return GLIDE_EMAIL_OUTBOUND_MAX_BODY_CHARS;
        } else {
            return GLIDE_EMAIL_OUTBOUND_MAX_BODY_BYTES;
        }
    }

}
