package com.glide.transform.adapter.conversion;

import com.glide.transform.adapter.exceptions.TypeConversionException;

/**
 * Abstract Class for Adapter type conversion.
 */
public abstract class ATypeConverter {

    /**
     * Set once in the constructor and never null afterwards, so the methods below skip null
     * checks.
     */
    private IConverterFactory fConverterFactory;

    /**
     * Runs before any subclass field initializers, so an override of getConverterFactory() must
     * not depend on its own instance fields, which are still unset at this point.
     */
    public ATypeConverter() {
        IConverterFactory factory = getConverterFactory();
        if (factory == null) {
            throw new IllegalStateException("TypeConverterFactory can not be null");
        }
        this.fConverterFactory = factory;
    }

    /**
     * Convert input value to a supported output type with default format and scale.
     *
     * @param input default string input value type.
     * @param outputType the converted output type.
     * @return converted Object
     * @throws TypeConversionException when the outputType is not supported or the conversion is failed.
     */
    public Object convert(final Object input, String outputType) throws TypeConversionException {
        // A null literal cannot bind to int, so this resolves to the String-format overload, which
        // then supplies DEFAULT_SCALE.
        return convert(input, outputType, null);
    }

    /**
     * Convert input value to a supported output type with default format and specified scale.
     *
     * @param input default string input value type.
     * @param outputType the converted output type.
     * @param scale converted value scale.
     * @return converted Object
     * @throws TypeConversionException when the outputType is not supported or the conversion is failed.
     */
    public Object convert(final Object input, String outputType, int scale) throws TypeConversionException {
        return convert(input, outputType, null, scale);
    }

    /**
     * Convert input value to a supported output type with specified format and default scale(3).
     *
     * @param input default string input value type.
     * @param outputType the converted output type.
     * @param format the output value's format.
     * @return converted Object
     * @throws TypeConversionException when the outputType is not supported or the conversion is failed.
     */
    public Object convert(final Object input, String outputType, String format) throws TypeConversionException {
        return convert(input, outputType, format, Converter.DEFAULT_SCALE);
    }

    /**
     * Convert input value to a supported output type with specified format and specified scale.
     *
     * @param input default string input value type.
     * @param outputType the converted output type.
     * @param format the output value's format.
     * @param scale converted value scale.
     * @return converted Object
     * @throws TypeConversionException when the outputType is not supported or the conversion is failed.
     */
    public Object convert(final Object input, String outputType, String format, int scale) throws TypeConversionException {

        // Unsupported types are rejected before the factory is asked for a converter.
        if (!isSupportedType(outputType)) {
            throw new TypeConversionException("Unsupported output type", outputType);
        }

        Converter converter = fConverterFactory.getConverter(outputType, format, scale);
        // The factory can still return null for a type, so null is treated the same way as an
        // unsupported type.
        if (converter == null) {
            throw new TypeConversionException("Unsupported output type", outputType);
        }

        return converter.convert(input);
    }


    /**
     * Return the IConverterFactory instance.
     *
     * During the class initialization, it is going to be checked if the IConverterFactory instance is null, when it
     * is null then IllegalStateException will be triggered. Therefore, this function does not need to check the IConvert
     * Factory nullability.
     *
     * @return the IConverterFactory instance.
     */
    protected abstract IConverterFactory getConverterFactory();

    /**
     * Answers from the factory captured at construction, not from a fresh getConverterFactory()
     * call.
     */
    public boolean isSupportedType(String type) {
        return fConverterFactory.isSupportedType(type);
    }

}
