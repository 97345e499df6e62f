/*
 * Parses the input's trimmed toString as a BigDecimal, rounds it half-up to the converter's scale,
 * and narrows it to the Java number type named by the output type.
 */
package com.glide.transform.adapter.conversion;

import com.glide.transform.adapter.exceptions.TypeConversionException;

import java.math.BigDecimal;
import java.math.RoundingMode;

class NumberConverter extends Converter {
    private static final RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.HALF_UP;

    @Override
    Number convert(final Object input) throws TypeConversionException {
        BigDecimal outputNumber;
        try {
            outputNumber = new BigDecimal(input.toString().trim());
        } catch (NumberFormatException nfe) {
            throw new TypeConversionException("Unable to convert " + input.toString() + " to a number");
        }
        // Integer output forces scale 0, so "7.5" rounds to 8 and becomes Integer 8. For
        // comparison, "decimal" with scale 3 turns " 12.3456 " into 12.346 and returns it as a
        // Double.
        if (fOutputType.equalsIgnoreCase("integer")) {
            this.fScale = 0;
        }
        outputNumber = outputNumber.setScale(fScale, DEFAULT_ROUNDING_MODE);
        return convertToNumber(outputNumber, fOutputType);
    }


    /**
     * Bigdecimal, and any type without a case, gets the rounded BigDecimal back unchanged.
     */
    static Number convertToNumber(Number input, String outputType) {
        switch (outputType) {
            case "integer":
                return input.intValue();
            case "long":
            case "longint":
                return input.longValue();
            case "decimal":
                return input.doubleValue();
            case "bigdecimal":
                return input;
            case "float":
                return input.floatValue();
            default:
                return input;
        }
    }
}
