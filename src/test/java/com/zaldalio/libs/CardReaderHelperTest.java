package com.zaldalio.libs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Map;

import standin.CcidReader;

/** powerOn and setProtocol on a stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderHelperTest {

    private final ReaderTypes.Command command = ReaderSession.command;
    private FrameCodec.Session session;

    @Test
    public void setProtocolNegotiatesTheIndicesThatTheCardAsksFor() {
        CcidReader reader = open(FrameCodecTest.NEGOTIATING_ATR);
        session.request = 1;
        assertEquals(0, CardReaderHelper.powerOn(session, command));
        assertEquals(5, session.tables.cardState);
        session.request = 3;
        assertEquals(0, CardReaderHelper.setProtocol(session, command));
        assertEquals(6, session.tables.cardState);
        assertEquals(2, session.block.protocols.selected);
        assertEquals(1, command.fiIndex);
        assertEquals(3, command.diIndex);

        session.request = 0;
        assertEquals(0, CardReaderHelper.powerOn(session, command));
        assertEquals(0, session.block.cache.total);
        assertEquals(-1, command.diIndex);

        // a reader that refuses Di 3 and 2 takes Di 1; one that refuses them all fails
        reader.highestFiDi = 0x11;
        session.request = 1;
        assertEquals(0, CardReaderHelper.powerOn(session, command));
        session.request = 3;
        assertEquals(0, CardReaderHelper.setProtocol(session, command));
        assertEquals(1, command.diIndex);
        reader.highestFiDi = 0x10;
        session.request = 1;
        assertEquals(0, CardReaderHelper.powerOn(session, command));
        session.request = 3;
        assertEquals(-984, CardReaderHelper.setProtocol(session, command));
        assertEquals(0, session.block.protocols.selected);
    }

    @Test
    public void powerOnAndSetProtocolRefuseWhatTheCardCannotDo() {
        CcidReader reader = open(new byte[]{0x3B, 0x02, 0x14, 0x50});
        session.request = 3;
        assertEquals(-985, CardReaderHelper.setProtocol(session, command));
        session.request = 1;
        assertEquals(0, CardReaderHelper.powerOn(session, command));
        session.request = 2;
        assertEquals(-983, CardReaderHelper.setProtocol(session, command));
        assertEquals(0, session.block.protocols.selected);

        reader.remove();
        ReaderSession.getSlotStatus(session);
        assertEquals(1, session.tables.cardState);
        session.request = 1;
        assertEquals(-990, CardReaderHelper.powerOn(session, command));
    }

    /** Opens a new stand-in reader with this card through SCard; the monitor leaves the card off. */
    private CcidReader open(byte[] atr) {
        Context context = RuntimeEnvironment.getApplication();
        CcidReader reader = CcidReader.attach(context, "Reader");
        reader.insert(atr, Map.of());
        SCard sCard = new SCard();
        ArrayList<String> readers = new ArrayList<String>();
        sCard.SCardListReaders(context, readers);
        SCard.SCARD_READERSTATE state = sCard.new SCARD_READERSTATE();
        state.setSzReader(readers.get(0));
        assertEquals(0, sCard.SCardGetStatusChange(0, new SCard.SCARD_READERSTATE[]{state}, 1));
        session = ReaderSession.session;
        assertEquals(2, session.tables.cardState);
        return reader;
    }
}
