package melvilix.ascenkorea.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheViewsAndLoadsTheGeoidModel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.sat_view));
        assertNotNull(activity.findViewById(R.id.snr_view));
        assertNotNull(activity.findViewById(R.id.plot_view));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        Wait.until("the geoid grid", () -> !progress.isShowing());

        // EGM96 gives about 22.9 m at Seoul, 29.3 m at Busan
        assertEquals(22.9, activity.mGeoid.CompensateGeoidSeperation(37.5665, 126.978), 0.2);
        assertEquals(29.3, activity.mGeoid.CompensateGeoidSeperation(35.1796, 129.0756), 0.2);
    }
}
