package com.glide.transform.adapter.conversion;

import com.glide.transform.adapter.exceptions.TypeConversionException;

/**
 * Abstract Converter class that defines default format(null) and default scale (DEFAULT = 3).
 * All sub-definition converter will be able to override the default configurations.
 */
public abstract class Converter {

    /**
     * Number of decimal places kept when the caller gives no scale. It is package-private so
     * ATypeConverter can pass it.
     */
    static final int DEFAULT_SCALE = 3;
    //default output type is string
    String fOutputType = "string";
    /**
     * Stays null unless the factory is given a non-nil format. NumberConverter never reads it.
     */
    String fFormat;
    int fScale = DEFAULT_SCALE;

    /**
     * Every converter should be able to convert the input value to Object
     * @param input convert input value.
     * @return converted Object.
     */
    abstract Object convert(final Object input) throws TypeConversionException;

    public void setOutputType(String outputType) {
        this.fOutputType = outputType;
    }

    public void setFormat(String format) {
        this.fFormat = format;
    }

    public void setScale(int scale) {
        this.fScale = scale;
    }
}
