package com.zaldalio.libs;

/**
 * Sends the command in session.exchange to the card in XfrBlock messages and leaves the card's
 * answer there: as T=1 blocks or a T=0 command on a TPDU reader, in pieces on an APDU reader.
 */
final class ApduExchange {

    /** The reader's reply to one message: 0 or an error code, and the data that came with it. */
    static final class CommandResult {
        long status;
        long length;
        byte[] data;
    }

    static long transmit(FrameCodec.Session session, ReaderTypes.Command command) {
        if (session.tables.readerType == 2) {
            return exchangeApdu(session);
        }
        if ((session.block.protocols.selected & 2L) != 0L) {
            return exchangeBlocks(session, command);
        }
        session.buffer.length = 0;
        long status = FrameCodec.appendInput(session);
        if (status == 0L) {
            status = send(session, new ReaderTypes.CommandParams());
        }
        return status == 0L ? FrameCodec.copyOutput(session) : status;
    }

    private static long exchangeBlocks(FrameCodec.Session session, ReaderTypes.Command command) {
        FrameCodec codec = new FrameCodec();
        ReaderTypes.CommandParams params = new ReaderTypes.CommandParams();
        long status;
        do {
            session.buffer.length = 0;
            status = codec.encodeFrame(session);
            if (status == 0L) {
                status = send(session, params);
            }
            if (status == 0L) {
                status = codec.decodeFrame(session, command);
            }
        } while (status == -994L);
        return status;
    }

    private static long exchangeApdu(FrameCodec.Session session) {
        ReaderTypes.CommandParams params = new ReaderTypes.CommandParams();
        long status;
        do {
            status = FrameCodec.fillBlock(session, params);
            if (status == 0L) {
                status = send(session, params);
            }
            if (status != 0L) {
                return status;
            }
            // 0x10: the reader waits for the command's next piece; 1 or 3: more of the answer follows
            session.pending = params.flags.chainParameter == 0x10;
            session.toggle = params.flags.chainParameter == 1 || params.flags.chainParameter == 3;
            status = FrameCodec.flushOutput(session);
        } while (status == -994L);
        return status;
    }

    /** Sends session.buffer in an XfrBlock and puts the reply's data in session.output. */
    private static long send(FrameCodec.Session session, ReaderTypes.CommandParams params) {
        CommandResult reply = new Reader2().sendCommand(ReaderTypes.ReaderCommand.IFD_XFR_BLOCK, params, session,
                session.buffer.data.array(), session.buffer.length, session.output.capacity);
        if (reply == null) {
            return -982L;
        }
        if (reply.status == 0L) {
            System.arraycopy(reply.data, 0, session.output.data.array(), 0, (int) reply.length);
            session.output.length = reply.length;
        }
        return reply.status;
    }
}
