/*
 * Runs the SDK the way a host app would, against the port named on the command line. It lists
 * ports, registers a callback that prints each reading and opens the port at 9600 baud. It then
 * keeps idling the main looper for the chosen seconds so that readings get delivered. Finally it
 * builds the settings screen and closes the port.
 */
package com.syrinor.sph.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start: a host app's part, run under Robolectric and left out of the default test run.
 * mvn -q test -Dtest=WeighSdkExample -Dsph.port=/dev/ttyS77 [-Dsph.seconds=20]
 */
@RunWith(RobolectricTestRunner.class)
public class WeighSdkExample {

    @Test
    public void run() throws Exception {
        // The port and the run time come from system properties, defaulting to the pair's link and
        // 20 seconds.
        String port = System.getProperty("sph.port", "/dev/ttyS77");
        long seconds = Long.getLong("sph.seconds", 20);
        WeighSdk sdk = WeighSdk.getInstance();
        System.out.println("串口: " + Arrays.toString(sdk.getSerialPorts()));
        sdk.registerDataCallback(reading -> System.out.println("读数: " + reading));
        System.out.println("打开 " + port + ": " + sdk.openSerialPort(port, 9600));

        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        // The screen is built while the SDK still holds the port, and its open button text is
        // printed.
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        System.out.println("打开按钮: " + ((Button) screen.findViewById(R.id.sph_openBtn)).getText());
        sdk.closeSerialPort();
    }
}
