package com.zaldalio.libs;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * PC/SC-style calls over the USB CCID readers that the Context's UsbManager sees.
 */
public class SCard {

    /** true when the reader exchanges whole APDUs, false for TPDUs; the caller sets it. */
    public static boolean bAPDURdrType;

    private UsbManager usbManager;
    private String firstReader;

    public class SCARD_READERSTATE {
        String szReader;
        int currentState;
        int eventState;
        /** flags[0] is 1 for a reader that is not set up yet. */
        final int[] flags = new int[1];
        byte[] atr = new byte[0];
        int atrLength;

        public void setnCurrentState(int currentState) { this.currentState = currentState; }
        public void setSzReader(String reader) { this.szReader = reader; }
        public int getnEventState() { return eventState; }
        public void setnEventState(int eventState) { this.eventState = eventState; }
        public int getnAtr() { return atrLength; }
        public byte[] getabyAtr() { return atr; }
    }

    public class SCardIOBuffer {
        byte[] abyInBuffer;
        int nInBufferSize;
        byte[] abyOutBuffer;
        int nOutBufferSize;
        int nBytesReturned;

        public void setAbyInBuffer(byte[] buffer) { this.abyInBuffer = buffer; }
        public void setnInBufferSize(int size) { this.nInBufferSize = size; }
        public void setAbyOutBuffer(byte[] buffer) { this.abyOutBuffer = buffer; }
        public void setnOutBufferSize(int size) { this.nOutBufferSize = size; }
        public void setnBytesReturned(int bytes) { this.nBytesReturned = bytes; }
        public int getnBytesReturned() { return nBytesReturned; }
        public byte[] getAbyOutBuffer() { return abyOutBuffer; }
    }

    /**
     * Adds a name for each attached USB device with a smart-card (class 11) interface: its
     * product name and its device name, which tells two readers apart.
     */
    public long SCardListReaders(Context context, ArrayList<String> readers) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return -982L;
        }
        ArrayList<String> found = new ArrayList<String>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (ccidInterface(device) != null) {
                found.add(readerName(device));
            }
        }
        firstReader = found.isEmpty() ? null : found.get(0);
        readers.addAll(found);
        return 0L;
    }

    /**
     * Reports the state of states[0]'s reader, opening it when it isn't the open one. Returns 0
     * once the monitor has reported a state, else an error code.
     */
    public long SCardGetStatusChange(long timeout, SCARD_READERSTATE[] states, int count) {
        if (!states[0].szReader.equals(ReaderSession.readerName) || ReaderSession.connection == null) {
            open(states[0].szReader);
            states[0].flags[0] = 1;
        } else {
            states[0].flags[0] = 0;
        }
        final Thread caller = Thread.currentThread();
        final long[] result = {0L};
        Thread monitor = new Thread(new ReaderStateMonitor(new ReaderSession(), timeout, count, states, caller));
        monitor.setUncaughtExceptionHandler((thread, error) -> {
            synchronized (caller) {
                result[0] = -982L;
                caller.notify();
            }
        });
        synchronized (caller) {
            monitor.start();
            try {
                caller.wait();
            } catch (InterruptedException e) {
                return -982L;
            }
        }
        return result[0];
    }

    /**
     * Sends the command to the card in the open reader (the first listed one when none is open),
     * powering the card and setting its protocol first when that isn't done yet.
     */
    public long SCardTransmit(SCardIOBuffer ioBuffer) {
        if (ReaderSession.connection == null) {
            open(firstReader);
            if (ReaderSession.connection == null) {
                return -982L;
            }
            CardReaderHelper.initReader(ReaderSession.session, ReaderSession.command);
        }
        FrameCodec.Session session = ReaderSession.session;
        if (session.tables.cardState != 6L) {
            ReaderSession.getSlotStatus(session);
            session.request = 2L;
            long status = CardReaderHelper.powerOn(session, ReaderSession.command);
            if (status != 0L) {
                return status;
            }
            session.request = 3L;
            status = CardReaderHelper.setProtocol(session, ReaderSession.command);
            if (status != 0L) {
                return status;
            }
        }
        session.exchange.sendData = ByteBuffer.wrap(ioBuffer.abyInBuffer);
        session.exchange.sendLength = ioBuffer.nInBufferSize;
        session.exchange.receiveData = ByteBuffer.wrap(ioBuffer.abyOutBuffer);
        session.exchange.receiveCapacity = ioBuffer.nOutBufferSize;
        session.exchange.receivedLength = 0L;
        long status = ApduExchange.transmit(session, ReaderSession.command);
        ioBuffer.nBytesReturned = (int) session.exchange.receivedLength;
        return status;
    }

    /**
     * Closes the open reader and opens the named one with a new session; command.status is -1
     * and the connection null when it can't be reached.
     */
    private void open(String name) {
        if (ReaderSession.connection != null) {
            ReaderSession.connection.close();
            ReaderSession.connection = null;
        }
        ReaderSession.readerName = name;
        ReaderSession.session = new FrameCodec().new Session();
        ReaderSession.command.status = -1L;
        if (usbManager == null || name == null) {
            return;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbInterface ccid = ccidInterface(device);
            if (ccid == null || !name.equals(readerName(device))) {
                continue;
            }
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null || !connection.claimInterface(ccid, true)) {
                return;
            }
            for (int i = 0; i < ccid.getEndpointCount(); i++) {
                UsbEndpoint endpoint = ccid.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        ReaderSession.bulkIn = endpoint;
                    } else {
                        ReaderSession.bulkOut = endpoint;
                    }
                }
            }
            ReaderSession.connection = connection;
            ReaderSession.command.status = 0L;
            return;
        }
    }

    private static UsbInterface ccidInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    private static String readerName(UsbDevice device) {
        return device.getProductName() + " " + device.getDeviceName();
    }
}
