package melvilix.ascenkorea.com;

import static melvilix.ascenkorea.com.stubs.Start.Host.waitFor;
import static melvilix.ascenkorea.com.stubs.Start.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens that read and write the receiver's settings, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
    /**
     * Reads the current text of the TextView with that id on the given screen.
     */
    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Replaces the text of the TextView with that id, just as typing into it would.
     */
    static void setText(android.app.Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    /** The output record of a port and message type, or null. */
    byte[] output(int port, int messageType) {
        for (byte[] record : receiver.records(0x07, port)) {
            if (record[2] == messageType) return record;
        }
        return null;
    }

    /**
     * Parses the height text the parser shows, so a test can do arithmetic on it.
     */
    double heightShown() {
        return Double.parseDouble(main.mParser.getOrthometricHeight());
    }

    @Test
    public void nmeaScreenListsChangesAndWritesThePortsOutputs() throws Exception {
        startMain();
        connectReceiver(capture(true));
        // A height other than "0" shows that the capture's GGA has been processed, so before is a
        // real value.
        waitFor("a height", () -> !main.mParser.getOrthometricHeight().equals("0"));
        double before = heightShown();

        NmeaSettingActivity screen = openScreen(R.id.menu_nmea_setting);
        // The outputs are read asynchronously, and entry 0 holds GGA once they arrive.
        waitFor("the outputs read", () -> screen.mNmeaListAdapter.getItem(0).contains("GGA"));
        assertEquals("[COM] : GGA(1Hz), RMC(1Hz), ", screen.mNmeaListAdapter.getItem(0));
        assertEquals("[BT] : GGA(1Hz), GSA(1Hz), GSV(1Hz), RMC(1Hz), ", screen.mNmeaListAdapter.getItem(1));
        assertEquals("[SUB] : RTCM, ", screen.mNmeaListAdapter.getItem(2));

        // COM's GGA at 5Hz
        screen.mComLayout[0].mGgaBtn.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 of the period list is the 5Hz choice, as the button text then shows.
        shadowOf(dialog).clickOnItem(3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertEquals("GGA(5Hz)", screen.mComLayout[0].mGgaBtn.getText().toString());

        // 150 cm plus 5 mm gives the 1.505 m that the shown height must drop by at the end.
        setText(screen, R.id.etAntHeight, "150");
        setText(screen, R.id.etInternalHeight, "5");
        screen.findViewById(R.id.btn_next).performClick();
        waitFor("the screen to close", screen::isFinishing);
        returnResult(screen);

        // Byte 4 of an output record holds the period code: 0x02 for the 5Hz choice, while RMC
        // keeps 0x03 at 1Hz.
        assertEquals(0x02, output(0, 6)[4]);       // 5Hz
        assertEquals(0x03, output(0, 40)[4]);      // RMC stays at 1Hz
        // Port 1 gets one record for each of its four messages, and port 2 a single one for RTCM.
        assertEquals(4, receiver.records(0x07, 1).size());
        assertEquals(1, receiver.records(0x07, 2).size());
        waitFor("the height less 1.505 m", () -> Math.abs(before - 1.505 - heightShown()) < 0.002);
    }

    @Test
    public void aRecreatedNmeaScreenKeepsItsTabsAndItsBackButtonStopsTheRequests() throws Exception {
        startMain();
        connectReceiver(capture(true));
        openScreen(R.id.menu_nmea_setting);
        // recreate destroys the screen and builds a new one, so the instance is fetched again from
        // the controller.
        screenController.recreate();
        NmeaSettingActivity screen = (NmeaSettingActivity) screenController.get();

        // Position 2 is the SUB line, and clicking it must turn the pager to its tab.
        screen.mNmeaListView.performItemClick(null, 2, 2);
        idle(50);
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());

        screen.findViewById(R.id.btn_back).performClick();
        // After back, no read request may stay queued on the handler.
        assertFalse(screen.mHandler.hasMessages(screen.MSG_GET_APPFILE));
    }

    @Test
    public void baseScreenReadsFillsKeepsAListAndWritesTheStation() throws Exception {
        startMain();
        connectReceiver(capture(true));
        BaseSettingActivity screen = openScreen(R.id.menu_base_setting);

        // The station read is split into whole degrees and minutes with nine decimals, and the
        // height is shown with three decimals.
        waitFor("the reference station read", () -> text(screen, R.id.ref_lat_deg).equals("37"));
        assertEquals("33.990000000", text(screen, R.id.ref_lat_min));
        assertEquals("126", text(screen, R.id.ref_lon_deg));
        assertEquals("58.680000000", text(screen, R.id.ref_lon_min));
        assertEquals("60.000", text(screen, R.id.ref_height));
        // Reading the station records port 2 among the ports that carry RTCM.
        assertTrue(MainActivity.rtcm_ports().contains((byte) 2));

        // the current position: the capture's, at its ellipsoidal height
        waitFor("a position", () -> screen.m_dCurLat != 0.0);
        screen.findViewById(R.id.btn_current_position).performClick();
        assertEquals("58.681020000", text(screen, R.id.ref_lon_min));
        assertEquals(40.123 + 23.0, Double.parseDouble(text(screen, R.id.ref_height)), 0.002);

        // averaged over three fixes
        setText(screen, R.id.ref_lon_min, "");
        setText(screen, R.id.edit_timer, "3");
        // The button stays disabled while averaging, so its return to enabled marks the end of the
        // three fixes.
        screen.findViewById(R.id.btn_average_position).performClick();
        waitFor("the average", () -> screen.findViewById(R.id.btn_average_position).isEnabled());
        assertEquals("58.681020000", text(screen, R.id.ref_lon_min));
        assertEquals(3, screen.m_nCount);

        setText(screen, R.id.edit_base_name, "Seoul");
        screen.findViewById(R.id.btn_add_base).performClick();
        setText(screen, R.id.edit_base_name, "Busan");
        screen.findViewById(R.id.btn_add_base).performClick();
        assertEquals(Arrays.asList("[0] Seoul", "[1] Busan"), screen.mBaseList);
        // Ant.Height is saved just before the delete, to show that deleting rewrites only the base
        // list keys.
        screen.getSharedPreferences("MelviLix", 0).edit().putString("Ant.Height", "150").commit();
        screen.findViewById(R.id.btn_delete_base).performClick();
        // The remaining entry is renumbered to [0] and stored under the index-0 name key.
        assertEquals(Arrays.asList("[0] Busan"), screen.mBaseList);
        assertEquals("Busan", screen.getSharedPreferences("MelviLix", 0).getString("BaseList0_Name", ""));
        assertEquals("150", screen.getSharedPreferences("MelviLix", 0).getString("Ant.Height", ""));

        // whole degrees only: a fraction is shown and nothing is written
        setText(screen, R.id.ref_lat_deg, "37.5");
        // Degrees with a fraction are refused with a toast, and the screen stays open.
        screen.findViewById(R.id.btn_next).performClick();
        waitFor("the degree check", () -> ShadowToast.showedToast("기준점 좌표를 확인해주세요.\n도는 정수로 입력합니다."));
        assertFalse(screen.isFinishing());

        setText(screen, R.id.ref_lat_deg, "37");
        setText(screen, R.id.ref_lat_min, "34.000000000");
        setText(screen, R.id.ref_lon_deg, "127");
        setText(screen, R.id.ref_lon_min, "1.500000000");
        setText(screen, R.id.ref_height, "55.500");
        // Valid values are written and verified before the screen finishes with RESULT_OK.
        screen.findViewById(R.id.btn_next).performClick();
        waitFor("the verified write", screen::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The station record is wrapped big-endian, ByteBuffer's default. Latitude sits at offset
        // 12 and longitude at 20, both in radians, and the height at 28 in metres. For example 37°
        // 34′ gives 37 + 34/60, about 37.5667°.
        ByteBuffer station = ByteBuffer.wrap(receiver.records(0x03, -1).get(0));
        assertEquals(37 + 34 / 60.0, Math.toDegrees(station.getDouble(12)), 1e-9);
        assertEquals(127 + 1.5 / 60.0, Math.toDegrees(station.getDouble(20)), 1e-9);
        assertEquals(55.5, station.getDouble(28), 0.0);
    }

    @Test
    public void theBaseScreensBackButtonAddsBackTheRtcmOutputsThatNtripRemoved() throws Exception {
        startMain();
        connectReceiver(capture(true));
        int closedPort;
        // Binds an ephemeral port and closes it at once, leaving a port with nothing listening for
        // the NTRIP host.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        main.getSharedPreferences("MelviLix", 0).edit().putString("Host Addr", "127.0.0.1").putInt("Host Port", closedPort).commit();
        BaseSettingActivity screen = openScreen(R.id.menu_base_setting);
        waitFor("the reference station read", () -> text(screen, R.id.ref_lat_deg).equals("37"));

        // Starting NTRIP removes the RTCM output (message 3 on port 2), and back must put it back.
        screen.findViewById(R.id.btn_start_ntrip).performClick();
        waitFor("the RTCM output removed", () -> output(2, 3) == null);
        screen.findViewById(R.id.btn_back).performClick();
        waitFor("the RTCM output back", () -> output(2, 3) != null);
    }

    @Test
    public void operationScreenReadsAndWritesTheMode() throws Exception {
        startMain();
        connectReceiver(capture(true));
        OperationSettingActivity screen = openScreen(R.id.menu_operation_setting);

        waitFor("the mode read", () -> screen.findViewById(R.id.btn_next).isEnabled());
        assertTrue(screen.mRoverBtn.isChecked());
        screen.mBaseBtn.performClick();
        screen.findViewById(R.id.btn_next).performClick();
        waitFor("the screen to close", screen::isFinishing);
        returnResult(screen);

        // Byte 5 of the mode record is 1 after choosing base, where the next test expects 0 for
        // rover.
        assertEquals(1, receiver.records(0x17, -1).get(0)[5]);
        assertEquals(1, receiver.mRadioMode);   // leaving rover sets the radio's setting mode
        assertTrue(text(main, R.id.state_text).endsWith("동작모드 : base"));
    }

    @Test
    public void aOnePageModeReplyEnablesNextAndAnUntouchedModeWritesNothing() throws Exception {
        startMain();
        connectReceiver(capture(true));
        synchronized (receiver) {
            receiver.mRecords.removeIf(record -> record[0] != 0x17 && record[0] != 0x0A);
        }
        OperationSettingActivity screen = openScreen(R.id.menu_operation_setting);

        waitFor("the mode read", () -> screen.findViewById(R.id.btn_next).isEnabled());
        assertTrue(screen.mRoverBtn.isChecked());
        screen.findViewById(R.id.btn_next).performClick();
        waitFor("the screen to close", screen::isFinishing);
        returnResult(screen);

        // With the mode left untouched the record still holds rover, and the radio is not
        // switched.
        assertEquals(0, receiver.records(0x17, -1).get(0)[5]);
        assertEquals(0, receiver.mRadioMode);    // the radio stays in data mode
    }

    @Test
    public void rfModemScreenShowsAndWritesPowerAndFrequencies() throws Exception {
        // a locale that writes decimals with a comma: the radio's texts keep the point
        Locale.setDefault(Locale.GERMANY);
        startMain();
        connectReceiver(capture(true));
        RfModemSettingActivity screen = openScreen(R.id.menu_rfmodem_setting);

        // The radio's frequencies are shown with five decimals.
        waitFor("the radio read", () -> text(screen, R.id.edit_rx_freq).equals("448.00000"));
        assertEquals("447.60000", text(screen, R.id.edit_tx_freq));
        assertTrue(screen.mRfModemOnBtn.isChecked());
        assertEquals(1, receiver.mRadioMode);

        screen.mRfModemOffBtn.performClick();
        // Entered as 450.0, it is written as 450.00000 MHz, padded to five decimals.
        setText(screen, R.id.edit_tx_freq, "450.0");
        idle(50);
        screen.findViewById(R.id.btn_next).performClick();
        waitFor("the screen to close", screen::isFinishing);
        returnResult(screen);

        // In the radio block the TX text starts at offset 0 and the RX text at 30, each 13
        // characters long, and byte 150 is 0 after switching the modem off.
        byte[] block = receiver.radioBlock();
        assertEquals("450.00000 MHz", new String(block, 0, 13));
        assertEquals("448.00000 MHz", new String(block, 30, 13));
        assertEquals(0, block[150]);
        assertEquals(0, receiver.mRadioMode);    // back in data mode
        Locale.setDefault(Locale.US);
    }

    @Test
    public void everyPeriodChosenInATabReadsBackAsTheSame() {
        startMain();
        String[] names = main.getResources().getStringArray(R.array.freq);
        // Both tabs use the same port: one encodes each period and the other decodes what it
        // wrote.
        ComLayout tab = new ComLayout(main, ComLayout.eCom1Port);
        ComLayout readBack = new ComLayout(main, ComLayout.eCom1Port);
        for (int period = 0; period < names.length; period++) {
            tab.mGgaPeriodSel = period;
            byte[] records = tab.getOutputMessage();
            // The GGA record is the one at offset 0 of the encoded bytes.
            readBack.setOutputMessage(new OUTPUTMESSAGE(records, 0));   // the GGA record
            // The period's name serves as the failure message, so a mismatch names the period that
            // failed.
            assertEquals(names[period], period, readBack.mGgaPeriodSel);
            assertEquals("GGA(" + names[period] + ")", readBack.mGgaBtn.getText().toString());
        }
    }
}
