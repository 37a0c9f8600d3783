package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Connection to a CcidReader stand-in under Robolectric: a bulk OUT transfer hands the message to
 * the reader, the next bulk IN transfer reads its reply.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowCcidConnection {

    @RealObject
    private UsbDeviceConnection connection;
    private byte[] reply;

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return reader() != null;
    }

    /**
     * The timeout is ignored and nothing waits. An IN transfer with no pending reply fails at once
     * with -1, while Android's blocks until data or the timeout.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        CcidReader reader = reader();
        if (reader == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            reply = reader.handle(java.util.Arrays.copyOf(buffer, length));
            return length;
        }
        if (reply == null || reply.length > length) {
            return -1;
        }
        System.arraycopy(reply, 0, buffer, 0, reply.length);
        int received = reply.length;
        reply = null;
        return received;
    }

    private CcidReader reader() {
        UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
        return CcidReader.attached(device.getDeviceName());
    }
}
