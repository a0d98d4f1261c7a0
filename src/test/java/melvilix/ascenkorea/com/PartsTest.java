package melvilix.ascenkorea.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the live view rests on: the parser's sentence groups and GGA rewrite, UBX framing. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    static String sentence(String body) {
        byte sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X", body, sum);
    }

    /** A UBX frame of the class and id, with one byte set at index (counted from the sync bytes). */
    static byte[] ubx(int cls, int id, int payloadLength, int index, int value) {
        byte[] frame = new byte[payloadLength + 8];
        frame[0] = (byte) 0xB5;
        frame[1] = 0x62;
        frame[2] = (byte) cls;
        frame[3] = (byte) id;
        frame[4] = (byte) payloadLength;
        frame[index] = (byte) value;
        byte a = 0, b = 0;
        for (int i = 2; i < frame.length - 2; i++) {
            a += frame[i];
            b += a;
        }
        frame[frame.length - 2] = a;
        frame[frame.length - 1] = b;
        return frame;
    }

    @Test
    public void satelliteGroupsCountOnceTheyAreComplete() {
        NMEAParser parser = new NMEAParser(null);
        parser.update(sentence("GPGSV,2,1,05,02,45,120,42,05,60,200,45,12,30,300,38,15,20,050,35"));
        parser.update(sentence("GPGSV,2,2,05,18,70,010,47"));
        parser.update(sentence("GNGSV,1,1,01,40,10,100,30"));
        assertEquals(0, parser.getGpsSatsInView());     // the group is still open
        parser.update(sentence("GNGSA,A,3,02,05,12,,,,,,,,,,1.5,0.8,1.2"));
        parser.update(sentence("GNGSA,A,3,65,66,,,,,,,,,,,1.5,0.8,1.2"));
        assertEquals(5, parser.getGpsSatsInView());     // GN talker adds none
        parser.update(sentence("GPRMC,031500.00,A,3733.990000,N,12658.680000,E,0.0,0.0,171226,,,A"));
        assertEquals(5, parser.getSatsInUse());         // both GSA sentences of the group
        assertTrue(parser.isSatInUse(66));

        parser.update(sentence("GNGSA,A,3,07,,,,,,,,,,,,1.5,0.8,1.2"));
        parser.update(sentence("GPRMC,031501.00,A,3733.990000,N,12658.680000,E,0.0,0.0,171226,,,A"));
        assertEquals(1, parser.getSatsInUse());
        assertTrue(!parser.isSatInUse(66));
    }

    @Test
    public void aGgaWithoutSeparationLosesTheOffsetAndKeepsAValidChecksum() {
        NMEAParser parser = new NMEAParser(null);
        parser.setHeightOffset(1.5f);
        // the altitude's text also stands inside the latitude, which must stay as it is
        StringBuilder gga = new StringBuilder(sentence("GPGGA,031500.00,3733.990000,N,12658.680000,E,1,08,1.0,33.990,M,,M,,"));
        parser.update(gga, gga.length());

        assertEquals("3733.990000", gga.toString().split(",")[2]);
        assertEquals("32.49", gga.toString().split(",")[9]);
        assertTrue(parser.checksum(gga.toString()));
        assertEquals("-", parser.getGeoidSeparation());

        parser.update("$GPGGA,031501.00,3733.990000,N,12658.680000,E,1,08,1.0,50.000,M,,M,,*ff");
        assertEquals(1, parser.getErrorCnt());          // lowercase checksum digits don't match
    }

    @Test
    public void theSkyViewDrawsSatellitesWhoseElevationHasADecimalPart() {
        NMEAParser parser = new NMEAParser(null);
        parser.update(sentence("GPGSV,1,1,01,02,45.0,120,42"));
        parser.update(sentence("GBGSV,1,1,01,201,30.0,200,40"));
        parser.update(sentence("GNGSA,A,3,02,,,,,,,,,,,,1.5,0.8,1.2"));
        parser.update(sentence("GPRMC,031500.00,A,3733.990000,N,12658.680000,E,0.0,0.0,171226,,,A"));

        SatView view = new SatView(RuntimeEnvironment.getApplication());
        view.update(parser);
        view.layout(0, 0, 400, 400);
        view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        assertEquals(1, parser.mGpsSatInfoList.size());
        assertEquals(1, parser.mBeidouSatInfoList.size());
    }

    @Test
    public void ubxFramesAreFoundAcrossBuffersAndCheckedBeforeUse() {
        // NAV-STATUS (class 0x01, id 0x03) with "spoofing indicated" in the flags2 byte
        byte[] frame = ubx(0x01, 0x03, 16, 13, 2 << 3);

        Ublox ublox = new Ublox();
        assertEquals(0, ublox.update(java.util.Arrays.copyOfRange(frame, 0, 10)));
        assertEquals(3, ublox.update(java.util.Arrays.copyOfRange(frame, 10, 24)));

        frame[23]++;
        assertEquals(0, ublox.update(frame));

        assertEquals(4, ublox.update(ubx(0x01, 0x03, 16, 13, 3 << 3)));    // multiple spoofing
        // MON-HW (class 0x0A, id 0x09): jamming warning, then critical, in the flags byte
        assertEquals(1, ublox.update(ubx(0x0A, 0x09, 60, 28, 0x80)));
        assertEquals(2, ublox.update(ubx(0x0A, 0x09, 60, 28, 0xC0)));
    }
}
