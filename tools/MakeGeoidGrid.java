// Build step: generates the stand-in geoid grid R.raw.kngeoid18 from proj-data's EGM96.
import java.io.DataInputStream;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Build step (pom.xml): writes the stand-in for R.raw.kngeoid18, the grid GeoidModel reads.
 * KNGeoid18 can't be had here, so the EGM96 model that Debian's proj-data ships (egm96_15.gtx, a
 * 15' grid) is resampled bilinearly onto GeoidModel's grid: a header line, then 673 rows of 551
 * values, row 0 at 42.99392N stepping 0.01636 south, column 0 at 123.0E stepping 0.01636 east.
 * Usage: java MakeGeoidGrid.java egm96_15.gtx out.txt (nothing is done when out.txt exists).
 */
public class MakeGeoidGrid {
    static final int LAT_COUNT = 673, LON_COUNT = 551;
    static final double LAT_END = 42.99392, LON_START = 123.0, STEP = 0.01636;

    public static void main(String[] args) throws IOException {
        Path out = Path.of(args[1]);
        if (Files.exists(out)) return;

        // .gtx: big-endian lat0, lon0, dlat, dlon (doubles), rows, cols (ints), then rows x cols
        // float32 undulations in metres, rows from south to north.
        double lat0, lon0, dlat, dlon;
        int rows, cols;
        float[] grid;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(args[0])))) {
            lat0 = in.readDouble(); lon0 = in.readDouble(); dlat = in.readDouble(); dlon = in.readDouble();
            rows = in.readInt(); cols = in.readInt();
            grid = new float[rows * cols];
            for (int i = 0; i < grid.length; i++) grid[i] = in.readFloat();
        }

        Files.createDirectories(out.getParent());
        try (PrintWriter w = new PrintWriter(Files.newBufferedWriter(out, StandardCharsets.US_ASCII))) {
            w.println("# Stand-in for KNGeoid18: EGM96 (proj-data egm96_15.gtx) resampled bilinearly, "
                    + LAT_COUNT + " rows from " + LAT_END + "N south, " + LON_COUNT + " columns from "
                    + LON_START + "E east, step " + STEP + " deg, metres");
            StringBuilder line = new StringBuilder();
            for (int r = 0; r < LAT_COUNT; r++) {
                double lat = LAT_END - r * STEP;
                line.setLength(0);
                for (int c = 0; c < LON_COUNT; c++) {
                    double y = (lat - lat0) / dlat, x = (LON_START + c * STEP - lon0) / dlon;
                    int iy = (int) Math.floor(y), ix = (int) Math.floor(x);
                    double fy = y - iy, fx = x - ix;
                    double v = (1 - fy) * ((1 - fx) * grid[iy * cols + ix] + fx * grid[iy * cols + ix + 1])
                            + fy * ((1 - fx) * grid[(iy + 1) * cols + ix] + fx * grid[(iy + 1) * cols + ix + 1]);
                    line.append(String.format(java.util.Locale.ROOT, " %.3f", v));
                }
                w.println(line);
            }
        }
    }
}
