/*
 * Draws a bar chart of satellite signal strength from the lists held by an NMEAParser. A caller
 * passes the parser to update(), which stores it and asks for a redraw, and onDraw then runs
 * drawSnr. drawSnr paints the background and dashed grid, and when a parser is set it draws one
 * bar per satellite, using the size stored by onSizeChanged. Bars run left to right across five
 * lists in a fixed order, each list with its own colour and label. A bar is filled or only
 * outlined depending on whether the parser reports that satellite as in use. One RectEx and the
 * Paint objects built in init() are shared by every bar and every frame.
 */
package melvilix.ascenkorea.com;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Comparator;

public class SnrView extends View {

    /**
     * Pixel size from the last onSizeChanged call; both stay 0 until the view is first laid out.
     */
    private int mHeight;
    private int mWidth;
    /**
     * Bar paints, one colour per satellite list. drawSnr switches their style for each bar, so the
     * style the last bar needed stays on them until the next bar sets it again.
     */
    private Paint mBluePaint;
    private Paint mGreenPaint;
    private Paint mRedPaint;
    private Paint mYellowPaint;
    /**
     * Text paints: mSnrPaint writes the value above a bar, and mSatIDPaint writes the two label
     * rows in the bottom strip. Both centre the text on the x passed to drawText.
     */
    private Paint mSnrPaint;
    private Paint mSatIDPaint;
    private Paint mStrokePaint;
    /**
     * Dashed black stroke used for the horizontal grid lines behind the bars.
     */
    private Paint mDashPaint;
    private Paint mMagentaPaint;

    public SnrView(Context context) {
        super(context);
        init();
    }

    public SnrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SnrView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from every constructor, so each paint exists before the first onDraw. Sizes scale
     * with display density; for example, a 2 dp stroke is 6 px at density 3.
     */
    private void init() {

        mSnrRect = new RectEx();

        mBluePaint = new Paint();
        mBluePaint.setColor(Color.BLUE);
        mBluePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Alpha 178 of 255 makes the bars about 70% opaque, so grid lines drawn earlier still show
        // faintly through them.
        mBluePaint.setAlpha(178);
        mBluePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        mRedPaint = new Paint();
        mRedPaint.setColor(Color.RED);
        mRedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mRedPaint.setAlpha(178);
        mRedPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        mMagentaPaint = new Paint();
        mMagentaPaint.setColor(Color.MAGENTA);
        mMagentaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mMagentaPaint.setAlpha(178);
        mMagentaPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        mYellowPaint = new Paint();
        mYellowPaint.setColor(Color.YELLOW);
        mYellowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mYellowPaint.setAlpha(178);
        mYellowPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        mGreenPaint = new Paint();
        mGreenPaint.setColor(Color.GREEN);
        mGreenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mGreenPaint.setAlpha(178);
        mGreenPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        mStrokePaint = new Paint();
        mStrokePaint.setColor(Color.BLACK);
        mStrokePaint.setStyle(Paint.Style.STROKE);

        mSatIDPaint = new Paint();
        mSatIDPaint.setColor(Color.BLACK);
        mSatIDPaint.setStrokeWidth(1);
        mSatIDPaint.setTextSize(10 * getResources().getDisplayMetrics().density);
        mSatIDPaint.setTextAlign(Paint.Align.CENTER);
        mSatIDPaint.setAntiAlias(true);

        mSnrPaint = new Paint();
        mSnrPaint.setColor(Color.BLACK);
        mSnrPaint.setStrokeWidth(1);
        mSnrPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
        mSnrPaint.setTextAlign(Paint.Align.CENTER);
        mSnrPaint.setAntiAlias(true);

        mDashPaint = new Paint();
        mDashPaint.setStyle(Paint.Style.STROKE);
        // Dashes are 5 px on and 5 px off, starting 2 px into the pattern; these lengths are raw
        // pixels and do not scale with density.
        mDashPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 2));
        mDashPaint.setAntiAlias(true);
        mDashPaint.setStrokeWidth(1);
        mDashPaint.setColor(Color.BLACK);

        // Start of the one-second window in which update() does not call invalidate().
        mStartTime = System.currentTimeMillis();
    }

    private NMEAParser mParser = null;

    /**
     * The parser is stored even inside the first second, so a redraw triggered any other way still
     * shows its data; only the invalidate() call is held back.
     */
    public void update(NMEAParser parser) {

        mParser = parser;

        // skip redraws during the first second after creation
        if (System.currentTimeMillis() - mStartTime < 1000) return;

        invalidate();
    }

    /**
     * Each redraw repaints the whole view from scratch through drawSnr, starting with a white
     * fill.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        drawSnr(canvas);

    }

    /**
     * The size is cached here because drawSnr computes its layout from mWidth and mHeight rather
     * than asking the view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        mWidth = w;
        mHeight = h;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Fills the box black, then draws gray top and left edges and white right and bottom edges one
     * dp inside the box, which gives a bevelled look. Its three Paint objects are created anew on
     * each call.
     */
    private void make3DBox(Canvas canvas, float left, float top, float right, float bottom) {

        Paint backPaint_ = new Paint();
        backPaint_.setColor(Color.BLACK);
        backPaint_.setStyle(Paint.Style.FILL);

        Paint whitePaint_ = new Paint();
        whitePaint_.setColor(Color.WHITE);
        whitePaint_.setStyle(Paint.Style.STROKE);

        Paint grayPaint_ = new Paint();
        grayPaint_.setColor(Color.rgb(160, 160, 160));
        grayPaint_.setStyle(Paint.Style.STROKE);

        float dp = getResources().getDisplayMetrics().density;

        canvas.drawRect(left, top, right, bottom, backPaint_);

        canvas.drawLine(left, top, right - dp, top, grayPaint_);
        canvas.drawLine(left, top, left, bottom - dp, grayPaint_);

        canvas.drawLine(right - dp, top, right - dp, bottom, whitePaint_);
        canvas.drawLine(left, bottom - dp, right - dp, bottom - dp, whitePaint_);
    }

    /**
     * One rectangle reused for every bar; setRect overwrites it just before each draw.
     */
    private RectEx mSnrRect;

    /**
     * Layout example at density 1 with a 400 by 300 px view: the bottom 30 px hold the labels, so
     * the baseline sits at y 270. Full scale 60 spans snrArea_Height = 270 - 5 = 265 px, leaving a
     * 5 px gap at the top. An SNR of 30 gives a bar 132.5 px tall whose top is at y 137.5.
     */
    private void drawSnr(Canvas canvas) {

        float dp = getResources().getDisplayMetrics().density;

        float padding = 5 * dp;
        float margin = 2 * dp;
        float textAreaHeight = 30 * dp;
        float snrArea_top = mHeight - textAreaHeight;
        float snrArea_bottom = mHeight;
        float snrArea_Height = snrArea_top - padding;
        float plotArea_left = 5 * dp;
        float plotArea_right = mWidth - plotArea_left;

        Paint backPaint_ = new Paint();
        backPaint_.setColor(Color.WHITE);
        backPaint_.setStrokeWidth(1);
        backPaint_.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(0, 0, mWidth, mHeight, backPaint_);

        Path dashPath = new Path();

        // Grid lines sit at 10 to 50 on the same 0 to 60 scale as the bars. The path is reset
        // after each drawPath so every line is drawn only once.
        int[] signalPos = {10, 20, 30, 40, 50};

        for (int aSignalPos : signalPos) {
            float h = aSignalPos * snrArea_Height / 60;
            dashPath.moveTo(plotArea_left, snrArea_top - h);
            dashPath.lineTo(plotArea_right, snrArea_top - h);
            canvas.drawPath(dashPath, mDashPaint);
            dashPath.reset();
        }

        // The white fill paint is reused as a dark gray stroke for the baseline the bars stand on.
        backPaint_.setColor(Color.DKGRAY);
        backPaint_.setStyle(Paint.Style.STROKE);
        canvas.drawLine(plotArea_left, snrArea_top, plotArea_right, snrArea_top, backPaint_);

        // Without a parser, only the background, grid and baseline appear.
        if (mParser == null)
            return;

        int gpsSatCount = mParser.mGpsSatInfoList.size();
        int glonassSatCount = mParser.mGlonassSatInfoList.size();
        int beidouSatCount = mParser.mBeidouSatInfoList.size();
        int galileoSatCount = mParser.mGalileoSatInfoList.size();
        int qzssSatCount = mParser.mQzssSatInfoList.size();
        // The total counts every entry, including ones skipped below for an empty SNR or ID.
        // Skipped entries therefore leave unused width at the right end.
        int totalSatCount = gpsSatCount + glonassSatCount + beidouSatCount + galileoSatCount + qzssSatCount;

        float fRectWidth;
        // The inner width between the two outer paddings, less one margin per gap, is shared among
        // all bars. For example, 400 px wide with 10 satellites gives (400 - 10 - 9 * 2) / 10 =
        // 37.2 px. One satellite takes the full inner width. With zero, the float division gives a
        // non-finite value, but then no loop body runs.
        if (totalSatCount > 1) {
            fRectWidth = (mWidth - 2 * padding - (totalSatCount - 1) * margin) / totalSatCount;
        } else {
            fRectWidth = (mWidth - 2 * padding) / totalSatCount;
        }

        // Running left edge of the next bar. It carries over from one list's loop into the next,
        // so all five lists share one row: GPS first, then GLONASS, BeiDou, Galileo and QZSS.
        float fPadding = padding;

        for (int i = 0; i < gpsSatCount; i++) {
            NMEAParser.SatelliteInfo satInfo = mParser.mGpsSatInfoList.get(i);

            String strSnr = satInfo.getSnr();
            String strSatID = satInfo.getSatID();
            // Entries with no SNR or no ID are skipped without advancing fPadding. Any other text
            // must parse as an int, or Integer.parseInt throws NumberFormatException out of
            // onDraw.
            if (strSnr.length() == 0 || strSatID.length() == 0) continue;

            float snr = Integer.parseInt(satInfo.getSnr());
            int id = Integer.parseInt(satInfo.getSatID());

            float fSnrHeight = (snr * snrArea_Height / 60);

            float fLeft = fPadding;
            float fTop = snrArea_top - fSnrHeight;
            float fRight = fLeft + fRectWidth;

            // The bar is inset 1 px on each side and ends 1 px above the baseline, so the baseline
            // and the gaps between bars stay visible.
            mSnrRect.setRect(fLeft + 1, fTop, fRight - 1, snrArea_top - 1);

            // Satellites the parser reports in use get filled bars; the others get only a 2 dp
            // outline. All five paints are switched, but each loop sets the style again before it
            // draws, so no loop relies on the previous loop's setting.
            if (mParser.isSatInUse(id)) {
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
            // GPS bars are green; RectEx.draw renders with its fill argument alone.
            mSnrRect.draw(canvas, mStrokePaint, mGreenPaint);

            // Three text rows are drawn: the SNR 3 px above the bar top, a type label centred in
            // the label strip, and the satellite ID 3 px above the view's bottom edge.
            canvas.drawText(strSnr, (fLeft + fRight) / 2, fTop - 3, mSnrPaint);
            // Only this loop asks the parser for the label by ID; the other four lists print a
            // fixed letter.
            canvas.drawText(mParser.getSatelliteType(id), (fLeft + fRight) / 2, (snrArea_bottom + snrArea_top) / 2 - 3, mSatIDPaint);
            canvas.drawText(satInfo.getSatID(), (fLeft + fRight) / 2, mHeight - 3, mSatIDPaint);

            // The next bar starts one margin to the right of this one.
            fPadding = fRight + margin;
        }

        for (int i = 0; i < glonassSatCount; i++) {
            NMEAParser.SatelliteInfo satInfo = mParser.mGlonassSatInfoList.get(i);

            String strSnr = satInfo.getSnr();
            String strSatID = satInfo.getSatID();
            if (strSnr.length() == 0 || strSatID.length() == 0) continue;

            float snr = Integer.parseInt(satInfo.getSnr());
            int id = Integer.parseInt(satInfo.getSatID());

            float fSnrHeight = (snr * snrArea_Height / 60);

            float fLeft = fPadding;
            float fTop = snrArea_top - fSnrHeight;
            float fRight = fLeft + fRectWidth;

            mSnrRect.setRect(fLeft + 1, fTop, fRight - 1, snrArea_top - 1);

            if (mParser.isSatInUse(id)) {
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
            // GLONASS bars are yellow and labelled L; otherwise this loop matches the GPS one.
            mSnrRect.draw(canvas, mStrokePaint, mYellowPaint);

            canvas.drawText(strSnr, (fLeft + fRight) / 2, fTop - 3, mSnrPaint);
            canvas.drawText("L", (fLeft + fRight) / 2, (snrArea_bottom + snrArea_top) / 2 - 3, mSatIDPaint);
            canvas.drawText(satInfo.getSatID(), (fLeft + fRight) / 2, mHeight - 3, mSatIDPaint);

            fPadding = fRight + margin;
        }

        for (int i = 0; i < beidouSatCount; i++) {
            NMEAParser.SatelliteInfo satInfo = mParser.mBeidouSatInfoList.get(i);

            String strSnr = satInfo.getSnr();
            String strSatID = satInfo.getSatID();
            if (strSnr.length() == 0 || strSatID.length() == 0) continue;

            float snr = Integer.parseInt(satInfo.getSnr());
            int id = Integer.parseInt(satInfo.getSatID());

            float fSnrHeight = (snr * snrArea_Height / 60);

            float fLeft = fPadding;
            float fTop = snrArea_top - fSnrHeight;
            float fRight = fLeft + fRectWidth;

            mSnrRect.setRect(fLeft + 1, fTop, fRight - 1, snrArea_top - 1);

            if (mParser.isSatInUse(id)) {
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

            // BeiDou bars are magenta and labelled B.
            mSnrRect.draw(canvas, mStrokePaint, mMagentaPaint);

            canvas.drawText(strSnr, (fLeft + fRight) / 2, fTop - 3, mSnrPaint);
            canvas.drawText("B", (fLeft + fRight) / 2, (snrArea_bottom + snrArea_top) / 2 - 3, mSatIDPaint);
            canvas.drawText(satInfo.getSatID(), (fLeft + fRight) / 2, mHeight - 3, mSatIDPaint);

            fPadding = fRight + margin;
        }

        for (int i = 0; i < galileoSatCount; i++) {
            NMEAParser.SatelliteInfo satInfo = mParser.mGalileoSatInfoList.get(i);

            String strSnr = satInfo.getSnr();
            String strSatID = satInfo.getSatID();
            if (strSnr.length() == 0 || strSatID.length() == 0) continue;

            float snr = Integer.parseInt(satInfo.getSnr());
            int id = Integer.parseInt(satInfo.getSatID());

            float fSnrHeight = (snr * snrArea_Height / 60);

            float fLeft = fPadding;
            float fTop = snrArea_top - fSnrHeight;
            float fRight = fLeft + fRectWidth;

            mSnrRect.setRect(fLeft + 1, fTop, fRight - 1, snrArea_top - 1);

            if (mParser.isSatInUse(id)) {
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

            // Galileo bars are blue and labelled A.
            mSnrRect.draw(canvas, mStrokePaint, mBluePaint);

            canvas.drawText(strSnr, (fLeft + fRight) / 2, fTop - 3, mSnrPaint);
            canvas.drawText("A", (fLeft + fRight) / 2, (snrArea_bottom + snrArea_top) / 2 - 3, mSatIDPaint);
            canvas.drawText(satInfo.getSatID(), (fLeft + fRight) / 2, mHeight - 3, mSatIDPaint);

            fPadding = fRight + margin;
        }

        for (int i = 0; i < qzssSatCount; i++) {
            NMEAParser.SatelliteInfo satInfo = mParser.mQzssSatInfoList.get(i);

            String strSnr = satInfo.getSnr();
            String strSatID = satInfo.getSatID();
            if (strSnr.length() == 0 || strSatID.length() == 0) continue;

            float snr = Integer.parseInt(satInfo.getSnr());
            int id = Integer.parseInt(satInfo.getSatID());

            float fSnrHeight = (snr * snrArea_Height / 60);

            float fLeft = fPadding;
            float fTop = snrArea_top - fSnrHeight;
            float fRight = fLeft + fRectWidth;

            mSnrRect.setRect(fLeft + 1, fTop, fRight - 1, snrArea_top - 1);

            if (mParser.isSatInUse(id)) {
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
            // QZSS bars are red and labelled Q; this is the last list, so its bars end the row.
            mSnrRect.draw(canvas, mStrokePaint, mRedPaint);

            canvas.drawText(strSnr, (fLeft + fRight) / 2, fTop - 3, mSnrPaint);
            canvas.drawText("Q", (fLeft + fRight) / 2, (snrArea_bottom + snrArea_top) / 2 - 3, mSatIDPaint);
            canvas.drawText(satInfo.getSatID(), (fLeft + fRight) / 2, mHeight - 3, mSatIDPaint);

            fPadding = fRight + margin;
        }
    }

    /**
     * Orders satellites by ID as text, not as a number: "9" sorts after "10" because '9' is
     * greater than '1', and an empty ID sorts first.
     */
    public class SortSatellites implements Comparator<NMEAParser.SatelliteInfo> {
        @Override
        public int compare(NMEAParser.SatelliteInfo o1, NMEAParser.SatelliteInfo o2) {
            return (o1.getSatID().compareTo(o2.getSatID()));
        }
    }

    /**
     * Wall-clock milliseconds from System.currentTimeMillis, so changing the device clock moves
     * the one-second window that update() checks.
     */
    public long mStartTime = 0;

    /**
     * Holds one rectangle both as four bounds and as a closed path; draw fills the bounds with the
     * paint it is given.
     */
    public class RectEx {
        private Path mPath;

        private float mLeft;
        private float mTop;
        private float mRight;
        private float mBottom;

        public RectEx() {
            mPath = new Path();
        }

        /**
         * Overwrites the previous rectangle. The path is rebuilt from an empty state, tracing down
         * the left edge, along the bottom, up the right edge and back along the top to the start.
         */
        public void setRect(float left, float top, float right, float bottom) {

            mLeft = left;
            mTop = top;
            mRight = right;
            mBottom = bottom;

            mPath.reset();
            mPath.moveTo(left, top);
            mPath.lineTo(left, bottom);
            mPath.lineTo(right, bottom);
            mPath.lineTo(right, top);
            mPath.lineTo(left, top);
        }

        /**
         * Does nothing until setRect has been called once, since the path starts empty. After that
         * it draws the stored bounds with fillPaint, whose style decides whether the bar is filled
         * or outlined.
         */
        public void draw(Canvas canvas, Paint strokePaint, Paint fillPaint) {

            if (mPath.isEmpty())
                return;

            canvas.drawRect(mLeft, mTop, mRight, mBottom, fillPaint);
        }
    }

}
