package com.zaldalio.libs;

import java.nio.ByteBuffer;

final class FrameCodec {

	static long[][] diTable = {	{ 0, 0},{ 1, 1},{ 2, 1},{ 4, 1},{ 8, 1},
									{ 16, 1},{ 32, 1},{ 64, 1},{ 12, 1},
									{ 20, 1},{ 20, 1},{ 20, 1},{ 20, 1},
									{ 20, 1},{ 20, 1},{ 0, 0}};

	static long[][] fiTable = {	{ 372, 4000000},{ 372, 5000000},
									{ 558, 6000000},{ 744, 8000000},
									{1116,12000000},{1488,16000000},
									{1860,20000000},{ 372, 4000000},
									{ 372, 4000000},{ 512, 5000000},
									{ 768, 7500000},{1024,10000000},
									{1536,15000000},{2048,20000000},
									{ 372, 4000000},{ 372, 4000000}};

	final class Span {
		final long min, max;

		Span() {
			min = 0;
			max = 0;
		}
	}

	final class Window {
		final long min, max;

		Window() {
			min = 0;
			max = 0;
		}
	}

	final class Negotiation {
		char mode;
		short fiIndex, diIndex;
		long clock, dataRate;
		char guardMode;
	}

	final class Packet { byte type; byte status; byte length; ByteBuffer buffer = ByteBuffer.allocate(255);}
    
	final class Block{
		
	final class Cache{ byte[] data; char total;}
	
	final class Counter{ int value;}

	final class ProtocolMask{ long available, selected;}

	final class T0Params{ char waitInteger; long waitTime;}

    /** T=1: IFSC, CWI, BWI and EDC (bit 0: CRC, else LRC) from the ATR, and the CWT and BWT that they give. */
    final class T1Params {
        char edc, ifsc, cwi, bwi;
        long cwt, bwt;
    }
		
	boolean inverseConvention;
	long dataSize;
	short fiIndex, diIndex, programmingCurrent, programmingVoltage, level;
	long limit;

	Cache cache = new Cache();
	Counter counter = new Counter();
	Window window = new Window();
	Span span = new Span();
	ProtocolMask protocols = new ProtocolMask();
	T0Params t0 = new T0Params();
	T1Params t1 = new T1Params();
	Negotiation negotiation = new Negotiation();

 }; // Block
 
	final class Tables {
		
	final class Bounds { long min, max; }
		
	final class Limits { long below, above; }
	
	final class Sequence { long[] values; char count; }
	
	final class ValueTable { long[] data; char total; }
 
	/** cardState: 1 no card, 2 present, 4 powered, 5 negotiable, 6 protocol set. */
	long 	inputLength, options, supportedProtocols, readerType, cardState, factor, ticks, blockSize;
	Bounds 	bounds = new Bounds();
	Limits 	limits = new Limits();
	Sequence sequence = new Sequence();
	ValueTable records = new ValueTable();

	}; // Tables
	
	final class Session {
		
	 /** request: the power mode (0 off, 1 cold, 2 warm) for powerOn, the protocols (1 T=0, 2 T=1) for setProtocol. */
	 long			lineSum, request;
	 /**
	  * pending differs from status.pending, which marks chained chunks still to send.
	  */
	 boolean		pending, toggle;
	 byte			errorCount, resyncCount;
	 Scratch		scratch = new Scratch();
	 Block 			block = new Block();
	 Exchange		exchange = new Exchange();
	 Tables			tables = new Tables();
	 OutputBuffer	output = new OutputBuffer();
	 InputBuffer	buffer = new InputBuffer();
	 Position		position = new Position();
	 Status			status = new Status();

	 final class Exchange {long receivedLength; ByteBuffer sendData; long sendLength; ByteBuffer receiveData; long receiveCapacity;}

	}; // Session

	final class OutputBuffer {ByteBuffer data; long capacity, length;}
	final class InputBuffer {ByteBuffer data; long capacity, length;}
	final class Position {long header, total;}

	final class Status {
		char group, seed;
		long written, offset, remaining;
		char fill;
		boolean pending;
		char nad;
		long phase;
		char retries, resyncAttempts, seq, sendSeq;
		long state;
		char wtxMultiplier;
		ByteBuffer data;
		boolean ready;
		char header;
	}

	final class Scratch {
		int count;
		FirstBlock first = new FirstBlock();
		SecondBlock second = new SecondBlock();
		Triple triple = new Triple();
		ShortBlock extra = new ShortBlock();

		final class ShortBlock { int length; byte[] data = new byte[32]; }
		final class SecondBlock { int length; byte[] data = new byte[33]; }
		final class Triple { short first, second, third; }
		final class FirstBlock { int length; byte[] data = new byte[33]; }
	} // Scratch
	

/**
 * Both buffers are 288 bytes and capacity is only ever raised to 288. A null session gives -995.
 */
static long allocateBuffers(Session session) {

	if (session == null) return -995;

	if (session.buffer.capacity < 288) session.buffer.capacity = 288;
	if (session.output.capacity < 288) session.output.capacity = 288;
	session.buffer.data = ByteBuffer.allocate(288);
	session.output.data = ByteBuffer.allocate(288);
	long status = ((session.buffer.data == null) || (session.output.data == null)) ? -997 : 0;
	
	if (status != 0) return status;
	// seed keeps the low 16 bits of ticks.
	session.status.seed = (char) session.tables.ticks;
	
	return status;
}

static long fillBlock(Session session, ReaderTypes.CommandParams params) {
	
	InputBuffer input = session.buffer;
	
	// Only a fresh exchange resets toggle and allocates the 131072-byte buffer; later calls
	// continue from offset.
	if ((!session.status.pending) && (session.status.offset == 0)) {

		session.toggle = false;
		if (session.status.data != null) session.status.data = null;
		if (session.exchange.receiveCapacity < 2) { return -992; }
		session.status.data = ByteBuffer.allocate(131072);
		if (session.status.data == null) { return -997; }

		session.status.remaining = session.exchange.sendLength;
		session.status.offset = 0;
		session.status.written = 0;

		session.status.header = (char) (ReaderTypes.MAX_BLOCK_SIZE - 10);
		}

	if (session.status.remaining == 0) {
		
		params.flags.chainParameter = 16;
		input.length = 0;
	}
	else {
		
		if (session.status.remaining > session.status.header) {
			session.status.pending = true; 
			// remaining shrinks before chainParameter is set, so the 1-or-3 test sees what is left
			// after this chunk.
			session.status.remaining -= ReaderTypes.MAX_BLOCK_SIZE - 10;
			input.length = session.status.header;
			
		} else {
			
			session.status.pending = false; input.length = session.status.remaining; session.status.remaining = 0;
		}
		
		System.arraycopy(session.exchange.sendData.array(), (int)session.status.offset, input.data.array(), 0, (int) (input.length));
		
		// Pending with at most MAX_BLOCK_SIZE left gives 1 and pending with more gives 3. A
		// single-chunk send gives 0 and the last chunk of a chain gives 2. Nothing remaining gives
		// 16.
		params.flags.chainParameter = (char) ((session.status.pending) ? ((session.status.remaining <= ReaderTypes.MAX_BLOCK_SIZE) ? 1 : 3)
																	   : ((session.status.offset <= 0) ? 0 : 2));

		session.status.offset += input.length;
	}
		
	return 0;

	}
	
	
// reverses the bit order of every byte and inverts it (inverse convention)
private static void invertBits(ByteBuffer data, long length, int offset) {
	
	    // length is an end index: bytes offset to length - 1 change. Applying this twice restores
	    // the data, so the same call serves both directions. For example, 0x01 reverses to 0x80
	    // and inverts to 0x7F.
	    for (int position = offset; position < length; ++position) {
	    	
	        char result = 0;
	        
	        for (char shift = 0; shift < 8; ++shift) {
	        	
	            if ((data.get(position) & (1 << shift)) != 0) {

	                result |= 1 << (7 - shift);
	            }
	        }
	        
	        result ^= 255; data.put(position, (byte) (result));
	      
	    }
	}


// computes or verifies the CRC-16 (crcFlag bit 0 set) or the LRC of a block
private static boolean checkCrc(ByteBuffer buffer, char crcFlag, boolean verify, int offset) {
	
    short	totalLength, crc = 0;
    // LEN is at offset + 2, so the check bytes start at totalLength.
    totalLength =  (short) (offset + 3 + (short) (buffer.get(offset + 2) & 255));
    
    final short firstLowBytes[] = {0, -16191, -15999, 320, -15615, 960, 640, -15807, -14847, 1728, 1920, -14527, 1280, -14911, -15231, 1088};
    final short firstHighBytes[] = {0, -13311, -10239, 5120, -4095, 15360, 10240, -7167, -24575, 27648, 30720, -19455, 20480, -25599, -30719, 17920};
    
    // Bit 0 selects a two-byte CRC, stored high byte first; otherwise a one-byte XOR of the block.
    if ((crcFlag & 1) != 0) {

        for (int i = (short) offset; i < totalLength; ++i) {
        	
        	// The byte XOR the CRC's low byte is split into nibbles, so two 16-entry tables do the
        	// lookup.
        	int bh = (buffer.get(i) ^ crc) & 255;
    
        	 crc = (short) (((crc & 0xffff) >> 8) ^ firstLowBytes[bh & 15] ^ firstHighBytes[bh >> 4]);
          }

        if (verify) {
        	
    		return crc == (short) ((buffer.get(totalLength) & 255) << 8 | (buffer.get(totalLength + 1) & 255));
    		
        } else {

            buffer.put(totalLength, (byte) (crc >> 8)); buffer.put(totalLength + 1, (byte) (crc & 255));
            return true;
        }
        
    } else {
    	
        crc = buffer.get(offset); 
		
        for (int i = offset + 1; i < totalLength; ++i) crc ^= buffer.get(i);
        
        if (verify) {
        	
		    return crc == buffer.get(totalLength);
		    
        } else {
        	
        	buffer.put(totalLength, (byte)crc); 
        	return true;
        }
    }
}

static void releaseBuffers(Session session) {

	if (session.buffer.data != null) session.buffer.data = null;
	if (session.output.data != null) session.output.data = null;
	if (session.status.data != null) session.status.data = null;
}

static long appendInput(Session session) {
	
	InputBuffer buffer = session.buffer;
	
	// Fails when the total would reach capacity, not only exceed it.
	if ((buffer.length + session.exchange.sendLength) >= buffer.capacity) return -1000;

	long totalLength = session.exchange.sendLength;
	System.arraycopy(session.exchange.sendData.array(), 0, buffer.data.array(), (int) (buffer.length), (int) (totalLength));
	buffer.length += totalLength;
	    
	// Input shorter than 4 bytes fails after it has already been appended.
	if (totalLength < 4) return -995;

	ByteBuffer data = buffer.data;

	if (totalLength <= 5) {

	    session.position.header = 0;
	    
	    // Four bytes: a zero byte is appended and total is 0. Five bytes: total is byte 4, where 0
	    // means 256.
	    if (4 == totalLength) { 
	    	
	    	session.position.total = 0; buffer.data.put(4, (byte) 0); buffer.length += 1; 
	    }
	    else {
	    	
	    	session.position.total = data.get(4) != 0 ? (data.get(4) & 0xff) : 256;
	    }
	}
	else {

		// 7 bytes with byte 4 = 2 leave total 0. With 8 bytes the extra last byte becomes total;
		// other counts give -995.
		session.position.header = data.get(4) & 0xff;
		session.position.total = 0;
		long declared = session.position.header & 0xff;
		long available = totalLength - 5;

		if (declared != available) {

			if (session.position.header + 1 != available) return -995;
			session.position.total = data.get((int) (totalLength - 1)) & 0xff;
		}
	}
	
    // Inversion covers the whole buffer, including earlier bytes.
    if (session.block.inverseConvention) invertBits(buffer.data, buffer.length, 0);
	    
    return 0;

}

static long copyOutput(Session session) {
	
	OutputBuffer buffer = session.output;
	// The size check runs before inversion, so a too-small receiveData leaves output unchanged.
	if (session.exchange.receiveCapacity < buffer.length) return -992;

    if (session.block.inverseConvention) invertBits(buffer.data, buffer.length, 0);
    
    System.arraycopy(buffer.data.array(), 0, session.exchange.receiveData.array(), 0, (int)(buffer.length));
    session.exchange.receivedLength = buffer.length;
    return 0;
    
}

/**
 * Parses the header bytes in block.cache and negotiates the table indices and derived timings. It
 * returns -993 for a malformed or unsupported header and -995 when negotiation fails.
 */
static long parseHeader(Session session) {
	
	Tables tables = session.tables;
	Block block = session.block;
	int[] temp = new int[block.cache.total];
	byte size = (byte) block.cache.total;
	
	
    // Accepts 2 to 33 bytes. The first must be 0x3B or 0x3F.
    if ((size < 2) || (size > 33)) return -993;
    
    for (int i = 0; i < size; ++i) temp[i] = (block.cache.data[i] & 255);

    // XOR of every byte after the first; a correct trailing check byte makes it 0. It is required
    // unless pattern 0 is the only one announced.
    int checksum = 0;
    for (int  i = 1; i < size; ++i) checksum ^= temp[i];

    if ((temp[0] != 0x3F) && (temp[0] != 0x3B)) return -993;
    block.protocols.available = 0;
    
    int data[] = new int[4];
    int mask[] = new int[4];
    int duration[] = new int[4];
    int pattern[] = new int[4];
    
	 // These defaults stay when the header leaves the byte out.
	 data[0]      				= 0x11;   
	 mask[0]      				= 0x25;  
	 duration[1]  				= 0x0a; 
	int current					= temp[1];
	 block.counter.value       	= current & 0x0f;
	    
	int group					= 0;
	int valueCount	 			= 0;
	byte bitsSeen 				= 0;
	int  lastIndex  			= 1;
	int  multiMask	 			= 0;

	// one group of interface bytes per TD byte
	while(lastIndex < size ) {
		
		if (group >= 4) break;

		// Bits 4 to 7 of the current indicator flag a following data, mask, duration and
		// next-indicator byte, read in that order. With 0xD1, data and duration are read, then the
		// next indicator, whose low nibble becomes pattern[group]. Each read first checks that the
		// byte exists.
		if ((current | 0xef) == 0xff) { if (lastIndex + 1 >= size) return -993; data[group] = temp[++lastIndex]; if (group == 1) multiMask = 1; }

		if ((current | 0xdf) == 0xff) { if (lastIndex + 1 >= size) return -993; mask[group]  = temp[++lastIndex]; }
		
		if ((current | 0xbf) == 0xff) { if (lastIndex + 1 >= size) return -993; duration[group] = temp[++lastIndex]; }
			
		if ((current | 0x7f) != 0xff) break;
		
		if (lastIndex + 1 >= size) return -993;
		current = temp[++lastIndex];
		
		pattern[group] = current & 0x0f;
		
		// bitsSeen collects the announced patterns and valueCount counts the distinct ones.
		if (((1 << pattern[group]) & bitsSeen) == 0) valueCount++; bitsSeen |= (1 << (pattern[group]));
		group++;
	}

	if (((valueCount <= 1) && ((bitsSeen & ~1L) == 0)) || (checksum == 0)){
			
		block.fiIndex			= (short)((data[0]     & 0xf0) >> 4);
		block.diIndex			= (short) (data[0]     & 0x0f);
		block.programmingCurrent	= (short)((mask[1] & 0xc0) >> 6);
		block.programmingVoltage	= (short) (mask[2] == 0 ? (mask[0] & 0x1f) * 10 : mask[2]);
		block.level					= (short) duration[0];
			
		// A table row whose first column is 0 is unusable, so such an index rejects the header.
		if (!((diTable[block.diIndex][0] == 0) || (fiTable[block.fiIndex][0] == 0))){

			long clockHz;
			
			// Mode 0 uses index 1 for both tables, with bounds.min as clock (3571200 when it is
			// 0). Mode 1 starts from the header indices.
			if (block.negotiation.mode == 0){
				
				clockHz = tables.bounds.min * 1000;
				clockHz = clockHz == 0 ? 3571200 : clockHz;
				    
				block.negotiation.fiIndex	= 1;
				block.negotiation.diIndex	= 1;
				block.negotiation.dataRate		= tables.limits.below;
				block.negotiation.clock			= tables.bounds.min;
				block.dataSize		= ((diTable[block.negotiation.diIndex][1] * 1000000 *
											fiTable[block.negotiation.fiIndex][0]) /
											(diTable[block.negotiation.diIndex][0] * clockHz)) + 1;
			} else
				clockHz = 0;

			long result = 0;
			
			if (block.negotiation.mode != 0){

				if (1 == block.negotiation.mode)	block.negotiation.fiIndex = block.fiIndex;
			
				if ((block.negotiation.fiIndex > 15) || (fiTable[block.negotiation.fiIndex][0] == 0)) return -995;
					
				// Takes the largest record clock not above the Fi row's second column divided
				// by 1000. It then lowers diIndex until a rate is within 1% of a sequence
				// value, else lowers fiIndex. Reaching diIndex 1 at fiIndex 1 or 0 falls
				// back to limits.below and bounds.min.
				found: {
					while (true) {

						if (tables.records.total == 0 || tables.records.data == null) {
							
							if (tables.records.data == null) tables.records.data = new long[2];
							tables.records.data[0] = tables.bounds.min;
							tables.records.data[1] = tables.bounds.max;
							tables.records.total	 = 2;
						}

						long maxClock = fiTable[block.negotiation.fiIndex][1] / 1000;
						block.negotiation.clock = tables.records.data[0];
						
						for ( int i = 0; i < tables.records.total; i++){
							
							if ((tables.records.data[i] > block.negotiation.clock) &&
									(tables.records.data[i] <= maxClock)){
								
								block.negotiation.clock = tables.records.data[i];
							}						
						}

						clockHz = block.negotiation.clock * 1000;
						
						block.negotiation.dataRate = 0;
							
						if (clockHz == 0) break;
						 
						if (1 == block.negotiation.mode)
							block.negotiation.diIndex = block.diIndex;

						if (block.negotiation.diIndex > 15 || diTable[block.negotiation.diIndex][0] == 0)
							break;

						if (tables.sequence.count == 0 || tables.sequence.values == null) {
							
							if (tables.sequence.values == null) tables.sequence.values = new long[2];
							tables.sequence.values[0] = tables.limits.below;
							tables.sequence.count	    = 2;
						}

						while(block.negotiation.diIndex > 1) {
								
							long baudRate = (diTable[block.negotiation.diIndex][0] * clockHz) /
									(diTable[block.negotiation.diIndex][1] * fiTable[block.negotiation.fiIndex][0]);
								
							for (int i = 0; i < tables.sequence.count; i++) {	
								
								// With Di row {2,1}, Fi 372 and clock 4000, baudRate =
								// 8000000 / 372 = 21505. A value of 21500 passes, since 2171500 >
								// 2150500 > 2128500.
								if (((tables.sequence.values[i] * 101L) > (baudRate * 100L)) &&
										((tables.sequence.values[i] * 99L) < (baudRate * 100L))) {

									block.negotiation.dataRate = tables.sequence.values[i];
									break;
								}
							}
							
							if (block.negotiation.dataRate != 0)
								break;

							while (diTable[--block.negotiation.diIndex][0] == 0) { }
						}

						if ((1 >= block.negotiation.fiIndex) &&
								(1 == block.negotiation.diIndex)) {
							
							block.negotiation.dataRate	= tables.limits.below;
							block.negotiation.clock 	= tables.bounds.min;
							break found;
						}
						
						if (block.negotiation.dataRate != 0)
							break found;

						while ((block.negotiation.fiIndex > 0) &&
									(fiTable[--block.negotiation.fiIndex][0] == 0)) { }
					
						if (0 != block.negotiation.dataRate)
							break found;
					}

					// Reached only through a plain break: a zero clock or an unusable diIndex.
					result = -995;
				}
			}

			if (result != 0) return result;

			// The +1 rounds the division up. With rows {1,1}, {372,…} and 3571200, 372000000 /
			// 3571200 = 104, so dataSize is 105.
			block.dataSize = (((diTable[block.negotiation.diIndex][1] * 1000000) * fiTable[block.negotiation.fiIndex][0]) /
														(diTable[block.negotiation.diIndex][0] * clockHz)) + 1;
					
			block.limit = 0;
			
			// Level 255 sets guardMode 1 and level 0 sets 2; any other level scales dataSize into
			// limit.
			if (block.level != 0){
				
				if (255 == block.level)
					block.negotiation.guardMode = 0x01;
				else
					block.limit = block.level * block.dataSize;
			} else
				block.negotiation.guardMode = 0x02;

			// The value is 6 when the second group had a data byte, or when only one pattern was
			// announced and both indices are 1. Only 6 writes protocols.selected.
			if ((multiMask == 0) && ((valueCount > 1) || (1 != block.fiIndex) || (1 != block.diIndex)))
				tables.cardState = 5;
			else
				tables.cardState = 6;

			// pattern[0] stays 0 when no further indicator exists.
			if (pattern[0] == 0){
				
				block.protocols.available |= 0x01;
				block.t0.waitInteger =  (char) duration[1];

				if ((block.negotiation.diIndex > 0 ) && (block.negotiation.diIndex < 6 )) 
					block.t0.waitTime = block.t0.waitInteger * 960 * block.dataSize *
											((long) (block.negotiation.diIndex - 1) << 2) + 1;
				else
					block.t0.waitTime = block.t0.waitInteger * 960 * block.dataSize /
											((char) (block.negotiation.diIndex - 1) << 2) + 1;
			}
			
			// Bytes following the last of a run of pattern-1 indicators set the layout. A pattern
			// 4 after that run rejects the header.
			if ((bitsSeen & 0x02) != 0){
				
				int index = 0;
				for ( ; index < 4; index++)
					if (1 == pattern[index])
						break;
				
				for ( ; index < 4; index++)
					if (pattern[index] != 1) 
						break;
				
				if ((index < 4) && (4 == pattern[index]))
					return -993;
					
				block.protocols.available |= 0x02;

				// Absent bytes read as 0 and give 0x20, 0x0d and 0x04. Bit 0 of duration becomes
				// edc, which chooses CRC over LRC in checkCrc.
				block.t1.ifsc	 = (char) (data[index] == 0 ? 0x20 : data[index]);
				block.t1.cwi	 = (char) ((mask[index] & 0x0f) == 0 ? 0x0d : (mask[index] & 0x0f));
				block.t1.bwi	 = (char) ((mask[index] & 0xf0) >> 4 == 0 ? 0x04 : (mask[index] & 0xf0) >> 4);
				block.t1.edc	 = (char) (duration[index] & 0x01);
				// With cwi 0x0d, bwi 4 and dataSize 105: cwt = 63 * 105 + 1 = 6616,
				// bwt = 1600000 + 1 + 1155 = 1601156.
				block.t1.cwt = ((block.t1.cwi << 2) + 0xb) * block.dataSize + 1;									
				block.t1.bwt = (block.t1.bwi << 2) * 1000000L / 10 + 1 +
													 block.dataSize * 11;
			}
			
			if (0x06 == tables.cardState){
				
				block.protocols.selected =
						multiMask != 0 ? (1 << data[1]) : block.protocols.available;
			}
			
			block.protocols.available |= 0x10000;
			return result;
		}
		else
			return -993;

	} else
		return -993;
		
 }

static long flushOutput(Session session) {
	
    if (session.block.inverseConvention) invertBits(session.output.data, session.output.length, 0);
   
    // The flag is cleared and nothing is stored, but output has already been inverted in place.
    if (session.pending) { session.pending = false; return -994;} 

    // Resetting offset makes the next fillBlock start a fresh exchange.
    if (session.status.written + session.output.length > session.status.data.capacity()) { session.status.offset = 0; return -992;}

    System.arraycopy(session.output.data.array(), 0, session.status.data.array(), (int)session.status.written, (int)(session.output.length)); 
    session.status.written += session.output.length;

    if (!session.toggle){
    	
        if (session.exchange.receiveCapacity < session.status.written) { session.status.offset = 0; return -992;}
        System.arraycopy(session.status.data.array(), 0, session.exchange.receiveData.array(), 0, (int)(session.status.written));
        session.exchange.receivedLength = session.status.written;
        session.status.offset = 0;
        return 0;
    }
     else
    	 return -994;
	
}

/**
 * Handles one received block held in session.output and picks the next state for encodeFrame. A
 * result of -994 keeps the exchange going; any other value ends it and resets the state at the
 * bottom.
 */
final long decodeFrame(Session session, ReaderTypes.Command command) {
	
    Packet response = new Packet();

    // Clearing ready lets the next encodeFrame continue from the chosen state instead of
    // restarting from state 0.
    session.status.ready = false;
    
    if (session.block.inverseConvention) invertBits(session.output.data, session.output.length, 0);
    
    session.status.wtxMultiplier = 0;
    int bytes = (session.output.data.get(2) & 255) + 3;
    
    // A well-formed block is 3 header bytes, LEN payload bytes and one LRC byte, or two CRC bytes
    // when bit 0 of t1.edc is set. With LEN 5 and CRC that is 5 + 3 + 2 = 10 bytes.
    long expectedLength = bytes + ((session.block.t1.edc & 1) != 0 ? 2 : 1);

    boolean validEdc;
    boolean validLength;

    // A block of the wrong length is never checked; it counts as bad with validEdc still
    // true, which later sets fill to 2 rather than 1.
    if ((session.output.length >= 4) && (session.output.length == expectedLength)) {

        validEdc = checkCrc(session.output.data, session.block.t1.edc, true, 0);
        validLength = true;
    } else {

        validEdc = true;
        validLength = false;
    }

    long result;

    decode: {
        if (validLength && validEdc) {

            session.errorCount = 0;
            session.status.fill = 0;
            response.type = session.output.data.get(0);
            response.status = session.output.data.get(1);
            response.length = session.output.data.get(2);
            System.arraycopy(session.output.data.array(), 3, response.buffer.array(), 0, response.length & 255);

            if (session.status.state == 0xC1) {
                // waiting for the answer to our IFS request
                if ((response.status & 255) == 0xE1) {
                    session.status.group = (char) response.buffer.get(0);
                    session.status.state = 2;
                    result = -994;
                } else if ((response.status & 0x82) == 0x82) {
                    session.status.state = 2;
                    result = -994;
                } else if (session.status.retries++ == 2) {
                    session.status.retries = 0;
                    session.status.state = 192;
                    result = -994;
                } else {
                    session.status.state = 3;
                    result = -998;
                }
            } else if (session.status.state != 192) {

                if ((response.status & 0x80) == 0) {
                    // I-block
                    if ((response.status & 0x40) >> 6 == session.status.seq) {

                        session.pending = false;
                        session.status.retries = 0;
                        session.status.phase = 0;
                        session.status.seq ^= 1;

                        // The total is checked against the 131072-byte accumulation buffer before
                        // copying, so an overlong chain ends with -992.
                        long total = session.status.written + (response.length & 255);
                        if (total > session.status.data.capacity()) {
                            result = -992;
                            break decode;
                        }
                        System.arraycopy(response.buffer.array(), 0, session.status.data.array(), (int) session.status.written, response.length & 255);
                        session.status.written += response.length & 255;

                        // Bit 5 clear marks the last block of a chain, so the whole accumulation
                        // goes to receiveData. When it is set, state 3 acknowledges with an
                        // R-block and toggle keeps flushOutput from handing over partial data.
                        if ((response.status & 0x20) == 0) {

                            session.status.sendSeq ^= 1;
                            session.toggle = false;

                            if (session.exchange.receiveCapacity < total) {
                                result = -992;
                            } else {
                                session.exchange.receivedLength = session.status.written;
                                System.arraycopy(session.status.data.array(), 0, session.exchange.receiveData.array(), 0, (int) session.status.written);
                                result = 0;
                            }
                        } else {
                            session.status.state = 3;
                            session.toggle = true;
                            result = -994;
                        }
                    } else {
                        // fill is ORed into the status byte of the R-block that encodeFrame builds
                        // next.
                        session.status.fill = 2;

                        // phase keeps the state to return to after the retry and is saved only
                        // once per error run.
                        if (session.status.phase == 0)
                            session.status.phase = session.status.state;

                        if (session.status.retries++ == 2) {
                            session.status.retries = 0;
                            session.status.state = 192;
                        } else if ((192 != (session.status.state & 0xC0)) || (0 != (session.status.state & 0x20))) {
                            session.status.state = 3;
                        }
                        result = -994;
                    }
                } else if ((response.status & 0xC0) == 0x80) {
                    // R-block
                    char bit = (char) ((response.status & 0x10) >> 4);

                    // A bit that differs from sendSeq while chunks remain acknowledges the chunk
                    // just sent. Offset and remaining advance by header, the size encodeFrame used
                    // for it, and state 2 sends the next chunk.
                    if ((bit != session.status.sendSeq) && session.status.pending) {

                        session.status.retries = 0;
                        session.pending = false;
                        session.status.offset += session.status.header;
                        session.status.remaining -= session.status.header;
                        session.status.sendSeq ^= 1;
                        session.status.state = 2;
                        result = -994;
                    } else {

                        if ((bit == session.status.sendSeq) && (2 == session.status.state)) {

                            session.pending = false;

                            if (session.status.retries++ < 2) {
                                session.status.state = 2;
                                result = -994;
                                break decode;
                            }
                        }

                        if (session.status.retries++ >= 2) {

                            session.status.retries = 0;

                            if (session.status.phase == 0)
                                session.status.phase = session.status.state;

                            // After repeated failures, a block sent with session.pending set is
                            // given up by powering the card off: -997 if that fails, -998
                            // otherwise. Without it, resync state 192 is tried.
                            if (session.pending) {
                                session.request = 0;

                                if (CardReaderHelper.powerOn(session, command) != 0) result = -997;
                                else result = -998;
                            } else {
                                session.status.state = 192;
                                result = -994;
                            }
                        } else {

                            if ((192 != (session.status.state & 0xC0)) || (0 != (session.status.state & 0x20)))
                                session.status.state = 3;

                            result = -994;
                        }
                    }
                } else {
                    // S-block
                    session.pending = false;
                    byte type = response.status;

                    // 0xE4 ends the exchange with -999. The other requests are answered by
                    // encodeFrame through states 225, 226 and 227.
                    if (type == (byte) 0xE4) {
                        result = -999;
                    } else {
                        switch (type) {
                            case (byte) 0xC1:
                                // The value comes from the first payload byte, index 3 of the raw
                                // block. phase keeps the current state so the response state can
                                // return to it.
                                session.status.group = (char) session.output.data.get(3);
                                session.status.phase = session.status.state;
                                session.status.state = 225;
                                result = -994;
                                break;

                            case (byte) 0xC2:
                                session.status.state = 226;
                                result = -994;
                                break;

                            case (byte) 0xC3:
                                session.status.wtxMultiplier = (char) session.output.data.get(3);
                                session.status.phase = session.status.state;
                                session.status.state = 227;
                                result = -994;
                                break;

                            default:
                                result = -998;
                                break;
                        }
                    }
                }
            } else if (((response.status & 255) != 0xE0) && (session.resyncCount++ >= 2)) {

                session.resyncCount = 0;
                session.request = 0;

                if (CardReaderHelper.powerOn(session, command) != 0) result = -997;
                else result = -998;
            } else if ((response.status & 255) == 0xE0) {

                session.status.retries = 0;
                session.status.seq = 0;
                session.status.sendSeq = 0;
                session.pending = false;
                session.status.state = 4;
                result = -998;
            } else {
                session.status.state = 192;
                result = -994;
            }
        } else {

            // fill becomes 1 for a check-byte mismatch and 2 for a block of the wrong length.
            session.status.fill = (char) (validEdc ? 2 : 1);

            if (session.status.phase == 0)
                session.status.phase = session.status.state;

            if (session.errorCount++ < 2) {

                // States 192 to 223 (top bits 11, bit 5 clear) are kept. Every other state
                // switches to 3 and sends an R-block.
                if ((192 != (session.status.state & 0xC0)) || (0 != (session.status.state & 0x20)))
                    session.status.state = 3;

                result = -994;
            } else {

                session.errorCount = 0;

                if (session.pending) {
                    session.request = 0;

                    if (CardReaderHelper.powerOn(session, command) != 0) result = -997;
                    else result = -998;
                } else {
                    session.status.state = 192;
                    result = -994;
                }
            }
        }
    }

    // The third pass that ends in state 192 gives up with -998. resyncAttempts is cleared only
    // when encodeFrame starts a new exchange.
    if ((session.status.state == 192) && (session.status.resyncAttempts++ == 2)) {
        result = -998;
    }

    // The exchange returns to state 1, or to 193 when an IFS request was outstanding so that it is
    // sent again first. The accumulation buffer is dropped.
    if (result != -994) {

        if (session.status.phase == 193)
            session.status.state = 193;
        else
            session.status.state = 1;

        if (session.status.data != null) session.status.data = null;
        session.status.phase = 0;
        session.status.nad = 0;
    }
    
    return result;
 }
 

/**
 * Appends the next block after any bytes already in session.buffer and advances its length. The
 * state left by decodeFrame picks the block type.
 */
final long encodeFrame(Session session) {

    InputBuffer input = session.buffer;
	Packet request = new Packet();
    
    // ready still being set means decodeFrame was not called since the last block, so the exchange
    // restarts from state 0.
    if (session.status.ready) session.status.state = 0;
    session.status.ready = true;

    int state = (int) session.status.state;

    build: {
        chain: {
            resume: {
                setup: {
                    // Falling out of the switch allocates the accumulation buffer and clears the
                    // counters. break setup only resets the exchange fields, break resume goes
                    // straight to the IFS check, and break chain builds the next I-block.
                    switch (state) {

                        // A fresh exchange first sends an IFS request carrying seed; data goes out
                        // only after the state moves to 2.
                        case 0:
                            session.status.state = 0xC1;
                            session.pending = true;
                            // fall through
                        case 1:
                            break;

                        case 2:
                            break chain;

                        case 3:
                            // R-block
                            request.type = (byte) session.status.nad;
                            request.status = (byte) (session.status.seq << 4 | 0x80 | session.status.fill);

                            // A reported error with no saved phase returns -996 in state 1 without
                            // sending. Otherwise the saved state resumes after this R-block.
                            if (session.status.fill != 0) {
                                session.status.fill = 0;
                                if (session.status.phase == 0) {
                                    session.status.state = 1;
                                    return -996;
                                }

                                session.status.state = session.status.phase;
                            }

                            request.length = 0;
                            request.buffer = null;
                            break build;

                        case 4:
                            break setup;

                        case 192:
                            request.type = (byte) session.status.nad;
                            request.status = (byte) 0xC0;
                            request.length = 0;
                            request.buffer = null;
                            session.status.sendSeq = 0;
                            break build;

                        case 193:
                            // A new exchange (its buffer dropped) is set up before the IFS request
                            // goes again.
                            if (session.status.data != null) break resume;
                            break;

                        case 194:
                            request.type = (byte) session.status.nad;
                            request.status = (byte) 0xC2;
                            request.length = 0;
                            request.buffer = null;
                            break build;

                        case 225:
                            if (session.status.phase != 0) {
                                session.status.state = session.status.phase;
                            }
                            request.type = (byte) session.status.nad;
                            request.status = (byte) 0xE1;
                            request.length = 1;
                            request.buffer.put(0, (byte) session.status.group);
                            break build;

                        case 226:
                            session.status.state = 1;
                            request.type = (byte) session.status.nad;
                            request.status = (byte) 0xE2;
                            request.length = 0;
                            request.buffer = null;
                            break build;

                        case 227:
                            session.status.state = session.status.phase;
                            request.type = (byte) session.status.nad;
                            request.status = (byte) 0xE3;
                            request.length = 1;
                            request.buffer.put(0, (byte) session.status.wtxMultiplier);
                            break build;

                        default:
                            break build;
                    }

                    session.status.resyncAttempts = 0;
                    session.toggle = false;
                    session.errorCount = 0;
                    session.resyncCount = 0;
                    if (session.status.data != null) session.status.data = null;
                    if (session.exchange.receiveCapacity < 2) { return -992; }
                    session.status.data = ByteBuffer.allocate(131072);
                    if (session.status.data == null) { return -997; }
                }

                session.status.remaining = session.exchange.sendLength;
                session.status.offset = 0;
                session.status.written = 0;
                session.status.group = session.block.t1.ifsc;
                session.status.retries = 0;
                session.status.phase = 0;
                session.status.pending = false;
            }

            if (session.status.state == 0xC1) {

                request.type = (byte) session.status.nad;
                request.status = (byte) 0xC1;
                request.length = 1;
                request.buffer.put(0, (byte) session.status.seed);
                session.pending = true;
                break build;
            }
        }

        session.status.state = 2;
        // The chunk is the smaller of group and seed. With group 32, seed 254 and 100 bytes left,
        // the first block carries 32 bytes and sets 0x20.
        session.status.header = session.status.group;

        if (session.status.header > session.status.seed) { session.status.header = session.status.seed; }

        int size;
        if (session.status.remaining > session.status.header) { session.status.pending = true; size = session.status.header; }
        else { session.status.pending = false; size = (int) session.status.remaining; }

        request.length = (byte) size;
        request.type = (byte) session.status.nad;
        // sendSeq goes at bit 6 and 0x20 while more chunks remain. sendSeq flips only in
        // decodeFrame, after an acknowledgement.
        request.status = (byte) ((session.status.sendSeq) << 6 | (session.status.pending ? 0x20 : 0));
        System.arraycopy(session.exchange.sendData.array(), (int) session.status.offset, request.buffer.array(), 0, (request.length & 255));
    }
    
    input.data.put((int) (input.length), request.type);
    input.data.put((int) (input.length + 1), request.status);
    input.data.put((int) (input.length + 2), request.length);

    if ((request.length & 255) > 0)
    	System.arraycopy(request.buffer.array(), 0, input.data.array(), (int)(input.length + 3), (request.length & 255));
    
    // Check bytes go right after the payload, and 32 payload bytes give 37 with CRC. The header
    // bytes must already be in place.
    checkCrc(input.data, session.block.t1.edc, false, (int) input.length);

    if (session.block.inverseConvention)
        invertBits(input.data, input.length + ((session.block.t1.edc & 1) != 0 ? 5 : 4) + (request.length & 255), (int)input.length);
    
    input.length += (((session.block.t1.edc & 1) != 0 ? 5 : 4) + (request.length & 255));
    return 0;
 }

 final void resetState(Session session) {

	// window and span survive; the rest of block is rebuilt.
	Window win = session.block.window;
	Span span = session.block.span;
    session.block = new Block();
    session.block.window = win;
    session.block.span = span;
    session.block.protocols.available = 0x10000;
    session.status.state = 0;
    session.status.sendSeq = 0;
    session.status.seq = 0;

    // seed takes ticks only within 1..253, otherwise 254.
    if ((session.tables.ticks != 0) && (session.tables.ticks < 254)) {
        session.status.seed = (char) session.tables.ticks;
        return;
    }
    session.status.seed = 0xFE;

}

}
