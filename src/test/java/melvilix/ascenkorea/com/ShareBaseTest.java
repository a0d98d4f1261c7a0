package melvilix.ascenkorea.com;

import static melvilix.ascenkorea.com.stubs.Start.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import melvilix.ascenkorea.com.stubs.PhoneStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The base list shared with another phone over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class ShareBaseTest extends AppTest {
    static final String JEJU = "[{\"mStrName\":\"제주 기준점\",\"mStrLonDeg\":\"126\",\"mStrLonMin\":\"31.5\","
            + "\"mStrLatDeg\":\"33\",\"mStrLatMin\":\"29.9\",\"mStrHeight\":\"20.0\"}]";

    @Test
    public void theBaseListGoesToTheOtherPhoneAndItsListIsAppended() throws Exception {
        startMain();
        BaseSettingActivity base = openScreen(R.id.menu_base_setting);
        String[] fields = { "Seoul", "126", "58.68", "37", "33.99", "60.000" };
        int[] ids = { R.id.edit_base_name, R.id.ref_lon_deg, R.id.ref_lon_min, R.id.ref_lat_deg, R.id.ref_lat_min, R.id.ref_height };
        // Each text goes into the view at the same index of ids, and keys below follows the same
        // order, so the three arrays must stay aligned.
        for (int i = 0; i < ids.length; i++) ((TextView) base.findViewById(ids[i])).setText(fields[i]);
        base.findViewById(R.id.btn_add_base).performClick();
        base.findViewById(R.id.btn_back).performClick();
        returnResult(base);

        phone = new PhoneStandIn(JEJU, 5);     // the first cut falls inside a Korean letter
        phone.pair();
        phone.start();
        ShareBaseSettingActivity share = openScreen(R.id.menu_share_base_setting);
        assertFalse(share.mCtrlSendBtn.isEnabled());
        share.mCtrlConnectBtn.performClick();
        clickButton((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("the link", share.mCtrlSendBtn::isEnabled);

        waitFor("the other phone's list", () -> share.mBaseItemList.size() == 2);
        assertEquals(Arrays.asList("[0] Seoul", "[1] 제주 기준점"), share.mBaseItemList);

        share.mCtrlSendBtn.performClick();
        // The array is complete only once its closing bracket has arrived, since it may come in
        // several reads.
        waitFor("the list at the other phone", () -> phone.received().endsWith("]"));
        JSONObject seoul = new JSONArray(phone.received()).getJSONObject(0);
        String[] keys = { "mStrName", "mStrLonDeg", "mStrLonMin", "mStrLatDeg", "mStrLatMin", "mStrHeight" };
        for (int i = 0; i < keys.length; i++) assertEquals(fields[i], seoul.getString(keys[i]));

        share.findViewById(R.id.btn_exit).performClick();
        returnResult(share);
        ShareBaseSettingActivity reopened = openScreen(R.id.menu_share_base_setting);
        assertEquals(Arrays.asList("[0] Seoul", "[1] 제주 기준점"), reopened.mBaseItemList);
        // Jeju sits at index 1, so BaseList1_LatDeg holding 33 shows that the received base was
        // saved, not only shown.
        assertEquals("33", reopened.getSharedPreferences("MelviLix", 0).getString("BaseList1_LatDeg", ""));
    }
}
