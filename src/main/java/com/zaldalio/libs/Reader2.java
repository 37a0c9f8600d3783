package com.zaldalio.libs;

import android.hardware.usb.UsbDeviceConnection;

import java.util.Arrays;

/**
 * Sends one CCID message to the open reader (ReaderSession's connection) on its bulk OUT
 * endpoint and reads the reply on its bulk IN endpoint.
 */
final class Reader2 extends ReaderTypes {

    /** Milliseconds that one bulk transfer may take. */
    private static final int TIMEOUT = 5000;

    /**
     * Returns the reply, or null when the reader can't be reached. The card status that the reply
     * gives is left in session.tables.cardState: 1 no card, 2 present, 4 and up powered. The reply
     * is read into a buffer of the session's receive size and says its own length, so
     * expectedLength is not needed over USB.
     */
    ApduExchange.CommandResult sendCommand(ReaderCommand command, CommandParams params, FrameCodec.Session session,
                                           byte[] data, long dataLength, long expectedLength) {
        UsbDeviceConnection connection = ReaderSession.connection;
        if (connection == null) {
            return null;
        }
        SCardStructs.SCardHeader header = new SCardStructs().new SCardHeader();
        header.length = dataLength;
        header.data = data;
        header.timeout = TIMEOUT;
        int type;
        switch (command) {
            case IFD_SLOT_STATUS:
                type = 0x65;
                break;
            case IFD_POWER:
                // IccPowerOff, or IccPowerOn with the voltage chosen by the reader
                type = params.power.mode == 0L ? 0x63 : 0x62;
                break;
            case IFD_SETPROTOCOL:
                type = 0x61;
                header.firstFlags = (short) (params.protocol.mask == 2L ? 1 : 0);
                header.data = protocolData(params, session.block);
                header.length = header.data.length;
                break;
            default:
                type = 0x6F;
                header.secondFlags = (short) ControlTables.lowByte(params.flags.chainParameter);
                header.thirdFlags = (short) ControlTables.highByte(params.flags.chainParameter);
                break;
        }

        byte[] message = new byte[10 + (int) header.length];
        message[0] = (byte) type;
        message[1] = (byte) ControlTables.lowByte((int) header.length);
        message[2] = (byte) ControlTables.highByte((int) header.length);
        message[6] = ReaderSession.sequence++;
        message[7] = (byte) header.firstFlags;
        message[8] = (byte) header.secondFlags;
        message[9] = (byte) header.thirdFlags;
        if (header.length > 0L) {
            System.arraycopy(header.data, 0, message, 10, (int) header.length);
        }
        byte[] reply = new byte[10 + (int) session.output.capacity];
        if (connection.bulkTransfer(ReaderSession.bulkOut, message, message.length, (int) header.timeout) != message.length) {
            return null;
        }
        int received = connection.bulkTransfer(ReaderSession.bulkIn, reply, reply.length, (int) header.timeout);
        if (received < 10) {
            return null;
        }

        int iccStatus = reply[7] & 3;
        session.tables.cardState = iccStatus == 2 ? 1L : iccStatus == 1 ? 2L : Math.max(session.tables.cardState, 4L);
        if (command == ReaderCommand.IFD_XFR_BLOCK) {
            params.flags.chainParameter = (char) (reply[9] & 0xFF);
        }
        ApduExchange.CommandResult result = new ApduExchange.CommandResult();
        // a failed command: -990 when no card answers, else -984
        result.status = (reply[7] & 0xC0) == 0 ? 0L : iccStatus == 2 ? -990L : -984L;
        result.data = Arrays.copyOfRange(reply, 10, received);
        result.length = received - 10;
        return result;
    }

    /** SetParameters' abProtocolData for T=0 or T=1, from the indices and the card's ATR. */
    private static byte[] protocolData(CommandParams params, FrameCodec.Block block) {
        byte indices = (byte) (params.protocol.fiIndex << 4 | params.protocol.diIndex);
        if (params.protocol.mask == 2L) {
            return new byte[]{indices, (byte) (0x10 | block.t1.edc), (byte) block.level,
                    (byte) (block.t1.bwi << 4 | block.t1.cwi), 0, (byte) block.t1.ifsc, 0};
        }
        return new byte[]{indices, 0, (byte) block.level, (byte) block.t0.waitInteger, 0};
    }
}
