package com.glide.io;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Parses a text representation of a data object.
 *
 */
public interface ICharStreamSerializer {

    /** Noop serializer  */
    ICharStreamSerializer NOOP = new ICharStreamSerializer() {
        // Writes nothing, so NOOP output cannot be read back.
        @Override
        public void serializeTo(Writer out, Object object) {
            // do nothing...
        }

        @Override
        public Object deserializeFrom(Reader in) {
            // Reads nothing from the stream and always returns null, the same result as a
            // serialized null.
            return null; // do nothing...
        }
    };

    /**
     * Serializes a data object to the specified stream
     * @param out stream to serialize to
     * @param object object to serialize
     * @throws IOException if an I/O problem is encountered
     */
    void serializeTo(Writer out, Object object) throws IOException;

    /**
     * Deserializes a data object from the specified stream
     * @param in input stream, either at EOF or fully consumed for the deserialized object
     * @return deserialized object (possibly attached to underlying streams)
     * @throws IOException if an I/O problem is encountered
     */
    Object deserializeFrom(Reader in) throws IOException;

}
