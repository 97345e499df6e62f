/*
 * A checked exception for the payload builders, holding a prefixed message and, optionally, the
 * underlying I/O or XML error as its cause.
 */
package com.glide.streaming_payload_builder;

/**
 * Checked exception for Streaming Payload Generators
 */
public class StreamingPayloadBuilderException extends Exception {
  private static final long serialVersionUID = 1L;

  public StreamingPayloadBuilderException(String message) {
      super(message);
  }

  public StreamingPayloadBuilderException(String message, Throwable cause) {
      super(message, cause);
  }
}
