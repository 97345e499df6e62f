/*
 * Round-trips one million random buffers of 0 to 999 bytes through the codec's encode and decode.
 * It exits with status 1 on the first mismatch and otherwise prints the throughput in bytes per
 * second.
 */
package com.draritra.hedwig.test;

import com.draritra.hedwig.communications.SlinkyCodec;

import java.nio.ByteBuffer;
import java.util.Random;

/**
 * SlinkyCodecTest.java round-trips random buffers through the Slinky codec and reports throughput.
 */
public class SlinkyCodecTest {

	public static void main(String[] args) {
		SlinkyCodec sc = new SlinkyCodec();
		Random rand = new Random(8672349);
		long totalLen = 0;
		long startTime = System.currentTimeMillis();
		int i;
		for (i = 0; i < 1000000; i++) {
			int testLen = rand.nextInt(1000);
			totalLen += testLen;
			ByteBuffer whiteIn = ByteBuffer.allocate(testLen);
			byte[] bs = new byte[testLen];
			rand.nextBytes(bs);
			whiteIn.put(bs);
			// Now encode it.
			ByteBuffer black = sc.encode(whiteIn); 
			ByteBuffer whiteOut = sc.decode(black);
			// See if they are the same.
			whiteIn.rewind();
			// whiteIn was rewound because filling it left its position at the end, and compareTo
			// compares only the remaining bytes.
			if (whiteIn.compareTo(whiteOut) != 0) {
				System.out.println("Error!");
				System.exit(1);
			}
			// Reports progress every thousand buffers, so i of 999 prints 1000.
			if (i % 1000 == 999) {
				System.out.println("Tested " + (1+i) + " buffers!");
			}
		}
		// Calculate statistics.
		long endTime = System.currentTimeMillis();
		long bytesPerSecond = (1000 * totalLen)/(endTime-startTime);
		System.out.println("Finished testing " + i + " buffers containing " + totalLen + " bytes, at " + bytesPerSecond + " bytes per second...");
	}
	
}
