/*
 * Replays a log through the replay screen. Before each test a log and a plain text file are
 * written to the GNSSViewer folder. openAndAnalyse then selects the log in the file spinner and
 * waits for the analysis to finish. Playback is timed, so the tests drive it by advancing the main
 * looper's clock instead of waiting in real time. They check the file listing, the CEP toast,
 * progress at a raised speed, pause, play to the end, and the refusal to play while the receiver
 * is connected.
 */
package melvilix.ascenkorea.com;

import static melvilix.ascenkorea.com.stubs.Start.Host.waitFor;
import static melvilix.ascenkorea.com.stubs.Start.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A log in GNSSViewer replayed through the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ReplayTest extends AppTest {
    ReplayLayout replay;

    @Before
    public void placeTheLog() throws Exception {
        // The full capture serves as the log. notes.txt sits beside it as a file that is not a
        // log.
        File dir = new File(Environment.getExternalStorageDirectory(), "GNSSViewer");
        dir.mkdirs();
        Files.write(new File(dir, "log_capture.nmea").toPath(), capture(false));
        Files.write(new File(dir, "notes.txt").toPath(), "not a log".getBytes());
    }

    void openAndAnalyse() {
        shadowOf(main).clickMenuItem(R.id.menu_replay);
        replay = main.mReplay;
        idle(50);
        // Choosing index 1 starts the analysis. The wait ends once the task holds a file name and
        // the replay state is false.
        replay.mFilesSpinner.setSelection(1);
        waitFor("the analysis", () -> replay.mTask.m_fileName != null && !replay.getReplayState());
    }

    /**
     * Moves Robolectric's main-looper clock ahead by ms and runs every delayed message due in that
     * span.
     */
    static void runFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aLogIsListedAnalysedAndPlayedAtTheChosenSpeed() {
        startMain();
        openAndAnalyse();
        SpinnerAdapter files = replay.mFilesSpinner.getAdapter();
        assertEquals(2, files.getCount());
        assertTrue(files.getItem(1).toString().startsWith("log_capture.nmea | "));
        // 40 fixes on a circle of 1.5 m: 0.62 and 0.55 times a deviation of 1.5 / sqrt(2) m
        assertEquals("CEP : 1.24m", ShadowToast.getTextOfLatestToast());
        // The progress bar counts lines, so its maximum is the line count of the log.
        assertEquals(200, replay.mProgressBar2.getMax());

        // Two presses of the faster button bring the pace to one line every 250 ms, so 1000 ms
        // advances the bar by 4.
        replay.mFasterBtn.performClick();
        replay.mFasterBtn.performClick();
        replay.mPlayPauseBtn.performClick();
        assertTrue(replay.mReplaying);
        runFor(1000);
        assertEquals(4, replay.mProgressBar2.getProgress());     // one line every 250 ms
        TextView status = main.findViewById(R.id.status_text);
        assertTrue(status.getText().toString().contains("위도 : 37.56650000 N"));

        // Pausing leaves the progress at 4 through another second, and the button shows the play
        // label again.
        replay.mPlayPauseBtn.performClick();
        runFor(1000);
        assertEquals(4, replay.mProgressBar2.getProgress());
        assertEquals("재생", replay.mPlayPauseBtn.getText().toString());

        // played again, to the end of the file
        replay.mPlayPauseBtn.performClick();
        // The remaining 196 lines at 250 ms each take 49 s, so 60 s reaches the end. There
        // playback stops and the status shows the last epoch's time.
        runFor(60000);
        assertEquals(200, replay.mProgressBar2.getProgress());
        assertFalse(replay.mReplaying);
        assertEquals("재생", replay.mPlayPauseBtn.getText().toString());
        assertTrue(status.getText().toString().contains("시각 : 03:15:19"));
    }

    @Test
    public void playIsRefusedWhileTheReceiverIsConnected() throws Exception {
        startMain();
        // The receiver is connected before the replay screen opens, which is the case in which
        // play must be refused.
        connectReceiver(capture(true));
        openAndAnalyse();

        replay.mPlayPauseBtn.performClick();
        assertFalse(replay.mReplaying);
        assertEquals("블루투스 통신 중입니다.\n연결을 해제하세요!", ShadowToast.getTextOfLatestToast());
    }
}
