/*
 * Lists the states a stream parser reports through getStreamState.
 */
package com.glide.transform.transformer;

public enum StreamParserState {
	STREAM_PARSER_NOT_STARTED,
	STREAM_PARSER_IN_PROGRESS,
	STREAM_PARSER_PARTIAL,
	STREAM_PARSER_WHOLE,
	STREAM_PARSER_FINISHED;

}
