package com.zaldalio.libs;

final class CardReaderHelper {

    private static void setCardState(FrameCodec.Session session, long cardState) {
        session.tables.cardState = cardState;
    }

    static long querySlotStatus(FrameCodec.Session session) {
        Reader2 data = new Reader2();
        Reader2.CommandParams commandParams = new Reader2.CommandParams();
        ApduExchange.CommandResult result = data.sendCommand(Reader2.ReaderCommand.IFD_SLOT_STATUS, commandParams, session, null, 0L, 0L);
        return result == null ? -982L : result.status;
    }

    static long initReader(FrameCodec.Session session, Reader2.Command command) {
        // the reader's clock frequencies (kHz) and data rates (bps)
        long[] clockRates = {4800, 6000, 8000};
        long[] rates = {12903, 15625, 16129, 18750, 21505, 23438, 25806, 31250, 32258, 37500, 43011, 46875, 51613, 62500, 64516, 70313, 75000, 77419, 86022, 93750, 96774, 103226, 112500, 117188, 125000, 129032, 150000, 154839, 156250, 161290, 172043, 187500, 206452, 215054, 250000, 258065, 300000, 344086, 412903};

        session.tables.blockSize = 32;
        session.tables.readerType = ((SCard.bAPDURdrType) ? 2 : 1);
        // the reader supports T=0 and T=1
        session.tables.supportedProtocols = 3L;
        session.status.state = 0;

		session.tables.options = 0L;
		session.tables.inputLength = 0L;
		session.tables.cardState = 0L;

		session.tables.records.data = clockRates;
        session.tables.records.total = 3;
        session.tables.sequence.values = rates;
        session.tables.sequence.count = 39;
		session.buffer.capacity = 0x1000;
		session.output.capacity = 0x1000;

        FrameCodec.allocateBuffers(session);

        command.fiIndex = -1;
        command.diIndex = -1;

        return 0L;
    }

    static final boolean isSuccess(long input) {
        if (input == 0L)
            return true;
        return false;
    }

    static long powerOn(FrameCodec.Session session, Reader2.Command command) {

        FrameCodec helper = new FrameCodec();
        Reader2 data = new Reader2();
        Reader2.CommandParams commandParams = new Reader2.CommandParams();
        commandParams.power.mode = session.request;
        if (session.tables.cardState <= 1L) {
            return -990L;
        }

        helper.resetState(session);
        if (commandParams.power.mode == 2L && session.tables.cardState < 4L) {
            commandParams.power.mode = 1L;
        }
        ApduExchange.CommandResult result = data.sendCommand(Reader2.ReaderCommand.IFD_POWER, commandParams, session, null, 0L, 33L);
        if (result == null) {
            return -982L;
        }

        long length = result.status;
        if (!isSuccess(length)) {
            return length;
        }

        if (commandParams.power.mode != 0L) {
            session.block.cache.data = new byte[(int) result.length];
            session.block.cache.total = (char) result.length;
            System.arraycopy(result.data, 0, session.block.cache.data, 0, (int) result.length);
        }
        if (commandParams.power.mode == 1L || commandParams.power.mode == 2L) {
            length = FrameCodec.parseHeader(session);
        } else {
            session.block.cache.total = 0;
            session.block.protocols.selected = 0L;
            command.fiIndex = -1;
            command.diIndex = -1;
        }

        return length;
    }

    static long setProtocol(FrameCodec.Session session, Reader2.Command command) {
        Reader2.CommandParams commandParams = new Reader2.CommandParams();
        long requested = session.request;
        Reader2 data = new Reader2();
        long length;

        done:
        {
            if (session.tables.cardState == 6L && (session.block.protocols.selected & session.request) != 0L) {
                length = 0L;
                break done;
            } else if (session.tables.cardState == 0L || session.tables.cardState == 2L) {
                length = -985L;
                break done;
            } else if (session.tables.cardState == 1L) {
                length = -984L;
                break done;
            } else if ((3L & requested) == 0L) {
                length = -993L;
                break done;
            }

            FrameCodec.Negotiation header = session.block.negotiation;
            if ((~0x7fffffffL & requested) != 0L) {
                header.mode = 0;
            } else {
                header.mode = 1;
            }
            length = FrameCodec.parseHeader(session);
            if (!isSuccess(length)) {
                break done;
            }

            if (session.tables.cardState < 5L) {
                length = -985L;
                break done;
            }

            if ((session.block.protocols.available & requested) == 0L) {
                setCardState(session, 5L);
                session.block.protocols.selected = 0L;
                length = -983L;
                break done;
            } else if ((session.tables.supportedProtocols & requested) == 0L) {
                length = -983L;
                break done;
            }

            do {
                long protocol = 1L;
                if ((session.block.protocols.available & requested & session.tables.supportedProtocols & 2L) != 0L) {
                    protocol = 2L;
                }
                short fiIndex = session.block.negotiation.fiIndex;
                short diIndex = session.block.negotiation.diIndex;
                if (session.block.negotiation.mode != 0 && command.fiIndex != -1 && command.diIndex != -1) {
                    fiIndex = command.fiIndex;
                    diIndex = command.diIndex;
                }
                int attempt = diIndex;
                do {
                    commandParams.protocol.mask = protocol;
                    commandParams.protocol.fiIndex = fiIndex;
                    commandParams.protocol.diIndex = attempt;
                    ApduExchange.CommandResult setResult = data.sendCommand(Reader2.ReaderCommand.IFD_SETPROTOCOL, commandParams,
                            session, null, 0L, 0L);
                    if (setResult == null) {
                        length = -982L;
                        break;
                    }
                    length = setResult.status;
                    if (isSuccess(length) || session.block.negotiation.mode == 0) {
                        break;
                    }
                    commandParams.power.mode = 1L;
                    ApduExchange.CommandResult resetResult = data.sendCommand(Reader2.ReaderCommand.IFD_POWER, commandParams, session,
                            null, 0L, 33L);
                    if (resetResult == null) {
                        length = -982L;
                        break;
                    }
                    if (!isSuccess(resetResult.status)) {
                        length = resetResult.status;
                        break;
                    }
                    attempt--;
                    // index 7 is never tried
                    if (7 == attempt) {
                        attempt--;
                    }
                } while (attempt > 0);
                if (isSuccess(length)) {
                    command.diIndex = (short) commandParams.protocol.diIndex;
                    command.fiIndex = (short) commandParams.protocol.fiIndex;
                    session.block.protocols.selected = commandParams.protocol.mask;
                    break;
                }
                if (session.block.negotiation.mode == 0) {
                    break;
                }
                session.block.negotiation.mode = 0;
                commandParams.power.mode = 1L;
                ApduExchange.CommandResult powerResult = data.sendCommand(Reader2.ReaderCommand.IFD_POWER, commandParams, session,
                        null, 0L, 33L);
                if (powerResult == null) {
                    length = -982L;
                    break;
                }
                length = powerResult.status;
                if (!isSuccess(length)) {
                    if (session.tables.cardState <= 1L) {
                        length = -984L;
                    }
                    break;
                }
                session.block.cache.data = powerResult.data;
                session.block.cache.total = (char) powerResult.length;
                length = FrameCodec.parseHeader(session);
            } while (isSuccess(length));
        }

        if (isSuccess(length)) {
            setCardState(session, 6L);
        } else {
			session.block.protocols.selected = 0L;
		}
        return length;
    }
}
