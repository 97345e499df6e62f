/*
 * Gives ATypeConverter a factory that handles only numeric output types, and each of those types
 * is served by a NumberConverter.
 */
package com.glide.transform.adapter.conversion;

import com.glide.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;

public class TypeConverter extends ATypeConverter {
    @Override
    protected IConverterFactory getConverterFactory() {
        // Called from the ATypeConverter constructor, which rejects null, so each TypeConverter
        // gets its own factory.
        return new NumericConverterFactory();
    }

    protected class NumericConverterFactory implements IConverterFactory {

        private final HashSet<String> fNumericTypes = new HashSet<String>(
                Arrays.asList("integer", "decimal", "bigdecimal", "float", "long", "longint"));

        @Override
        public Converter getConverter(String type, String format, int scale) {

            // An unknown type gives null, which ATypeConverter.convert turns into a
            // TypeConversionException.
            if (!this.fNumericTypes.contains(type)) {
                return null;
            }
            // A new converter is made on each call, so the scale it overwrites for integer output
            // stays local to that conversion.
            NumberConverter converter = new NumberConverter();
            setConverterFields(converter, type, format, scale);
            return converter;
        }

        protected void setConverterFields(Converter converter, String type, String format, int scale) {
            converter.setOutputType(type);
            // A nil format is not set, and the converter keeps its null default.
            if (StringUtil.notNil(format)) {
                converter.setFormat(format);
            }
            converter.setScale(scale);
        }

        @Override
        public boolean isSupportedType(String outputType) {
            return fNumericTypes.contains(outputType);
        }

    }

}
