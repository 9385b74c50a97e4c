/*
 * Base activity that, while in the foreground, keeps USBService started and bound and listens for
 * that service's USB status broadcasts. Each onResume registers the receiver and binds, and each
 * onPause undoes both, so the pair must stay balanced. When permission is granted, the receiver
 * copies the bound service into the static USBController.usbService, which is how USBController
 * reaches the device. The connection state is kept in isUSBConnected and survives recreation
 * through the saved instance state.
 */
package br.com.altania.sat;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import br.com.altania.usb.USBController;

import java.util.Set;

public class AltaniaSATMainActivity extends AppCompatActivity{

    /**
     * Set when the binding completes and cleared on disconnect; the receiver hands whatever value
     * it holds at that moment to USBController.
     */
    private USBService usbService;
    /**
     * Created in onCreate on the main thread and given to the service on every connect.
     */
    private Handler mHandler;
    private boolean isUSBConnected = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the flag so it does not reset to false after rotation or process
            // recreation.
            isUSBConnected = savedInstanceState.getBoolean("isUSBConnected");
        }
        mHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration of mUsbReceiver happens inside startService, so this is what pairs with the
        // unregisterReceiver in onPause.
        startService(USBService.class, usbConnection, null); // Start UsbService(if it was not started before) and Bind it
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isUSBConnected", isUSBConnected);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Android throws IllegalArgumentException if the receiver is not registered; onResume
        // always registers it first, so this unregister has something to remove.
        unregisterReceiver(mUsbReceiver);
        unbindService(usbConnection);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions other than the five cases fall through and leave the flag unchanged; the
            // filter from setFilters only lets these five in.
            switch (intent.getAction()) {
                case "com.felhr.usbservice.USB_PERMISSION_GRANTED": // USB PERMISSION GRANTED
                    // Set current usbService instance to static class
                    USBController.usbService = usbService;
                    Toast.makeText(context, "USB Ready", Toast.LENGTH_SHORT).show();
                    isUSBConnected = true;
                    break;
                case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED": // USB PERMISSION NOT GRANTED
                    Toast.makeText(context, "USB Permission not granted", Toast.LENGTH_SHORT).show();
                    isUSBConnected = false;
                    break;
                case "com.felhr.usbservice.NO_USB": // NO USB CONNECTED
                    Toast.makeText(context, "No USB connected", Toast.LENGTH_SHORT).show();
                    isUSBConnected = false;
                    break;
                case "com.felhr.usbservice.USB_DISCONNECTED": // USB DISCONNECTED
                    Toast.makeText(context, "USB disconnected", Toast.LENGTH_SHORT).show();
                    isUSBConnected = false;
                    break;
                case "com.felhr.usbservice.USB_NOT_SUPPORTED": // USB NOT SUPPORTED
                    Toast.makeText(context, "USB device not supported", Toast.LENGTH_SHORT).show();
                    isUSBConnected = false;
                    break;
            }
        }
    };

    /**
     * Lists the same five actions the switch in mUsbReceiver handles, so adding a case needs a
     * matching addAction here.
     */
    private void setFilters() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("com.felhr.usbservice.NO_USB");
        filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
        filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
        registerReceiver(mUsbReceiver, filter);
    }

    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service to return USBService.UsbBinder from onBind.
            usbService = ((USBService.UsbBinder) service).getService();
            usbService.setHandler(mHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            usbService = null;
        }
    };

    private void startService(Class<?> service, ServiceConnection serviceConnection, Bundle extras) {
        setFilters();
        // Starts the service only if it is not already up, so it keeps running on its own after
        // unbinding; binding below happens on every call.
        if (!USBService.isServiceConnected) {
            Intent startService = new Intent(this, service);
            // Copies extras as strings; this activity passes null, so the loop is skipped.
            if (extras != null && !extras.isEmpty()) {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    String extra = extras.getString(key);
                    startService.putExtra(key, extra);
                }
            }
            startService(startService);
        }
        Intent bindingIntent = new Intent(this, service);
        // BIND_AUTO_CREATE creates the service if it is not running, so binding works even when
        // the start above was skipped.
        bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Reports the state from the last broadcast received or restored, not a live query of the
     * device.
     */
    public boolean isUSBConnected(){
        return this.isUSBConnected;
    }
}
