package melvilix.ascenkorea.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    @Test
    public void startShowsTheViewsAndLoadsTheGeoidModel() throws Exception {
        startMain();

        assertNotNull(main.findViewById(R.id.sat_view));
        assertNotNull(main.findViewById(R.id.snr_view));
        assertNotNull(main.findViewById(R.id.plot_view));
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);

        // The generated grid: EGM96 gives about 22.9 m at Seoul, 29.3 m at Busan.
        assertEquals(22.9, main.mGeoid.CompensateGeoidSeperation(37.5665, 126.978), 0.2);
        assertEquals(29.3, main.mGeoid.CompensateGeoidSeperation(35.1796, 129.0756), 0.2);
        assertEquals(0.0, main.mGeoid.CompensateGeoidSeperation(45.0, 127.0), 0.0);   // off the grid
        // the southern and eastern limits lie on the grid's last row and column
        assertTrue(main.mGeoid.CompensateGeoidSeperation(32.0, 131.998) > 20.0);

        // a cell with a no-data corner (9999) gives no separation
        Field table = GeoidModel.class.getDeclaredField("EGM96_TBL");
        table.setAccessible(true);
        ((float[][]) table.get(main.mGeoid))[1][1] = 9999.0f;
        assertEquals(0.0, main.mGeoid.CompensateGeoidSeperation(42.99, 123.001), 0.0);
    }
}
