/*
 * Static helpers for inspecting and preparing ByteBuffers. toString renders a hex dump 16 bytes
 * per line, each line prefixed with a hex offset, and can add an aligned printable-text column
 * plus a trailer with the whole text. It reads with absolute get(i), so the buffer's position and
 * limit stay unchanged. flipper turns a written buffer into a readable one.
 */
package com.glide.util;

import java.nio.ByteBuffer;

/**
 * Useful utility functions for ByteBuffer usage
 *
 */
public class ByteBufferUtil {

    public static final String ASCII_DELIMITER = "As ASCII: ";

    public static String toString(final ByteBuffer buffer) {
        return toString(buffer, 256, false);
    }

    public static String toString(final ByteBuffer buffer, final int limit, final boolean includeText) {
        // print a hexdump of the buffer, optionally with its printable
        // ASCII text content
        StringBuilder allText = includeText ? new StringBuilder() : null;
        final StringBuilder sb = new StringBuilder();
        sb.append("ByteBuffer: position(").append(buffer.position()).append(
                "), limit(").append(buffer.limit()).append("), capacity(")
                .append(buffer.capacity()).append(")\n");

        StringBuilder line = new StringBuilder();
        StringBuilder text = includeText ? new StringBuilder() : null;
        int bytesLength = 0;

        // A nonzero position is taken as the end of written data; otherwise the limit is. For
        // example, position 0 with limit 40 dumps 40 bytes, capped by the limit argument.
        final int endPos = buffer.position() > 0 ? buffer.position()
                                                 : buffer.limit();
        final int maxBytes = Math.min(limit, endPos);
        for (int i = 0; i < maxBytes; i++) {
            final int thisByte = 0xFF & buffer.get(i);
            final String hexByte = StringUtil.padHex(Integer.toHexString(
                    thisByte).toLowerCase(), 2);
            if (i % 16 == 0) {
                line.append("    ");
                // Offsets use 2 hex digits when at most 256 bytes are dumped, otherwise 4.
                final String offset = StringUtil.padHex(Integer.toHexString(i)
                        .toLowerCase(), limit <= 256 ? 2 : 4);
                line.append(offset);
                line.append(":");
            }
            line.append(" ");
            if (i % 8 == 0) {
                line.append("  ");
                if (includeText)
                    text.append(" ");
            }
            line.append(hexByte);
            if (includeText) {
            	final boolean isCRLF = (thisByte == '\n' || thisByte == '\r');
            	// Bytes above 0x7F or below space print as '.' in the per-line column, but the
            	// trailer keeps CR and LF, so its line breaks survive.
            	final boolean isCTL = (thisByte < ' ' || thisByte > '\u007F');

            	text.append(isCTL ? '.' : (char) thisByte);
            	allText.append((isCTL && ! isCRLF) ? '.' : (char) thisByte);
            }
            
            // A row ends after every 16th byte or at the last byte. The first row's length is
            // recorded so a short final row is padded to align its text column.
            if (i % 16 == 15 || i + 1 >= maxBytes) {
                if (bytesLength == 0)
                    bytesLength = line.length();
                if (includeText) {
                    final int pad = 3 + bytesLength - line.length();
                    for (int j = 0; j < pad; j++)
                        line.append(' ');
                    line.append(text);
                    text.setLength(0);
                }
                line.append("\n");
                sb.append(line);
                line.setLength(0);
            }
        }
        if (includeText) {
            sb.append(ASCII_DELIMITER);
            sb.append(allText);
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Flip the byte buffer, if its position is not zero, so that its limit
     * marks how many bytes are in the buffer.
     *
     * @param buff the buff
     */
    public static void flipper(ByteBuffer buff) {
        // At position zero, flip would set the limit to 0 and hide the contents, so the buffer is
        // left alone; null is ignored.
        if ((buff == null) || (buff.position() == 0) ) {
            return;
        }
        buff.flip();
   }



}
