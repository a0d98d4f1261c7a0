/*
 * Loads a geoid separation grid from a raw text resource into a float table on a background task,
 * and answers position lookups by bilinear interpolation between the four surrounding grid points.
 * The constructor allocates the table and starts LoadAsync. The task shows a progress dialog,
 * parses the numbers row by row, and clears bLoading once every row is read or the task finishes.
 * Until then CompensateGeoidSeperation returns 0.0, as it also does outside the grid or next to
 * undefined points. close() cancels the loader and dismisses the dialog.
 */
package melvilix.ascenkorea.com;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// raw 리소스(kngeoid18)의 격자 테이블을 읽어 위도/경도에 해당하는 Geoid Separation 값을 보간하여 구함.
public class GeoidModel {

    String      TAG         = this.getClass().getSimpleName();

    /**
     * Last percentage published by the loader; reset to 0 before each load.
     */
    int     value;

    ///////////////////////////////////////////////////////////////////////////////
    public class     stEGM96              {
        /**
         * Grid bounds in degrees used by the lookup. Row 0 lies at lat_end, so rows run north to
         * south, and columns run west to east from lon_start.
         */
        public  static  final double  lon_start             = 123.000;

        public  static  final double  lon_end               = 131.998;

        public  static  final double  lon_step              = 0.01636;


        public  static  final double  lat_start             = 32.000  ;


        public  static  final double  lat_end               = 42.99392;


        public  static  final double  lat_step              = 0.01636;
    }

    public static   stEGM96        egm96_att;

    final   float LON_START             = 123.000f;

    final   float LON_END               = 131.998f;

    final   float LON_STEP              = 0.01636f;

    /**
     * Number of grid columns: 8.998 / 0.01636 = 550 steps, plus the starting column.
     */
    final   int   LON_COUNT             = 551;


    final   float LAT_START = 32.000f  ;

    final   float LAT_END   = 42.99392f;


    final   float LAT_STEP = 0.01636f;

    /**
     * Number of grid rows: 10.99392 / 0.01636 = 672 steps, plus the first row.
     */
    final   int LAT_COUNT             = 673;


    private LoadAsync       mLoadAsync;

    private Context         mContext;

    /**
     * Indexed [row][column], with row 0 the northernmost. The loader writes it in the background,
     * and the lookup reads it once bLoading is false.
     */
    private float[][]       EGM96_TBL;

    private ProgressDialog  progressDialog;

    /**
     * True from onPreExecute until loading ends. While it is set, lookups return 0.0 instead of
     * reading a half-filled table.
     */
    private boolean         bLoading;

    // 생성자. Context 정보를 저장하고 Geoid 테이블 로딩을 비동기로 시작
    public GeoidModel( Context context )
    {
        mContext        = context;

        // Allocated before the task starts, so the background loop can write into it directly.
        EGM96_TBL       = new float[ LAT_COUNT ][ LON_COUNT ];

        egm96_att       = new stEGM96();

        mLoadAsync      = new LoadAsync();

        // execute() runs onPreExecute on the calling thread, so the constructor must be called on
        // the UI thread; the progress dialog is also shown there.
        mLoadAsync.execute();
    }

    public void close() {
        // cancel(true) interrupts the loading thread; onPostExecute is then not delivered.
        if( !mLoadAsync.isCancelled() )
            mLoadAsync.cancel(true);

        if ( progressDialog != null )
            progressDialog.dismiss();

        // Nulling the field makes a second close() skip the dismiss.
        progressDialog  = null;
    }

    // latitude, longitude 에 해당하는 Geoid Separation 값을 주변 4개 격자점으로 보간하여 반환.
    // 로딩 중이거나 테이블 범위를 벗어나면 0.
    public double CompensateGeoidSeperation( double myLat, double myLon ) {
        if( bLoading )
            return 0.0;

        if( myLat < stEGM96.lat_start || myLat > stEGM96.lat_end ||
            myLon < stEGM96.lon_start || myLon > stEGM96.lon_end ) {

            return 0.0;
        }

        // Measured down from the northern edge because row 0 is at lat_end. Example: lat 37.5
        // gives 5.49392 / 0.01636 ≈ 335.8, so row 335; lon 127.0 gives 4.0 / 0.01636 ≈ 244.5, so
        // column 244.
        double  fYDist       = stEGM96.lat_end - myLat;

        int     iLatIdx      = (int)(fYDist / stEGM96.lat_step );

        double  fXDist       = myLon - stEGM96.lon_start;

        int     iLonIdx      = (int)(fXDist / stEGM96.lon_step );

        // The southern and eastern limits fall on the last row and column, which have no
        // neighbour, so they use the cell before them.
        iLatIdx = Math.min( iLatIdx, LAT_COUNT - 2 );
        iLonIdx = Math.min( iLonIdx, LON_COUNT - 2 );

        // 9999.0 marks a grid point with no defined value; all four corners of the cell are tested.
        if( EGM96_TBL[iLatIdx][iLonIdx] == 9999.0f || EGM96_TBL[iLatIdx + 1][iLonIdx] == 9999.0f ||
            EGM96_TBL[iLatIdx][iLonIdx + 1] == 9999.0f || EGM96_TBL[iLatIdx + 1][iLonIdx + 1] == 9999.0f ) // Geoid Separation 값이 정의 되지 않은 경우 0.
            return 0.0;

        // 격자점 기준 셀 내부 오프셋
        double  fXPos       = fXDist - (iLonIdx * stEGM96.lon_step);

        // Offsets inside the cell, in degrees. For the example above, fXPos ≈ 0.00816 and fYPos ≈
        // 0.01332, both below one step.
        double  fYPos       = fYDist - (iLatIdx * stEGM96.lat_step);

        // Distance to the east column. v00 and v10 take this as their weight, so the nearer column
        // gets the larger weight.
        double  fXRest      = stEGM96.lon_step - fXPos;

        double  v00         = EGM96_TBL[iLatIdx][iLonIdx];

        double  v10         = EGM96_TBL[iLatIdx + 1][iLonIdx];

        double  v01         = EGM96_TBL[iLatIdx][iLonIdx + 1];

        double  v11         = EGM96_TBL[iLatIdx + 1][iLonIdx + 1];

        // 쌍선형 보간. 3736.228262623968 = 1 / (0.01636 * 0.01636)
        double  fResult     = 3736.228262623968 * ((stEGM96.lat_step - fYPos) * (v00 * fXRest + v01 * fXPos) + fYPos * (fXRest * v10 + fXPos * v11));

        return fResult;
    }
	
	/// //////////////////////////////////////////////////////////////////////////////
	// 
	// Asyncronous task 
	//
	/// //////////////////////////////////////////////////////////////////////////////
	class LoadAsync extends AsyncTask<Void, String, String> {

        String  TAG     = this.getClass().getSimpleName();

        /**
         * Rows per percent (6.73). Row 337 publishes 50, and row 673 publishes 100.
         */
        float   onePtg  = LAT_COUNT / 100f;

        @Override
        protected void onPreExecute() {
            Log.d(TAG + " PreExceute", "On pre Exceute......");

            bLoading    = true;

            value       = 0;

            // Created with a null message; onProgressUpdate later writes the percentage into it.
            progressDialog = ProgressDialog.show(mContext,"Loading Geoid Model", null);
        }

        @Override
        protected String doInBackground(Void... params) {

            Log.d(TAG + " DoINBackGround", "On doInBackground...");

            BufferedReader reader;

            InputStream is          = mContext.getResources().openRawResource(R.raw.kngeoid18);
            int     row         = 0;
            int     column      = 0;

            try {
                // UnsupportedEncodingException is an IOException, so an unknown charset ends up in
                // the same catch block.
                reader = new BufferedReader(new InputStreamReader(is, "EUC_KR"));

                // 헤더 줄은 건너뜀
                reader.readLine();
                String  sRecord;
                int     index       = 0;

                while ((sRecord = reader.readLine()) != null) {

                    String [] records = sRecord.split(" ");
                    if( records != null && records.length > 3 ) {
                        for( index = 0; index < records.length; index++ ) {
                            if( records[index].length() > 0 ) {
                                // Values are stored in row-major order, continuing the current row
                                // across as many text lines as it needs.
                                EGM96_TBL[row][column] = Float.parseFloat(records[index]);
                                column++;
                            }
                        }

                        // 한 행은 여러 줄에 걸칠 수 있으므로 LON_COUNT 개가 모두 채워진 경우에만 다음 행으로 이동
                        if( column == LON_COUNT ) {
                            row++;

                            column  = 0;

                            value   = (int)(row / onePtg);

                            publishProgress(String.valueOf(value));

                        }
                    }
                }
            } catch (IOException e) {
                // After a read error, the table keeps the rows read so far with zeros elsewhere.
                // onPostExecute still clears bLoading.
                Log.e(TAG+"loadRecords", e.toString());
            } finally {
                // Closing the stream also releases the reader built on it.
                try { is.close(); } catch (IOException e) { Log.e(TAG+"loadRecords", e.toString()); }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... value) {

            progressDialog.setMessage(value[0]);

            Log.d( TAG + " onProgressUpdate", "You are in progress update ... " + value[0] );

            // An exact "100" ends loading as soon as the last row is stored, before onPostExecute
            // runs.
            if( "100".equals( value[0] ) ) {

                bLoading = false;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d( TAG + " onPostExecute", "" + result );

            bLoading    = false;

            progressDialog.dismiss();

            progressDialog = null;
        }
    }

}
