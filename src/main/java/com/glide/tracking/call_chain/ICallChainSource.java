/*
 * Contract for one source in a call chain, exposing identity, tags, timing and sequence numbers.
 * Jackson writes a "type" property, and its value "CallChainSource" selects CallChainSource when
 * reading.
 */
package com.glide.tracking.call_chain;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = CallChainSource.class, name = "CallChainSource")})
public interface ICallChainSource {
    String getSource();

    String getSourceId();

    String getScope();

    Instant getStartInstant();

    Instant getStopInstant();

    Instant stopTiming();

    Integer getSequence();

    void setSequence(Integer sequence);

    Integer getPersistedSequence();

    void setPersistedSequence(Integer sequence);

    Duration getDuration();

    String getTag(String tag);

    HashMap<String,String> getTags();
}
