/*
 * Builds and runs a replay dialog: it lists log files from the GNSSViewer folder on external
 * storage, analyses the chosen one in the background, and forwards play, pause and speed choices
 * to the activity through OnUserMessage. Selecting an entry derives the log type from the name and
 * runs analyzeLogfileTask, which collects fixes as Deg2Utm points and shows a CEP toast. The file
 * list is disabled during analysis; afterwards the second progress bar is sized to the line count
 * so addLineCount can track replay. Play is refused until analysis has finished for the selected
 * file.
 */
package melvilix.ascenkorea.com;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ReplayLayout {
    public Context mContext;
    public AlertDialog mReplayDialog = null;
    public Spinner mFilesSpinner;
    public ArrayList<String> mFileListItems;
    public ArrayAdapter<String> mFileListAdapter;
    /**
     * Name only, without folder, of the file picked in the spinner; compared with the task's
     * m_fileName before play is allowed.
     */
    public String mFilename = "";
    /**
     * CEP from the last analysis; set to 0 at the end of each read and left at 0 when no fixes
     * were found.
     */
    public double mCep = 0.0;
    /**
     * Length of the selected file in bytes, cast to int; the analysis uses it as the 100 % mark of
     * its progress.
     */
    public int mFileSize = 0;
    /**
     * Speed value passed to onSelectSpeed; the speed buttons move it among 1000, 500, 250 and 125,
     * labelled x1 to x8.
     */
    public int mSpeed = 1000;
    public Button mSlowerBtn;
    public Button mFasterBtn;
    public Button mPlayPauseBtn;
    /**
     * True while the activity reports replay as running; toggled by the play/pause button and
     * cleared by setReplayState(false).
     */
    public boolean mReplaying = false;
    /**
     * Line counter shared by the analysis, which counts the file's lines, and by replay, where
     * addLineCount advances the second progress bar.
     */
    public int mLineCount = 0;
    public ProgressBar mProgressBar;
    public ProgressBar mProgressBar2;
    public TextView mSpeedView;
    public analyzeLogfileTask mTask;
    /**
     * True while an analysis runs, during which the spinner is disabled.
     */
    public boolean mIsReplayActivated = false;
    /**
     * One of the LOG_TYPE_ constants, chosen from the selected file name.
     */
    private int nLogType = 0;
    public static final int LOG_TYPE_TEXT_NMEA = 0;
    public static final int LOG_TYPE_BIN_GL770 = 1;
    public static final int LOG_TYPE_DRV_GL770 = 2;

    public ReplayLayout(Context context, AttributeSet attrs) {
        create(context);
    }

    public ReplayLayout(Context context) {
        create(context);
    }

    /**
     * Implemented by the activity: it receives the replay file path, the speed value and the play
     * state; onPlayPause returns the state actually taken.
     */
    public interface OnUserMessage {
        public void onSetReplayFileName(String fileName);
        public void onSelectSpeed(int nSpeed);
        public boolean onPlayPause(boolean bPaused);
        public boolean isBtConnected();
    }

    public OnUserMessage mListener;

    public int LOG_TYPE() { return nLogType; }

    public void create(Context context) {
        mContext = context;
        // The listener comes from MainActivity.mContext, not from the context argument, so that
        // activity must implement OnUserMessage before this runs.
        mListener = (OnUserMessage)MainActivity.mContext;

        LinearLayout linearlayout = (LinearLayout)View.inflate(mContext, R.layout.replay, null);

        // The OK button only closes the dialog; all actions go through the spinner and buttons in
        // the inflated layout.
        mReplayDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.title_replay)
                .setIcon(R.drawable.replay_black_48dp)
                .setView(linearlayout)
                .setPositiveButton(R.string.btn_title_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //ignore, just dismiss
                    }
                })
                .create();

        mFilesSpinner = (Spinner) linearlayout.findViewById(R.id.logfile_list);
        mFilesSpinner.setPrompt("로그파일 리스트");
        mFileListItems = new ArrayList<String>();
        mFileListAdapter = new ArrayAdapter<String>(context, R.layout.list_item, mFileListItems);
        mFilesSpinner.setAdapter(mFileListAdapter);
        mFilesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // 스피너 아이템이 선택 되었을 때 호출
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Entries have the form "name | size bytes" as built by setup(); the leading blank
                // entry has no separator, so selecting it loads nothing.
                String fileInfo = mFileListAdapter.getItem(position);
                int iPos = fileInfo.indexOf(" | ");
                if(iPos < 0)
                    return;

                mFilename = fileInfo.substring(0, iPos);
                String filePath = String.format("%s/GNSSViewer/%s", Environment.getExternalStorageDirectory(), mFilename);
                File file = new File(filePath);
                mFileSize = (int)file.length();


                 // Names containing GL770 get LOG_TYPE_BIN_GL770, or LOG_TYPE_DRV_GL770 when they
                 // end in DRV.bin; all others are text NMEA. Example: log_GL770_DRV.bin gives
                 // LOG_TYPE_DRV_GL770. The analysis below reads lines whatever the type.
                 if(mFilename.contains("GL770")) {
                    if(mFilename.endsWith("DRV.bin") ) {
                        nLogType = LOG_TYPE_DRV_GL770;
                    } else {
                        nLogType = LOG_TYPE_BIN_GL770;
                    }
                } else {
                    nLogType = LOG_TYPE_TEXT_NMEA;
                }

                // An AsyncTask can be executed only once, so a finished or cancelled task is
                // replaced before the analysis starts.
                if( mTask.getStatus() == AsyncTask.Status.FINISHED) {
                    mTask = new analyzeLogfileTask();
                } else if( mTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mTask.cancel(true);
                    mTask = new analyzeLogfileTask();
                }

                // A PENDING task is run as it is; the activity gets the full path, not just the
                // name.
                mTask.execute(mFilename);
                mListener.onSetReplayFileName(filePath);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mProgressBar = (ProgressBar) linearlayout.findViewById(R.id.replay_progressbar);
        mProgressBar2= (ProgressBar) linearlayout.findViewById(R.id.replay_progressbar2);
        mSpeedView   = (TextView) linearlayout.findViewById(R.id.replay_speed);
        mSlowerBtn   = (Button) linearlayout.findViewById(R.id.btn_replay_slower);
        mSlowerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Doubles the speed value, up to 1000 (x1); an unknown value also resets to 1000.
                int id = R.string.replay_speed_x1;

                switch(mSpeed) {
                    default:
                    case 1000:
                        mSpeed = 1000;
                        id = R.string.replay_speed_x1;
                        break;

                    case 500:
                        mSpeed = 1000;
                        id = R.string.replay_speed_x1;
                        break;

                    case 250:
                        mSpeed = 500;
                        id = R.string.replay_speed_x2;
                        break;

                    case 125:
                        mSpeed = 250;
                        id = R.string.replay_speed_x4;
                        break;
                }

                mListener.onSelectSpeed(mSpeed);
                mSpeedView.setText(id);
            }
        });

        mPlayPauseBtn= (Button)linearlayout.findViewById(R.id.btn_replay_play_pause);
        mPlayPauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Drawable img;
                // Starting needs an analysis that has finished reading this very file, since the
                // task sets m_fileName when its read loop ends; pausing is always allowed.
                if(mReplaying == false &&
                        (mFilename == null ||
                                mFilename.isEmpty() ||
                                mTask.m_fileName == null ||
                                mFilename.compareTo(mTask.m_fileName) != 0)) {
                    Toast.makeText(mContext, "Open file first!!", Toast.LENGTH_LONG).show();
                    return;
                }

                mReplaying = ! mReplaying;
                // The activity may refuse the change, so the returned value, not the toggled one,
                // decides the button state.
                mReplaying = mListener.onPlayPause(mReplaying);
                if (mReplaying) {
                    img = mContext.getResources().getDrawable(android.R.drawable.ic_media_pause);
                    mPlayPauseBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    mPlayPauseBtn.setText(R.string.title_replay_pause);
                    // Replay starts from the first line, so the line counter and second bar
                    // restart at 0.
                    mProgressBar2.setProgress(0);
                    mLineCount = 0;
                } else {
                    // 재생 중지 버튼을 누름
                    img = mContext.getResources().getDrawable(android.R.drawable.ic_media_play);
                    mPlayPauseBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    mPlayPauseBtn.setText(R.string.title_replay_play);
                    setReplayState(false);
                }
            }
        });

        mFasterBtn   = (Button) linearlayout.findViewById(R.id.btn_replay_faster);
        mFasterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Halves the speed value down to 125 (x8); an unknown value also goes to 125.
                int id = R.string.replay_speed_x8;

                switch(mSpeed) {
                    case 1000:
                        mSpeed = 500;
                        id = R.string.replay_speed_x2;
                        break;

                    case 500:
                        mSpeed = 250;
                        id = R.string.replay_speed_x4;
                        break;

                    case 250:
                        mSpeed = 125;
                        id = R.string.replay_speed_x8;
                        break;

                    default:
                    case 125:
                        mSpeed = 125;
                        id = R.string.replay_speed_x8;
                        break;
                }

                mListener.onSelectSpeed(mSpeed);
                mSpeedView.setText(id);
            }
        });

        // nLogType is still 0 here, so this always creates the first task the spinner listener
        // uses.
        if (LOG_TYPE() == LOG_TYPE_TEXT_NMEA)
            mTask = new analyzeLogfileTask();
    }

    /**
     * Shows the dialog, then refills the spinner with one blank entry followed by every log_ file
     * in the folder, each shown with its size; if the folder is missing or cannot be listed, the
     * list stays empty.
     */
    public void setup() {
        mReplayDialog.show();

        mFileListItems.clear();

        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GNSSViewer";
        String fileList[] = getFileList(dirPath);
        if(fileList!=null) {
            String item = "";
            mFileListItems.add(item);
            for (String name : fileList) {
                if(name.startsWith("log_")) {
                    File file1 = new File(String.format("%s/GNSSViewer/%s", Environment.getExternalStorageDirectory(), name));
                    long size = file1.length();
                    item = String.format("%s | %d bytes", name, size);
                    mFileListItems.add(item);
                }
            }
        }

        mFileListAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the entry names of strPath sorted without regard to case, or null when it is not a
     * directory or cannot be listed.
     */
    public String[] getFileList(String strPath) {
        File fileList;

        String strReturn[] = null;
        fileList = new File(strPath);

        // 디렉토리 하위의 파일이나 디렉토리의
        // 이름을 String Array 로 반환

        // 디렉토리가 아니면
        if(!fileList.isDirectory()) {
            return strReturn;
        }

        String[] names = fileList.list();
        // A folder that cannot be listed gives null, and setup then leaves the list empty too.
        if(names == null) return strReturn;
        // Arrays.asList wraps the array itself, so sorting the list sorts the names in place.
        List<String> fileListItems = Arrays.asList(names);

// 대소문자 구분없이 소팅을 한다.
        Collections.sort(fileListItems, String.CASE_INSENSITIVE_ORDER);
        strReturn = fileListItems.toArray(new String[0]);

        return strReturn;
    }

    public boolean getReplayState() {
        return mIsReplayActivated;
    }

    /**
     * true disables the file spinner during an analysis; false re-enables it, clears mReplaying
     * and resets the play button to its idle state.
     */
    public void setReplayState(boolean bRun) {
        if (bRun) {
            mFilesSpinner.setEnabled(false);
            mIsReplayActivated = true;
        } else {
            mFilesSpinner.setEnabled(true);
            mIsReplayActivated = false;
            mReplaying         = false;
            Drawable img = mContext.getResources().getDrawable(android.R.drawable.ic_media_play);
            mPlayPauseBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            mPlayPauseBtn.setText(R.string.title_replay_play);
            Log.d("MainActivity", String.format("#2 line count : %d", mLineCount));
        }
    }

    /**
     * Called once per replayed line; the bar's maximum was set to the file's line count by the
     * last analysis.
     */
    public void addLineCount() {
        mLineCount++;
        mProgressBar2.setProgress(mLineCount);
    }

    /**
     * Reads a log file, collects valid fixes and computes a CEP from their spread; onPreExecute
     * and onPostExecute lock and unlock the file list around the background work.
     */
    public class analyzeLogfileTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Set to the analysed name once the read loop ends, even after a cancel; the play button
         * checks it.
         */
        public String m_fileName;

        @Override
        protected void onPreExecute() {
            mProgressBar.setMax(100);
            mProgressBar.setProgress(0);

            setReplayState(true);   // 분석 하는 동안 파일 리스트를 접근 하지 못하도록 한다.
        }

        @Override
        protected Boolean doInBackground(String... file) {
            String nmea = "";
            int i = 0;
            boolean valid_nmea;
            final int total = mFileSize;
            int nLen = 0;
            NMEAParser nmeap = new NMEAParser(null);
            double meanEast = 0, meanNorth = 0, tmp1, tmp2;
            ArrayList<Deg2Utm> items = new ArrayList<Deg2Utm>();
            BufferedReader br = null;
            mLineCount = 0;
            String filePath = String.format("%s/GNSSViewer/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), file[0]);

            try {
                Log.d("MainActivity", String.format("ReplayLayout : %s", filePath));
                br = new BufferedReader(new FileReader(filePath));
                Deg2Utm pos;

                // Reading stops at end of file, at the first empty line, or on cancel.
                for (; ; ) {
                    if (isCancelled()) break;

                    nmea = br.readLine();
                    if (nmea == null || nmea.isEmpty()) {
                        Log.i("MainActivity", "nmea is null or empty");
                        break;
                    }

                    mLineCount++;

                    nLen += nmea.length();
                    // Progress is characters read over file size, and readLine strips line
                    // endings, so it ends slightly below 100 for multi-line files; the long cast
                    // keeps nLen * 100 from overflowing int. A file size of zero makes this
                    // division throw, and the catch below logs it.
                    int progress = (int) ((long) nLen * 100 / total);
                    this.publishProgress(progress);

                    nmeap.update(nmea);

                    valid_nmea = false;

                    // A line counts as a fix when it is a GGA sentence with quality above 0, or an
                    // RMC sentence for which getValid() returns 0; the position is read after the
                    // parser has taken this line.
                    if (nmea.contains("GGA") && nmeap.getQuality() > 0) {
                        valid_nmea = true;
                    } else if (nmea.contains("RMC") && nmeap.getValid() == 0) {
                        valid_nmea = true;
                    }

                    if (valid_nmea) {
                        double lon, lat;
                        lon = nmeap.getLongitude();
                        lat = nmeap.getLatitude();

                        pos = new Deg2Utm(lon, lat);
                        items.add(pos);

                        // 누적 평균 계산
                        tmp1 = 1.0 / items.size();
                        // Incremental mean: with n points, mean = (1 - 1/n) * mean + x / n.
                        // Example: eastings 10 then 20 give 10, then 0.5 * 10 + 0.5 * 20 = 15.
                        tmp2 = 1 - tmp1;
                        meanEast = (tmp2 * meanEast) + (tmp1 * pos.easting);
                        meanNorth= (tmp2 * meanNorth) + (tmp1 * pos.northing);
                    }

                    try {
                        // A 1 ms pause per line, so a file of 10000 lines takes at least about 10
                        // s to analyse.
                        Thread.sleep(1);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                br.close();

                i = items.size();
                m_fileName = file[0];
                mCep = 0;
                // With no fixes the CEP stays 0 and the second pass is skipped.
                if (i == 0 ) {
                    return true;
                }

                tmp1 = tmp2 = 0;
                int nCount = 0;

                publishProgress(0);
                // The second pass sums squared distances from the mean on each axis, with the
                // progress bar restarted at 0.
                for (Iterator<Deg2Utm> itor = items.iterator(); itor.hasNext(); ) {
                    pos = itor.next();
                    if (isCancelled()) {
                        break;
                    }

                    tmp1 += (pos.easting - meanEast) * (pos.easting - meanEast);
                    tmp2 += (pos.northing - meanNorth) * (pos.northing - meanNorth);
                    nCount++;

                    int t = nCount * 100 / i;
                    publishProgress(t);
                }

                publishProgress(100);
                // Population standard deviation per axis, dividing by the full point count i even
                // if a cancel stopped the sums early.
                tmp1 = Math.sqrt(tmp1 / i);
                tmp2 = Math.sqrt(tmp2 / i);

                // Weighted sum of the two deviations. Example: east 1.0 and north 2.0 give 0.62 *
                // 2.0 + 0.55 * 1.0 = 1.79.
                mCep = 0.62 * tmp2 + 0.55 * tmp1;
                return true;
            } catch (Exception e) {
                Log.i("MainActivity", "task exception: " + e.getMessage());
            } finally {
                // Also closes the file when reading or parsing a line throws.
                try { if (br != null) br.close(); } catch (IOException e) { Log.i("MainActivity", "close: " + e.getMessage()); }
            }

            // The exception path also returns true, so the toast then shows whatever mCep holds at
            // that point.
            return true;    // error.
        }

        //doInBackground 메소드에서 publistProgress 매소드 호출시 자동으로 실행되는 콜백메소드
        @Override
        protected void onProgressUpdate(Integer... values) {//파라미터가 배열인것 주목
            //ProgressBar 이동시키기
            super.onProgressUpdate(values);
            // Only the first value is used; each publishProgress call passes one percentage.
            int v = values[0];
            mProgressBar.setProgress(v);

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Every return in doInBackground yields true, so the CEP toast is the one shown.
            if(result) {
                Toast.makeText(mContext, String.format("CEP : %.2fm", mCep), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, "블루투스 통신 중입니다.\n연결을 해제하세요!", Toast.LENGTH_LONG).show();
            }

            Log.d("MainActivity", String.format("#1 line count : %d", mLineCount));
            // The second bar's maximum becomes the file's line count, so addLineCount can fill it
            // during replay; the counter is then reset for replay.
            mProgressBar2.setMax(mLineCount);
            mProgressBar2.setProgress(0);
            mLineCount = 0;
            setReplayState(false);
        }
    }
}
