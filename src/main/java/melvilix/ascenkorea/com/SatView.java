/*
 * Draws a polar sky plot of satellites: a dashed grid of three rings and cross-hairs, then one
 * translucent labelled disc per satellite, coloured by constellation. update() stores the
 * NMEAParser whose per-constellation lists feed onDraw. onDraw calls drawSat, which turns each
 * entry's elevation and azimuth into a point on the plot. onSizeChanged must have run so that
 * mWidth and mHeight hold the view size. The paints are built once in init and reused on every
 * frame; drawSat changes the disc paints' style for each satellite.
 */
package melvilix.ascenkorea.com;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SatView extends View {
    /**
     * View size in pixels, set by onSizeChanged; both stay 0 until the first layout, which
     * collapses the plot to a point.
     */
    public int mWidth;
    public int mHeight;
    /**
     * Float copy of Math.PI so the degree-to-radian conversion in drawSat stays in float
     * arithmetic.
     */
    private static float PI = (float) Math.PI;

    /**
     * One fill colour per constellation; drawSat switches each of them between filled and
     * outline-only for every satellite.
     */
    public Paint mBluePaint;
    public Paint mRedPaint;
    public Paint mMagentaPaint;
    public Paint mYellowPaint;
    public Paint mGreenPaint;
    /**
     * Solid ring drawn over every disc, so discs still show an edge when the fill is translucent
     * or switched off.
     */
    public Paint mOutlinePaint;
    /**
     * Dashed paint for the grid rings and cross-hairs.
     */
    public Paint mStrokePaint;
    /**
     * Label paint; drawSat sets its alignment to CENTER while labelling and back to LEFT when
     * done.
     */
    public Paint mSatIDPaint;

    public Context mContext;

    /**
     * Construction time in milliseconds; update() compares against it to hold back redraws.
     */
    public long mStartTime = 0L;

    /**
     * Source of satellite lists; while null, drawSat draws only the empty grid.
     */
    public NMEAParser mParser = null;

    /**
     * All three View constructors route through init, so a view built in code or inflated from
     * layout gets the same paints.
     */
    public SatView(Context context) {
        super(context);
        init(context);
    }

    public SatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Creates every paint once, so onDraw allocates no long-lived paints. Pen widths and text size
     * are multiplied by the display density to keep them the same physical size on any screen.
     */
    private void init(Context context) {
        mContext = context;

        mBluePaint = new Paint();
        mBluePaint.setColor(Color.BLUE);
        mBluePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Alpha 90 of 255 keeps the discs translucent, so overlapping satellites and the grid
        // beneath stay visible.
        mBluePaint.setAlpha(90);

        mRedPaint = new Paint();
        mRedPaint.setColor(Color.RED);
        mRedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mRedPaint.setAlpha(90);

        mMagentaPaint = new Paint();
        mMagentaPaint.setColor(Color.MAGENTA);
        mMagentaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mMagentaPaint.setAlpha(90);

        mYellowPaint = new Paint();
        mYellowPaint.setColor(Color.YELLOW);
        mYellowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mYellowPaint.setAlpha(90);

        mGreenPaint = new Paint();
        mGreenPaint.setColor(Color.GREEN);
        mGreenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mGreenPaint.setAlpha(90);

        mOutlinePaint = new Paint();
        // Black outline drawn over each coloured disc.
        mOutlinePaint.setColor(Color.BLACK);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(1.2f * getResources().getDisplayMetrics().density);
        mOutlinePaint.setAntiAlias(true);

        mStrokePaint = new Paint();
        mStrokePaint.setColor(Color.DKGRAY);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(1.0f * getResources().getDisplayMetrics().density);
        // Dashes of 5 px on and 5 px off, starting 2 px into the pattern; these lengths are raw
        // pixels and are not scaled by density.
        mStrokePaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 2));
        mStrokePaint.setAntiAlias(true);

        mSatIDPaint = new Paint();
        mSatIDPaint.setColor(Color.BLACK);
        mSatIDPaint.setStrokeWidth(1.0f);
        mSatIDPaint.setTextSize(12f * getResources().getDisplayMetrics().density);
        mSatIDPaint.setTextAlign(Paint.Align.CENTER);
        mSatIDPaint.setAntiAlias(true);

        // Recorded once here and never updated, so the one-second hold in update() applies only to
        // the first second after construction.
        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached for drawSat, which works out the plot centre and radius from these on every
        // frame.
        mWidth = w;
        mHeight = h;

        super.onSizeChanged(w, h, oldw, oldh);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawSat(canvas);
    }

    /**
     * Draws in a fixed order: border, grid, then GPS, GLONASS, BeiDou, Galileo and QZSS discs, so
     * later constellations paint over earlier ones where discs overlap.
     */
    private void drawSat(Canvas canvas) {

        float dp = getResources().getDisplayMetrics().density;
        float w = mWidth / 2.f;
        float h = mHeight / 2.f;
        // Plot radius is half the smaller side minus a 5 px margin. For a 400x300 view: w=200,
        // h=150, l=145.
        float l = ((mWidth > mHeight) ? (float) mHeight : (float) mWidth) / 2.f - 5.f;

        Paint _paint = new Paint();
        _paint.setColor(Color.WHITE);
        _paint.setStrokeWidth(6.f);
        _paint.setStyle(Paint.Style.STROKE);
        // White 6 px frame around the whole view, drawn before the grid.
        canvas.drawRect(0, 0, mWidth, mHeight, _paint);

        canvas.drawLine(w - l, h, w + l, h, mStrokePaint);
        canvas.drawLine(w, h - l, w, h + l, mStrokePaint);

        // Rings at one, two and three thirds of the radius; with elevation mapped linearly to
        // radius they mark 60, 30 and 0 degrees.
        for (int i = 1; i <= 3; i++) {
            canvas.drawCircle(w, h, (float) i * l / 3.f, mStrokePaint);
        }

        // The grid is drawn before this check, so the plot still shows before any parser has been
        // supplied.
        if (mParser == null)
            return;

        int nGps = mParser.mGpsSatInfoList.size();
        int nGlo = mParser.mGlonassSatInfoList.size();
        int nBei = mParser.mBeidouSatInfoList.size();
        int nGal = mParser.mGalileoSatInfoList.size();
        int nQzs = mParser.mQzssSatInfoList.size();

        // Labels are centred on the disc's x, whatever alignment was left on the paint.
        mSatIDPaint.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < nGps; i++) {
            NMEAParser.SatelliteInfo info = mParser.mGpsSatInfoList.get(i);
            String sSatID = info.getSatID();
            String sSnr = info.getSnr();
            String sElev = info.getElevation();
            String sAz = info.getAzimuth();

            // Any satellite missing an ID, SNR, elevation or azimuth is skipped, because its
            // position cannot be computed.
            if (sSatID.length() == 0 || sSnr.length() == 0 || sElev.length() == 0 || sAz.length() == 0)
                continue;

            // Dots are stripped so Integer.parseInt accepts the text; a value containing any other
            // non-digit still throws NumberFormatException.
            sElev = sElev.replace(".", "");
            sAz = sAz.replace(".", "");

            int iID = Integer.parseInt(sSatID);
            Integer.parseInt(sSnr);
            int E = Integer.parseInt(sElev);
            int A = Integer.parseInt(sAz);

            // Elevation maps linearly to distance from centre: 90 degrees lands on the centre and
            // 0 on the outer ring. With l=145 and E=30, e = 145*60/90 ≈ 96.7.
            float e = l * (90 - E) / 90;
            float a = A * PI / 180.f;
            // Azimuth 0 points up and the angle grows clockwise, since sin drives x and cos is
            // subtracted from y (screen y grows downward). With A=90 the disc sits at (w+e, h).
            float x = w + e * (float) Math.sin(a);
            float y = h - e * (float) Math.cos(a);

            // A satellite the parser reports as in use gets a filled disc; any other gets only a
            // coloured ring. All five paints are set, though this loop draws with only the green
            // one.
            if (mParser.isSatInUse(iID)) {
                mGreenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mYellowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mMagentaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mRedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mBluePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                mGreenPaint.setStyle(Paint.Style.STROKE);
                mYellowPaint.setStyle(Paint.Style.STROKE);
                mMagentaPaint.setStyle(Paint.Style.STROKE);
                mRedPaint.setStyle(Paint.Style.STROKE);
                mBluePaint.setStyle(Paint.Style.STROKE);
            }

            // Disc radius is 16 dp; the black outline goes on top of the colour.
            canvas.drawCircle(x, y, 16f * dp, mGreenPaint);
            canvas.drawCircle(x, y, 16f * dp, mOutlinePaint);

            Paint.FontMetrics fm = mSatIDPaint.getFontMetrics();
            // Ascent is negative and descent positive, so this baseline puts the text's vertical
            // middle on y and centres the label inside the disc.
            float baseline = y - (fm.ascent + fm.descent) / 2;
            // GPS labels take their prefix from the parser's type lookup; the other constellations
            // use fixed letters.
            String sSatName = mParser.getSatelliteType(iID);
            // Two-digit zero-padded ID, so 5 becomes 05; wider IDs print in full.
            String sLabel = String.format("%s%02d", sSatName, iID);
            canvas.drawText(sLabel, x, baseline, mSatIDPaint);
        }

        // GLONASS entries, same steps as above, drawn yellow with an "L" prefix.
        for (int i = 0; i < nGlo; i++) {
            NMEAParser.SatelliteInfo info = mParser.mGlonassSatInfoList.get(i);
            String sSatID = info.getSatID();
            String sSnr = info.getSnr();
            String sElev = info.getElevation();
            String sAz = info.getAzimuth();

            if (sSatID.length() == 0 || sSnr.length() == 0 || sElev.length() == 0 || sAz.length() == 0)
                continue;

            sElev = sElev.replace(".", "");
            sAz = sAz.replace(".", "");

            int iID = Integer.parseInt(sSatID);
            Integer.parseInt(sSnr);
            int E = Integer.parseInt(sElev);
            int A = Integer.parseInt(sAz);

            float e = l * (90 - E) / 90;
            float a = A * PI / 180.f;
            float x = w + e * (float) Math.sin(a);
            float y = h - e * (float) Math.cos(a);

            if (mParser.isSatInUse(iID)) {
                mGreenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mYellowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mMagentaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mRedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mBluePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                mGreenPaint.setStyle(Paint.Style.STROKE);
                mYellowPaint.setStyle(Paint.Style.STROKE);
                mMagentaPaint.setStyle(Paint.Style.STROKE);
                mRedPaint.setStyle(Paint.Style.STROKE);
                mBluePaint.setStyle(Paint.Style.STROKE);
            }

            canvas.drawCircle(x, y, 16f * dp, mYellowPaint);
            canvas.drawCircle(x, y, 16f * dp, mOutlinePaint);

            Paint.FontMetrics fm = mSatIDPaint.getFontMetrics();
            float baseline = y - (fm.ascent + fm.descent) / 2;
            String sLabel = String.format("L%02d", iID);
            canvas.drawText(sLabel, x, baseline, mSatIDPaint);
        }

        // BeiDou entries, drawn magenta with a "B" prefix.
        for (int i = 0; i < nBei; i++) {
            NMEAParser.SatelliteInfo info = mParser.mBeidouSatInfoList.get(i);
            String sSatID = info.getSatID();
            String sSnr = info.getSnr();
            String sElev = info.getElevation();
            String sAz = info.getAzimuth();

            if (sSatID.length() == 0 || sSnr.length() == 0 || sElev.length() == 0 || sAz.length() == 0)
                continue;

            sElev = sElev.replace(".", "");
            sAz = sAz.replace(".", "");

            int iID = Integer.parseInt(sSatID);
            Integer.parseInt(sSnr);
            int E = Integer.parseInt(sElev);
            int A = Integer.parseInt(sAz);

            float e = l * (90 - E) / 90;
            float a = A * PI / 180.f;
            float x = w + e * (float) Math.sin(a);
            float y = h - e * (float) Math.cos(a);

            if (mParser.isSatInUse(iID)) {
                mGreenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mYellowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mMagentaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mRedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mBluePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                mGreenPaint.setStyle(Paint.Style.STROKE);
                mYellowPaint.setStyle(Paint.Style.STROKE);
                mMagentaPaint.setStyle(Paint.Style.STROKE);
                mRedPaint.setStyle(Paint.Style.STROKE);
                mBluePaint.setStyle(Paint.Style.STROKE);
            }

            canvas.drawCircle(x, y, 16f * dp, mMagentaPaint);
            canvas.drawCircle(x, y, 16f * dp, mOutlinePaint);

            Paint.FontMetrics fm = mSatIDPaint.getFontMetrics();
            float baseline = y - (fm.ascent + fm.descent) / 2;
            String sLabel = String.format("B%02d", iID);
            canvas.drawText(sLabel, x, baseline, mSatIDPaint);
        }

        // Galileo entries, drawn blue with an "A" prefix.
        for (int i = 0; i < nGal; i++) {
            NMEAParser.SatelliteInfo info = mParser.mGalileoSatInfoList.get(i);
            String sSatID = info.getSatID();
            String sSnr = info.getSnr();
            String sElev = info.getElevation();
            String sAz = info.getAzimuth();

            if (sSatID.length() == 0 || sSnr.length() == 0 || sElev.length() == 0 || sAz.length() == 0)
                continue;

            sElev = sElev.replace(".", "");
            sAz = sAz.replace(".", "");

            int iID = Integer.parseInt(sSatID);
            Integer.parseInt(sSnr);
            int E = Integer.parseInt(sElev);
            int A = Integer.parseInt(sAz);

            float e = l * (90 - E) / 90;
            float a = A * PI / 180.f;
            float x = w + e * (float) Math.sin(a);
            float y = h - e * (float) Math.cos(a);

            if (mParser.isSatInUse(iID)) {
                mGreenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mYellowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mMagentaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mRedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mBluePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                mGreenPaint.setStyle(Paint.Style.STROKE);
                mYellowPaint.setStyle(Paint.Style.STROKE);
                mMagentaPaint.setStyle(Paint.Style.STROKE);
                mRedPaint.setStyle(Paint.Style.STROKE);
                mBluePaint.setStyle(Paint.Style.STROKE);
            }

            canvas.drawCircle(x, y, 16f * dp, mBluePaint);
            canvas.drawCircle(x, y, 16f * dp, mOutlinePaint);

            Paint.FontMetrics fm = mSatIDPaint.getFontMetrics();
            float baseline = y - (fm.ascent + fm.descent) / 2;
            String sLabel = String.format("A%02d", iID);
            canvas.drawText(sLabel, x, baseline, mSatIDPaint);
        }

        // QZSS entries, drawn red with a "Q" prefix; drawn last, so they sit on top of overlapping
        // discs.
        for (int i = 0; i < nQzs; i++) {
            NMEAParser.SatelliteInfo info = mParser.mQzssSatInfoList.get(i);
            String sSatID = info.getSatID();
            String sSnr = info.getSnr();
            String sElev = info.getElevation();
            String sAz = info.getAzimuth();

            if (sSatID.length() == 0 || sSnr.length() == 0 || sElev.length() == 0 || sAz.length() == 0)
                continue;

            sElev = sElev.replace(".", "");
            sAz = sAz.replace(".", "");

            int iID = Integer.parseInt(sSatID);
            Integer.parseInt(sSnr);
            int E = Integer.parseInt(sElev);
            int A = Integer.parseInt(sAz);

            float e = l * (90 - E) / 90;
            float a = A * PI / 180.f;
            float x = w + e * (float) Math.sin(a);
            float y = h - e * (float) Math.cos(a);

            if (mParser.isSatInUse(iID)) {
                mGreenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mYellowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mMagentaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mRedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mBluePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                mGreenPaint.setStyle(Paint.Style.STROKE);
                mYellowPaint.setStyle(Paint.Style.STROKE);
                mMagentaPaint.setStyle(Paint.Style.STROKE);
                mRedPaint.setStyle(Paint.Style.STROKE);
                mBluePaint.setStyle(Paint.Style.STROKE);
            }

            canvas.drawCircle(x, y, 16f * dp, mRedPaint);
            canvas.drawCircle(x, y, 16f * dp, mOutlinePaint);

            Paint.FontMetrics fm = mSatIDPaint.getFontMetrics();
            float baseline = y - (fm.ascent + fm.descent) / 2;
            String sLabel = String.format("Q%02d", iID);
            canvas.drawText(sLabel, x, baseline, mSatIDPaint);
        }

        // Leaves the label paint left-aligned after the frame; the next drawSat sets CENTER again
        // before drawing labels.
        mSatIDPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Stores the parser on every call, but asks for a redraw only once at least 1000 ms have
     * passed since construction. A call inside that first second keeps the new parser without
     * redrawing, so it shows at the next invalidation.
     */
    public void update(NMEAParser parser) {
        mParser = parser;

        long currentTime = System.currentTimeMillis();

        long msec = currentTime - mStartTime;

        if (msec < 1000) {
            return;
        }

        // Schedules onDraw, which reads whatever the parser's lists hold when the frame is drawn.
        invalidate();
    }
}
