/*
 * Turns a compact match string into a regex with one capture group per character, and rewrites the
 * replace string so each '#' and '@' points at the matching group. Both are then applied to a
 * result whose value must match in full. evaluate0 builds the pattern, the rewritten replace
 * string and a cached StandardReplacer on its first call. transformMatch must run before
 * transformReplace, because it fills the two position queues that transformReplace then drains. On
 * a match, every group from group 0 on goes to the replacer, and the replacer's output becomes the
 * new value.
 */
package com.glide.transform.adapter;

import com.glide.transform.ConverterResult;
import com.glide.transform.adapter.exceptions.InvalidEscapeCharacterException;
import com.glide.transform.adapter.exceptions.InvalidReplaceReferenceException;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;

public class FormatAdapterRule extends AdapterRule {
  
  private static final UnEscaper UNESCAPER = new UnEscaper(new String[][] {{"@", "\\@"}, {"#", "\\#"}, {".", "\\."}});
  
  private final AdapterRuleType fAdapterRuleType = AdapterRuleType.FORMAT;
  
  private final String fMatch;
  private final String fReplace;
  private transient volatile Pattern fMatchPattern;
  private transient String fTransformedReplace;
  private transient StandardReplacer fStandardReplacer;
  /**
   * Group numbers for each '#' and '@' of the match, in order. transformReplace polls them, so
   * they are empty once the derived fields are built.
   */
  private transient Queue<Integer> fPoundGroupPositions;
  private transient Queue<Integer> fAmpersandGroupPositions;
  
  FormatAdapterRule() {
    this.fMatch = null;
    this.fReplace = null;
  }
  
  public FormatAdapterRule(String name, String match, String replace) {
    this(name, match, replace, null);
  }
  
  public FormatAdapterRule(String name, String match, String replace, String id) {
    super(id, name);
    this.fMatch = Validate.notNull(match, "Null match provided for format adapter rule: " + name, new Object[0]);
    // A null replace becomes the empty string, so transformReplace never sees null.
    this.fReplace = replace == null ? "" : replace;
  }
  
  
  public AdapterRuleType getRuleType() {
    return this.fAdapterRuleType;
  }
  
  public Map<String, String> getSerializableFields() {
    Map<String, String> fieldsMap = new LinkedHashMap();
    
    fieldsMap.put("adapterRuleType", this.fAdapterRuleType.toString());
    fieldsMap.put("match", this.fMatch);
    fieldsMap.put("replace", this.fReplace);
    return fieldsMap;
  }
  
  protected ConverterResult evaluate0(ConverterResult result) throws InvalidReplaceReferenceException, InvalidEscapeCharacterException {
    // When StringUtil.nil holds for the match, the result comes back unchanged and is not marked
    // matched.
    if (StringUtil.nil(this.fMatch)) { return result; }
    if (this.fMatchPattern == null) {
      Pattern matchPattern = Pattern.compile(transformMatch(this.fMatch));
      // Runs after transformMatch because that call creates and fills the queues this one drains;
      // before it, they are null.
      this.fTransformedReplace = transformReplace(this.fReplace);
      this.fStandardReplacer = new StandardReplacer(this.fTransformedReplace, Collections.emptyMap());
      // Set last, so a thread that sees the pattern also sees the replacer.
      this.fMatchPattern = matchPattern;
    }
    
    // The value is cast to String, so any other value type fails with ClassCastException.
    // matches() then needs the whole value to fit, not just a part of it.
    Matcher matcher = this.fMatchPattern.matcher((String)result.getValue());
    if (matcher.matches()) {
      List<String> groups = new ArrayList(matcher.groupCount());
      // Index k holds group k; for k of 1 or more, that is the text taken by match character k-1,
      // or an empty string for a group opened by a star or a single backslash.
      for (int i = 0; i <= matcher.groupCount(); i++) {
        groups.add(matcher.group(i));
      }
      result.setMatched(true);
      Map<String, ?> m = result.getParameters();
      // With no parameters the cached replacer is reused; otherwise a fresh one is built for each
      // call from the same rewritten replace string.
      result.setValue((m.isEmpty() ? this.fStandardReplacer : new StandardReplacer(this.fTransformedReplace, m)).replace(groups));
    } 
    return result;
  }
  
  // Builds a regex where '#' matches a digit group, '@' any-character group and other characters literal groups;
  // records the group numbers for later use by transformReplace.
  private String transformMatch(String matchString) throws InvalidEscapeCharacterException {
    // Each character opens exactly one group, so the character at index i owns group i+1, which is
    // what the queues record. For a match reading #*-@ after unescaping, '#' before '*' gives
    // (\d*), the star gives (), '-' gives a quoted literal group and '@' gives (.). The pound
    // queue then holds [1] and the ampersand queue [4].
    String match = UNESCAPER.unescape(matchString);
    StringBuilder regexBuilder = new StringBuilder(match.length() * 2);
    
    boolean lastCharIsBackSlash = false;
    
    this.fPoundGroupPositions = new LinkedList();
    this.fAmpersandGroupPositions = new LinkedList();
    
    for (int i = 0; i < match.length(); i++) {
      char character = match.charAt(i);
      // The star of a starred group (see appendGroup) is already in the regex; it opens only an
      // empty group, so the group numbers still follow the character positions.
      if (character == '*' && regexBuilder.length() > 1 && regexBuilder.charAt(regexBuilder.length() - 2) == '*'
          && regexBuilder.charAt(regexBuilder.length() - 1) == ')' && !lastCharIsBackSlash) {
        regexBuilder.append("()");
        continue;
      }
      switch (character) {
        case '\\':
          // This toggles the escape flag and, like a star, opens an empty group. A second backslash
          // in a row emits a regex-escaped backslash in its own group and clears the flag.
          regexBuilder.append((lastCharIsBackSlash = !lastCharIsBackSlash) ? "()" : "(\\\\)");
          break;
        case '@':
          // An escaped '@' becomes a literal group yet still takes a queue slot, so a match
          // reading \@ gives ()(@) with the queue holding [2].
          if (lastCharIsBackSlash) {
            regexBuilder.append("(@)");
            this.fAmpersandGroupPositions.add(Integer.valueOf(i + 1));
            
            lastCharIsBackSlash = false;
            break;
          } 
          appendGroup(regexBuilder, match, ".", i);
          this.fAmpersandGroupPositions.add(Integer.valueOf(i + 1));
          break;
        case '#':
          if (lastCharIsBackSlash) {
            regexBuilder.append("(#)");
            this.fPoundGroupPositions.add(Integer.valueOf(i + 1));
            
            lastCharIsBackSlash = false;
            break;
          } 
          appendGroup(regexBuilder, match, "\\d", i);
          this.fPoundGroupPositions.add(Integer.valueOf(i + 1));
          break;
        case '$':
          // '$' is always escaped in the generated regex
          lastCharIsBackSlash = true;
        default:
          // After a backslash the character reaches the regex with a backslash before it, so \d
          // yields ()(\d) and matches a digit; otherwise Pattern.quote makes it literal.
          appendGroup(regexBuilder, match, (lastCharIsBackSlash ? ("\\" + character) : Pattern.quote(character + "")), i);
          lastCharIsBackSlash = false;
          break;
      } 
    } 
    // A lone trailing backslash has already opened an empty group; this adds an ungrouped regex
    // backslash, so the value must end with a literal backslash.
    if (lastCharIsBackSlash) {
      regexBuilder.append("\\\\");
    }
    return regexBuilder.toString();
  }
  
  private static void appendGroup(StringBuilder stringBuilder, String match, String token, int position) {
    stringBuilder.append('(').append(token);
    // A '*' right after the character goes inside its group, e.g. '@' then '*' gives (.*).
    if (position + 1 < match.length() && match.charAt(position + 1) == '*') {
      stringBuilder.append('*');
    }
    stringBuilder.append(')');
  }

  
  // Replaces '#' and '@' with references to the corresponding groups recorded by transformMatch.
  private String transformReplace(String replace) {
    // Each '@' or '#' becomes ${n} with the next queued group number, and one beyond the queue is
    // dropped. With match #@# the queues are [1,3] and [2], so replace #-@-# becomes
    // ${1}-${2}-${3}. A backslash before '@' or '#' keeps only that character; before anything
    // else both characters are kept, as is a trailing backslash.
    StringBuilder replaceBuilder = new StringBuilder(replace.length() * 2);
    
    for (int i = 0; i < replace.length(); i++) {
      char character = replace.charAt(i);
      switch (character) {
        case '@':
          if (!this.fAmpersandGroupPositions.isEmpty()) {
            replaceBuilder.append("${").append(this.fAmpersandGroupPositions.poll()).append('}');
          }
          break;
        case '#':
          if (!this.fPoundGroupPositions.isEmpty()) {
            replaceBuilder.append("${").append(this.fPoundGroupPositions.poll()).append('}');
          }
          break;
        case '\\':
          if (i + 1 < replace.length()) {
            char peek = replace.charAt(i + 1);
            if (peek != '@' && peek != '#') {
              replaceBuilder.append(character).append(replace.charAt(++i));
              
              break;
            } 
            replaceBuilder.append(replace.charAt(++i));
            break;
          }
          replaceBuilder.append(character); break;
        default:
          replaceBuilder.append(character);
          break;
      } 
    } 
    return replaceBuilder.toString();
  }
}
