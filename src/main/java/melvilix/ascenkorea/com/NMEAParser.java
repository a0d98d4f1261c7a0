/*
 * Turns NMEA sentences from a GNSS receiver into the latest time, position, speed, fix quality,
 * DOP values, heading and per-constellation satellite lists. Each update call first checks the XOR
 * checksum, counting failures, then passes the sentence to all five inner parsers in turn. RMC,
 * GGA and HDT ignore sentences without their tag, while GSV and GSA collect runs of their own
 * sentences and finish a batch when a sentence of another type arrives, so sentences must be fed
 * in receive order. RMC and GGA both write the outer latitude and longitude, so the last of them
 * to parse wins. The StringBuilder path can also rewrite the GGA height and geoid fields in place,
 * using the height offset and the shared geoid model, and then recompute the checksum.
 */
package melvilix.ascenkorea.com;

import android.util.Log;

import java.util.ArrayList;

public class NMEAParser {
    public final static String TAG = "NMEAParser";

    /**
     * Kilometres per nautical mile; RMC speed in knots times this gives km/h, e.g. 10 knots
     * becomes 18.52 km/h.
     */
    public final static double KNOTS2KMH = 1.852;

    /**
     * Set only by RMC parsing: status "A" gives GPS_VALID, and any other or missing status gives
     * GPS_INVALID.
     */
    public final static int GPS_INVALID = -1;
    public final static int GPS_VALID = 0;

    public final static int GPS_NOFIX = 1;
    public final static int GPS_2DFIX = 2;
    public final static int GPS_3DFIX = 3;

    /**
     * Fixed number of slots in the GSA in-use list; satellite IDs beyond this many in one batch
     * are dropped.
     */
    public final static int MAX_SAT_COUNT = 64;
    public static final int SAT_GPS = 1;
    public static final int SAT_SBAS = 2;
    public static final int SAT_GLONASS = 3;
    public static final int SAT_QZSS = 4;
    public static final int SAT_BEIDOU = 5;

    /**
     * Decimal degrees without sign; the N/S and E/W letters are kept apart in RMC and never
     * applied here.
     */
    private double mLon = 0;
    private double mLat = 0;
    /**
     * Kilometres per hour, converted from the RMC knots field.
     */
    private double mSpeed = 0;

    private int mIsValid = GPS_INVALID;

    /**
     * Set before the checksum test, so it also holds sentences that failed it.
     */
    private String mNmea = "";
    /**
     * Last GGA sentence after ", " was collapsed to ",", without any height rewrite.
     */
    private String mGGA = "";

    /**
     * Static, so every parser instance shares it; the constructor replaces it only for a non-null
     * argument. GGA parsing calls it whenever the geoid field is present.
     */
    public static GeoidModel mGeoid;
    /**
     * Metres subtracted from the GGA antenna height, only on the StringBuilder path.
     */
    float mHgtOffset = 0;
    /**
     * Counts checksum failures since construction or the last clear().
     */
    private int errorCnt = 0;

    /**
     * Contents are replaced each time GSV finishes a batch; one list per constellation.
     */
    public ArrayList<SatelliteInfo> mGpsSatInfoList = new ArrayList<>();
    public ArrayList<SatelliteInfo> mGlonassSatInfoList = new ArrayList<>();
    public ArrayList<SatelliteInfo> mBeidouSatInfoList = new ArrayList<>();
    public ArrayList<SatelliteInfo> mGalileoSatInfoList = new ArrayList<>();
    public ArrayList<SatelliteInfo> mQzssSatInfoList = new ArrayList<>();

    /**
     * One reusable parser object per sentence type; each keeps its last values until its sentence
     * comes again or clear() is called.
     */
    private  RMC rmc                    = new RMC();
    private  GGA gga                    = new GGA();		// global positioning system fix data
    private  GSA gsa                    = new GSA();		// GPS DOP & active satellites
    private  GSV gsv                    = new GSV();		// GPS satellites in view
    private  HDT hdt                    = new HDT();		// HEADING_TRUE

    public NMEAParser(GeoidModel gm) {
        errorCnt = 0;
        if(gm != null) mGeoid = gm;
    }

    /**
     * Resets satellite lists, parser state and the error count, but leaves mLat, mLon, mSpeed,
     * mIsValid, mNmea, mGGA and the height offset as they were.
     */
    public void clear() {
        mGpsSatInfoList.clear();
        mGlonassSatInfoList.clear();
        mBeidouSatInfoList.clear();
        mGalileoSatInfoList.clear();
        mQzssSatInfoList.clear();

        rmc.clear();
        gga.clear();
        gsa.clear();
        gsv.clear();
        hdt.clear();

        errorCnt = 0;
    }

    public void setHeightOffset(float hgt) {
        mHgtOffset = hgt;
    }
    /**
     * XORs every character after '$' up to '*', formats it as two upper-case hex digits and checks
     * that the text after '*' starts with them, so a trailing CR/LF is allowed. For "$A*41" the
     * sum is 'A' = 0x41, giving "41", a match. With no '*' the compared text is empty and the
     * check fails.
     */
    boolean checksum(String nmea)
    {
        byte checksum = 0;
        int i = 0;

        // $, * 사이의 checksum 계산
        for(i=0; i<nmea.length(); i++) {
            if(nmea.charAt(i) == '$') { continue; }
            if(nmea.charAt(i) == '*') { i++; break; }
            checksum ^= nmea.charAt(i);
        }
        // check
        String cs = String.format("%02X", checksum);
        // i already points one past '*', at the received checksum.
        String sp = nmea.substring(i);
        if(sp.startsWith(cs) == false) {
            Log.i("MainActivity", String.format("nmea checksum error [recv:%s, calc:%s]", sp, cs));
            return false;
        }

        return true;
    }
    
    /**
     * Recomputes the checksum after fields were edited and overwrites the two characters after
     * '*'; the result is always true.
     */
    boolean replaceCheckSum(StringBuilder sbNmea)
    {
        byte checksum = 0;
        int i = 0;

        // $, * 사이의 checksum 계산
        for(i=0; i<sbNmea.length(); i++) {
            if(sbNmea.charAt(i) == '$') { continue; }
            if(sbNmea.charAt(i) == '*') { i++; break; }
            checksum ^= sbNmea.charAt(i);
        }
        // check
        String lastStr = String.format("%02X", checksum);
        // Deleting then inserting at the same index swaps exactly two characters, so the sentence
        // must already end in a two-digit checksum.
        sbNmea.delete(i, i + 2);
        sbNmea.insert(i, lastStr);

        return true;
    }

    // Index just past the n-th comma, where field n begins, so a field is found by its place.
    int fieldStart(StringBuilder sbNmea, int n)
    {
        int idx = 0;
        // For "$GPGGA,123,45" and n = 2, the commas at 6 and 10 give 11. With fewer than n commas,
        // indexOf returns -1, so idx drops back to 0.
        for(int i = 0; i < n; i++) idx = sbNmea.indexOf(",", idx) + 1;
        return idx;
    }

    public void update(String nmea) {
        mNmea = nmea;
        if(checksum(nmea) == false) {
            errorCnt++;
            return;
        }

        // Only a comma followed by one space is collapsed; the checksum was checked on the text
        // before this change.
        if(nmea.contains(" ")) {
            Log.i("MainActivity", nmea);
            nmea = nmea.replace(", ", ",");
            Log.i("MainActivity",nmea);
        }

        // Every sentence goes to all parsers: for GSV and GSA a sentence of another type closes
        // the batch being collected.
        rmc.parse(nmea);
        gga.parse(nmea);
        gsv.update(nmea);
        gsa.update(nmea);
        hdt.parse(nmea);
    }

    /**
     * Only the first nLength characters form the sentence. GGA gets the builder itself so it can
     * rewrite it, which may change its length; mNmea keeps the text as received.
     */
    public void update(StringBuilder sbNmea, int nLength) {
        mNmea = sbNmea.substring(0, nLength);
        if(checksum(mNmea) == false) {
            errorCnt++;
            return;
        }
        
        String nmea = mNmea;
        if(nmea.contains(" ")) {
            Log.i("MainActivity", nmea);
            nmea = nmea.replace(", ", ",");
            Log.i("MainActivity",nmea);
        }

        rmc.parse(nmea);
        gga.parse(sbNmea, nLength);
        gsv.update(nmea);
        gsa.update(nmea);
        hdt.parse(nmea);
    }

    /**
     * Non-numeric or empty fix quality gives 0.
     */
    public int getQuality() {
        int quality = 0;
        try { quality = Integer.parseInt(gga.fixQuality); } catch(Exception e) {}
        return quality;
    }

    public int getValid() { return mIsValid; }
    public double getLongitude() { return mLon; }
    public double getLatitude() { return mLat; }
    public double getSpeed() { return mSpeed; }
    public String getCourse() { return rmc.course; }

    /**
     * Linear scan over all MAX_SAT_COUNT slots of the GSA list, including slots past the current
     * count, which complete() sets to 0.
     */
    public boolean isSatInUse(int id)
    {
        for(int i=0; i<gsa.satsInUse.size(); i++) {
            if(id == gsa.satsInUse.get(i)) {
                return true;
            }
        }

        return false;
    }
    public int getErrorCnt() { return errorCnt; }

    public String getNmea() {
        return mNmea;
    }
    public String getHour() {
        return rmc.hour;
    }
    public String getMinute() {
        return rmc.minute;
    }
    public String getSecond() {
        return rmc.second;
    }
    public String getDay() { return rmc.day; }
    public String getMonth() { return rmc.month; }
    public String getYear() { return rmc.year; }
    public String getLonIndicator() { return rmc.lonIndicator; }
    public String getLatIndicator() { return rmc.latIndicator; }
    public String getOrthometricHeight() {
        return gga.orthometricHeight;
    }

    public double getHeight() { return gga.height; }
    public String getGeoidSeparation() { return gga.geoidSeparation; }

    public String getStationID() {
        return gga.stationID;
    }

    /**
     * "1", which is also the default for an empty field, gives "-D"; otherwise the digit gets a
     * "D", e.g. "3" gives "3D".
     */
    public String getFixMode() {
        return gsa.fixMode.equals("1") ? "-D" : String.format("%sD", gsa.fixMode);
    }
    public String getPDOP()
    {
        return gsa.pdop;
    }
    public String getHDOP() { return gsa.hdop; }
    public String getVDOP() { return gsa.vdop; }

    /**
     * Quality 0 to 8 gets a label, e.g. "4" gives "RTK(4)"; other numbers give "Etc(n)", and
     * non-numeric text gives "Invalid(0)".
     */
    public String getFixQuality() {
        int quality = 0;
        try { quality = Integer.parseInt(gga.fixQuality); } catch(Exception e) {}
        String qualityStr[] = {
            "Invalid", "GPS", "DGPS", "PPS", "RTK",
            "Float RTK", "estimated DR", "Manual input mode", "Simulation mode", };
        return (quality < 0 || quality > 8) ? String.format("Etc(%d)", quality) : String.format("%s(%d)", qualityStr[quality], quality);
    }
    public int getGpsSatsInView() {
        return gsv.gpsSatsInView;
    }
    public int getGlonassSatsInView() {
        return gsv.glonassSatsInView;
    }
    public int getBeidouSatsInView() {return gsv.beidouSatsInView;}
    public int getGalileoSatsInView() {return gsv.galileoSatsInView;}
    public int getQzssSatsInView() {return gsv.qzssSatsInView;}
    /**
     * Number of IDs stored in the GSA batch in progress, or in the last batch until a new GSA
     * sentence arrives, since complete() does not reset it.
     */
    public int getSatsInUse()
    {
        return gsa.lastSatIndex;
    }
    public String getGGA() { return mGGA; }
    /**
     * Reading clears the flag, so each finished GSV batch reports true once.
     */
    public boolean isGSVUpdate() { return gsv.isUpdate(); }
    public String getHeading() { return hdt.heading; }

    /**
     * Maps ID ranges to letters; any ID outside the listed ranges, e.g. 0, 60 or 100, returns "B".
     * For example 70 gives "L" and 194 gives "Q".
     */
    public String getSatelliteType(int satID) {
        if (satID >= 1 && satID <= 32) return "G";
        if (satID >= 33 && satID <= 54) return "S";
        if (satID >= 65 && satID <= 88) return "L";
        if (satID >= 193 && satID <= 195) return "Q";
        return "B";
    }

    /**
     * Holds the text fields of the last RMC sentence; position and speed are written as numbers to
     * the outer fields instead.
     */
    public class RMC {
        String hour;		// 시
        String minute;
        String second;
        String latitude;
        String latIndicator;
        String longitude;
        String lonIndicator;
        String speed;		// 속도 (노트)
        String course;
        String day;			// 일
        String month;
        String year;

        public RMC(){
            clear();
        }

        public void clear() {
            hour = "0";
            minute = "0";
            second = "0";
            latitude = "0";
            latIndicator = "N";
            longitude = "0";
            lonIndicator = "E";
            speed = "0";
            course = "0";
            day = "0";
            month = "0";
            year = "0";
        }

        /**
         * Matches "RMC" anywhere in the sentence. An empty field resets its value, while a field
         * that fails to parse keeps the previous value and is only logged.
         */
        private void parse(String nmea) {
            if(nmea.contains("RMC") == false) return;

            String[] pos = nmea.split(",");
            if(pos.length > 1 && pos[1].length() > 0) {
                try{   // 시
                    // hhmmss with any fraction ignored, e.g. "123519.00" gives 12, 35, 19; shorter
                    // text throws and keeps the old time.
                    hour	= pos[1].substring(0, 2);
                    minute	= pos[1].substring(2, 4);
                    second	= pos[1].substring(4, 6);
                } catch(Exception e) { Log.d(TAG,"RMC/field[1] " + e.toString()); }
            }
            // Valid bit
            if(pos.length > 2 && pos[2].length() > 0) {
                if(pos[2].equals("A")) 	mIsValid = GPS_VALID; 					// Valid
                else 					mIsValid = GPS_INVALID;
            }
            else mIsValid = GPS_INVALID;

            // Latitude
            if(pos.length > 3 && pos[3].length() > 0) {
                try {
                    double degree;
                    degree = Double.parseDouble(pos[3]);
                    // ddmm.mmmm to degrees: 3723.2475 gives 37 whole degrees plus 23.2475/60,
                    // about 37.387458.
                    int wholeDegrees = (int)(degree/100);
                    mLat = wholeDegrees + (degree - (100*wholeDegrees)) /60;
                } catch(Exception e) { Log.d(TAG,"RMC/field[3] " + e.toString()); }
            }
            else mLat = 0;
            // Only stored as text; mLat stays positive for southern latitudes.
            if(pos.length > 4 && pos[4].length() > 0) latIndicator = pos[4];
            else 					latIndicator = "N";

            // Longitude
            if(pos.length > 5 && pos[5].length() > 0) {
                try {
                    double degree;
                    degree = Double.parseDouble(pos[5]);
                    int wholeDegrees = (int)(degree/100);
                    mLon = wholeDegrees + (degree - (100*wholeDegrees)) /60;
                } catch(Exception e) { Log.d(TAG,"RMC/field[5] " + e.toString()); }
            } else mLon = 0;
            if(pos.length > 6 && pos[6].length() > 0) lonIndicator = pos[6];
            else 					lonIndicator = "E";

            // 속도
            if(pos.length > 7 && pos[7].length() > 0) {
                try {
                    mSpeed = Double.parseDouble(pos[7]) * KNOTS2KMH;	// km/h
                } catch(Exception e) { Log.d(TAG, "RMC/field[7] " + e.toString()); }
            } else mSpeed = 0;

            if(pos.length > 8 && pos[8].length() > 0) course = pos[8];
            else					course = "0";

            // ddmmyy, e.g. "230394" gives day 23, month 03, year 94.
            if(pos.length > 9 && pos[9].length() > 0) {
                try {
                    // Day
                    day		= pos[9].substring(0, 2);
                    month	= pos[9].substring(2, 4);
                    year	= pos[9].substring(4, 6);
                } catch(Exception e) { Log.d(TAG,"RMC/field[9] " + e.toString()); }
            }
        }
    }

    public class GGA {// global positioning system fix data
        String hour;		// 시
        String minute;
        String second;
        String latitude;	// latitude
        String longitude;	// longitude
        String fixQuality;		// 0 = no fix, 1 = non-differential, 2 = differential
        int numOfSatsInUse;		// The number of satellite inuse
        String hdop;			// 수평 정확도
        String orthometricHeight;
        String geoidSeparation;
        /**
         * Numeric height; GGA parsing adds the receiver's geoid separation to it. clear() does not
         * reset it.
         */
        double height;
        String stationID;

        public GGA(){
            clear();
        }

        public void clear() {
            hour = "0";
            minute = "0";
            second = "0";
            latitude = "0";
            longitude = "0";
            fixQuality = "0";
            numOfSatsInUse = 0;
            hdop = "0";
            orthometricHeight = "0";
            geoidSeparation = "0";

            stationID = "-";
        }

        /**
         * Reads fields 2 and 4 (position), 6 (quality), 7 (satellite count), 9 (height), 11 (geoid
         * separation) and 14 (station). Failed parses keep old values, while empty fields reset
         * them.
         */
        private void parse(String nmea) {
            // GGA: global positioning system fix data
            if(nmea.contains("GGA") == false) return;

            mGGA = nmea;
            String[] pos = nmea.split(",");

            // Latitude
            if(pos.length > 2 && pos[2].length() > 0) {
                try{
                    double degree;
                    degree = Double.parseDouble(pos[2]);
                    int wholeDegrees = (int)(degree/100);
                    mLat = wholeDegrees + (degree - (100*wholeDegrees)) /60;
                } catch(Exception e) { Log.d(TAG,"GGA/field[2] " + e.toString()); }
            }
            else mLat = 0;
            // Longitude
            if(pos.length > 4 && pos[4].length() > 0){
                try {
                    double degree;
                    degree = Double.parseDouble(pos[4]);
                    int wholeDegrees = (int)(degree/100);
                    mLon = wholeDegrees + (degree - (100*wholeDegrees)) /60;
                } catch(Exception e) { Log.d(TAG,"GGA/field[4] " + e.toString()); }
            }
            else mLon = 0;
            // Fix quality
            if(pos.length > 6 && pos[6].length() > 0) fixQuality = pos[6];
            else 					fixQuality = "0";
            // The number of satellite
            if(pos.length > 7 && pos[7].length() > 0){
                try { numOfSatsInUse = Integer.parseInt(pos[7]); } catch(Exception e) { Log.d(TAG,"GGA/field[7] " + e.toString());}
            }
            else numOfSatsInUse = 0;
            // 안테나 높이
            if(pos.length > 9 && pos[9].length() > 0){
                // Stays the receiver's text unless the model separation below differs from the
                // received one.
                orthometricHeight = pos[9];
                try {
                    height = Double.parseDouble(pos[9]);
                } catch(Exception e) { Log.d(TAG,"GGA/field[9] " + e.toString());}
            }
            else {
                orthometricHeight = "-";
                height = 0;
            }
            // geoid
            if(pos.length > 11 && pos[11].length() > 0){
                geoidSeparation = pos[11];
                float geoidSep = 0, geoidHgt = 0;
                try {
                    geoidSep = Float.parseFloat(geoidSeparation);
                    height += geoidSep;
                } catch(Exception e) { Log.d(TAG,"string2float error: " + e); }

                // Model separation at the new position, cut to three decimals toward zero, e.g.
                // 25.12789 becomes 25.127.
                geoidHgt = (float)mGeoid.CompensateGeoidSeperation(mLat, mLon);
                if(geoidHgt != 0) geoidHgt = ((int)(geoidHgt * 1000)) / 1000f;
                float compensate = geoidSep - geoidHgt;
                if(compensate != 0) {
                    // Height becomes MSL plus received separation minus model separation, e.g. 100
                    // + 20 - 21.5 gives "98.500".
                    orthometricHeight = String.format("%.3f", height - geoidHgt);
                }
            }
            else geoidSeparation = "-";

            // stationID
            if(pos.length > 14 && pos[14].length() > 0){
                try {
                    // The last field holds the station ID followed by "*" and the checksum;
                    // without a '*' the ID is "-".
                    String[] tmp = pos[14].split("\\*");
                    stationID = tmp.length >= 2 ? tmp[0] : "-";
                } catch(Exception e) { Log.d(TAG,"GGA/field[14] " + e.toString()); }
            }
            else stationID = "-";
        }

        /**
         * Like parse(String), but subtracts the height offset, resets values to 0 or "-" on any
         * parse failure, and may rewrite the caller's builder so it carries the adjusted height
         * and model separation.
         */
        private void parse(StringBuilder str, int nLength) {
            // Modify orthometricHeight
            String nmea = str.substring(0, nLength);

            if(nmea.contains("GGA") == false) return;
            // The builder keeps any spaces; the field values in pos are found in it by searching
            // from each field's start, so a leading space is skipped.
            if(nmea.contains(" ")) { nmea = nmea.replace(", ", ","); }

            mGGA = nmea;
            String[] pos = nmea.split(",");

            // Latitude
            if(pos.length > 2 && pos[2].length() > 0) {
                try{
                    double degree;
                    degree = Double.parseDouble(pos[2]);
                    int wholeDegrees = (int)(degree/100);
                    mLat = wholeDegrees + (degree - (100*wholeDegrees)) /60;
                } catch(Exception e1) { mLat = 0; }
            }
            else mLat = 0;
            // Longitude
            if(pos.length > 4 && pos[4].length() > 0){
                try {
                    double degree;
                    degree = Double.parseDouble(pos[4]);
                    int wholeDegrees = (int)(degree/100);
                    mLon = wholeDegrees + (degree - (100*wholeDegrees)) /60;
                } catch(Exception e2) { mLon = 0; }
            }
            else mLon = 0;

            // Fix quality
            if(pos.length > 6 && pos[6].length() > 0) fixQuality = pos[6];
            else 					fixQuality = "0";

            // The number of satellite
            if(pos.length > 7 && pos[7].length() > 0) {
                try {
                    numOfSatsInUse = Integer.parseInt(pos[7]);
                } catch(Exception e3) { numOfSatsInUse = 0;}
            }
            else numOfSatsInUse = 0;

            // 안테나 높이
            if(pos.length > 9 && pos[9].length() > 0){
                try {
                    // Offset applied first, e.g. "55.2" with offset 1.5 gives 53.700.
                    height = Float.parseFloat(pos[9]) - mHgtOffset;
                    orthometricHeight = String.format("%.3f", (float)height);
                } catch(Exception e4) {
                    orthometricHeight = "-";
                    height = 0;
                }
            }
            else {
                orthometricHeight = "-";
                height = 0;
            }
            // geoid
            if(pos.length > 11 && pos[11].length() > 0) {
                geoidSeparation = pos[11];
                float geoidSep = 0, geoidHgt = 0;
                try {
                    geoidSep = Float.parseFloat(geoidSeparation);
                    height += geoidSep;
                } catch(Exception e) { Log.d(TAG,"string2float error: " + e); }

                geoidHgt = (float)mGeoid.CompensateGeoidSeperation(mLat, mLon);
                if(geoidHgt != 0) geoidHgt = ((int)(geoidHgt * 1000)) / 1000f;
                // Rewrites the builder when an offset is set or the model separation differs from
                // the received one.
                if((mHgtOffset != 0 || (geoidSep - geoidHgt) != 0)) {
                    if((geoidSep - geoidHgt) != 0) {
                        // Field 11 is edited before field 9 because it lies later in the text, so
                        // the saved start of field 9 is still correct afterwards.
                        int idx = str.indexOf(pos[11], fieldStart(str, 11));
                        str.delete(idx, idx + pos[11].length());
                        // StringBuilder.insert(int, float) writes Float.toString, e.g. 21.5f
                        // becomes "21.5".
                        str.insert(idx, geoidHgt);
                    }
                    int idx = str.indexOf(pos[9], fieldStart(str, 9));
                    str.delete(idx, idx + pos[9].length());
                    // E.g. 55.2 minus offset 1.5 plus separation 20 gives 73.7; minus model 21.5
                    // gives "52.200".
                    orthometricHeight = String.format("%.3f", (height - geoidHgt));
                    str.insert(idx, orthometricHeight);

                    // Both edited fields change the XOR sum, so the checksum after '*' must be
                    // rebuilt.
                    replaceCheckSum(str);
                }
            }
            else {
                geoidSeparation = "-";
                // With no geoid field, only a positive height with an offset set is written back,
                // as Float.toString rather than three decimals.
                if(mHgtOffset != 0 && height > 0) {
                    int idx = str.indexOf(pos[9], fieldStart(str, 9));
                    str.delete(idx, idx + pos[9].length());
                    str.insert(idx, (float)height);

                    replaceCheckSum(str);
                }
            }

            // stationID
            if(pos.length > 14 && pos[14].length() > 0){
                String[] tmp = pos[14].split("\\*");
                stationID = tmp.length >= 2 ? tmp[0] : "-";
            }
            else stationID = "-";

        }
    }

    /**
     * Collects in-use satellite IDs across a run of consecutive GSA sentences into one batch.
     * satIndex is the next slot to write and lastSatIndex is the count so far; isComplete stops a
     * batch from being closed twice.
     */
    public class GSA {// GPS DOP & active satellites
        String fixMode;
        String pdop;
        String hdop;
        String vdop;
        ArrayList<Integer> satsInUse;
        int lastSatIndex;
        int satIndex;

        boolean isComplete;

        // Complete sentence
        ArrayList<String> mSentences = new ArrayList<String>();
        public GSA(){
            clear();
        }

        /**
         * Rebuilds the list with MAX_SAT_COUNT zeros, so set() by index is valid for each slot.
         */
        public void clear() {
            fixMode = "1";
            pdop = "0";
            hdop = "0";
            vdop = "0";
            satsInUse = new ArrayList<Integer>();
            lastSatIndex = 0;
            satIndex = 0;

            isComplete = false;

            for(int i=0;i<MAX_SAT_COUNT;i++) satsInUse.add(0);
            mSentences.clear();
        }

        /**
         * Zeros slots left over from a larger previous batch and restarts writing at slot 0 for
         * the next GSA run. Repeated non-GSA sentences do nothing after the first.
         */
        public void complete() {
            if(isComplete) return;
            for(int i=satIndex; i<MAX_SAT_COUNT; i++) satsInUse.set(i, 0);

            isComplete = true;
            satIndex = 0;
        }

        public void update(String sentence) {
            if(sentence.contains("GSA") == false) {
                complete();
                return;
            }

            parse(sentence);
        }

        private void parse(String nmea){
            // The text from '*' on is removed before splitting, so the checksum does not stick to
            // the VDOP field.
            String [] pos = nmea.substring(0, nmea.indexOf("*")).split(",");
            // Fix mode
            // GNSS System에서 'no fix'를 'null'로 처리
            if(pos.length > 2 && pos[2].length() > 0) fixMode	= pos[2]; else fixMode = "1";

            // Sat in use
            for(int i=0; i<12; i++) {
                if(pos.length > i+3 && pos[i+3].length() > 0) {
                    try {
                        int satID = Integer.parseInt(pos[i+3]);
                        if(satIndex < MAX_SAT_COUNT) {
                            satsInUse.set(satIndex++, satID);
                            lastSatIndex = satIndex;
                        }
                    } catch(Exception e) {}
                }
            }
            // PDOP
            if(pos.length > 15 && pos[15].length() > 0) pdop = pos[15]; else pdop = "0";
            // HDOP
            if(pos.length > 16 && pos[16].length() > 0) hdop = pos[16];	else hdop = "0";
            // VDOP
            if(pos.length > 17 && pos[17].length() > 0)
            {
                if(pos[17].startsWith("*")) vdop = "0";
                else vdop = pos[17];
            }
            else vdop = "0";

            // Reopens the batch so the next non-GSA sentence closes it.
            isComplete = false;
        }
    }

    /**
     * Collects consecutive GSV sentences, then on the first sentence of another type parses them
     * all into the outer satellite lists and counts.
     */
    public class GSV {// GPS satellites in view
        int gpsSatsInView;		// The number of Satellites inview.
        int glonassSatsInView;
        int beidouSatsInView;
        int galileoSatsInView;
        int qzssSatsInView;

        // Complete sentence
        boolean bUpdate;
        /**
         * True while a run of GSV sentences is being collected and not yet parsed.
         */
        boolean bIsGsv;
        ArrayList<String> mSentences = new ArrayList<String>();

        public GSV(){
            clear();
        }

        public void clear() {
            gpsSatsInView		= 0;
            glonassSatsInView	= 0;
            beidouSatsInView	= 0;
            galileoSatsInView	= 0;
            qzssSatsInView      = 0;
            bIsGsv = false;
            bUpdate = false;
            mSentences.clear();
        }

        boolean isUpdate() {
            boolean ret = bUpdate;

            // Reset
            bUpdate = false;
            return ret;
        }

        // GPGSV:$GPGSV,2,1,08,02,25,129,36,05,10,274,28,11,61,175,31,12,05,316,31*7A
        // $GNGSV,2,1,07,05,52,314,46,12,41,112,42,15,60,210,44,18,11,040,20,0*75
        public void update(String sentence) {
            // Collection clears bUpdate so a reader does not take the old batch as new while
            // another batch is arriving.
            if(sentence.contains("GSV")) {
                bIsGsv = true;
                bUpdate = false;
                mSentences.add(sentence);
                return;
            }

            // GSV 가 아닌 문장이 오면 모아둔 GSV 문장을 파싱
            if( !bIsGsv ) return;
            if( mSentences.size() == 0 ) return;

            // Lists are cleared so they hold only this batch; each count below is just a list
            // size.
            mGpsSatInfoList.clear();
            mGlonassSatInfoList.clear();
            mBeidouSatInfoList.clear();
            mGalileoSatInfoList.clear();
            mQzssSatInfoList.clear();

            for(String gsvSentence: mSentences){
                parse(gsvSentence);
            }

            gpsSatsInView      = mGpsSatInfoList.size();
            glonassSatsInView  = mGlonassSatInfoList.size();
            beidouSatsInView   = mBeidouSatInfoList.size();
            galileoSatsInView  = mGalileoSatInfoList.size();
            qzssSatsInView     = mQzssSatInfoList.size();

            mSentences.clear();
            bUpdate = true;
            bIsGsv = false; // GSV 문장이 아닌 문장이 올 때까지 대기.
        }

        // GPGSV,2,1,08,02,25,129,36,05,10,274,28,11,61,175,31,12,05,316,31*7A
        // BDGSV,7,1,19,01,22,266,23,02,28,030,32,03,66,257,36,04,76,118,,0*63
        // BDGSV,7,2,19,05,24,134,21,06,54,337,35,07,82,120,29,08,84,212,35,0*62
        // BDGSV,7,3,19,09,42,078,21,10,72,108,24,11,09,293,37,12,19,222,32,0*6E
        // BDGSV,7,4,19,13,05,209,31,14,12,343,32,15,80,084,,29,14,144,,30,18,177,,0*74
        // BDGSV,7,5,19,31,22,203,,32,28,055,,40,40,195,,41,49,179,,43,05,342,,0*61
        // BDGSV,7,6,19,44,32,057,,45,59,070,,47,28,113,,58,26,211,,60,21,165,,0*62
        // BDGSV,7,7,19,233,22,053,,0*63
        private void parse(String sentence) {
            // After the talker, total, index and count fields, up to four groups of ID, elevation,
            // azimuth and SNR start at field 4. In the last BDGSV example the split gives 9
            // fields, so only group 0 is read and its empty SNR becomes "0".
            String[] pos = sentence.split(",");
            if(pos.length < 7) return;

            for(int i=0; i<4; i++) {
                // A group is read only if its SNR field exists.
                if(pos.length <= (7+i*4)) break;
                String satID = pos[4+i*4];
                String elevation = pos[5+i*4];
                String azimuth = pos[6+i*4];
                String snr = pos[7+i*4];
                // The SNR carries the checksum when it is the last field: "31*7A" gives "31", and
                // "*7A" gives "0".
                if(snr.contains("*")) {
                    if(snr.startsWith("*")) snr = "0";
                    else {
                        int star = snr.indexOf("*");
                        snr = snr.substring(0, star);
                    }
                } else if(snr.length() == 0) snr = "0";

                // The list is chosen by the talker letters in the first field, tested in this
                // order; a sentence matching none of them adds nothing.
                if(pos[0].contains("GP")) {
                    mGpsSatInfoList.add(new SatelliteInfo(satID, elevation, azimuth, snr));
                }
                else if(pos[0].contains("GL")) {
                    mGlonassSatInfoList.add(new SatelliteInfo(satID, elevation, azimuth, snr));
                }
                else if(pos[0].contains("BD") || pos[0].contains("GB")) {
                    mBeidouSatInfoList.add(new SatelliteInfo(satID, elevation, azimuth, snr));
                }
                else if(pos[0].contains("GA")) {
                    // Galileo
                    mGalileoSatInfoList.add(new SatelliteInfo(satID, elevation, azimuth, snr));
                }
                else if(pos[0].contains("GQ")) {
                    // QZSS
                    mQzssSatInfoList.add(new SatelliteInfo(satID, elevation, azimuth, snr));
                }
            }
        }
    }

    /**
     * Keeps the heading text from field 1 of the last HDT sentence, or "0" when it is empty.
     */
    public class HDT {
        // $GPHDT,102.37,T*28
        String heading;

        public HDT(){
            clear();
        }

        public void clear() {
            heading = "0";
        }

        private void parse(String nmea) {
            if (!nmea.contains("HDT")) return;
            String [] pos = nmea.split(",");
            // Heading
            if (pos.length > 1 && pos[1].length() > 0) heading = pos[1];
            else heading = "0";
        }
    }

    /**
     * Holds one satellite's four GSV fields as text, with every space removed, since only ", " is
     * collapsed before parsing.
     */
    public class SatelliteInfo {
        private String mSatID      = "";
        private String mElevation  = "";
        private String mAzimuth    = "";
        private String mSnr        = "";

        public SatelliteInfo(String satID, String elevation, String azimuth, String snr)
        {
            mSatID = satID;
            if(mSatID.contains(" ")) {
                mSatID = mSatID.replace(" ", "");
            }

            mElevation = elevation;
            if(mElevation.contains(" ")) {
                mElevation = mElevation.replace(" ", "");
            }

            mAzimuth = azimuth;
            if(mAzimuth.contains(" ")) {
                mAzimuth = mAzimuth.replace(" ", "");
            }

            mSnr = snr;
            if(mSnr.contains(" ")) {
                mSnr = mSnr.replace(" ", "");
            }
        }

        public String getSatID()      { return mSatID; }
        public String getElevation()  { return mElevation; }
        public String getAzimuth()    { return mAzimuth; }
        public String getSnr()        { return mSnr; }
    }
}
