/*
 * Exercises the WeighSdk singleton over a socat pty pair: port listing, opening and closing,
 * reading cleanup, callback registration, sending of the scale commands and refusal of bad
 * settings. Each test starts the pair first. Afterwards it closes the SDK port and stops the pair,
 * because the instance comes from getInstance and is shared across tests.
 */
package com.syrinor.sph.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeighSdkTest {

    private final ScaleCable cable = new ScaleCable();
    private final WeighSdk sdk = WeighSdk.getInstance();

    @Before
    public void setUp() throws Exception {
        cable.start();
    }

    @After
    public void tearDown() throws Exception {
        sdk.closeSerialPort();
        cable.stop();
    }

    @Test
    public void listsThePort() {
        assertTrue(Arrays.asList(sdk.getSerialPorts()).contains(ScaleCable.PORT));
    }

    @Test
    public void opensAndCloses() {
        assertTrue(sdk.openSerialPort(ScaleCable.PORT, 9600));
        assertTrue(sdk.isOpen());
        assertEquals(ScaleCable.PORT, sdk.getConnectedSerialPort());
        sdk.closeSerialPort();
        assertFalse(sdk.isOpen());
        assertNull(sdk.getConnectedSerialPort());

        // A missing device path must fail without leaving the SDK open.
        assertFalse(sdk.openSerialPort("/dev/ttyS77-missing", 9600));
        assertFalse(sdk.isOpen());
    }

    @Test
    public void cleansReadingsForRegisteredCallbacks() throws Exception {
        List<String> readings = new ArrayList<>();
        List<String> unregistered = new ArrayList<>();
        ReceiveCallback gone = unregistered::add;
        sdk.registerDataCallback(readings::add);
        sdk.registerDataCallback(gone);
        sdk.unregisterDataCallback(gone);
        assertTrue(sdk.openSerialPort(ScaleCable.PORT, 9600));

        // The scale's text is split across writes with 150 ms pauses, so each reading arrives in
        // pieces. Only the whole readings 12.5 and 3.50 may reach the callback, and the OK reply
        // yields nothing.
        cable.write("W 12.");
        Thread.sleep(150);
        cable.write("5kg\r\n3.50 O");
        Thread.sleep(150);
        cable.write("K\r\n");
        ScaleCable.await(() -> readings.size() == 2);
        assertEquals(Arrays.asList("12.5", "3.50"), readings);
        // The callback removed before opening must receive nothing.
        assertTrue(unregistered.isEmpty());
    }

    @Test
    public void aListenerMayLeaveAndCloseWhileAReadingIsDispatched() throws Exception {
        List<String> readings = new ArrayList<>();
        sdk.registerDataCallback(new ReceiveCallback() {
            @Override
            public void onDataReceived(String ascii) {
                // This listener removes itself and closes the port from inside its own dispatch,
                // yet the listener registered after it must still get the reading.
                sdk.unregisterDataCallback(this);
                sdk.closeSerialPort();
            }
        });
        sdk.registerDataCallback(readings::add);
        assertTrue(sdk.openSerialPort(ScaleCable.PORT, 9600));

        cable.write("W 12.5kg\r\n");
        ScaleCable.await(() -> !sdk.isOpen());
        assertEquals(Arrays.asList("12.5"), readings);
    }

    @Test
    public void sendsTheScaleCommands() throws Exception {
        assertTrue(sdk.openSerialPort(ScaleCable.PORT, 9600));
        sdk.clear();
        assertEquals("AT+ZERO\r\n", cable.readText(9));
        sdk.zeroingNum();
        assertArrayEquals(new byte[]{0x01, 0x22, 0, 0, 0, 0, 0x23}, cable.read(7));
        sdk.tareNum();
        assertArrayEquals(new byte[]{0x01, 0x23, 0, 0, 0, 0, 0x22}, cable.read(7));
        sdk.zeroingLed();
        sdk.tareLed();
        // The two LED commands are read together, so their bytes are expected back to back as ZT.
        assertEquals("ZT", cable.readText(2));
    }

    @Test
    public void refusesWhatThePortCannotTake() {
        // An unsupported baud rate, a non-serial device and an unknown parity character must each
        // be refused, and the SDK must stay closed.
        assertFalse(sdk.openSerialPort(ScaleCable.PORT, 12345));
        assertFalse(sdk.openSerialPort("/dev/null", 9600));
        assertFalse(SerialPortManager.getInstance().openSerialPort(ScaleCable.PORT, 9600, 'X'));
        assertFalse(sdk.isOpen());
    }
}
