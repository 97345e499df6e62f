/*
 * Writes a TransformerResult as indented XML text by hand, appending into one StringBuilder that
 * every helper receives and returns. The result element holds the serialization version, row-ready
 * flag, stream state and a Row. Each Row entry carries a symbol and a ConverterResult element
 * listing match flag, value, error, the root's transformer rule, the adapter rule's fields and,
 * one level deep, the history. Nesting depth is carried as an offset string that grows by INDENT
 * per level. Other object types get a single placeholder element, and deserialization is not
 * supported.
 */
package com.glide.transform;

import com.glide.transform.adapter.AdapterRule;
import com.glide.transform.transformer.TransformerResult;
import com.glide.transform.transformer.TransformerRule;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TransformerResultXmlSerializer implements Serializer {
    private static final char BEGIN_SYMBOL = '<';
    private static final char END_SYMBOL = '>';
    private static final char CLOSE_TAG_SYMBOL = '/';
    /**
     * Platform line separator, so the output text differs between systems.
     */
    private static final String NEWLINE = System.getProperty("line.separator");
    private static final String INDENT = "    ";
    private static final String INDENT2 = INDENT + INDENT;
    private static final String TRANSFORMER_RESULT = TransformerResult.class.getSimpleName();
    private static final String CONVERTER_RESULT = ConverterResult.class.getSimpleName();
    private static final String TRANSFORMER_RULE = TransformerRule.class.getSimpleName();
    private static final String ADAPTER_RULE = AdapterRule.class.getSimpleName();
    private static final int INITIAL_STRINGSBUILDER_SIZE = 8192;

    @Override
    public String serialize(Object object) {
        if (object instanceof TransformerResult) {
            return transformerResultElement((TransformerResult) object);
        }
        // A String argument yields <String>unsupported serialization</String> with no leading
        // newline.
        return simpleElement(new StringBuilder(100), object.getClass().getSimpleName(), "unsupported serialization", false, false, false, "")
                .toString();
    }

    @Override
    public <T> T deserialize(String xml, Class<T> type) {
        throw new UnsupportedOperationException();
    }

    private static String transformerResultElement(TransformerResult transformerResult) {
        final StringBuilder xmlSb = new StringBuilder(INITIAL_STRINGSBUILDER_SIZE);
        beginTag(xmlSb, TRANSFORMER_RESULT);
        simpleElement(xmlSb, "SerializationVersion", transformerResult.getSerializationVersion(), true, false, false, "");
        simpleElement(xmlSb, "RowReady", String.valueOf(transformerResult.isRowReady()), true, false, false, "");
        simpleElement(xmlSb, "StreamState", String.valueOf(transformerResult.getStreamState()), true, false, false, "");
        // The trailing newline puts the closing result tag on its own line.
        rowElement(xmlSb, transformerResult.getRow(), true, INDENT).append(NEWLINE);
        endTag(xmlSb, TRANSFORMER_RESULT);
        return xmlSb.toString();
    }

    /**
     * With offset "", Row starts at column 0 and Entry at 4 spaces. Symbol lands at 8 spaces
     * because simpleElement adds INDENT before the offset, and the ConverterResult also starts at
     * 8.
     */
    private static StringBuilder rowElement(final StringBuilder xmlSb, Map<String, ConverterResult> row, boolean withHistory, final String offset) {
        final String offsetIndent = offset + INDENT;
        final String offsetIndent2 = offset + INDENT2;
        beginTag(xmlSb.append(NEWLINE).append(offset), "Row");
        for (Map.Entry<String, ConverterResult> e : row.entrySet()) {
            beginTag(xmlSb.append(NEWLINE).append(offsetIndent), "Entry");
            simpleElement(xmlSb, "Symbol", e.getKey(), true, false, false, offsetIndent);
            converterResultElement(xmlSb, e.getValue(), withHistory, offsetIndent2).append(NEWLINE);
            // The newline appended after the ConverterResult element puts this closing tag on its
            // own line at the Entry's indent.
            endTag(xmlSb.append(offsetIndent), "Entry");
        }
        endTag(xmlSb.append(NEWLINE).append(offset), "Row");
        return xmlSb;
    }

    private static StringBuilder converterResultElement(StringBuilder xmlSb, ConverterResult converterResult, boolean withHistory, final String offset) {
        beginTag(xmlSb.append(NEWLINE).append(offset), CONVERTER_RESULT);
        simpleElement(xmlSb, "Matched", String.valueOf(converterResult.isMatched()), true, false, false, offset);
        simpleElement(xmlSb, "Value", converterResult.getStringValue(), true, false, false, offset);
        // Omitted when empty, so results without an error carry no Error element.
        simpleElement(xmlSb, "Error", converterResult.getError(), true, false, true, offset);
        // Taken from the chain's root rather than this result, so every history entry shows the
        // rule of the original value.
        transformerRuleElement(xmlSb.append(offset), converterResult.getRootValue().getTransformerRule(), offset);
        if (converterResult.getAdapterRule() != null) {
            adapterRuleElement(xmlSb.append(offset), converterResult.getAdapterRule(), offset);
        }
        if (withHistory) {
            // History entries are written with withHistory false, so history is never expanded
            // recursively.
            converterResultHistoryElement(xmlSb, converterResult.getHistory(), offset + INDENT);
        }
        endTag(xmlSb.append(NEWLINE).append(offset), CONVERTER_RESULT);
        return xmlSb;
    }

    private static StringBuilder converterResultHistoryElement(StringBuilder xmlSb, List<? extends ConverterResult> history, final String offset) {
        // Results without a parent get no History element at all.
        if (history.isEmpty()) {
            return xmlSb;
        }
        final String offsetIndent = offset + INDENT;
        beginTag(xmlSb.append(NEWLINE).append(offset), "History");
        for (final ConverterResult cr : history) {
            converterResultElement(xmlSb, cr, false, offsetIndent);
        }
        endTag(xmlSb.append(NEWLINE).append(offset), "History");
        return xmlSb;
    }

    private static StringBuilder transformerRuleElement(StringBuilder xmlSb, TransformerRule transformerRule, final String offset) {
        if (null == transformerRule) {
            return xmlSb;
        }
        final String offsetIndent = offset + INDENT;
        beginTag(xmlSb.append(NEWLINE).append(offsetIndent), TRANSFORMER_RULE);
        simpleElement(xmlSb, "Symbol", transformerRule.getSymbol(), true, false, false, offsetIndent);
        // An empty or null path is omitted because hideEmpty is true.
        simpleElement(xmlSb, "Path", transformerRule.getPath(), true, false, true, offsetIndent);
        endTag(xmlSb.append(NEWLINE).append(offsetIndent), TRANSFORMER_RULE);
        return xmlSb;
    }

    private static StringBuilder adapterRuleElement(StringBuilder xmlSb, AdapterRule adapterRule, final String offset) {
        final String offsetIndent = offset + INDENT;
        // Rules without serializable fields give null, and then only the empty element is written.
        final Map<String, String> fieldsMap = adapterRule.getSerializableFields() == null ? Collections.emptyMap() : adapterRule.getSerializableFields();
        beginTag(xmlSb.append(NEWLINE).append(offsetIndent), ADAPTER_RULE);
        for (final Map.Entry<String, String> f : fieldsMap.entrySet()) {
            simpleElement(xmlSb, f.getKey(), f.getValue(), true, false, false, offsetIndent);
        }
        endTag(xmlSb.append(NEWLINE).append(offsetIndent), ADAPTER_RULE);
        return xmlSb;
    }

    private static StringBuilder simpleElement(StringBuilder xmlSb, String name, String value, boolean indent, boolean newline, boolean hideEmpty,
            final String offset) {
        // hideEmpty applies only to empty or null values. When indent is true the newline flag is
        // not consulted, and one fixed INDENT precedes the offset.
        if (StringUtils.isEmpty(value) && hideEmpty) {
            return xmlSb;
        }
        if (indent) {
            xmlSb.append(NEWLINE).append(INDENT);
        } else if (newline) {
            xmlSb.append(NEWLINE);
        }
        // '&', '<' and '>' in the value are escaped; a null value that is not hidden is written as "null".
        beginTag(xmlSb.append(offset), name).append(StringUtils.replaceEach(value, new String[] { "&", "<", ">" }, new String[] { "&amp;", "&lt;", "&gt;" }));
        endTag(xmlSb, name);
        return xmlSb;
    }

    private static StringBuilder beginTag(final StringBuilder xmlSb, final String object) {
        // Names are written unescaped; only element values pass through escaping in simpleElement.
        return xmlSb.append(BEGIN_SYMBOL).append(object).append(END_SYMBOL);
    }

    private static StringBuilder endTag(final StringBuilder xmlSb, final String object) {
        return xmlSb.append(BEGIN_SYMBOL).append(CLOSE_TAG_SYMBOL).append(object).append(END_SYMBOL);
    }
}
