package com.glide.csv.parser;

import com.glide.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;

/**
 * Parses one CSV line at a time with Apache Commons CSV. Every failure is logged and rethrown as
 * CSVParserException, with the whole input line in the message where parsing was attempted.
 */
public class CSVParser {

    private static final char DEFAULT_QUOTE_CHARACTER     = '\"'; //double quote
    private static final char DEFAULT_DELIMITER_CHARACTER = ',';

    public CSVParser() {
    }

    /**
     * Parse a single line of a multiColumnCSV represented as a String and return a map of columns names (from supplied
     * list) with corresponding values
     *
     * @param csv             single line of CSV
     * @param headers         List of column names in the order they appear in the CSV string
     * @param delimiter       character to be used as field delimiter in your CSV
     * @param quoteCharacter  quote character (double quote, single quote)
     * @return Map             column names with matching values from the multiColumnCSV
     * @throws CSVParserException if number of values doesn't match number of header
     */
    public Map<String, String> parseLineToObject(String csv,
                                                 List<String> headers,
                                                 Character delimiter,
                                                 Character quoteCharacter)
            throws CSVParserException {

        // Empty header list is invalid
        if (headers == null || headers.isEmpty()) {
            // The headers are checked before the CSV text, so a call with both missing reports the
            // header error.
            final String msg = "CSVParser: Header list is empty";
            Log.error(msg);
            throw new CSVParserException(msg);
        }

        // Empty CSV is invalid
        if (StringUtils.isEmpty(csv)) {
            final String msg = "CSVParser: Empty CSV record";
            Log.error(msg);
            throw new CSVParserException(msg);
        }

        // Keys are the header names, so a repeated header keeps only the value of its last column.
        // HashMap does not keep column order.
        Map<String, String> resultingRecordMap = new HashMap<>();

        // It's a trick - CSV Parser only supports reading CSV from a stream - so we virtually make a stream out of a String...
        try (StringReader csvStringReader = new StringReader(csv)) {

            CSVRecord record = getRecord(csvStringReader, delimiter, quoteCharacter);

            // if a number of values doesn't match number of headers than this call is invalid
            if (record.size() != headers.size()) {
                // Both too few and too many values are rejected.
                final String msg = "CSVParser: Parsed value count is not equal to header count for CSV record: " + csv;
                Log.error(msg);
                throw new CSVParserException(msg);
            }

            for (int i = 0; i < headers.size(); i++) {
                // A null value from the record is stored as an empty string, so the map never
                // holds null values.
                resultingRecordMap.put(headers.get(i), (record.get(i)!=null) ? record.get(i) : "");
            }

        } catch (IOException ex) {
            final String msg = "CSVParser: Fail to parse CSV record: " + csv;
            Log.error(msg);
            throw new CSVParserException(msg, ex);
        }

        return resultingRecordMap;
    }

    /**
     * Parse a single line of a CSV represented as a String and return an array of values.
     *
     * @param csv             single line of CSV
     * @param delimiter       character to be used as field delimiter in your CSV
     * @param quoteCharacter  quote character (double quote, single quote)
     * @return List           list of values from the multiColumnCSV
     * @throws CSVParserException if the line is empty or can't be parsed
     */
    public List<String> parseLineToArray(String csv,
                                         Character delimiter,
                                         Character quoteCharacter)
            throws CSVParserException {

        if (StringUtils.isEmpty(csv)) {
            final String msg = "CSVParser: Empty CSV record";
            Log.error(msg);
            throw new CSVParserException(msg);
        }

        List<String> recordValues = new ArrayList<>();

        // It's a trick - CSV Parser only supports reading CSV from a stream - so we virtually make a stream out of a String...
        try (StringReader csvStringReader = new StringReader(csv)) {

            // Unlike parseLineToObject, no column count is checked. Values keep their column
            // order.
            CSVRecord record = getRecord(csvStringReader, delimiter, quoteCharacter);
            record.forEach(value -> recordValues.add(value));

        } catch (IOException ex) {
            final String msg = "CSVParser: Fail to parse CSV record: " + csv;
            Log.error(msg);
            throw new CSVParserException(msg, ex);
        }

        return recordValues;
    }

    /**
     * Only the first record is read; any later lines in the string are ignored. Empty lines are
     * kept as records, so input made only of a line break still yields one record instead of
     * leaving next() with nothing to return. Callers reject empty strings, so at least one record
     * exists.
     */
    private CSVRecord getRecord(StringReader csvStringReader, Character delimiter, Character quoteCharacter) throws IOException {

        // A null delimiter or quote falls back to comma and double quote.
        char csvDelimiter = delimiter != null ? delimiter.charValue() : DEFAULT_DELIMITER_CHARACTER;
        char csvQuoteCharacter = quoteCharacter != null ? quoteCharacter.charValue() : DEFAULT_QUOTE_CHARACTER;

        // there is only one record in the CSV
        try {
            return CSVFormat.DEFAULT.withDelimiter(csvDelimiter)
                                    .withQuote(csvQuoteCharacter)
                                    .withIgnoreEmptyLines(false)
                                    .parse(csvStringReader)
                                    .iterator()
                                    .next();
        } catch (UncheckedIOException ex) {
            // the record iterator wraps the parser's IOException, e.g. for an unclosed quote
            throw ex.getCause();
        }
    }
}
