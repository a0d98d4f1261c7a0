/*
 * Draws a track of GNSS fixes as small squares on a dashed grid centred on the latest fix.
 * update() converts each fix from longitude and latitude to easting and northing through Deg2Utm,
 * stores it and requests a redraw. onDraw then paints the grid and projects every stored point
 * relative to the current position. The zoom methods step mScaleIndex through the table in
 * getScaleMeter, which sets how many easting/northing units one grid cell spans. Drawing uses
 * mWidth and mHeight from onSizeChanged, so it needs the view to have been laid out first.
 */
package melvilix.ascenkorea.com;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

public class PlotView extends View
{
    /**
     * Stored fixes in arrival order, oldest first; update() caps the list at 3600 entries.
     */
    private ArrayList<Deg2Utm> mPoints;
    private int mWidth;
    private int mHeight;
    /**
     * Index into the getScaleMeter table, kept within 0 to MAX_SCALE_SIZE - 1 by the zoom methods;
     * the starting value 8 selects a scale of 1.
     */
    private int mScaleIndex;
    /**
     * Easting and northing of the newest stored fix; drawPlots places this point at the view
     * centre.
     */
    private double mCurEast;
    private double mCurNorth;

    private String mFixMode    = "Invalid";
    private String mFixQuality = "Invalid";
    /**
     * Set at construction; update() skips invalidate() until one second after it.
     */
    public long mStartTime = 0;
    private int MAX_SCALE_SIZE = 28;

    public PlotView(Context context) {
        super(context);
        init();
    }

    public PlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPoints = new ArrayList<Deg2Utm>();
        mScaleIndex = 8;
        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth  = w;
        mHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);
        drawPlots(canvas);
    }

    /**
     * Half the shorter side is split into three cells, so lines lie dLen / 3 pixels apart from the
     * centre outward; for a 1080 x 1920 view that is 540 / 3 = 180 px. Each loop pass draws a pair
     * of lines mirrored about the centre and stops once the line past the far edge is drawn, which
     * also covers the near side at the same distance.
     */
    private void drawGrid(Canvas canvas) {
        double centerX = mWidth / 2.0;
        double centerY = mHeight / 2.0;
        double dLen;
        Paint paint = new Paint();

        dLen = (mWidth > mHeight) ? mHeight : mWidth;
        dLen /= 2.0;

        paint.setStyle(Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 2));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setColor(Color.DKGRAY);

        Path path = new Path();

        canvas.drawLine(0, (float)centerY, mWidth, (float)centerY, paint);//horizontal line
        canvas.drawLine((float)centerX, 0, (float)centerX, mHeight, paint);//vertical line

        paint.setColor(Color.DKGRAY);
        for(int i = 1; ; i++) {
            double t = i * dLen / 3.0;
            // Adding 0.5 before the int cast rounds to the nearest pixel.
            int xOffset = (int)(centerX - t + 0.5);
            path.reset();
            path.moveTo(xOffset, -10); // 최소값이 좌표의 -1이여서 아래와 같이 범위를 더 크게 잡음
            path.lineTo(xOffset, mHeight + 10);
            canvas.drawPath(path, paint);

            xOffset = (int)(centerX + t + 0.5);
            path.reset();
            path.moveTo(xOffset, -10); // 최소값이 좌표의 -1이여서 아래와 같이 범위를 더 크게 잡음
            path.lineTo(xOffset, mHeight + 10);
            canvas.drawPath(path, paint);
            if (xOffset > mWidth)
                break;
        }

        for(int i = 1; ; i++) {
            double t = i * dLen / 3.0;
            int yOffset = (int)(centerY - t + 0.5);
            path.reset();
            path.moveTo(-10, yOffset); // 최소값이 좌표의 -1이여서 아래와 같이 범위를 더 크게 잡음
            path.lineTo(mWidth + 10, yOffset);
            canvas.drawPath(path, paint);

            yOffset = (int)(centerY+ t + 0.5);
            path.reset();
            path.moveTo(-10, yOffset); // 최소값이 좌표의 -1이여서 아래와 같이 범위를 더 크게 잡음
            path.lineTo(mWidth + 10, yOffset);
            canvas.drawPath(path, paint);
            if (yOffset > mHeight)
                 break;
        }
    }

    /**
     * Maps each point to pixels as centre + dLen * delta / (3 * scale), so one grid cell of dLen /
     * 3 pixels equals scale units; northing is subtracted because screen y grows downward.
     * Example: with dLen 540 and scale 1, a point 2 units east of the current fix lands at centerX
     * + 360. Points outside the view are skipped.
     */
    public void drawPlots(Canvas canvas) {
        Deg2Utm pos;
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);

        double dLen;
        double centerX = mWidth / 2.0;
        double centerY = mHeight / 2.0;

        dLen = (mWidth > mHeight) ? mHeight : mWidth;
        dLen /= 2.0;

        int listSize = mPoints.size();
        if(listSize <= 0) return;

        double scale = getScaleMeter();
        // 화면 안에 점이 없으면 중심점에 마지막 위치를 표시한다.
        float top = (float)centerY, left = (float)centerX, right = (float)centerX, bottom = (float)centerY;
        // Half-side of each square: 3 dp converted to pixels, giving squares 6 dp wide.
        double dActualSize = 3.0 * getResources().getDisplayMetrics().density;

        for(Iterator<Deg2Utm> itor=mPoints.iterator(); itor.hasNext();) {
            pos = itor.next();

            double dE, dN;

            dE = (pos.easting - mCurEast);
            dN = (pos.northing- mCurNorth);

            double xOffset, yOffset;
            xOffset = centerX + (dLen * dE) / (3.0 * scale);
            yOffset = centerY - (dLen * dN) / (3.0 * scale);

            if (xOffset < 0.0 || xOffset > mWidth)
                continue;

            if (yOffset < 0.0 || yOffset > mHeight)
                continue;

            bottom = (float)(yOffset+ dActualSize);
            left   = (float)(xOffset- dActualSize);
            top    = (float)(yOffset- dActualSize);
            right  = (float)(xOffset+ dActualSize);

            canvas.drawRect(left, top, right, bottom, paint);
        }

        // The last square drawn, or the centre if none fell inside the view, is repainted yellow;
        // with a laid-out view the newest fix sits at the centre and is drawn last, so the yellow
        // square marks it.
        paint.setColor(Color.YELLOW);
        canvas.drawRect(left, top, right, bottom, paint);

    }

    /**
     * A longitude or latitude of exactly 0.0 counts as no fix: mode and quality are still stored,
     * but no point is added and the view is not recentred.
     */
    public void update(NMEAParser nmea) {
        double lon, lat;
        Deg2Utm pos;

        lon = nmea.getLongitude();
        lat = nmea.getLatitude();
        mFixMode    = nmea.getFixMode();
        mFixQuality = nmea.getFixQuality();

        if(lon != 0.0 && lat != 0.0) {
            pos = new Deg2Utm(lon, lat);

            mCurEast = pos.easting;
            mCurNorth= pos.northing;
            mPoints.add(pos);

            if(mPoints.size() > 3600) { // 최대 3600개의 위치만 유지
                // Removing index 0 drops the oldest point; ArrayList shifts the rest down, so each
                // removal costs time in proportion to the list size.
                mPoints.remove(0);
            }
        }

// 시작 후 1초 동안은 화면 갱신을 하지 않는다.
        long t1 = System.currentTimeMillis();
        if (t1- mStartTime < 1000)
            return;

        invalidate();
    }

    public void clear() {
        mPoints.clear();
        invalidate();
    }

    /**
     * A lower index means a smaller scale and so more detail; clamped at 0.
     */
    public void zoomIn() {
        mScaleIndex--;
        if(mScaleIndex < 0) mScaleIndex = 0;
        invalidate();
    }

    /**
     * Clamped at MAX_SCALE_SIZE - 1, which is 27, the 50000 entry.
     */
    public void zoomOut() {
        mScaleIndex++;
        if(mScaleIndex >= MAX_SCALE_SIZE) mScaleIndex = MAX_SCALE_SIZE -1;
        invalidate();
    }

    /**
     * Returns the span of one grid cell for mScaleIndex, stepping 1, 2, 3, 5 within each power of
     * ten from 0.01 up to 50000.
     */
    double getScaleMeter() {
        double scale = 0;

        switch(mScaleIndex) {
            case 0:
                scale = 0.01;
                break;

            case 1:
                scale = 0.02;
                break;

            case 2:
                scale = 0.03;
                break;

            case 3:
                scale = 0.05;
                break;

            case 4:
                scale = 0.1;
                break;

            case 5:
                scale = 0.2;
                break;

            case 6:
                scale = 0.3;
                break;

            case 7:
                scale = 0.5;
                break;

            case 8:
                scale = 1;
                break;

            case 9:
                scale = 2.0;
                break;

            case 10:
                scale = 3;
                break;

            case 11:
                scale = 5;
                break;

            case 12:
                scale = 10;
                break;

            case 13:
                scale = 20;
                break;

            case 14:
                scale = 30;
                break;

            case 15:
                scale = 50;
                break;

            case 16:
                scale = 100;
                break;

            case 17:
                scale = 200;
                break;

            case 18:
                scale = 300;
                break;

            case 19:
                scale = 500;
                break;

            case 20:
                scale = 1000;
                break;

            case 21:
                scale = 2000;
                break;

            case 22:
                scale = 3000;
                break;

            case 23:
                scale = 5000;
                break;

            case 24:
                scale = 10000;
                break;

            case 25:
                scale = 20000;
                break;

            case 26:
                scale = 30000;
                break;

            case 27:
                scale = 50000;
                break;

            default:
                scale = 100000;
                break;
        }

        return scale;
    }

}
