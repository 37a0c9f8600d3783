package com.zaldalio.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** The ATR, T=1 and APDU-level rules that the exchanges rest on. */
public class FrameCodecTest {

    private static final byte[] T1_ATR = {0x3B, (byte) 0x80, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, (byte) 0x8B};
    /** TA1 = 0x13 (Fi index 1, Di index 3): the card asks for negotiation. */
    static final byte[] NEGOTIATING_ATR = {0x3B, (byte) 0x90, 0x13, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, (byte) 0x88};

    private final FrameCodec codec = new FrameCodec();
    private final FrameCodec.Session session = codec.new Session();
    private final byte[] command = new byte[300];
    private final byte[] answer = new byte[300];

    @Before
    public void setUp() {
        CardReaderHelper.initReader(session, new ReaderTypes.Command());
        codec.resetState(session);
        for (int i = 0; i < command.length; i++) {
            command[i] = (byte) i;
            answer[i] = (byte) (3 * i);
        }
        session.exchange.sendData = ByteBuffer.wrap(command);
        session.exchange.sendLength = command.length;
        session.exchange.receiveData = ByteBuffer.allocate(1000);
        session.exchange.receiveCapacity = 1000;
    }

    @Test
    public void parseHeaderReadsProtocolsAndNegotiates() {
        assertEquals(0, parse(T1_ATR));
        assertEquals(6, session.tables.cardState);
        assertEquals(2, session.block.protocols.selected);
        assertEquals(0xFE, session.block.t1.ifsc);

        assertEquals(0, parse(new byte[]{0x3B, 0x02, 0x14, 0x50}));
        assertEquals(1, session.block.protocols.selected);

        assertEquals(0, parse(NEGOTIATING_ATR));
        assertEquals(5, session.tables.cardState);
        session.block.negotiation.mode = 1;
        assertEquals(0, FrameCodec.parseHeader(session));
        assertEquals(1, session.block.negotiation.fiIndex);
        assertEquals(3, session.block.negotiation.diIndex);
        // clock 4800 kHz, D 4: 4 * 4800000 / 372 is within 1% of the reader's rate 51613
        assertEquals(51613, session.block.negotiation.dataRate);

        byte[] badCheck = T1_ATR.clone();
        badCheck[6] ^= 1;
        assertEquals(-993, parse(badCheck));
        assertEquals(-993, parse(new byte[]{0x3C, 0x00}));
        assertEquals(-993, parse(new byte[]{0x3B, 0x10, 0x1F}));
    }

    @Test(timeout = 10000)
    public void parseHeaderFallsBackToDefaults() {
        session.block.negotiation.mode = 1;
        // Fi index 0 and Di 1: no rate to find and no slower timing
        assertEquals(0, parse(new byte[]{0x3B, 0x10, 0x01}));
        assertEquals(1, session.block.negotiation.diIndex);

        session.tables.records.data = null;
        session.tables.records.total = 0;
        session.tables.sequence.values = null;
        session.tables.sequence.count = 0;
        session.tables.bounds.min = 4000;
        session.tables.bounds.max = 4000;
        session.tables.limits.below = 10752;
        assertEquals(0, parse(NEGOTIATING_ATR));
        assertEquals(4000, session.block.negotiation.clock);
        assertEquals(10752, session.block.negotiation.dataRate);

        session.tables.records.data = new long[]{0};
        session.tables.records.total = 1;
        assertEquals(-995, parse(NEGOTIATING_ATR));
    }

    @Test
    public void t1SendsIfsThenChainsBothWays() {
        startT1();
        byte[] first = encode();
        assertEquals(0x20, first[1]);
        assertEquals((byte) 254, first[2]);
        assertEquals(-994, decode(0x90));
        byte[] second = encode();
        assertEquals(0x40, second[1]);
        assertArrayEquals(Arrays.copyOfRange(command, 254, 300), Arrays.copyOfRange(second, 3, 49));

        assertEquals(-994, decode(0x20, Arrays.copyOf(answer, 254)));
        assertArrayEquals(block(0x90), encode());
        assertEquals(0, decode(0x40, Arrays.copyOfRange(answer, 254, 300)));
        assertEquals(300, session.exchange.receivedLength);
        assertArrayEquals(answer, Arrays.copyOf(session.exchange.receiveData.array(), 300));
    }

    @Test
    public void t1AnswersABadLrcWithAnRBlock() {
        session.exchange.sendLength = 5;
        startT1();
        encode();
        byte[] reply = block(0x00, (byte) 0x90, (byte) 0x00);
        reply[reply.length - 1] ^= 1;
        put(reply);
        assertEquals(-994, codec.decodeFrame(session, new ReaderTypes.Command()));
        assertArrayEquals(block(0x81), encode());
        assertEquals(0, decode(0x00, (byte) 0x90, (byte) 0x00));
        assertEquals(2, session.exchange.receivedLength);
    }

    @Test
    public void t1AnswersTheCardsIfsRequestAndGoesOn() {
        session.exchange.sendLength = 5;
        startT1();
        byte[] command = encode();
        assertEquals(-994, decode(0xC1, (byte) 0x20));
        assertArrayEquals(block(0xE1, (byte) 0x20), encode());
        // R(0): the card asks for the I-block again
        assertEquals(-994, decode(0x80));
        assertArrayEquals(command, encode());
        assertEquals(0, decode(0x00, (byte) 0x90, (byte) 0x00));
    }

    @Test
    public void t1SendsTheIfsRequestAgainInTheNextExchange() {
        session.exchange.sendLength = 5;
        parse(T1_ATR);
        byte[] ifs = encode();
        put(new byte[]{0, 0});
        assertEquals(-994, codec.decodeFrame(session, new ReaderTypes.Command()));
        assertArrayEquals(ifs, encode());
        // an I-block in place of the IFS response ends the exchange
        assertEquals(-998, decode(0x00));

        assertArrayEquals(ifs, encode());
        assertEquals(-994, decode(0xE1, (byte) 0xFE));
        assertArrayEquals(Arrays.copyOf(command, 5), Arrays.copyOfRange(encode(), 3, 8));
        assertEquals(0, decode(0x00, (byte) 0x90, (byte) 0x00));
        assertEquals(2, session.exchange.receivedLength);
    }

    @Test
    public void t1AppendsItsBlockAfterTheBytesInTheBuffer() {
        session.exchange.sendLength = 5;
        startT1();
        // inverse convention
        session.block.inverseConvention = true;
        byte[] alone = encode();
        session.status.ready = false;
        session.buffer.length = 3;
        assertEquals(0, codec.encodeFrame(session));
        assertArrayEquals(alone, Arrays.copyOfRange(session.buffer.data.array(), 3, (int) session.buffer.length));
    }

    @Test
    public void t0ReadsTheLengthByteUnsigned() {
        session.exchange.sendData = ByteBuffer.wrap(new byte[]{0x00, (byte) 0xB0, 0x00, 0x00, (byte) 200});
        session.exchange.sendLength = 5;
        assertEquals(0, FrameCodec.appendInput(session));
        assertEquals(200, session.position.total);
    }

    @Test
    public void apduLevelSendsAndReadsInPieces() {
        ReaderTypes.CommandParams params = new ReaderTypes.CommandParams();
        assertEquals(0, FrameCodec.fillBlock(session, params));
        assertEquals(1, params.flags.chainParameter);
        assertEquals(ReaderTypes.MAX_BLOCK_SIZE - 10, session.buffer.length);
        session.pending = true;
        assertEquals(-994, FrameCodec.flushOutput(session));
        assertEquals(0, FrameCodec.fillBlock(session, params));
        assertEquals(2, params.flags.chainParameter);
        assertEquals(300 - (ReaderTypes.MAX_BLOCK_SIZE - 10), session.buffer.length);

        put(Arrays.copyOf(answer, 200));
        session.toggle = true;
        assertEquals(-994, FrameCodec.flushOutput(session));
        assertEquals(0, FrameCodec.fillBlock(session, params));
        assertEquals(16, params.flags.chainParameter);
        assertEquals(0, session.buffer.length);
        put(Arrays.copyOfRange(answer, 200, 300));
        session.toggle = false;
        assertEquals(0, FrameCodec.flushOutput(session));
        assertArrayEquals(answer, Arrays.copyOf(session.exchange.receiveData.array(), (int) session.exchange.receivedLength));
    }

    private long parse(byte[] atr) {
        session.block.cache.data = atr;
        session.block.cache.total = (char) atr.length;
        return FrameCodec.parseHeader(session);
    }

    /** Parses the T=1 ATR, then checks the IFS request (IFSD 254) and answers it. */
    private void startT1() {
        parse(T1_ATR);
        assertArrayEquals(block(0xC1, (byte) 0xFE), encode());
        assertEquals(-994, decode(0xE1, (byte) 0xFE));
    }

    private byte[] encode() {
        session.buffer.length = 0;
        assertEquals(0, codec.encodeFrame(session));
        return Arrays.copyOf(session.buffer.data.array(), (int) session.buffer.length);
    }

    private long decode(int pcb, byte... inf) {
        put(block(pcb, inf));
        return codec.decodeFrame(session, new ReaderTypes.Command());
    }

    private void put(byte[] block) {
        session.output.data.clear();
        session.output.data.put(block);
        session.output.length = block.length;
    }

    private static byte[] block(int pcb, byte... inf) {
        byte[] block = new byte[inf.length + 4];
        block[1] = (byte) pcb;
        block[2] = (byte) inf.length;
        System.arraycopy(inf, 0, block, 3, inf.length);
        for (int i = 0; i < inf.length + 3; i++) {
            block[inf.length + 3] ^= block[i];
        }
        return block;
    }
}
