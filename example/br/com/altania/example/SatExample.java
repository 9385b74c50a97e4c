/*
 * Sets up the Android side of the SAT link under Robolectric: start() brings up ExampleActivity
 * and USBService, connect() adds the user's permission answer, and run() sends a few commands
 * through AltaniaSAT for each protocol version and prints the answers. The tests reuse start() and
 * connect(), so a change here changes what they see.
 */
package br.com.altania.example;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import br.com.altania.sat.AltaniaSAT;
import br.com.altania.sat.USBService;
import br.com.altania.stubs.SatDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the SAT commands as an app would, under Robolectric as the Android host, against the
 * device stand-in; it prints what comes back. Not a test: `mvn test -Dtest=SatExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class SatExample {

    /** The host's part: starts the Activity, then creates and binds USBService as Android would. */
    public static ActivityController<ExampleActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<USBService> service = Robolectric.buildService(USBService.class);
        // Registered before the Activity is set up, so that the bind the Activity makes on resume
        // gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, USBService.class), service.get().onBind(null));
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Created after setup, so the Activity's receiver, registered on resume, already exists
        // when onCreate searches for a device and broadcasts its first outcome, such as NO_USB.
        service.create();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts as above with the device attached, and answers its permission request as the user would. */
    public static ExampleActivity connect(SatDevice device, boolean granted) throws Exception {
        ExampleActivity activity = start().get();
        // Sends the PendingIntent kept from the service's permission request; a grant opens the
        // device and claims its interface.
        device.answerPermission(granted);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void run() throws Exception {
        // The device is attached before start(), so the service's first search finds it and asks
        // for permission.
        connect(SatDevice.attach(true), true);
        AltaniaSAT sat = new AltaniaSAT();
        System.out.println("DefinePortaSAT(USB) = " + sat.DefinePortaSAT("USB"));
        // Version 1 sends 13-byte-header frames and version 2 content-size frames, as
        // AltaniaSATTest checks.
        for (int versao = 1; versao <= 2; versao++) {
            System.out.println("DefineVersaoProtocolo(" + versao + ") = " + sat.DefineVersaoProtocolo(versao));
            System.out.println("  ConsultarSAT: " + sat.ConsultarSAT(1));
            System.out.println("  AtivarSAT: " + sat.AtivarSAT(2, 1, "12345678", "11111111111111", 35));
            System.out.println("  EnviarDadosVenda: " + sat.EnviarDadosVenda(3, "12345678", "<CFe/>"));
            System.out.println("  ConsultarStatusOperacional: " + sat.ConsultarStatusOperacional(4, "12345678"));
        }
    }
}
