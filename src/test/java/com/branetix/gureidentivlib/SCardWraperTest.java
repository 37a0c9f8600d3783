/*
 * Runs ListReaders, IsConectedCard and TransmitJson against CcidReader devices attached inside
 * each test, where a T=1, a T=0 and an APDU-level reader each hold a 300-byte file 0x0501.
 * insertCard attaches a reader and opens it through IsConectedCard. transmit sends one command
 * through TransmitJson, requires ResponseCode 0 and returns the Base64-decoded Response.
 * SCard.bAPDURdrType is static, so the After method puts it back for the next test.
 */
package com.branetix.gureidentivlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaldalio.libs.SCard;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import standin.CcidReader;

/** The library's jobs through SCardWraper, on stand-in USB readers. */
@RunWith(RobolectricTestRunner.class)
public class SCardWraperTest {

    /** T=1, IFSC 254, no TA1: used without negotiation. */
    static final byte[] T1_ATR = {0x3B, (byte) 0x80, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, (byte) 0x8B};
    /** T=0, two historical bytes. */
    static final byte[] T0_ATR = {0x3B, 0x02, 0x14, 0x50};
    static final byte[] SELECT = {0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x05, 0x01};
    /**
     * Le 0x00 asks for 256 bytes, so a read gets the first 256 of FILE's 300 and stops before the
     * file ends.
     */
    static final byte[] READ_256 = {0x00, (byte) 0xB0, 0x00, 0x00, 0x00};
    static final byte[] FILE = new byte[300];

    static {
        for (int i = 0; i < FILE.length; i++) {
            // Multiplying by 7 and keeping the low byte gives neighbouring bytes different values,
            // so a piece of the answer at the wrong offset fails the comparison.
            FILE[i] = (byte) (i * 7);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SCard sCard = new SCard();
    private final SCardWraper wraper = new SCardWraper();

    @After
    public void plainReaders() {
        SCard.bAPDURdrType = false;
    }

    @Test
    public void listReadersNamesEachAttachedReader() {
        assertEquals(List.of(), wraper.ListReaders(context, sCard));
        CcidReader.attach(context, "Reader");
        // Both readers share a product name; the device name added to it keeps the two listed
        // names apart.
        CcidReader.attach(context, "Reader");
        List<String> readers = wraper.ListReaders(context, sCard);
        assertEquals(2, readers.size());
        assertNotEquals(readers.get(0), readers.get(1));
    }

    @Test
    public void isConectedCardFollowsTheCard() {
        CcidReader reader = CcidReader.attach(context, "Reader");
        String name = wraper.ListReaders(context, sCard).get(0);
        reader.insert(T1_ATR, Map.of());
        assertEquals(0, wraper.IsConectedCard(sCard, name));
        SCard.SCARD_READERSTATE state = sCard.new SCARD_READERSTATE();
        state.setSzReader(name);
        SCard.SCARD_READERSTATE second = sCard.new SCARD_READERSTATE();
        second.setSzReader(name);
        // Two states with count 2: the first receives the card's ATR, the second an event state of
        // 0x22, which holds the present bit 0x20.
        assertEquals(0, sCard.SCardGetStatusChange(0, new SCard.SCARD_READERSTATE[]{state, second}, 2));
        assertArrayEquals(T1_ATR, Arrays.copyOf(state.getabyAtr(), state.getnAtr()));
        assertEquals(0x22, second.getnEventState());
        reader.remove();
        assertEquals(-1, wraper.IsConectedCard(sCard, name));
        assertEquals(-1, wraper.IsConectedCard(sCard, "no such reader"));
    }

    @Test
    public void transmitJsonReturnsTheCardsAnswer() throws Exception {
        // 260 bytes: a 5-byte header with Lc 0xFF and 255 data bytes, more than the IFSC of 254,
        // so on T=1 it goes out in two chained blocks; lastCommand shows the card got all of it.
        byte[] update = new byte[260];
        update[1] = (byte) 0xD6;
        update[4] = (byte) 0xFF;
        // The expected read: 256 file bytes, then 0x90 and the 0 that copyOf leaves.
        byte[] read = Arrays.copyOf(Arrays.copyOf(FILE, 256), 258);
        read[256] = (byte) 0x90;
        byte[] notSupported = {0x6D, 0x00};

        CcidReader t1 = insertCard("T=1 reader", T1_ATR);
        assertArrayEquals(notSupported, transmit(update));
        assertArrayEquals(update, t1.lastCommand);
        assertArrayEquals(new byte[]{(byte) 0x90, 0}, transmit(SELECT));
        assertArrayEquals(read, transmit(READ_256));

        insertCard("T=0 reader", T0_ATR);
        assertArrayEquals(new byte[]{(byte) 0x90, 0}, transmit(SELECT));
        assertArrayEquals(read, transmit(READ_256));
        // Keeps the header, 200 data bytes and one zero byte after them, with Lc set to 200.
        byte[] withLe = Arrays.copyOf(update, 206);
        withLe[4] = (byte) 200;
        assertArrayEquals(notSupported, transmit(withLe));

        SCard.bAPDURdrType = true;
        CcidReader apdu = insertCard("APDU reader", T1_ATR);
        apdu.apduLevel = true;
        // A second round checks that what the first exchanges leave in the session does not spoil
        // the next ones.
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(notSupported, transmit(update));
            assertArrayEquals(update, apdu.lastCommand);
            assertArrayEquals(new byte[]{(byte) 0x90, 0}, transmit(SELECT));
            assertArrayEquals(read, transmit(READ_256));
        }

        // a command shorter than the length given throws: the JSON carries the exception's message
        JSONObject thrown = new JSONObject(wraper.TransmitJson(sCard, SELECT, 10));
        assertTrue(thrown.getString("Log").contains("out of bounds"));
        assertEquals(-1, thrown.getLong("ResponseCode"));
        apdu.remove();
        // With the card gone the reader reports no card, so the code is -990 and the Response is
        // empty.
        JSONObject failed = new JSONObject(wraper.TransmitJson(sCard, SELECT, SELECT.length));
        assertEquals(-990, failed.getLong("ResponseCode"));
        assertEquals("", failed.getString("Response"));
    }

    /** Attaches a reader with this card in it and makes it the open one. */
    private CcidReader insertCard(String product, byte[] atr) {
        CcidReader reader = CcidReader.attach(context, product);
        reader.insert(atr, Map.of(0x0501, FILE));
        for (String name : wraper.ListReaders(context, sCard)) {
            // Only the reader just attached is opened; readers from earlier calls stay attached
            // under other product names.
            if (name.startsWith(product)) {
                assertEquals(0, wraper.IsConectedCard(sCard, name));
            }
        }
        return reader;
    }

    private byte[] transmit(byte[] command) throws Exception {
        // The length passed is the command's own, unlike the 10 used for the out-of-bounds case.
        JSONObject json = new JSONObject(wraper.TransmitJson(sCard, command, command.length));
        assertEquals(0, json.getLong("ResponseCode"));
        return Base64.getDecoder().decode(json.getString("Response"));
    }
}
