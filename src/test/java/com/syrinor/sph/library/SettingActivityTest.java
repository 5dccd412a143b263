/*
 * Drives the settings screen under Robolectric against a socat pty pair whose far end plays the
 * scale. It covers port listing, opening with chosen settings, refusals, command sending, reading
 * display, calibration and the exit menu. Each test starts the pair and builds a laid-out
 * activity. Afterwards it destroys the activity, closes the shared SerialPortManager and stops the
 * pair, so no port or link carries over. Spinner choices are followed by a looper turn so that
 * their selection listeners run before the next step.
 */
package com.syrinor.sph.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final ScaleCable cable = new ScaleCable();
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;

    @Before
    public void setUp() throws Exception {
        cable.start();
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        // The manager is reached through getInstance, so closing it here keeps a port opened by
        // one test from reaching the next.
        SerialPortManager.getInstance().closeSerialPort();
        cable.stop();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void select(int id, int position) throws Exception {
        ((Spinner) view(id)).setSelection(position);
        // The always-true condition only idles the main looper once, which runs the spinner's
        // selection callback.
        ScaleCable.await(() -> true);
    }

    private int positionOfPort() {
        Adapter paths = ((Spinner) view(R.id.sph_path)).getAdapter();
        for (int i = 0; i < paths.getCount(); i++) {
            // Items are compared by equality with the pair's link path.
            if (ScaleCable.PORT.equals(paths.getItem(i))) return i;
        }
        // -1 means the pair's port is not in the list.
        return -1;
    }

    /** Chooses the pair's /dev end, never the machine's own ports. */
    private void choosePort() throws Exception {
        int position = positionOfPort();
        assertTrue(position >= 0);
        select(R.id.sph_path, position);
        assertEquals(ScaleCable.PORT, ((Spinner) view(R.id.sph_path)).getSelectedItem());
    }

    private void openPort() throws Exception {
        choosePort();
        click(R.id.sph_openBtn);
        assertTrue(SerialPortManager.getInstance().isOpen());
    }

    private int rows(int id) {
        return ((ListView) view(id)).getAdapter().getCount();
    }

    private String lastRow(int id) {
        // The tests expect the newest entry at the end of the list.
        return (String) ((ListView) view(id)).getAdapter().getItem(rows(id) - 1);
    }

    @Test
    public void listsAndRefreshesPorts() throws Exception {
        assertTrue(positionOfPort() >= 0);
        // Stopping the pair removes its link, so a refresh must drop it from the list; starting
        // the pair again must bring it back.
        cable.stop();
        click(R.id.btn_fresh);
        assertEquals(-1, positionOfPort());
        cable.start();
        click(R.id.btn_fresh);
        assertTrue(positionOfPort() >= 0);
    }

    @Test
    public void opensAtTheChosenSettingsAndCloses() throws Exception {
        // Baud position 14 and check position 1 are expected to give 19200 baud and odd parity, as
        // the stty output below confirms.
        select(R.id.sph_baudRate, 14);
        select(R.id.sph_check, 1);
        openPort();
        Button open = view(R.id.sph_openBtn);
        assertEquals("关闭串口", open.getText().toString());
        assertFalse(view(R.id.sph_path).isEnabled());
        assertFalse(view(R.id.sph_baudRate).isEnabled());
        // stty reads the pty's actual terminal settings, so the check does not rest on the
        // activity's own state.
        Process stty = new ProcessBuilder("stty", "-F", ScaleCable.PORT, "-a").start();
        // The \A delimiter makes the whole output a single token.
        String settings = new Scanner(stty.getInputStream()).useDelimiter("\\A").next();
        // A pty clears parenb itself; odd parity still shows as parodd and inpck.
        assertTrue(settings, Arrays.asList(settings.split("[\\s;]+")).containsAll(Arrays.asList("19200", "parodd", "inpck")));

        click(R.id.sph_openBtn);
        assertFalse(SerialPortManager.getInstance().isOpen());
        assertEquals("打开串口", open.getText().toString());
        assertTrue(view(R.id.sph_path).isEnabled());
    }

    @Test
    public void refusesToOpenWithoutAWorkingPath() throws Exception {
        // Not yet laid out, so no path has been chosen.
        ActivityController<SettingActivity> fresh = Robolectric.buildActivity(SettingActivity.class).create();
        fresh.get().findViewById(R.id.sph_openBtn).performClick();
        assertEquals("没有找到串口！", ShadowToast.getTextOfLatestToast());
        fresh.destroy();

        choosePort();
        // The path stays selected but its link is gone, so opening fails at the device.
        cable.stop();
        click(R.id.sph_openBtn);
        assertEquals("串口打开失败！", ShadowToast.getTextOfLatestToast());
        assertEquals("打开串口", ((Button) view(R.id.sph_openBtn)).getText().toString());
    }

    @Test
    public void sendsCommandsOnlyWhileOpen() throws Exception {
        // With no port open, clear only shows a toast. Nothing is logged, and a one-byte read
        // comes back empty after its two-second wait.
        click(R.id.btn_clear);
        assertEquals("请先打开串口！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(R.id.lv_send));
        assertEquals(0, cable.read(1).length);

        openPort();
        click(R.id.btn_clear);
        assertEquals("AT+ZERO\r\n", cable.readText(9));
        int[][] commands = {{R.id.sp_xieyi, R.id.btn_xieyi}, {R.id.sp_lvbo, R.id.btn_lvbo},
                {R.id.sp_lingdian, R.id.btn_lingdian}, {R.id.sp_huoqu, R.id.btn_huoqu}, {R.id.sp_sulv, R.id.btn_sulv}};
        String[] names = {"PRINTX", "FILTER", "OPENC", "AUTO", "TIMES"};
        for (int i = 0; i < commands.length; i++) {
            // Spinner i gets position i+1, and the command carries that number, so position 1 on
            // sp_xieyi sends AT+PRINTX=1.
            select(commands[i][0], i + 1);
            click(commands[i][1]);
            String sent = "AT+" + names[i] + "=" + (i + 1);
            // Two more bytes are read for the CR LF ending.
            assertEquals(sent + "\r\n", cable.readText(sent.length() + 2));
            assertEquals("TX：【" + sent + "】", lastRow(R.id.lv_send));
        }
        // The five spinner commands plus the earlier AT+ZERO make six rows.
        assertEquals(6, rows(R.id.lv_send));

        // One line from the scale adds one received row, and btn_empty must then clear both lists.
        cable.write("OK\r\n");
        ScaleCable.await(() -> rows(R.id.lv_recv) == 1);
        click(R.id.btn_empty);
        assertEquals(0, rows(R.id.lv_send));
        assertEquals(0, rows(R.id.lv_recv));
    }

    @Test
    public void showsReadings() throws Exception {
        openPort();
        TextView weight = view(R.id.tv_weight);
        cable.write("W 12.5kg\r\n");
        ScaleCable.await(() -> rows(R.id.lv_recv) == 1);
        assertEquals("RX：【W 12.5kg】", lastRow(R.id.lv_recv));
        // The weight field shows the number from the W line, without the unit.
        assertEquals("12.5", weight.getText().toString());
        // A bare number line also updates the weight, while the OK line adds a row and leaves the
        // weight at 3.50.
        cable.write(" 3.50\r\nOK\r\n");
        ScaleCable.await(() -> rows(R.id.lv_recv) == 3);
        assertEquals("3.50", weight.getText().toString());
    }

    @Test
    public void calibrates() throws Exception {
        openPort();
        click(R.id.btn_start_jiaozhun);
        assertEquals("满量程不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) view(R.id.et_liangcheng)).setText("3000");
        click(R.id.btn_start_jiaozhun);
        assertEquals("砝码值不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) view(R.id.et_fama)).setText("1000");
        select(R.id.sp_jingdu, 2);
        select(R.id.sp_fendu, 3);
        // These derived fields are expected to read 30.00 and 10.00 for the entered 3000 and 1000.
        assertEquals("30.00", ((EditText) view(R.id.tv_liangcheng)).getText().toString());
        assertEquals("10.00", ((EditText) view(R.id.tv_fama)).getText().toString());

        Button finish = view(R.id.btn_finish_jiaozhun);
        click(R.id.btn_start_jiaozhun);
        // Full scale and weight are zero-padded to six digits and followed by the two spinner
        // positions. With CR LF that makes 26 bytes, which is the count read.
        assertEquals("AT+CAL=003000,001000,2,3\r\n", cable.readText(26));
        assertFalse(finish.isEnabled());
        // A reply of OK, the prompt and OK enables the finish button.
        reply("OK\r\n->\r\nOK\r\n");
        assertTrue(finish.isEnabled());

        click(R.id.btn_finish_jiaozhun);
        assertEquals("AT+CALW\r\n", cable.readText(9));
        // An ERROR after finishing leaves the button enabled, while an ERROR after a new start
        // disables it.
        reply("OK\r\n->\r\nERROR\r\n");
        assertTrue(finish.isEnabled());

        click(R.id.btn_start_jiaozhun);
        // Drains the repeated calibration command from the far end.
        cable.read(26);
        reply("OK\r\n->\r\nERROR\r\n");
        assertFalse(finish.isEnabled());
    }

    private void reply(String lines) throws Exception {
        int before = rows(R.id.lv_recv);
        cable.write(lines);
        // Each reply has three lines, so the wait ends once three more rows have been received.
        ScaleCable.await(() -> rows(R.id.lv_recv) == before + 3);
    }

    @Test
    public void exitFinishes() {
        assertTrue(activity.getSupportActionBar().isShowing());
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(activity, view(R.id.sph_openBtn)).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertEquals("退出", menu.findItem(R.id.action_exit).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
    }
}
