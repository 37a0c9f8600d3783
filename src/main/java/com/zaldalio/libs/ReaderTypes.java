package com.zaldalio.libs;

/**
 * The types of the reader's commands. Reader2 extends this class, so each type stands under both
 * names.
 */
class ReaderTypes {

    /**
     * Largest CCID message, its 10-byte header included, that an APDU-level exchange sends or
     * reads in one piece.
     */
    static final int MAX_BLOCK_SIZE = 256;

    enum ReaderCommand { IFD_SLOT_STATUS, IFD_POWER, IFD_SETPROTOCOL, IFD_XFR_BLOCK }

    /**
     * The Fi and Di indices that the last protocol negotiation took (-1 when none), and the
     * reader's status: -1 when the reader can't be reached.
     */
    static final class Command {
        short fiIndex = -1, diIndex = -1;
        long status;
    }

    static final class CommandParams {

        /** 0 powers the card off; 1 (cold) and 2 (warm) power it on. */
        static final class Power { long mode; }

        /** mask: 1 for T=0, 2 for T=1; fiIndex and diIndex: the Fi and Di indices. */
        static final class Protocol { long mask, fiIndex, diIndex; }

        /** The wLevelParameter sent with an XfrBlock; the reply's bChainParameter on return. */
        static final class Flags { char chainParameter; }

        final Power power = new Power();
        final Protocol protocol = new Protocol();
        final Flags flags = new Flags();
    }
}
