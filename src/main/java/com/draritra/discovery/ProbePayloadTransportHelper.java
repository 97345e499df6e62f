package com.draritra.discovery;

import com.glide.util.IOUtils;
import com.glide.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/*
 * Contains methods for CMDB Probe Payload transformations at the MID.
 */
public class ProbePayloadTransportHelper {

    /**
     * Encodes text in the given charset (UTF-8 if none), optionally gzips it, and returns it as
     * Base64. Returns "" for empty input.
     */
    static public String packStructuredToTransport(String structuredString, boolean compress, String encoding)
            throws IOException {
        // always setting up byte arrays, even when not compressing... the custom
        // charset is important
        byte[] string_bytes;
        byte[] encode_ready;

        // Empty input skips encoding, so unpacking "" gives "" back and the pair round-trips.
        if (StringUtil.nil(structuredString)) {
            return "";
        }

        Charset charset;
        if (StringUtil.nil(encoding)) {
            // No encoding given, use UTF-8
            charset = StandardCharsets.UTF_8;
        } else {
            // Throws IllegalCharsetNameException or
            // UnsupportedCharsetException if not valid
            charset = Charset.forName(encoding);
        }

        // The unpacking side must use the same charset, or non-ASCII text decodes wrongly.
        string_bytes = structuredString.getBytes(charset);

        if (compress) {
            byte[] compressed_bytes;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream  gzip = new GZIPOutputStream(out);
            gzip.write(string_bytes);
            gzip.flush();
            // close() finishes the gzip stream and writes its trailer. Reading the buffer before
            // it gives truncated, undecodable data.
            gzip.close();
            compressed_bytes = out.toByteArray();
            encode_ready = compressed_bytes;
        } else {
            encode_ready = string_bytes;
        }

        return Base64.getEncoder().encodeToString(encode_ready);
    }

    /**
     * Decodes a Base64 transport string, optionally gunzips it, and returns the
     * text in the given charset (UTF-8 if none). Returns "" for empty input.
     */
    static public String unpackTransportToStructured(String transportString, boolean decompress, String encoding) throws IOException {
        // just setting up byte arrays, even when not compressing... the custom
        // charset is important
        byte[] string_ready;
        byte[] decoded_bytes;

        if (StringUtil.nil(transportString)) {
            return "";
        }

        Charset charset;
        if (StringUtil.nil(encoding)) {
            // No encoding given, use UTF-8
            charset = StandardCharsets.UTF_8;
        } else {
            // Throws IllegalCharsetNameException or
            // UnsupportedCharsetException if not valid
            charset = Charset.forName(encoding);
        }
        // Malformed Base64 throws IllegalArgumentException, which is not an IOException.
        decoded_bytes = Base64.getDecoder().decode(transportString);

        // The flag must match the one used when packing. Gunzipping data that was never gzipped
        // throws an IOException.
        if (decompress) {
            ByteArrayInputStream in = new ByteArrayInputStream(decoded_bytes);
            GZIPInputStream gzip = new GZIPInputStream(in);
            byte[] decompressed_bytes = IOUtils.toByteArray(gzip);
            gzip.close();
            string_ready = decompressed_bytes;
        } else {
            string_ready = decoded_bytes;
        }

        return new String(string_ready, charset);
    }

}
