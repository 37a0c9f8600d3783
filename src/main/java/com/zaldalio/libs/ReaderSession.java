package com.zaldalio.libs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * The one open reader's state that SCard, the monitor, CardReaderHelper and the exchange share.
 */
final class ReaderSession {

    static FrameCodec.Session session = new FrameCodec().new Session();
    static final ReaderTypes.Command command = new ReaderTypes.Command();
    static int mode;
    static byte[] atr = new byte[0];
    static int atrLength;

    /** The open reader's name, connection and bulk endpoints; a null connection when none is open. */
    static String readerName;
    static UsbDeviceConnection connection;
    static UsbEndpoint bulkOut, bulkIn;
    static byte sequence;

    /** Set by the monitor when the state that it reports counts as changed. */
    boolean changed;

    /** Asks the reader for its slot status, which leaves the card's status in the session. */
    static long getSlotStatus(FrameCodec.Session session) {
        return CardReaderHelper.querySlotStatus(session);
    }

    /** The event state for a card status: 0x20 (present) from 2 on, 0x10 (empty) below; 0x4 (unknown) on an error. */
    static int toEventState(int cardStatus, long result) {
        if (result != 0L) {
            return 0x4;
        }
        return cardStatus >= 2 ? 0x20 : 0x10;
    }
}
