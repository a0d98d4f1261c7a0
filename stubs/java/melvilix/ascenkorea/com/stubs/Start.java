// Stand-in (stubs/): the Android host that starts the app under Robolectric.
package melvilix.ascenkorea.com.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import melvilix.ascenkorea.com.MainActivity;
import melvilix.ascenkorea.com.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the Android host that starts the app (README's start command): Robolectric plays
 * the phone. It starts MainActivity as Android would, puts the stand-ins in place that the options
 * ask for and does what a user would do with them, runs the main looper, then prints the main
 * screen's text and writes a screenshot (native graphics, which the pinned Robolectric runtime
 * has for x86_64 Linux only).
 *
 * Options: --capture FILE (the receiver stand-in streams FILE; connect to it from the menu),
 * --caster (the NTRIP caster stand-in on 127.0.0.1 with mountpoint VRS_V31; point the app at it
 * and connect), --replay FILE (place FILE in GNSSViewer as a log, open it in the replay dialog and
 * play it at x8), --phone FILE (the other-phone stand-in, which sends the base list in FILE),
 * --menu nmea|base|operation|rfmodem|share (open that screen from the menu; share connects to the
 * other phone and sends), --set VIEW_ID=TEXT and --click VIEW_ID (the user's input on that
 * screen, in order, once it has read the receiver's settings), --seconds N (how long to run, 8),
 * --screenshot FILE.
 */
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\u0001", args));
        String arch = System.getProperty("os.arch");
        boolean nativeGraphics = arch.equals("amd64") || arch.equals("x86_64");
        Result result = new JUnitCore().run(nativeGraphics ? NativeHost.class : LegacyHost.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h720dp-hdpi")
    public static class NativeHost extends Host {
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    @Config(qualifiers = "w360dp-h720dp-hdpi")
    public static class LegacyHost extends Host {
    }

    public abstract static class Host {
        String capture, replay, phone, menu, screenshot = "target/screenshot.png";
        boolean caster;
        int seconds = 8;
        final List<String[]> actions = new ArrayList<>();

        @Test
        public void run() throws Exception {
            String[] args = System.getProperty("start.args").split("\u0001");
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--capture": capture = args[++i]; break;
                    case "--caster": caster = true; break;
                    case "--replay": replay = args[++i]; break;
                    case "--phone": phone = args[++i]; break;
                    case "--menu": menu = args[++i]; break;
                    case "--seconds": seconds = Integer.parseInt(args[++i]); break;
                    case "--screenshot": screenshot = args[++i]; break;
                    case "--set": actions.add(args[++i].split("=", 2)); break;
                    case "--click": actions.add(new String[] { args[++i] }); break;
                    case "": break;
                    default: throw new IllegalArgumentException("unknown option " + args[i]);
                }
            }

            ReceiverStandIn receiver = null;
            if (capture != null) {
                receiver = new ReceiverStandIn(Files.readAllBytes(Path.of(capture)), 20);
                receiver.pair();
                receiver.start();
            }
            PhoneStandIn other = null;
            if (phone != null) {
                other = new PhoneStandIn(Files.readString(Path.of(phone)), 2);
                other.pair();
                other.start();
            }
            NtripCasterStandIn ntrip = null;
            int casterPort = 0;
            if (caster) {
                ntrip = new NtripCasterStandIn();
                ntrip.addMountpoint("VRS_V31", Files.readAllBytes(Path.of("stubs/data/corrections.rtcm")));
                ntrip.addUser("guest", "guest");
                casterPort = ntrip.start(0);
            }
            if (replay != null) {
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                File dir = new File(Environment.getExternalStorageDirectory(), "GNSSViewer");
                dir.mkdirs();
                Files.copy(Path.of(replay), new File(dir, "log_" + Path.of(replay).getFileName()).toPath());
            }

            // Android starts the launcher activity.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Dialog geoidDialog = ShadowDialog.getLatestDialog();
            waitFor("the geoid grid", () -> !geoidDialog.isShowing());

            if (receiver != null) {
                shadowOf(main).clickMenuItem(R.id.menu_bluetooth);
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                waitFor("the receiver link", main::isBtConnected);
            }
            if (ntrip != null) {
                shadowOf(main).clickMenuItem(R.id.menu_ntrip_setup);
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                idle(200);
                ((TextView) dialog.findViewById(R.id.host_addr)).setText("127.0.0.1");
                ((TextView) dialog.findViewById(R.id.host_port)).setText(String.valueOf(casterPort));
                ((TextView) dialog.findViewById(R.id.user_name)).setText("guest");
                ((TextView) dialog.findViewById(R.id.user_pwd)).setText("guest");
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle(200);

                shadowOf(main).clickMenuItem(R.id.menu_ntrip_mountpoint);
                waitFor("the mountpoint list", () -> main.mNtrip.mMountPointDialog.isShowing());
                idle(200);
                main.mNtrip.mMountPointDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                waitFor("the caster link", () -> main.mNtripConnected);
            }
            if (replay != null) {
                shadowOf(main).clickMenuItem(R.id.menu_replay);
                Spinner files = main.mReplay.mFilesSpinner;
                idle(200);
                files.setSelection(1);
                waitFor("the log analysis", () -> main.mReplay.mTask.m_fileName != null && !main.mReplay.getReplayState());
                for (int i = 0; i < 3; i++) main.mReplay.mFasterBtn.performClick();    // x8
                main.mReplay.mPlayPauseBtn.performClick();
            }

            Activity shown = main;
            Intent intent = null;
            ActivityController<? extends Activity> controller = null;
            if (menu != null) {
                int item = R.id.class.getField("menu_" + menu + (menu.equals("share") ? "_base_setting" : "_setting")).getInt(null);
                shadowOf(main).clickMenuItem(item);
                intent = shadowOf(main).getNextStartedActivityForResult().intent;
                @SuppressWarnings("unchecked")
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                controller = Robolectric.buildActivity(screen, intent).setup();
                shown = controller.get();
                if (menu.equals("share")) {
                    shown.findViewById(R.id.btn_connect).performClick();
                    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    Activity share = shown;
                    waitFor("the other phone", () -> share.findViewById(R.id.btn_send).isEnabled());
                    idle(2000);
                    shown.findViewById(R.id.btn_send).performClick();
                }
                // the user's input, once the screen has read the receiver's settings
                if (!actions.isEmpty()) idle(3000);
                for (String[] action : actions) {
                    View view = shown.findViewById(R.id.class.getField(action[0]).getInt(null));
                    if (action.length == 2) ((TextView) view).setText(action[1]);
                    else view.performClick();
                    idle(300);
                }
            }

            idle(seconds * 1000L);
            if (shown.isFinishing()) {
                // Android hands the closed screen's result back to the main screen.
                controller.pause();
                shadowOf(main).receiveResult(intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
                controller.stop().destroy();
                idle(200);
                System.out.println("== " + shown.getClass().getSimpleName() + " closed ==");
                shown = main;
            }

            System.out.println("== 메인 화면 ==");
            System.out.println(((TextView) main.findViewById(R.id.state_text)).getText());
            System.out.println(((TextView) main.findViewById(R.id.status_text)).getText());
            if (shown != main) {
                System.out.println("== " + shown.getClass().getSimpleName() + " ==");
                printTexts(shown.getWindow().getDecorView());
            }
            if (receiver != null) {
                System.out.println("== receiver stand-in ==");
                System.out.println(receiver.describe());
            }
            if (ntrip != null) {
                System.out.println("== caster stand-in == bytes sent: " + ntrip.mBytesSent + ", GGA received: " + ntrip.mGgaLines.size());
            }
            if (other != null) {
                System.out.println("== other-phone stand-in == received: " + other.received());
            }
            screenshot(shown.getWindow().getDecorView());

            if (receiver != null) receiver.stop();
            if (other != null) other.stop();
            if (ntrip != null) ntrip.stop();
        }

        void screenshot(View view) throws IOException {
            if (!(this instanceof NativeHost)) {
                System.out.println("No screenshot: native graphics are only available on x86_64 here.");
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file = new File(screenshot);
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        }

        static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            } else if (view instanceof AdapterView && !(view instanceof Spinner)) {
                Adapter adapter = ((AdapterView<?>) view).getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) System.out.println(adapter.getItem(i));
                return;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
            }
        }

        /** Runs the main looper for about ms milliseconds of real time. */
        public static void idle(long ms) {
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) step();
        }

        /** Runs the main looper until the condition holds (background threads post to it). */
        public static void waitFor(String what, BooleanSupplier condition) {
            long end = System.currentTimeMillis() + 20000;
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end) throw new IllegalStateException("timed out waiting for " + what);
                step();
            }
        }

        private static void step() {
            // the main looper's clock only moves when told: it keeps pace with real time here
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
