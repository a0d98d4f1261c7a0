package melvilix.ascenkorea.com;

import static melvilix.ascenkorea.com.stubs.Start.Host.idle;
import static melvilix.ascenkorea.com.stubs.Start.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import melvilix.ascenkorea.com.stubs.NtripCasterStandIn;
import melvilix.ascenkorea.com.stubs.PhoneStandIn;
import melvilix.ascenkorea.com.stubs.ReceiverStandIn;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a user would, with the stand-ins of stubs/ at the far ends. */
abstract class AppTest {
    MainActivity main;
    ActivityController<MainActivity> mainController;
    ReceiverStandIn receiver;
    PhoneStandIn phone;
    NtripCasterStandIn caster;
    Intent screenIntent;
    ActivityController<? extends Activity> screenController;

    /** Closes the app first, so that nothing of this test reaches the next one. */
    @After
    public void stopStandIns() throws Exception {
        if (mainController != null) {
            mainController.pause().stop().destroy();
            idle(50);
        }
        if (receiver != null) receiver.stop();
        if (phone != null) phone.stop();
        if (caster != null) caster.stop();
    }

    MainActivity startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        Dialog geoidDialog = ShadowDialog.getLatestDialog();
        waitFor("the geoid grid", () -> !geoidDialog.isShowing());
        return main;
    }

    /** The capture the README's start command uses, or its first epoch (ten sentences). */
    static byte[] capture(boolean firstEpochOnly) throws IOException {
        List<String> lines = Files.readAllLines(Path.of("stubs/data/capture.nmea"));
        if (firstEpochOnly) lines = lines.subList(0, 10);
        return (String.join("\r\n", lines) + "\r\n").getBytes();
    }

    /** Pairs the receiver stand-in and connects to it from the menu. */
    void connectReceiver(byte[] capture) throws IOException {
        receiver = new ReceiverStandIn(capture, 10);
        receiver.pair();
        receiver.start();
        shadowOf(main).clickMenuItem(R.id.menu_bluetooth);
        clickButton((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("the receiver link", main::isBtConnected);
    }

    static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(50);
    }

    /** Picks a setting screen in the menu and starts it as Android would. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T openScreen(int menuId) {
        shadowOf(main).clickMenuItem(menuId);
        screenIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        try {
            Class<T> screen = (Class<T>) Class.forName(screenIntent.getComponent().getClassName());
            screenController = Robolectric.buildActivity(screen, screenIntent).setup();
            return (T) screenController.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Closes a finished screen and hands its result back to the main screen, as Android would. */
    void returnResult(Activity screen) {
        screenController.pause();
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(main).receiveResult(screenIntent, shadow.getResultCode(), shadow.getResultIntent());
        screenController.stop().destroy();
        idle(50);
    }

    /** Collects the main screen's broadcasts that carry the given extra. */
    static List<Intent> broadcasts(Context context, String extra) {
        List<Intent> received = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.hasExtra(extra)) received.add(intent);
            }
        }, new IntentFilter(MainActivity.BROADCAST_MESSAGE));
        return received;
    }
}
