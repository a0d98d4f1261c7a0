/*
 * Converts a longitude and latitude in degrees to UTM-style easting and northing in metres,
 * entirely in the constructor, which fills the public easting and northing fields along with a
 * private zone number and latitude band letter.
 */
package melvilix.ascenkorea.com;

public class Deg2Utm {
    private int zone;
    private char letter;
    public double easting;
    public double northing;

    /**
     * The zone comes from longitude in 6-degree steps: longitude 127 gives floor(21.17 + 31) = 52,
     * whose central meridian is 52 * 6 - 183 = 129 degrees.
     */
    public Deg2Utm (double longitude, double latitude) {
        double a = 6399593.625;
        double k0 = 0.9996;
        double e1sq = 0.006739496742;

        zone = (int) Math.floor(longitude / 6.0 + 31.0);
        if (latitude < -72) {
            letter = 'C';
        } else if (latitude < -64) {
            letter = 'D';
        } else if (latitude < -56) {
            letter = 'E';
        } else if (latitude < -48) {
            letter = 'F';
        } else if (latitude < -40) {
            letter = 'G';
        } else if (latitude < -32) {
            letter = 'H';
        } else if (latitude < -24) {
            letter = 'J';
        } else if (latitude < -16) {
            letter = 'K';
        } else if (latitude < -8) {
            letter = 'L';
        } else if (latitude < 0	) {
            letter = 'M';
        } else if (latitude < 8) {
            letter = 'N';
        } else if (latitude < 16) {
            letter = 'P';
        } else if (latitude < 24) {
            letter = 'Q';
        } else if (latitude < 32) {
            letter = 'R';
        } else if (latitude < 40) {
            letter = 'S';
        } else if (latitude < 48) {
            letter = 'T';
        } else if (latitude < 56) {
            letter = 'U';
        } else if (latitude < 64) {
            letter = 'V';
        } else if (latitude < 72) {
            letter = 'W';
        } else {
            letter = 'X';
        }

        double latRad = latitude * Math.PI / 180.0;
        double lonRad = longitude * Math.PI / 180.0;
        // Longitude of the zone's central meridian in radians
        double centralMeridian = (zone * 6 - 183) * Math.PI / 180.0;
        double cosLat = Math.cos(latRad);
        double sinTerm = Math.cos(latRad) * Math.sin(lonRad - centralMeridian);
        // 0.5 * ln((1 + x) / (1 - x)) is the inverse hyperbolic tangent of sinTerm; at the central
        // meridian both sinTerm and logTerm are 0.
        double logTerm = Math.log((sinTerm + 1.0) / (1.0 - sinTerm)) * 0.5;

        // k0 is the UTM scale factor 0.9996 and 500000 is the false easting, so a point on the
        // central meridian gets an easting of exactly 500000.
        easting = logTerm * k0 * 6.39959362E06
                / Math.pow(Math.pow(0.0820944379, 2.0) * Math.pow(cosLat, 2.0) + 1.0, 0.5)
                * (Math.pow(0.0820944379, 2.0) / 2.0 * Math.pow(logTerm, 2.0) * Math.pow(cosLat, 2.0) / 3.0 + 1.0)
                + 500000.0;
        northing = (Math.atan(Math.tan(latRad) / Math.cos(lonRad - centralMeridian)) - latRad) * k0 * a
                / Math.sqrt(Math.pow(cosLat, 2.0) * e1sq + 1.0)
                * (Math.pow(logTerm, 2.0) * 0.003369748371 * Math.pow(cosLat, 2.0) + 1.0);

        double sin2Lat = Math.sin(latitude * 2.0 * Math.PI / 180.0);
        // Adds a series in latRad, sin2Lat and cosLat to the northing; at latitude 0, latRad and
        // sin2Lat are both 0, so nothing is added.
        northing = northing + (latRad - (sin2Lat / 2.0 + latRad) * 0.005054622556
                + ((latRad + sin2Lat / 2.0) * 3.0 + sin2Lat * Math.pow(cosLat, 2.0)) * 4.258201531e-05 / 4.0
                - (((latRad + sin2Lat / 2.0) * 3.0 + sin2Lat * Math.pow(cosLat, 2.0)) * 5.0 / 4.0
                + sin2Lat * Math.pow(cosLat, 2.0) * Math.pow(cosLat, 2.0)) * 1.674057895e-07 / 3.0)
                * 6.3970337875500005E06;
        // Only bands C to L, latitudes below -8, get the 10,000,000 m offset; band M, from -8 to
        // 0, keeps the unshifted value.
        if (letter < 'M') {
            northing = northing + 10000000;
        }
    }
}
