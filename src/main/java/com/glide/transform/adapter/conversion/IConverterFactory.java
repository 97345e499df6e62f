package com.glide.transform.adapter.conversion;

public interface IConverterFactory {
    /**
     * Return Converter based on the outputType, format and scale.
     *
     * @param outputType the converted output type.
     * @param format the output value's format.
     * @param scale converted value scale.
     * @return Converter based on the outputType, format and scale.
     */
    Converter getConverter(String outputType, String format, int scale);
    /**
     * ATypeConverter checks this before getConverter, but it still treats a null converter as
     * unsupported.
     */
    boolean isSupportedType(String outputType);

}
