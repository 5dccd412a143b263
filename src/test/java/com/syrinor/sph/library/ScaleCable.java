package com.syrinor.sph.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The scale's serial cable for tests: a socat pty pair whose /dev end the library opens and whose
 * far end the test plays as the scale.
 */
class ScaleCable {

    static final String PORT = "/dev/ttyS77";
    private static final String FAR = "/tmp/sph-scale";
    private Process socat;
    private FileInputStream in;
    private FileOutputStream out;

    void start() throws Exception {
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + FAR).start();
        await(() -> new File(PORT).exists() && new File(FAR).exists());
        in = new FileInputStream(FAR);
        out = new FileOutputStream(FAR);
    }

    void stop() throws Exception {
        if (socat == null) return;
        in.close();
        out.close();
        socat.destroy();
        socat.waitFor();
        socat = null;
        await(() -> !new File(PORT).exists());
    }

    void write(String text) throws IOException {
        out.write(text.getBytes());
        out.flush();
    }

    /** What the far end received once count bytes came, or within two seconds. */
    byte[] read(int count) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 2000;
        while (got.size() < count && System.currentTimeMillis() < end) {
            if (in.available() > 0) {
                got.write(in.read());
            } else {
                Thread.sleep(10);
            }
        }
        return got.toByteArray();
    }

    String readText(int count) throws Exception {
        return new String(read(count));
    }

    /** Turns the main looper, where the library's callbacks run, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }
}
