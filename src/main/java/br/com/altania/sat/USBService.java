/*
 * Holds the USB link to the SAT device inside an Android service. onCreate registers a receiver
 * and searches, the permission answer opens the device, and a background thread then copies
 * everything the device sends into USBController's static buffers while write() sends the other
 * way. Attaching a device searches again, and detaching closes the connection.
 */
package br.com.altania.sat;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import br.com.altania.usb.USBController;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * Finds the attached USB device, asks the user's permission, opens the device on a grant and
 * reports each outcome in a broadcast that AltaniaSATMainActivity filters. What the device sends
 * on its bulk IN endpoint is appended to USBController's buffers.
 */
public class USBService extends Service {
    private static final String ACTION_USB_PERMISSION = "br.com.altania.USB_PERMISSION";
    /**
     * Static, set in onCreate and cleared in onDestroy; it outlives a service instance, which is
     * why the tests reset it by hand.
     */
    public static boolean isServiceConnected = false;

    private final IBinder binder = new UsbBinder();
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint outEndpoint;
    private Handler mHandler;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        openDevice();
                    } else {
                        broadcast("USB_PERMISSION_NOT_GRANTED");
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    findDevice();
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    close();
                    broadcast("USB_DISCONNECTED");
                    break;
            }
        }
    };

    public class UsbBinder extends Binder {
        public USBService getService() {
            return USBService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isServiceConnected = true;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered before findDevice, so the answer to the permission request it makes can reach
        // usbReceiver.
        registerReceiver(usbReceiver, filter);
        findDevice();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(usbReceiver);
        // After this the reader thread's loop stops once the connection no longer delivers.
        close();
        isServiceConnected = false;
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Sends to the bulk OUT endpoint. Nothing is sent while no device is open.
     */
    public void write(byte[] data) {
        if (connection != null) {
            connection.bulkTransfer(outEndpoint, data, data.length, 0);
        }
    }

    // The answer comes back as an ACTION_USB_PERMISSION broadcast.
    private void findDevice() {
        // Only the first device the map's iterator gives is taken; with several attached, which
        // one that is depends on the map.
        Iterator<UsbDevice> devices = usbManager.getDeviceList().values().iterator();
        if (!devices.hasNext()) {
            broadcast("NO_USB");
            return;
        }
        device = devices.next();
        // setPackage limits the answer broadcast to this app; FLAG_MUTABLE lets the system add
        // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, which usbReceiver reads.
        Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
        usbManager.requestPermission(device,
                PendingIntent.getBroadcast(this, 0, permission, PendingIntent.FLAG_MUTABLE));
    }

    private void openDevice() {
        connection = usbManager.openDevice(device);
        // The first interface holding both a bulk IN and a bulk OUT endpoint is used; if it has
        // several of one direction, the last one wins.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint inEndpoint = null;
            // Reset per interface, so an endpoint from an earlier, rejected interface is never
            // paired with this one.
            outEndpoint = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }
            if (inEndpoint != null && outEndpoint != null) {
                // force=true detaches a kernel driver that holds the interface.
                connection.claimInterface(usbInterface, true);
                // Initialized before the device can answer.
                UsbRequest request = new UsbRequest();
                request.initialize(connection, inEndpoint);
                // The thread keeps its own reference, since close() sets the field to null while
                // the thread may still be waiting.
                UsbDeviceConnection opened = connection;
                // One packet per request; with a max packet size of 1 every request brings a
                // single byte.
                ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                new Thread(() -> read(opened, request, buffer)).start();
                broadcast("USB_PERMISSION_GRANTED");
                return;
            }
        }
        // No interface qualified: the connection is closed, so write() sends nothing.
        close();
        broadcast("USB_NOT_SUPPORTED");
    }

    // Runs in its own thread until the connection stops delivering.
    private void read(UsbDeviceConnection opened, UsbRequest request, ByteBuffer buffer) {
        // requestWait gives back the request that completed, or null on an error; the loop stops
        // on that, or when queue refuses, as after the connection is closed.
        while (request.queue(buffer) && opened.requestWait() == request) {
            // position() is the count of bytes the device put in the buffer; flip and get copy
            // them out, and clear readies the buffer for the next queue.
            byte[] received = new byte[buffer.position()];
            buffer.flip();
            buffer.get(received);
            buffer.clear();
            for (byte b : received) {
                USBController.bytes.add(b);
            }
            // The same bytes also go into the string form, decoded with the platform's default
            // charset.
            USBController.data += new String(received);
        }
        request.close();
    }

    private void close() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    private void broadcast(String action) {
        // The Activity and the tests match this prefix plus the outcome name.
        sendBroadcast(new Intent("com.felhr.usbservice." + action));
    }
}
