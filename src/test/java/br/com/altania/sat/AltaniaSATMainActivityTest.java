/*
 * Checks AltaniaSATMainActivity through ExampleActivity. Resume and pause must start, bind and
 * register, then undo that, and each USBService broadcast must set its toast and the connected
 * flag. The flag must survive recreation, and a grant, a refusal, a missing device and a device
 * without bulk endpoints must each end in the right state.
 */
package br.com.altania.sat;

import android.content.Intent;
import android.os.Looper;

import br.com.altania.example.ExampleActivity;
import br.com.altania.example.SatExample;
import br.com.altania.stubs.SatDevice;
import br.com.altania.usb.USBController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AltaniaSATMainActivityTest {
    @Before
    public void reset() {
        // These statics live beyond one test, so each test starts with no service recorded.
        USBService.isServiceConnected = false;
        USBController.usbService = null;
    }

    @Test
    public void resumeStartsTheServiceOnceAndBindsItPauseUndoes() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<ExampleActivity> activity = SatExample.start();
        // Robolectric lists each start and each binding.
        assertEquals(2, shadow.getAllStartedServices().size());
        // Two receivers: the Activity's and the service's.
        assertEquals(2, shadow.getRegisteredReceivers().size());
        activity.pause();
        // Pause removes only the Activity's receiver and unbinds once; the service's receiver
        // stays.
        assertEquals(1, shadow.getRegisteredReceivers().size());
        assertEquals(1, shadow.getUnboundServiceConnections().size());
        activity.resume();
        // One more entry, 2 to 3: the test expects the second resume to bind again without
        // starting the service a second time.
        assertEquals(3, shadow.getAllStartedServices().size());
        assertEquals(2, shadow.getRegisteredReceivers().size());
    }

    @Test
    public void eachBroadcastShowsItsToastAndSetsTheState() {
        ExampleActivity activity = SatExample.start().get();
        String[][] failures = {{"USB_PERMISSION_NOT_GRANTED", "USB Permission not granted"},
                {"NO_USB", "No USB connected"}, {"USB_DISCONNECTED", "USB disconnected"},
                {"USB_NOT_SUPPORTED", "USB device not supported"}};
        for (String[] failure : failures) {
            // Each failure is sent after a grant, so it is seen turning the state from connected
            // to not connected.
            activity.sendBroadcast(new Intent("com.felhr.usbservice.USB_PERMISSION_GRANTED"));
            assertState(activity, "USB Ready", true);
            activity.sendBroadcast(new Intent("com.felhr.usbservice." + failure[0]));
            assertState(activity, failure[1], false);
        }
        assertNotNull(USBController.usbService);
    }

    @Test
    public void theStateSurvivesRecreation() {
        ActivityController<ExampleActivity> activity = SatExample.start();
        activity.get().sendBroadcast(new Intent("com.felhr.usbservice.USB_PERMISSION_GRANTED"));
        // Delivers the broadcast before recreate, so the old Activity has the state to pass on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.recreate().get().isUSBConnected());
    }

    @Test
    public void aGrantedDeviceIsReadyUntilDetached() throws Exception {
        SatDevice device = SatDevice.attach(true);
        ExampleActivity activity = SatExample.connect(device, true);
        assertState(activity, "USB Ready", true);
        assertNotNull(USBController.usbService);
        // Sends the system's detach broadcast; the service closes the connection and answers
        // USB_DISCONNECTED.
        device.detach();
        assertState(activity, "USB disconnected", false);
    }

    @Test
    public void noDeviceRefusalAndNoBulkEndpointsAreReported() throws Exception {
        assertState(SatExample.start().get(), "No USB connected", false);
        assertState(SatExample.connect(SatDevice.attach(true), false), "USB Permission not granted", false);
        // Interrupt endpoints only: the device is opened, but no interface qualifies.
        assertState(SatExample.connect(SatDevice.attach(false), true), "USB device not supported", false);
    }

    private static void assertState(ExampleActivity activity, String toast, boolean connected) {
        // Broadcasts are delivered on the main looper, so it is run before the latest toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(connected, activity.isUSBConnected());
    }
}
