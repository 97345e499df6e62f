/*
 * Round-trips one million random buffers of 0 to 999 bytes through AES encrypt and decrypt with a
 * fixed IV and key. It exits with status 1 on the first mismatch and otherwise prints the
 * throughput in bytes per second.
 */
package com.draritra.hedwig.test;

import com.glide.util.AESCodec;

import java.nio.ByteBuffer;
import java.util.Random;

/**
 * AESCodecTest.java round-trips random buffers through the AES codec and reports throughput.
 */
public class AESCodecTest {

	public static void main(String[] args) {
		AESCodec aes = new AESCodec();
		aes.setIV("This is a test IV");
		aes.setKey("And this is my test key!");
		// The fixed seed makes every run produce the same buffer lengths and contents, so a
		// failing buffer recurs on rerun.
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
			// Now encrypt it.
			ByteBuffer black = aes.encrypt(whiteIn); 
			ByteBuffer whiteOut = aes.decrypt(black);
			// See if they are the same.
			whiteIn.rewind();
			if (whiteIn.compareTo(whiteOut) != 0) {
				System.out.println("Error!");
				System.exit(1);
			}
			if (i % 1000 == 999) {
				System.out.println("Tested " + (1+i) + " buffers!");
			}
		}
		// Calculate statistics.
		long endTime = System.currentTimeMillis();
		// Multiplying by 1000 first turns bytes per millisecond into bytes per second without
		// losing integer precision.
		long bytesPerSecond = (1000 * totalLen)/(endTime-startTime);
		System.out.println("Finished testing " + i + " buffers containing " + totalLen + " bytes, at " + bytesPerSecond + " bytes per second...");
	}
	
}
