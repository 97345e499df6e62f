/*
 * Converts arbitrary bytes to and from a form in which every byte has its top bit clear, by
 * regrouping bits seven at a time. encode reads input seven bytes at a time into a long and
 * spreads those 56 bits across eight bytes of seven bits each, lowest group first. A final group
 * of r input bytes yields r+1 output bytes. decode reverses each step with the same chunking,
 * eight bytes at a time. Both go through readyBuffer, so a buffer with a nonzero position is
 * flipped and then read from its start up to its limit.
 */
package com.draritra.hedwig.communications;

import java.nio.ByteBuffer;

public class SlinkyCodec {
	
	private static int BYTE_MASK = 0x00FF;
	private static int BLACK_BYTE_MASK = 0x007F;
	private static long UPPER_BYTE_MASK = 0xFF00000000000000l;
	
	public ByteBuffer encode( ByteBuffer white ) {
		if( white == null ) return null;
		
		int blackLen = getEncodedLength( white );
		// limit serves as the byte count because readyBuffer has left the position at zero.
		int whiteRem = white.limit();
		ByteBuffer black = ByteBuffer.allocate( blackLen );

		while( whiteRem > 0 ) {
			int whiteTupleLen = Math.min( 7, whiteRem );
			int blackTupleLen = whiteTupleLen + 1;

			long whiteTuple = readWhiteOctetsIntoLong( white, whiteTupleLen );
			encodeTuple( black, whiteTuple, blackTupleLen );
			
			whiteRem -= whiteTupleLen;
		}
		
		black.flip();
		return black;
	}

	public ByteBuffer decode( ByteBuffer black ) {
		if( black == null ) return null;
		
		int whiteLen = getDecodedLength( black );
		// A length with one leftover byte gives -2 here, and decode returns null.
		if( whiteLen < 0 ) return null;
		int blackRem = black.limit();
		ByteBuffer white = ByteBuffer.allocate( whiteLen );
		
		while( blackRem > 0 ) {
			int blackTupleLen = Math.min( 8, blackRem );
			int whiteTupleLen = blackTupleLen - 1;
			
			long blackTuple = readBlackSeptetsIntoLong( black, blackTupleLen );
			decodeTuple( white, blackTuple, whiteTupleLen );
			
			blackRem -= blackTupleLen;
		}
		
		white.flip();
		return white;
		
	}
	
	public int getEncodedLength( ByteBuffer white ) {
		if( white == null ) return -1;
		
		readyBuffer( white );
		// Encoded size is the bit count over seven, rounded up: 3 bytes give 24 bits, 24/7 is 3
		// remainder 3, so 4 bytes; 7 bytes give exactly 8.
		int div = white.limit() * 8 / 7;
		int rem = white.limit() * 8 % 7;
		
		return rem == 0 ? div : (div + 1);
	}
	
	public int getDecodedLength( ByteBuffer black ) {
		if( black == null ) return -1;
		
		readyBuffer( black );
		int div = black.limit() / 8;
		int rem = black.limit() % 8;
		
		// catch a black encoded buffer that is too short (off by 1 for a byte of padding)
		if( rem == 1 ) {
			return -2;
		}
		
		// Each full 8-byte chunk yields 7 bytes and a partial chunk of r bytes yields r-1: for 12
		// encoded bytes, 7 + 4 - 1 = 10.
		return 7 * div + rem - (rem == 0 ? 0 : 1); 
		
	}
	
	private void encodeTuple( ByteBuffer black, long tuple, int tupleLen ) {
		long slinkyTuple = slinkify( tuple );
	       
		for( int i = 0; i < tupleLen; i++ ) {
			byte b = (byte) (BLACK_BYTE_MASK & (slinkyTuple >> (8*i)));
			if( b < 0 ) {
				black.hashCode();
			}
			black.put( b );
		}
		
	}
	
	private void decodeTuple( ByteBuffer white, long tuple, int tupleLen ) {
		long straightTuple = deslinkify( tuple );
		
		for( int i = 0; i < tupleLen; i++ ) {
			// The shift works out to 8*(tupleLen-1-i), so bytes come out most significant first,
			// the order readWhiteOctetsIntoLong read them in; for tupleLen 3 the shifts are 16, 8
			// and 0.
			white.put( (byte) (BYTE_MASK & (straightTuple >> ( 8 * ( 6 - (i + 7 - tupleLen) ) ))) );
		}
	}
	
    // spreads the value into 7-bit groups, one per byte
    private long slinkify( long tuple ) {
        
        long slinked = tuple;
        long mask = 0x00FFFFFFFFFFFF80L;
                
        for( int i = 0; i < 7; i++ ) {
        	// Adding the masked part to itself moves every bit above the current boundary up by
        	// one, leaving a zero bit; after seven passes byte i holds bits 7i to 7i+6 of the
        	// input in its low seven bits.
        	slinked += ( mask & slinked );
        	mask = mask << 8;
        }
        
        return slinked;
        
    }
    
    private long deslinkify( long tuple ) {

        long deslunk = 0;
        
        for( int i = 0; i < 8; i++ ) {
        	
        	deslunk = ( deslunk >>> 7 );
        	// Each pass moves earlier groups down seven bits and puts group i of the input into
        	// the top byte. After eight passes group 0 sits at bits 7 to 13, hence the final shift
        	// by seven, giving the sum of group i shifted left by 7i.
        	deslunk = deslunk | ( UPPER_BYTE_MASK & (tuple << (64 - 8 - (8 * i) ) ) );
        }
                
        return deslunk >>> 7;

    }
    
    private long readWhiteOctetsIntoLong( ByteBuffer white, int numBytes ) {
    	long result = 0;
    	for( int bytesRem = numBytes; bytesRem-- > 0; ) {
    		result = result << 8;
    		// Big-endian: the first byte read ends up most significant, at most 56 bits for seven
    		// bytes.
    		result = result | (long) ( BYTE_MASK & white.get());
    	}
    	return result;
    }
    
    private long readBlackSeptetsIntoLong( ByteBuffer black, int numBytes ) {
    	long result = 0;
    	for( int bytesRem = numBytes; bytesRem-- > 0; ) {
    		// The shift works out to 8k for the k-th byte read, so encoded bytes land
    		// little-endian whatever numBytes is, matching the layout encodeTuple wrote.
    		result |= (long) ( BLACK_BYTE_MASK & black.get() ) << (64-8-(8*(bytesRem+8-numBytes)));
    	}
    	return result;
    }

    private void readyBuffer( ByteBuffer buff ) {
    	// Position 0 is taken as already readable; any other position is taken as just written,
    	// and the buffer is flipped.
    	if( buff.position() == 0 ) {
    		return;
    	} else {
    		buff.flip();
    	}
    }
    
}
