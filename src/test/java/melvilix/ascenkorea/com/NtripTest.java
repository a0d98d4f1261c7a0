package melvilix.ascenkorea.com;

import static melvilix.ascenkorea.com.stubs.Start.Host.waitFor;
import static melvilix.ascenkorea.com.stubs.Start.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import melvilix.ascenkorea.com.stubs.NtripCasterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The caster settings and the corrections relayed to the receiver. */
@RunWith(RobolectricTestRunner.class)
public class NtripTest extends AppTest {
    // long enough that wrapped Base64 would break the Authorization header
    static final String LONG_PASSWORD = "a-password-long-enough-for-more-than-76-base64-characters";
    byte[] corrections;

    /**
     * Registers the RTCM capture under VRS_V31 beside a short text stream on RTK_SEOUL, adds a
     * short-password and a long-password account, and starts the caster. start(0) lets the system
     * choose a free port, which is returned for enterCaster.
     */
    int startCaster() throws Exception {
        corrections = Files.readAllBytes(Path.of("stubs/data/corrections.rtcm"));
        caster = new NtripCasterStandIn();
        caster.addMountpoint("VRS_V31", corrections);
        caster.addMountpoint("RTK_SEOUL", "other corrections".getBytes());
        caster.addUser("guest", "secret");
        caster.addUser("surveyor", LONG_PASSWORD);
        return caster.start(0);
    }

    void enterCaster(int port, String user, String password) {
        shadowOf(main).clickMenuItem(R.id.menu_ntrip_setup);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Lets the main looper run the dialog's pending work before its fields are looked up and
        // set.
        idle(50);
        ((TextView) dialog.findViewById(R.id.host_addr)).setText("127.0.0.1");
        ((TextView) dialog.findViewById(R.id.host_port)).setText(String.valueOf(port));
        ((TextView) dialog.findViewById(R.id.user_name)).setText(user);
        ((TextView) dialog.findViewById(R.id.user_pwd)).setText(password);
        clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * The dialog is taken from main.mNtrip rather than as the latest dialog, and it is returned
     * only once it is showing, since the test first waits for the mountpoint list.
     */
    AlertDialog openMountpoints() {
        shadowOf(main).clickMenuItem(R.id.menu_ntrip_mountpoint);
        AlertDialog dialog = main.mNtrip.mMountPointDialog;
        waitFor("the mountpoint list", dialog::isShowing);
        idle(50);
        return dialog;
    }

    @Test
    public void theSettingsDialogSavesTheCaster() {
        startMain();
        enterCaster(2101, "guest", "secret");

        // Each value is read back under the key the app writes. The port is stored as an int, not
        // as text.
        SharedPreferences prefs = main.getSharedPreferences("MelviLix", 0);
        assertEquals("127.0.0.1", prefs.getString("Host Addr", ""));
        assertEquals(2101, prefs.getInt("Host Port", 0));
        assertEquals("guest", prefs.getString("User ID", ""));
        assertEquals("secret", prefs.getString("User PWD", ""));

        // an empty port keeps the one saved, and says so
        shadowOf(main).clickMenuItem(R.id.menu_ntrip_setup);
        // The dialog is opened again, and only the port is blanked before confirming.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        idle(50);
        ((TextView) dialog.findViewById(R.id.host_port)).setText("");
        clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2101, prefs.getInt("Host Port", 0));
        assertTrue(ShadowToast.showedToast("포트 번호가 올바르지 않아 이전 포트를 유지합니다."));
    }

    @Test
    public void theChosenMountpointsCorrectionsReachTheReceiver() throws Exception {
        startMain();
        // The first epoch is enough to give the app a GGA sentence to forward to the caster.
        connectReceiver(capture(true));
        // The caster succeeds here only if the long-password account logs in.
        enterCaster(startCaster(), "surveyor", LONG_PASSWORD);

        AlertDialog dialog = openMountpoints();
        ListView list = dialog.findViewById(R.id.ntrip_list);
        // Both registered mountpoints are listed, in the order they were added.
        assertEquals(2, list.getCount());
        assertEquals("RTK_SEOUL", list.getItemAtPosition(1));
        // nothing saved yet: the dialog marks the default, and that is the stream asked for
        assertEquals("VRS_V31", list.getItemAtPosition(list.getCheckedItemPosition()));
        clickButton(dialog, AlertDialog.BUTTON_POSITIVE);

        // indexOf looks for the whole corrections capture as one contiguous run among the
        // receiver's non-NMEA bytes.
        waitFor("the corrections at the receiver", () -> indexOf(receiver.otherBytes(), corrections) >= 0);
        waitFor("GGA at the caster", () -> !caster.mGgaLines.isEmpty());
        assertTrue(caster.mGgaLines.get(0).startsWith("$GPGGA"));
        TextView state = main.findViewById(R.id.state_text);
        // The shown count is text, so it is parsed, and it must pass the capture's length. The
        // state line must repeat that same count.
        assertTrue(Integer.parseInt(main.getNtripCount()) > corrections.length);
        assertTrue(state.getText().toString().contains("NTRIP : 연결됨 (" + main.getNtripCount() + " bytes)"));

        // The negative button of the mountpoint dialog ends the stream, and mNtripConnected is
        // polled until it turns false.
        clickButton(openMountpoints(), AlertDialog.BUTTON_NEGATIVE);
        waitFor("the disconnect", () -> !main.mNtripConnected);
    }

    @Test
    public void aWrongPasswordEndsInThe401Message() throws Exception {
        startMain();
        enterCaster(startCaster(), "guest", "wrong");

        clickButton(openMountpoints(), AlertDialog.BUTTON_POSITIVE);
        waitFor("the 401 message", () -> ShadowToast.showedToast("아이디 또는 비밀번호를 재확인해주세요\r\n401 Unauthorized"));
        // Gives the failed connection time to settle, so the two checks below see its final state
        // rather than a passing one.
        idle(200);
        assertFalse(main.mNtripConnected);
        assertEquals(0, main.mNtrip.mNtripSock.getStatus());
    }

    @Test
    public void aStreamTheCasterEndsShowsTheDisconnect() throws Exception {
        startMain();
        enterCaster(startCaster(), "guest", "secret");
        // a mountpoint saved earlier that the caster no longer serves: it answers and closes
        main.getSharedPreferences("MelviLix", 0).edit().putString("Mount Point", "GONE").commit();

        clickButton(openMountpoints(), AlertDialog.BUTTON_POSITIVE);
        waitFor("the end of the stream", () -> ShadowToast.showedToast("NTRIP 서버 연결이 종료되었습니다."));
        assertFalse(main.mNtripConnected);
        assertEquals(0, main.mNtrip.mNtripSock.getStatus());
    }

    /**
     * Brute-force search that tries each start i where part still fits and compares a copy of that
     * span. Example: data {1,2,3} and part {2,3}: i=0 fails, i=1 matches, so it returns 1. An
     * empty part returns 0, and a part longer than data returns -1.
     */
    static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return i;
        }
        return -1;
    }
}
