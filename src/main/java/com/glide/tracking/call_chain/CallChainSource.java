/*
 * Describes one source in a call chain by name, id, scope, tags, start and stop instants and two
 * sequence numbers. Jackson builds it through the annotated constructor, and code builds it
 * through the nested Builder, whose build() fills in the start time when none was given.
 * stopTiming fixes the stop instant once, getDuration is derived from the two instants, and
 * equality ignores both instants.
 */
package com.glide.tracking.call_chain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Objects;

/**
 * This name matches the subtype registered on ICallChainSource, so a "type" of "CallChainSource"
 * deserializes to this class.
 */
@JsonTypeName("CallChainSource")
public class CallChainSource implements ICallChainSource {
    private final String                 fSource;
    private final String                 fSourceId;
    private final String                 fScopeId;
    private final Instant                fStartInstant;
    private       Instant                fStopInstant;
    private       Integer                fSequence;
    private       Integer                fPersistedSequence;
    /**
     * Held by reference as given; the Builder copy constructor passes the same reference on, so
     * withTag on such a builder adds to this map.
     */
    private final HashMap<String,String> fTags;

    /**
     * JSON property "scope" fills fScopeId; note scope comes before sourceId in the parameter
     * order, which build() follows.
     */
    @JsonCreator
    public CallChainSource(@JsonProperty("source") String source,
                           @JsonProperty("scope") String scope,
                           @JsonProperty("sourceId") String sourceId,
                           @JsonProperty("tags") HashMap<String,String> tags,
                           @JsonProperty("startInstant") Instant startInstant,
                           @JsonProperty("stopInstant") Instant stopInstant,
                           @JsonProperty("sequence") Integer sequence,
                           @JsonProperty("persistedSequence") Integer persistedSequence) {
        fSource = source;
        fSourceId = sourceId;
        fScopeId = scope;
        fStartInstant = startInstant;
        fStopInstant = stopInstant;
        fSequence = sequence;
        fPersistedSequence = persistedSequence;
        fTags = tags;
    }

    @Override
    public String getSource() {
        return fSource;
    }

    @Override
    public String getSourceId() {
        return fSourceId;
    }

    @Override
    public String getScope() {
        return fScopeId;
    }

    @Override
    public Instant getStartInstant() {
        return fStartInstant;
    }

    @Override
    public Instant getStopInstant() {
        return fStopInstant;
    }
    
    /**
     * Only the first call records the time; later calls, or a stop instant already set, return the
     * existing value.
     */
    @Override
    public Instant stopTiming() {
        if (null == fStopInstant) {
            fStopInstant = Instant.now();
        }

        return fStopInstant;
    }
    
    /**
     * Null unless both instants are set; a stop 2.5 seconds after the start gives PT2.5S.
     */
    @Override
    public Duration getDuration() {
        if (null != fStopInstant && null != fStartInstant) {
            return Duration.between(fStartInstant, fStopInstant);
        }
        return null;
    }

    @Override
    public Integer getSequence() {
        return fSequence;
    }

    @Override
    public void setSequence(Integer sequence) {
        fSequence = sequence;
    }

    @Override
    public Integer getPersistedSequence() {
        return fPersistedSequence;
    }

    @Override
    public void setPersistedSequence(Integer sequence) {
        fPersistedSequence = sequence;
    }
    
    /**
     * A tag that was never set returns null.
     */
    @Override
    public String getTag(String tag) {
        // Returns null when there are no tags. The builder leaves the map null unless withTag was called.
        return fTags == null ? null : fTags.get(tag);
    }

    @Override
    public HashMap<String,String> getTags() {
        return fTags;
    }

    @Override
    public String toString() {
        // Source is printed bare and each other non-null value quoted with a leading space, so a
        // built source with id "42" and nothing else prints as {db '42' '<start instant>'} for
        // source "db".
        Duration duration = getDuration();
        return "{" + fSource
                + (fSourceId != null ? " '" + fSourceId + '\'' : "")
                + (fScopeId != null ? " '" + fScopeId + '\'' : "")
                + (fStartInstant != null ? " '" + fStartInstant + '\'' : "")
                + (fStopInstant != null ? " '" + fStopInstant + '\'' : "")
                + (duration != null ? " '" + duration + '\'' : "")
                + (fSequence != null ? " '" + fSequence + '\'' : "")
                + (fPersistedSequence != null ? " '" + fPersistedSequence + '\'' : "")
                + '}';
    }

    /**
     * Start and stop instants are left out, so sources that differ only in timing are equal;
     * hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CallChainSource)) {
            return false;
        }
        CallChainSource that = (CallChainSource) o;

        return Objects.equals(getSource(), that.getSource())
                && Objects.equals(getSourceId(), that.getSourceId())
                && Objects.equals(getScope(), that.getScope())
                && Objects.equals(getTags(), that.getTags())
                && Objects.equals(getSequence(), that.getSequence())
                && Objects.equals(getPersistedSequence(), that.getPersistedSequence());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSource(), getSourceId(), getScope(), getTags(), getSequence(),
                            getPersistedSequence());
    }

    /**
     * The self-typed parameter lets subclass builders chain with* calls and get their own type
     * back, through unchecked casts to K.
     */
    static public class Builder<K extends Builder<K>> {
        protected String                 fSource;
        protected String                 fSourceId;
        protected String                 fScopeId;
        protected Instant                fStartInstant;
        protected Instant                fStopInstant;
        protected Integer                fSequence;
        protected Integer                fPersistedSequence;
        protected HashMap<String,String> fTags;
        
        static public Builder<?> forSource(String source) {
            return new Builder<>(source);
        }

        public Builder() {
            fSource = null;
            fScopeId = null;
            fSourceId = null;
            fStartInstant = null;
            fStopInstant = null;
            fSequence = null;
            fPersistedSequence = null;
            fTags = null;
        }
        
        /**
         * The remaining fields keep their default null, as with the no-argument constructor.
         */
        public Builder(String source) {
            fSource = source;
        }

        public Builder(CallChainSource chain) {
            fSource = chain.getSource();
            fScopeId = chain.getScope();
            fSourceId = chain.getSourceId();
            fStartInstant = chain.getStartInstant();
            fStopInstant = chain.getStopInstant();
            fSequence = chain.getSequence();
            fPersistedSequence = chain.getPersistedSequence();
            fTags = chain.getTags();
        }

        public K withId(String id) {
            fSourceId = id; return (K)this;
        }

        public K withScope(String scope) {
            fScopeId = scope; return (K)this;
        }

        /**
         * The map is created on the first tag; setting the same tag again replaces its value.
         */
        public K withTag(String tag, String value) {
            if (fTags == null) {
                fTags = new HashMap<>();
            }

            fTags.put(tag, value);

            return (K)this;
        }

        public K withStartInstant(Instant instant) {
            fStartInstant = instant; return (K)this;
        }

        public K withStopInstant(Instant instant) {
            fStopInstant = instant; return (K)this;
        }

        public K withSequence(Integer sequence) {
            fSequence = sequence; return (K)this;
        }

        public K withPersistedSequence(Integer sequence) {
            fPersistedSequence = sequence; return (K)this;
        }

        /**
         * A missing start instant becomes the time of build(), not of builder creation.
         */
        public CallChainSource build() {
            return new CallChainSource(fSource,
                                       fScopeId,
                                       fSourceId,
                                       fTags,
                                       null == fStartInstant ? Instant.now() : fStartInstant,
                                       fStopInstant,
                                       fSequence,
                                       fPersistedSequence);
        }
    }
}
