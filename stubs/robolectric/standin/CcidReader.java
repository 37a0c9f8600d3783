package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a USB CCID smart-card reader with one slot and the card in it (a device, not
 * rebuilt). attach() puts it on Robolectric's UsbManager as a device with one interface of class
 * 11 and a bulk OUT and a bulk IN endpoint; ShadowCcidConnection hands it each CCID message.
 * The card answers SELECT by file id (00 A4 02 0C 02 id) and READ BINARY (00 B0 offset Le) from
 * the files it is given, 6A82 for an unknown file and 6D00 for any other instruction.
 */
public final class CcidReader {

    /** The longest message that the reader takes or sends at APDU level, its 10-byte header included. */
    private static final int MAX_MESSAGE = 256;
    private static final int ICC_MUTE = 0xFE;
    private static final Map<String, CcidReader> readers = new ConcurrentHashMap<String, CcidReader>();
    private static int nextAddress = 1;

    /** true: XfrBlock carries APDUs in pieces by wLevelParameter; false: TPDUs. */
    public boolean apduLevel;
    /** The last command APDU that the card was given. */
    public byte[] lastCommand;
    /** The highest bmFindexDindex that SetParameters takes; a higher one is refused (bError 10). */
    public int highestFiDi = 0xFF;

    private byte[] atr;
    private boolean t1;
    private boolean powered;
    private Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
    private byte[] selected;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private byte[] answer = new byte[0];
    private int answerOffset;
    private int hostSeq, cardSeq, ifsd;
    private byte[] lastBlock;

    public static CcidReader attach(Context context, String product) {
        String name = String.format("/dev/bus/usb/001/%03d", nextAddress++);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "CCID", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{ccid});
        UsbDevice device = new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "Stand-in", product, "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        CcidReader reader = new CcidReader();
        readers.put(name, reader);
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return reader;
    }

    static CcidReader attached(String deviceName) {
        return readers.get(deviceName);
    }

    /** Inserts a card with this ATR (T=1 when TD1 names it, else T=0) and these files by id. */
    public void insert(byte[] atr, Map<Integer, byte[]> files) {
        int format = atr[1] & 0xFF;
        int td1 = 2 + Integer.bitCount(format & 0x70);
        this.atr = atr;
        this.t1 = (format & 0x80) != 0 && (atr[td1] & 0x0F) == 1;
        this.files = files;
        this.powered = false;
    }

    public void remove() {
        atr = null;
        powered = false;
    }

    byte[] handle(byte[] message) {
        int length = (message[1] & 0xFF) | (message[2] & 0xFF) << 8;
        byte sequence = message[6];
        byte[] data = Arrays.copyOfRange(message, 10, 10 + length);
        switch (message[0] & 0xFF) {
            case 0x65: // GetSlotStatus
                return reply(0x81, sequence, 0, 0, new byte[0]);
            case 0x62: // IccPowerOn
                if (atr == null) {
                    return reply(0x80, sequence, ICC_MUTE, 0, new byte[0]);
                }
                powered = true;
                hostSeq = 0;
                cardSeq = 0;
                ifsd = 32;
                selected = null;
                command.reset();
                return reply(0x80, sequence, 0, 0, atr);
            case 0x63: // IccPowerOff
                powered = false;
                return reply(0x81, sequence, 0, 0, new byte[0]);
            case 0x61: // SetParameters
                int refused = (data[0] & 0xFF) > highestFiDi ? 10 : 0;
                return reply(0x82, sequence, atr == null ? ICC_MUTE : refused, message[7], data);
            default: // XfrBlock
                if (!powered) {
                    return reply(0x80, sequence, ICC_MUTE, 0, new byte[0]);
                }
                return transfer(sequence, data, (message[8] & 0xFF) | (message[9] & 0xFF) << 8);
        }
    }

    private byte[] transfer(byte sequence, byte[] data, int level) {
        if (!apduLevel) {
            return reply(0x80, sequence, 0, 0, t1 ? block(data) : process(data));
        }
        if (level == 1 || level == 3) {
            command.write(data, 0, data.length);
            return reply(0x80, sequence, 0, 0x10, new byte[0]);
        }
        if (level != 0x10) {
            command.write(data, 0, data.length);
            answer(process(command.toByteArray()));
        }
        int size = Math.min(MAX_MESSAGE - 10, answer.length - answerOffset);
        boolean first = answerOffset == 0;
        answerOffset += size;
        boolean last = answerOffset == answer.length;
        int chain = first ? (last ? 0 : 1) : (last ? 2 : 3);
        return reply(0x80, sequence, 0, chain, Arrays.copyOfRange(answer, answerOffset - size, answerOffset));
    }

    /** Answers one T=1 block. */
    private byte[] block(byte[] in) {
        int pcb = in[1] & 0xFF;
        int length = in[2] & 0xFF;
        if (in.length != length + 4 || lrc(in, length + 3) != in[length + 3]) {
            return send(0x80 | hostSeq << 4 | 1, new byte[0]);
        }
        byte[] inf = Arrays.copyOfRange(in, 3, 3 + length);
        if ((pcb & 0x80) == 0) {
            hostSeq ^= 1;
            command.write(inf, 0, length);
            if ((pcb & 0x20) != 0) {
                return send(0x80 | hostSeq << 4, new byte[0]);
            }
            answer(process(command.toByteArray()));
            return nextBlock();
        }
        if ((pcb & 0xC0) == 0x80) {
            // N(R) naming the card's next block acknowledges a chained one; any other asks again
            boolean acknowledged = ((pcb >> 4) & 1) == cardSeq && answerOffset < answer.length;
            return acknowledged ? nextBlock() : lastBlock;
        }
        if (pcb == 0xC1) {
            ifsd = inf[0] & 0xFF;
        } else if (pcb == 0xC0) {
            hostSeq = 0;
            cardSeq = 0;
        }
        return send(pcb | 0x20, inf);
    }

    private byte[] nextBlock() {
        int size = Math.min(ifsd, answer.length - answerOffset);
        answerOffset += size;
        int pcb = cardSeq << 6 | (answerOffset < answer.length ? 0x20 : 0);
        cardSeq ^= 1;
        return send(pcb, Arrays.copyOfRange(answer, answerOffset - size, answerOffset));
    }

    private byte[] send(int pcb, byte[] inf) {
        byte[] block = new byte[inf.length + 4];
        block[1] = (byte) pcb;
        block[2] = (byte) inf.length;
        System.arraycopy(inf, 0, block, 3, inf.length);
        block[inf.length + 3] = lrc(block, inf.length + 3);
        lastBlock = block;
        return block;
    }

    private static byte lrc(byte[] block, int length) {
        byte lrc = 0;
        for (int i = 0; i < length; i++) {
            lrc ^= block[i];
        }
        return lrc;
    }

    private void answer(byte[] response) {
        command.reset();
        answer = response;
        answerOffset = 0;
    }

    /** The card's answer to one command APDU. */
    private byte[] process(byte[] apdu) {
        lastCommand = apdu;
        if (apdu.length == 7 && apdu[0] == 0 && apdu[1] == (byte) 0xA4 && apdu[2] == 2 && apdu[3] == 0x0C && apdu[4] == 2) {
            selected = files.get((apdu[5] & 0xFF) << 8 | apdu[6] & 0xFF);
            return status(selected == null ? 0x6A82 : 0x9000);
        }
        if (apdu.length == 5 && apdu[0] == 0 && apdu[1] == (byte) 0xB0) {
            if (selected == null) {
                return status(0x6A82);
            }
            int offset = Math.min(selected.length, (apdu[2] & 0x7F) << 8 | apdu[3] & 0xFF);
            int end = Math.min(selected.length, offset + (apdu[4] == 0 ? 256 : apdu[4] & 0xFF));
            byte[] response = Arrays.copyOf(Arrays.copyOfRange(selected, offset, end), end - offset + 2);
            response[end - offset] = (byte) 0x90;
            return response;
        }
        return status(0x6D00);
    }

    private static byte[] status(int word) {
        return new byte[]{(byte) (word >> 8), (byte) word};
    }

    /** A reader's reply; error 0 is success, any other value a failed command with that bError. */
    private byte[] reply(int type, byte sequence, int error, int last, byte[] data) {
        byte[] reply = new byte[10 + data.length];
        reply[0] = (byte) type;
        reply[1] = (byte) data.length;
        reply[2] = (byte) (data.length >> 8);
        reply[6] = sequence;
        reply[7] = (byte) ((atr == null ? 2 : powered ? 0 : 1) | (error != 0 ? 0x40 : 0));
        reply[8] = (byte) error;
        reply[9] = (byte) last;
        System.arraycopy(data, 0, reply, 10, data.length);
        return reply;
    }
}
