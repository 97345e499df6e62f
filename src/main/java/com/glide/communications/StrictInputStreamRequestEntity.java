package com.glide.communications;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.InputStreamRequestEntity;

/**
 * Sends exactly the declared number of bytes, or fails with InvalidContentLengthException.
 */
public class StrictInputStreamRequestEntity extends InputStreamRequestEntity
{	
	/**
	 * -2 marks "no length given". That case, like any length of 0 or less, uses the default
	 * superclass write.
	 */
	private long fContentLength=-2;

	public StrictInputStreamRequestEntity(InputStream content, long contentLength, String contentType) {
		super(content, contentLength, contentType);
		fContentLength = contentLength;
	}

	public StrictInputStreamRequestEntity(InputStream content, long contentLength) {
		super(content, contentLength);
		fContentLength = contentLength;
	}

	public StrictInputStreamRequestEntity(InputStream content, String contentType) {
		super(content, contentType);
	}

	public StrictInputStreamRequestEntity(InputStream content) {
		super(content);
	}

	/**
	 * Writes the request, enforcing the contract that the request entity contains
	 * exactly as many bytes as claimed.
	 */
	public void writeRequest(OutputStream out) throws IOException 
	{ 
		int total=0;
		byte[] tmp = new byte[4096];
		int bytesRead = 0;
		int writeBytes = 0;

		InputStream content = getContent();
		if ( fContentLength > 0 && content != null ) {
			while ( (bytesRead = content.read(tmp)) != -1 ) {
				writeBytes = bytesRead;
				int newTotal = total+bytesRead;
				// Example: a length of 10 with 8 bytes already sent and a 4096-byte chunk writes
				// only 2 bytes.
				if ( newTotal > fContentLength ) {
					// truncate bytes we're not supposed to write or read
					writeBytes = (int)fContentLength-total;
				}

				if ( writeBytes > 0 )
					out.write(tmp, 0, writeBytes);

				// The allowed bytes are already written. The rest is drained only to report the
				// real size.
				if ( newTotal > fContentLength ) {
					// count the remaining bytes to report the actual content length
					int realTotal = total+bytesRead;
					while ( (bytesRead = content.read(tmp)) != -1 ) {
						realTotal += bytesRead;
					}					
					throw new InvalidContentLengthException(realTotal);
				}
				total += writeBytes;
			}
			// A short stream also fails. For example, 10 bytes declared and 7 read throws with 7.
			if ( total != fContentLength ) {
				throw new InvalidContentLengthException(total);
			}
		} else {
			// no positive content length or no content: use the default behaviour
			super.writeRequest(out);
		}
	}	
}
