package melvilix.ascenkorea.com;

import static melvilix.ascenkorea.com.stubs.Start.Host.waitFor;
import static melvilix.ascenkorea.com.stubs.Start.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Connecting the receiver, the live view, the interference warning. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest extends AppTest {
    @Test
    public void connectAndDisconnectShowAndBroadcastTheState() throws Exception {
        startMain();
        // Registered before connecting, so the connected broadcast is not missed. The list grows
        // as broadcasts arrive.
        List<Intent> status = broadcasts(main, "bt_connection_status");
        TextView state = main.findViewById(R.id.state_text);

        connectReceiver(capture(true));
        assertEquals("GNSS Receiver\n00:11:22:33:44:55", main.mBluetoothItemList.get(0));
        assertTrue(state.getText().toString().startsWith("수신기 : 연결됨"));
        waitFor("the connected broadcast", () -> !status.isEmpty());
        // The last broadcast is read because more than one may arrive. The status travels as the
        // string "1", not as a number.
        assertEquals("1", status.get(status.size() - 1).getStringExtra("bt_connection_status"));

        shadowOf(main).clickMenuItem(R.id.menu_bluetooth);
        // The negative button of the Bluetooth dialog disconnects. The flag changes at once, but
        // the broadcast and the state text are checked only after idling.
        clickButton((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isBtConnected());
        idle(100);
        assertEquals("0", status.get(status.size() - 1).getStringExtra("bt_connection_status"));
        assertTrue(state.getText().toString().startsWith("수신기 : 연결 안됨"));
    }

    @Test
    public void liveSentencesReachTheViewsTheStatusAndTheScreens() throws Exception {
        // 150 cm antenna and 5 mm internal height, saved before the start
        RuntimeEnvironment.getApplication().getSharedPreferences("MelviLix", 0).edit()
                .putString("Ant.Height", "150").putString("Int.Height", "5").commit();
        startMain();
        // The invalidation flags are cleared after startup, so the later checks see only redraws
        // caused by the received sentences.
        shadowOf(main.mSatView).clearWasInvalidated();
        shadowOf(main.mSnrView).clearWasInvalidated();
        shadowOf(main.mPlotView).clearWasInvalidated();
        List<Intent> sentences = broadcasts(main, "gps_string_data");

        // a sentence with a wrong checksum, placed in Busan, comes first
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Its checksum does not match the sentence, so it must raise the error count and never
        // reach the screens. The check at the end of the test looks for its Busan latitude in
        // every broadcast.
        stream.write("$GPGGA,031459.00,3510.776000,N,12904.536000,E,1,08,1.0,20.000,M,25.000,M,,*00\r\n".getBytes());
        stream.write(capture(true));
        connectReceiver(stream.toByteArray());
        TextView status = main.findViewById(R.id.status_text);
        waitFor("the satellites in the status", () -> status.getText().toString().contains("가시 위성 : GPS 8, GLONASS 4, BeiDou 5"));
        // Lets the rest of the epoch be processed before the whole status text is read.
        idle(1200);

        String text = status.getText().toString();
        assertTrue(text, text.contains("측위 : RTK(4), 3D"));
        assertTrue(text, text.contains("위도 : 37.56650000 N"));
        assertTrue(text, text.contains("기준국 ID : 0001"));
        assertFalse(text, text.contains("체크섬 오류 : 0"));
        // altitude 40.123 m less the 1.505 m offset, from the receiver's 23 m separation to the model's
        double geoid = main.mGeoid.CompensateGeoidSeperation(main.mParser.getLatitude(), main.mParser.getLongitude());
        // A tolerance of 0.002 m allows for the height being rounded to text.
        assertEquals(40.123 - 1.505 + 23.0 - geoid, Double.parseDouble(main.mParser.getOrthometricHeight()), 0.002);

        // All views draw from the parser instance that main holds, so a single update reaches
        // every one of them.
        assertSame(main.mParser, main.mSatView.mParser);
        assertTrue(shadowOf(main.mSatView).wasInvalidated());
        assertTrue(shadowOf(main.mSnrView).wasInvalidated());
        assertTrue(shadowOf(main.mPlotView).wasInvalidated());

        // the screens get each sentence, the GGA with its height rewritten and a valid checksum
        String gga = null;
        // Every broadcast sentence is scanned, and the last GGA seen is kept for the checks below.
        for (Intent intent : sentences) {
            String sentence = intent.getStringExtra("gps_string_data");
            assertFalse(sentence, sentence.contains("3510.776"));
            if (sentence.contains("GGA")) gga = sentence;
        }
        // Field 9 of a GGA is the altitude. The forwarded sentence must carry the parser's
        // rewritten height, and its checksum must have been recomputed.
        String[] fields = gga.split(",");
        assertEquals(main.mParser.getOrthometricHeight(), fields[9]);
        assertTrue(main.mParser.checksum(gga));
    }

    @Test
    public void aJammingFrameWarnsTheUser() throws Exception {
        startMain();
        // UBX MON-HW (class 0x0A, id 0x09) with the jamming warning bit in payload byte 22
        byte[] frame = PartsTest.ubx(0x0A, 0x09, 60, 28, 0x80);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(capture(true));
        stream.write(frame);
        connectReceiver(stream.toByteArray());

        waitFor("the warning", () -> ShadowToast.showedToast("전파 간섭 경고\nJamming State : Warning"));
    }
}
