/*
 * Plays a SAT device and the system's USB events under Robolectric, echoing each frame the host
 * writes.
 */
package br.com.altania.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the SAT device, which is not rebuilt here. Under Robolectric it is a USB device
 * with one interface holding a bulk IN endpoint (max packet size 1) and a bulk OUT endpoint. It
 * reads each frame the host writes, content-size or 13-byte-header, and echoes it: a frame of the
 * same kind with the same payload. It also plays the system's part: the attach and detach
 * broadcasts and the user's answer to a permission request.
 */
public class SatDevice {
    private static volatile SatDevice attached;
    private static PendingIntent permission;

    private final UsbDevice device;

    private SatDevice(UsbDevice device) {
        this.device = device;
    }

    /** Attaches a device; without bulk endpoints it has interrupt ones, which the host can't use. */
    public static SatDevice attach(boolean bulk) {
        int type = bulk ? UsbConstants.USB_ENDPOINT_XFER_BULK : UsbConstants.USB_ENDPOINT_XFER_INT;
        UsbInterface usbInterface = new UsbInterface(0, 0, "SAT", 10, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, type, 1, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, type, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "SAT", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "SAT",
                "SAT", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, false,
                false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        attached = new SatDevice(device);
        manager().addOrUpdateUsbDevice(device, false);
        attached.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        return attached;
    }

    /** The user's answer to the last permission request. */
    public void answerPermission(boolean granted) throws PendingIntent.CanceledException {
        manager().addOrUpdateUsbDevice(device, granted);
        permission.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    public void detach() {
        attached = null;
        manager().removeUsbDevice(device);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static ShadowUsbManager manager() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    // One thread while attached: a pipe breaks once the thread that wrote into it has ended.
    private void serve(ShadowUsbDeviceConnection shadow) {
        Thread thread = new Thread(() -> {
            DataInputStream in = new DataInputStream(shadow.getOutgoingDataStream());
            while (attached == this) {
                try {
                    shadow.writeIncomingData(readFrame(in));
                } catch (IOException e) {
                    // The host thread that wrote last has ended: wait for the next one.
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] header = new byte[13];
        in.readFully(header);
        frame.write(header);
        int size;
        if (new String(header).startsWith("content-size")) {
            header = new byte[50 - 13];
            in.readFully(header);
            frame.write(header);
            String text = frame.toString();
            size = Integer.parseInt(text.substring(text.indexOf(':') + 1, text.indexOf('\r')));
        } else {
            size = (header[9] & 255) + (header[10] & 255) * 255 + 1;
        }
        byte[] payload = new byte[size];
        in.readFully(payload);
        frame.write(payload);
        return frame.toByteArray();
    }

    /** Keeps the permission request, which Robolectric's own shadow lets go. */
    @Implements(UsbManager.class)
    public static class UsbManagerShadow extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            permission = pendingIntent;
        }
    }

    /** The device starts to serve once the host claims its interface, which opens the pipes. */
    @Implements(UsbDeviceConnection.class)
    public static class ConnectionShadow extends ShadowUsbDeviceConnection {
        @Override
        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            boolean claimed = super.claimInterface(usbInterface, force);
            SatDevice device = attached;
            if (device != null) {
                device.serve(this);
            }
            return claimed;
        }
    }
}
