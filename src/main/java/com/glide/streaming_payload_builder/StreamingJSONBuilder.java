package com.glide.streaming_payload_builder;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Streaming JSON payload builder using Jackson.
 * 
 * <pre> {@code try (StreamingJSONBuilder stringJsonBuilder= new
 * StreamingJSONBuilder(outputStream)) { stringJsonBuilder.startObject()
 * .startArrayField("profile") .startObject() .writeNumberField("capability_id",
 * "89") .writeStringField("name", "MapMap-01").startArrayField("categories")
 * .startObject() .writeStringField("uri", "/site/map-concept")
 * .writeStringField("category", "external-map") .endObject() .startObject()
 * .writeStringField("uri", "/site/map-concept") .writeStringField("category",
 * "workspace") .endObject() .endArray() .writeFieldName("description")
 * .writeNull() .endObject() .endArray() .endObject();
 * 
 * } catch(Exception e) { [...] } } </pre>
 */
public class StreamingJSONBuilder implements AutoCloseable {

	private static final String STREAMING_JSON_BUILDER = "StreamingJSONBuilder: ";
	/**
	 * Set once in the constructor; every other method assumes it is non-null.
	 */
	private JsonGenerator fJGenerator;

	/**
	 * Use Jackson to generate JSON payload.
	 * 
	 * @param pPayloadOutputStream Stream where JSON payload is written
	 * @throws StreamingPayloadBuilderException on error
	 */
	public StreamingJSONBuilder(final OutputStream pPayloadOutputStream) throws StreamingPayloadBuilderException {

		// Rejected here, so a missing stream fails at construction rather than on the first write.
		if (pPayloadOutputStream == null) {
			final String message = STREAMING_JSON_BUILDER + "OutputStream is null";
			throw new StreamingPayloadBuilderException(message);
		}

		try {
			final JsonFactory jsonFactory = new JsonFactory();

			// Closing the builder closes only the generator; the caller owns the OutputStream and
			// must close it.
			jsonFactory.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
			// Close still pushes the generator's buffered output into the stream, but flushing the
			// stream itself is left to the caller.
			jsonFactory.disable(JsonGenerator.Feature.FLUSH_PASSED_TO_STREAM);

			this.fJGenerator = jsonFactory.createGenerator(pPayloadOutputStream);
		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
	}

	/**
	 * Start an object.
	 * 
	 * @return StreamingJSONBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingJSONBuilder startObject() throws StreamingPayloadBuilderException {
		try {
			this.fJGenerator.writeStartObject();
		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
		return this;
	}

	/**
	 * End an object.
	 * 
	 * @return StreamingJSONBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingJSONBuilder endObject() throws StreamingPayloadBuilderException {
		try {
			this.fJGenerator.writeEndObject();
		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
		return this;
	}

	/**
	 * Start an array.
	 * 
	 * @return StreamingJSONBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingJSONBuilder startArray() throws StreamingPayloadBuilderException {
		try {
			this.fJGenerator.writeStartArray();
		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
		return this;
	}

	/**
	 * End an array.
	 * 
	 * @return StreamingJSONBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingJSONBuilder endArray() throws StreamingPayloadBuilderException {
		try {
			this.fJGenerator.writeEndArray();
		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
		return this;
	}

	/**
	 * Set field name.
	 * 
	 * @param pFieldName name of field
	 * 
	 * @return StreamingJSONBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingJSONBuilder writeFieldName(final String pFieldName) throws StreamingPayloadBuilderException {
		try {
			// A field name must be followed by exactly one value. A name written outside an object
			// or twice in a row makes Jackson throw, which closes the builder.
			this.fJGenerator.writeFieldName(pFieldName);

		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
		return this;
	}

	/**
	 * Write a single boolean.
	 * 
	 * @param pState boolean to write
	 * 
	 * @return StreamingJSONBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingJSONBuilder writeBoolean(final boolean pState) throws StreamingPayloadBuilderException {
		try {
			this.fJGenerator.writeBoolean(pState);

		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
		return this;
	}

	/**
	 * Write a numeric field
	 * 
	 * @param pFieldName    - name of the field
	 * @param pEncodedValue - the *encoded value* of the field in string form that
	 *                      should be written. This encoded value will be treated as
	 *                      a raw numeric value
	 * 
	 * @return StreamingJSONBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingJSONBuilder writeNumberField(final String pFieldName, final String pEncodedValue)
			throws StreamingPayloadBuilderException {
		try {
			this.fJGenerator.writeFieldName(pFieldName);
			// Jackson writes the text unquoted and handles comma separators, but does not check
			// that it is a number. For example "89" becomes 89.
			this.fJGenerator.writeNumber(pEncodedValue);
		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
		return this;
	}

	/**
	 * Write string value
	 * 
	 * @param pText value to write
	 * 
	 * @return StreamingJSONBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingJSONBuilder writeString(final String pText) throws StreamingPayloadBuilderException {
		try {
			// Jackson writes a null argument as JSON null, not as an empty string.
			this.fJGenerator.writeString(pText);
		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
		return this;
	}

	/**
	 * output with no escaping made to the output
	 * 
	 * @param pText - The *pre-encoded* value that should be written
	 * 
	 * @return StreamingJSONBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingJSONBuilder writeRaw(final String pText) throws StreamingPayloadBuilderException {
		try {
			// Raw text skips escaping and Jackson's context tracking: no comma is added between
			// values, so the caller must supply any punctuation.
			this.fJGenerator.writeRaw(pText);
		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
		return this;
	}

	/**
	 * Write null value.
	 * 
	 * @return StreamingJSONBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingJSONBuilder writeNull() throws StreamingPayloadBuilderException {
		try {
			this.fJGenerator.writeNull();
		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
		return this;
	}

	/**
	 * Public close method to meet AutoCloseable interface.
	 *
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	@Override
	public void close() throws StreamingPayloadBuilderException {
		try {
			// With Jackson's default settings, close also writes end markers for any arrays and
			// objects still open.
			this.fJGenerator.close();
		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
	}

	/**
	 * Set the field to array.
	 * 
	 * @param pFieldName field to set as array
	 * 
	 * @return StreamingJSONBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingJSONBuilder startArrayField(final String pFieldName) throws StreamingPayloadBuilderException {
		try {
			// Field name plus array start in one call; only valid inside an object, and it needs a
			// matching endArray.
			this.fJGenerator.writeArrayFieldStart(pFieldName);
		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
		return this;
	}

	/**
	 * Set the field to boolean.
	 * 
	 * @param pFieldName     field to set to boolean
	 * @param pBooleanValue  to set
	 * 
	 * @return StreamingJSONBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingJSONBuilder writeBooleanField(final String pFieldName, final boolean pBooleanValue) throws StreamingPayloadBuilderException {

		try {
			this.fJGenerator.writeBooleanField(pFieldName, pBooleanValue);
		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
		return this;
	}

	/**
	 * Generate output in JSON PP format.
	 * 
	 * @return StreamingJSONBuilder
	 */
	public StreamingJSONBuilder enablePrettyPrint() {
		// Only output written after this call is affected, so switching mid-document gives mixed
		// formatting.
		this.fJGenerator.useDefaultPrettyPrinter();
		return this;
	}

	/**
	 * Disable pretty print.
	 * 
	 * @return StreamingJSONBuilder
	 */
	public StreamingJSONBuilder disablePrettyPrint() {
		this.fJGenerator.setPrettyPrinter(null);
		return this;
	}

	/**
	 * Write string field.
	 * 
	 * @param pFieldName String name of field
	 * @param pValue String value to write
	 * @return StreamingJSONBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingJSONBuilder writeStringField(final String pFieldName, final String pValue)
			throws StreamingPayloadBuilderException {

		try {
			// A null value is written as JSON null.
			this.fJGenerator.writeStringField(pFieldName, pValue);
		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
		return this;
	}

	/**
	 * Write null field.
	 * 
	 * @param pFieldName field to write as null
	 * @return StreamingJSONBuilder
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	public StreamingJSONBuilder writeNullField(final String pFieldName) throws StreamingPayloadBuilderException {
		try {
			this.fJGenerator.writeNullField(pFieldName);
		} catch (IOException e) {
			throwStreamingBuilderException(e);
		}
		return this;
	}

	/**
	 * Throw StreamingPayloadBuilderException.
	 * 
	 * @param e IOException to decorate
	 * @throws StreamingPayloadBuilderException if error occurs
	 */
	private void throwStreamingBuilderException(final IOException e) throws StreamingPayloadBuilderException {

		// Closing first means the builder cannot be used after any write error; the chain stops at
		// the exception.
		final StreamingPayloadBuilderException builderException = new StreamingPayloadBuilderException(
				STREAMING_JSON_BUILDER + e.getMessage(), e);
		try {
			this.fJGenerator.close();
		} catch (IOException closeException) {
			builderException.addSuppressed(closeException);
		}
		throw builderException;
	}
}
