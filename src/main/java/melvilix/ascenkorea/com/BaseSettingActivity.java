/*
 * Lets the user keep a list of base (reference) station positions, fill the position from live or
 * averaged fixes, and write it to a receiver, then reads it back to confirm. A broadcast receiver
 * feeds NMEA text to updateNmea, which updates the current position, labels and running average.
 * It feeds binary bytes to updateTrimblePacket, which frames and checks them and hands each good
 * frame to parseTrimblePacket. parseTrimblePacket joins application-file pages into mAppBuffer and
 * reads its records into the edit fields and port layouts. WorkHandler runs the timed steps:
 * request the file, wait, write the station, re-read; a matching read-back finishes with
 * RESULT_OK. Saved bases live in the "MelviLix" preferences as BaseList<i>_<field> keys plus "Base
 * Count".
 */
package melvilix.ascenkorea.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BaseSettingActivity extends AppCompatActivity {
    public static final String TAG = "BaseSet.Activity";
    public Context mContext = null;

    /**
     * Every exchange with the receiver goes through this interface, implemented by whatever
     * MainActivity.mContext holds; setAppFile is given a packet buffer and the number of leading
     * bytes of it that were filled.
     */
    public interface OnUserMessage
    {
        void requestAppFile();
        void setAppFile(byte[] bPkt, int nLength);
        void requestGpsReset();

        void startNtrip(boolean bStart);
        boolean isBtConnected();

        String getNtripCount();
    }
    /**
     * Assigned in onCreate by casting MainActivity.mContext, so that object must implement
     * OnUserMessage or the cast throws ClassCastException.
     */
    public OnUserMessage mListener;

    // Broadcast Receiver
    public String BROADCAST_MESSAGE = "melvilix.ascenkorea.com.nmea";
    public BroadcastReceiver mReceiver = null;
    public NMEAParser mParser = new NMEAParser(null);
    /**
     * Holds one frame starting at its 0x02 byte. The length byte is at most 255, so a frame is at
     * most 5 + 255 + 1 = 261 bytes.
     */
    public byte[] mPktBuffer = new byte[8192];
    /**
     * Next write position in mPktBuffer; 0 means no frame is open and the next byte must be a
     * start byte.
     */
    public int mPktBufIndex = 0;
    public boolean mCapture = false;
    /**
     * Data length read from byte 3 of the open frame; it stays 0 until that byte arrives.
     */
    public int mPktLength = 0;

    /**
     * Page number and last page number read from bytes 5 and 6 of an application-file frame.
     */
    public byte mCurPageIndex;
    public byte mMaxPageIndex;
    /**
     * Application file joined from its pages; mAppBufIndex is the end of the copied data and
     * mAppBufReadIndex the next record to parse. The read index carries over between pages, so a
     * record split across two pages is parsed once the second page lands.
     */
    public byte[] mAppBuffer = new byte[24576];
    public int mAppBufIndex = 0;
    public int mAppBufReadIndex = 0;

    public EditText mRefLonDegEdit;
    public EditText mRefLonMinEdit;
    public EditText mRefLatDegEdit;
    public EditText mRefLatMinEdit;
    public EditText mRefHeightEdit;
    public EditText mBaseNameEdit;
    public EditText mTimerEdit;
    public Button mAvgPosCalcBtn;
    public Button mCurPosCalcBtn;
    public Button mStartNtripBtn;
    public TextView mFixQualityText;
    public TextView mNtripCountText;
    /**
     * Set once a reference-station record has been written into the fields; queryAppFile clears it
     * for each new read.
     */
    public boolean m_bDesiredPktHandled = false;
    /**
     * Averaging state: the m_dAvg* fields hold running sums, m_nCount the samples taken and
     * m_nTimer the GGA sentences still to take.
     */
    public boolean m_bAveraging = false;
    /**
     * After averaging ends, m_dAvgLon and m_dAvgLat hold the means.
     */
    public double m_dAvgLon, m_dAvgLat, m_dAvgHgt;
    /**
     * Last position from the parser, in decimal degrees, used by the current-position button and
     * as averaging samples.
     */
    public double m_dCurLon, m_dCurLat, m_dCurHgt;
    public int m_nTimer = 0;
    public int m_nCount = 0;

    public ArrayList<String> mBaseList = new ArrayList<String>();
    public ListView mBaseListView;
    public ArrayAdapter<String> mBaseListAdapter;
    /**
     * Row last tapped in the list; the delete button removes this index, and with no tap it
     * removes entry 0.
     */
    public int mBaseListSel = 0;

    /**
     * True while this screen has asked the listener to run NTRIP; flipped by the start/stop button
     * and cleared by the next button.
     */
    public boolean mStartNtrip = false;

    /**
     * Message codes for WorkHandler: read the application file, show a wait and decide the next
     * step, and write the reference station.
     */
    public final int MSG_REQ_APPFILE = 100;
    public final int MSG_WAIT = 102;
    public final int MSG_SET_SETTING = 103;

    public WorkHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().hide();

        mContext = this;
        // The listener is the object held in MainActivity's static mContext, not this activity.
        mListener = (OnUserMessage)MainActivity.mContext;

        mRefLonDegEdit = (EditText)findViewById(R.id.ref_lon_deg);
        mRefLonMinEdit = (EditText)findViewById(R.id.ref_lon_min);
        mRefLatDegEdit = (EditText)findViewById(R.id.ref_lat_deg);
        mRefLatMinEdit = (EditText)findViewById(R.id.ref_lat_min);
        mRefHeightEdit = (EditText)findViewById(R.id.ref_height);
        mTimerEdit = (EditText) findViewById(R.id.edit_timer);
        mAvgPosCalcBtn = (Button)findViewById(R.id.btn_average_position);
        mCurPosCalcBtn = (Button)findViewById(R.id.btn_current_position);
        mBaseNameEdit = (EditText)findViewById(R.id.edit_base_name);
        mBaseListView = (ListView)findViewById(R.id.base_list);
        mFixQualityText = (TextView)findViewById(R.id.fix_quality);
        mNtripCountText = (TextView)findViewById(R.id.ntrip_count);

        // Each stored base shows as "[i] name", so the row position equals the i in its preference
        // keys.
        SharedPreferences prefs = getSharedPreferences("MelviLix",0);
        int nBaseCount = prefs.getInt("Base Count",0);
        for(int i=0;i<nBaseCount;i++) {
            String strBaseName = prefs.getString(String.format("BaseList%d_Name",i),"");
            mBaseList.add(String.format("[%d] %s",i,strBaseName));
        }
        mBaseListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mBaseList);
        mBaseListView.setAdapter(mBaseListAdapter);

        // Tapping a row loads that entry into the edit fields; missing coordinate keys read as "0"
        // and a missing name as "".
        mBaseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("MainActivity",String.format("onItemClick() position : %d",position));
                SharedPreferences prefs = getSharedPreferences("MelviLix", 0);
                mBaseListSel = position;

                String strBaseName = prefs.getString(String.format("BaseList%d_Name",position),"");
                String strRefLonDeg = prefs.getString(String.format("BaseList%d_LonDeg",position),"0");
                String strRefLonMin = prefs.getString(String.format("BaseList%d_LonMin",position),"0");
                String strRefLatDeg = prefs.getString(String.format("BaseList%d_LatDeg",position),"0");
                String strRefLatMin = prefs.getString(String.format("BaseList%d_LatMin",position),"0");
                String strRefHeight = prefs.getString(String.format("BaseList%d_Height",position),"0");
                mRefLonDegEdit.setText(strRefLonDeg);
                mRefLonMinEdit.setText(strRefLonMin);
                mRefLatDegEdit.setText(strRefLatDeg);
                mRefLatMinEdit.setText(strRefLatMin);
                mRefHeightEdit.setText(strRefHeight);
                mBaseNameEdit.setText(strBaseName);
                Log.i("MainActivity",String.format("onItemSelected2() position : %d",position));
            }
        });
        // Stops a scrolling parent from taking the gesture so the list scrolls itself; returning
        // false lets the normal click handling still run.
        mBaseListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mBaseListView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // One ComLayout per port index 0 to 3; parseTrimblePacket later hands each its output
        // message records.
        for (int i=0;i<mComLayout.length;i++)
            mComLayout[i] = new ComLayout(BaseSettingActivity.this,i);

        mStartNtripBtn = (Button)findViewById(R.id.btn_start_ntrip);
        // Starting marks the RTK session as started here (nRTKByMe = 1) and removes the RTCM
        // outputs from the known ports before asking the listener to start NTRIP. Stopping only
        // asks the listener to stop.
        mStartNtripBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mStartNtrip) {
                    mListener.startNtrip(false);
                    mStartNtripBtn.setText(R.string.btn_title_start_ntrip);
                } else {
                    nRTKByMe = 1;
                    setOutputMessages(false);
                    mListener.startNtrip(true);
                    mStartNtripBtn.setText(R.string.btn_title_stop_ntrip);
                }
                mStartNtrip = !mStartNtrip;
            }
        });

        ((Button)findViewById(R.id.btn_add_base)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strBaseName;
                // Empty fields are stored as "", while reading a missing key back gives "0".
                String strBaseLonDeg = mRefLonDegEdit.length() > 0 ? mRefLonDegEdit.getText().toString():"";
                String strBaseLonMin = mRefLonMinEdit.length() > 0 ? mRefLonMinEdit.getText().toString():"";
                String strBaseLatDeg = mRefLatDegEdit.length() > 0 ? mRefLatDegEdit.getText().toString():"";
                String strBaseLatMin = mRefLatMinEdit.length() > 0 ? mRefLatMinEdit.getText().toString():"";
                String strBaseHeight = mRefHeightEdit.length() > 0 ? mRefHeightEdit.getText().toString():"";
                if(mBaseNameEdit.length() > 0)
                    strBaseName = mBaseNameEdit.getText().toString();
                else
                    strBaseName = "";

                // A base needs a name; without one nothing is stored.
                if(strBaseName.length() == 0) {
                    Toast.makeText(mContext,"장소 필드가 비었습니다.\r\n입력해주세요",Toast.LENGTH_SHORT).show();
                    return;
                }

                SharedPreferences prefs = getSharedPreferences("MelviLix",0);
                int nBaseCount = prefs.getInt("Base Count",0);

                SharedPreferences.Editor editor = prefs.edit();
                // The new entry takes index Base Count, which keeps the keys contiguous from 0.
                editor.putString(String.format("BaseList%d_Name",nBaseCount), strBaseName);
                editor.putString(String.format("BaseList%d_LonDeg",nBaseCount), strBaseLonDeg);
                editor.putString(String.format("BaseList%d_LonMin",nBaseCount), strBaseLonMin);
                editor.putString(String.format("BaseList%d_LatDeg",nBaseCount), strBaseLatDeg);
                editor.putString(String.format("BaseList%d_LatMin",nBaseCount), strBaseLatMin);
                editor.putString(String.format("BaseList%d_Height",nBaseCount), strBaseHeight);

                mBaseList.add(String.format("[%d] %s",nBaseCount,strBaseName));
                mBaseListAdapter.notifyDataSetChanged();

                // The new count goes in the same commit as the entry, so keys and count are
                // written together; commit writes synchronously.
                int nCount = nBaseCount + 1;
                editor.putInt("Base Count",nCount);
                editor.commit();

                mBaseNameEdit.setText("");

                Toast.makeText(mContext,String.format("%s가 리스트에 추가되었습니다.(개수:%d)",strBaseName,nCount),Toast.LENGTH_SHORT).show();
            }
        });

        ((Button)findViewById(R.id.btn_delete_base)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name of the removed entry, kept for the toast.
                String strTemp="";
                if(mBaseList.size() == 0)
                    return;

                SharedPreferences prefs = getSharedPreferences("MelviLix",0);
                SharedPreferences.Editor editor = prefs.edit();
                ArrayList<ArrayList<String>> tmpBaseList = new ArrayList<ArrayList<String>>();
                // Every stored entry except the selected one is copied into tmpBaseList in order;
                // e.g. with 3 entries and selection 1, entries 0 and 2 are kept and become 0 and
                // 1.
                int nBaseCount = prefs.getInt("Base Count",0);
                Log.i("MainActivity",String.format("list count before deleting : %d",nBaseCount));
                for (int i=0;i<nBaseCount;i++) {
                    String strBaseName = prefs.getString(String.format("BaseList%d_Name",i),"");
                    String strRefLonDeg = prefs.getString(String.format("BaseList%d_LonDeg",i),"0");
                    String strRefLonMin = prefs.getString(String.format("BaseList%d_LonMin",i),"0");
                    String strRefLatDeg = prefs.getString(String.format("BaseList%d_LatDeg",i),"0");
                    String strRefLatMin = prefs.getString(String.format("BaseList%d_LatMin",i),"0");
                    String strRefHeight = prefs.getString(String.format("BaseList%d_Height",i),"0");

                    // The selected entry is skipped so it is not rewritten.
                    if(i == mBaseListSel) {
                        strTemp = strBaseName;
                        continue;
                    }
                    ArrayList<String> tmpItem = new ArrayList<String>();
                    tmpItem.add(strBaseName);
                    tmpItem.add(strRefLonDeg);
                    tmpItem.add(strRefLonMin);
                    tmpItem.add(strRefLatDeg);
                    tmpItem.add(strRefLatMin);
                    tmpItem.add(strRefHeight);
                    tmpBaseList.add(tmpItem);
                    Log.i("MainActivity",String.format("[%d] added name : %s",i,strBaseName));
                }
                // Only the list's own keys are removed; the other settings in MelviLix stay. The
                // loop then rewrites the kept entries as indices 0..n-1 along with Base Count, so
                // the keys stay contiguous.
                for (int i=0;i<nBaseCount;i++)
                    for (String key : new String[] {"Name","LonDeg","LonMin","LatDeg","LatMin","Height"})
                        editor.remove(String.format("BaseList%d_%s",i,key));

                mBaseList.clear();
                int nCount = tmpBaseList.size();
                Log.i("MainActivity",String.format("list count after deleted : %d",nCount));
                for(int i=0;i<nCount;i++) {
                    String name = tmpBaseList.get(i).get(0);
                    Log.i("MainActivity",String.format("name : %s",name));
                    editor.putString(String.format("BaseList%d_Name",i), tmpBaseList.get(i).get(0));
                    editor.putString(String.format("BaseList%d_LonDeg",i), tmpBaseList.get(i).get(1));
                    editor.putString(String.format("BaseList%d_LonMin",i), tmpBaseList.get(i).get(2));
                    editor.putString(String.format("BaseList%d_LatDeg",i), tmpBaseList.get(i).get(3));
                    editor.putString(String.format("BaseList%d_LatMin",i), tmpBaseList.get(i).get(4));
                    editor.putString(String.format("BaseList%d_Height",i), tmpBaseList.get(i).get(5));
                    mBaseList.add(String.format("[%d] %s", i, tmpBaseList.get(i).get(0)));
                }
                mBaseListAdapter.notifyDataSetChanged();
                // The old selection may be past the shortened list, so the first entry is next.
                mBaseListSel = 0;

                editor.putInt("Base Count", nCount);
                editor.commit();

                Toast.makeText(mContext,String.format("%s가 리스트에서 삭제되었습니다.(개수:%d)",strTemp,nCount),Toast.LENGTH_SHORT).show();
            }
        });

        mAvgPosCalcBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons and the timer field stay disabled until updateNmea counts the timer
                // down to 0.
                mAvgPosCalcBtn.setEnabled(false);
                mTimerEdit.setEnabled(false);
                mCurPosCalcBtn.setEnabled(false);
                m_bAveraging = true;
                // The timer is a number of GGA sentences, not seconds: updateNmea takes one sample
                // and decrements it per GGA.
                m_nTimer = Integer.parseInt(mTimerEdit.getText().toString());
                m_dAvgLon = 0.0;
                m_dAvgLat = 0.0;
                m_dAvgHgt = 0.0;
                m_nCount = 0;
            }
        });

        mCurPosCalcBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Splits decimal degrees into whole degrees and decimal minutes; e.g. 127.5 gives
                // 127 and 30.000000000. The cast truncates toward zero, so -127.5 gives -127 and
                // -30.000000000.
                int nDeg = (int)m_dCurLon;
                double dMin = (m_dCurLon - nDeg) * 60.0;
                mRefLonDegEdit.setText(String.format("%d",nDeg));
                mRefLonMinEdit.setText(String.format("%.9f",dMin));

                nDeg = (int) m_dCurLat;
                dMin = (m_dCurLat - nDeg) * 60.0;
                mRefLatDegEdit.setText(String.format("%d",nDeg));
                mRefLatMinEdit.setText(String.format("%.9f",dMin));

                // The height is shown as stored, with three decimals.
                mRefHeightEdit.setText(String.format("%.3f",m_dCurHgt));
            }
        });

        ((Button)findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pending steps are cancelled so the handler does not send another request after
                // this screen closes.
                mHandler.removeMessages(MSG_REQ_APPFILE);
                mHandler.removeMessages(MSG_SET_SETTING);
                mHandler.removeMessages(MSG_WAIT);

                mListener.startNtrip(false);

                // Like the back key, this adds back the RTCM outputs that starting NTRIP removed.
                setOutputMessages(true);
                setResult(RESULT_CANCELED,new Intent());
                finish();
            }
        });

        ((Button)findViewById(R.id.btn_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops NTRIP, then MSG_WAIT after one second starts the check that ends with a
                // reference-station write.
                mListener.startNtrip(false);
                mStartNtrip = false;
                mStartNtripBtn.setText(R.string.btn_title_start_ntrip);

                mHandler.sendEmptyMessageDelayed(MSG_WAIT, 1000);
            }
        });

        // The no-argument Handler constructor binds to the looper of the calling thread, here the
        // main thread, so all steps run on the UI thread.
        mHandler = new WorkHandler();
    }

    private boolean bRefStationSettingRequested = false;
    /**
     * Both buffer indexes go back to 0 so the reply is joined from page 0. With bSetForce a new
     * request is queued 3 s later; it repeats until parseTrimblePacket removes it on a
     * reference-station record. The receiver calls this with false when an end-of-data marker
     * arrives while a request is pending, so the request goes out at once and no retry is queued.
     */
    public void queryAppFile(boolean bSetForce) {      // GPS수신기 Application file 파라미터를 읽어줌. 수신기로 부터 Application file 응답 작신
        Toast.makeText(BaseSettingActivity.this,"기준점 설정을 요청합니다.",Toast.LENGTH_SHORT).show();
        mAppBufIndex = 0;
        mAppBufReadIndex = 0;
        m_bDesiredPktHandled = false;
        mListener.requestAppFile();

        if(bSetForce)
            mHandler.sendEmptyMessageDelayed(MSG_REQ_APPFILE, 3000);
    }
    /**
     * 0 when no RTK session is tied to this screen, 1 once the user starts NTRIP here, 2 once
     * MSG_WAIT sees an RTK fix with it at 1. updateNmea puts it back to 0 when NTRIP is off and
     * the fix is no longer RTK.
     */
    private int nRTKByMe = 0;
    /**
     * Writes the reference station from the edit fields. A fractional or non-numeric degree, or
     * non-numeric minutes or height, sends nothing and is shown to the user. An empty pair sends
     * 0.0.
     */
    public void setRefStation() {
        byte[] btPacket = new byte[1024];
        double dLongitude = 0.0, dLatitude = 0.0, dEllipsoidalHeight = 0.0;

        try {
            // Degrees and minutes become radians; e.g. 127 and 30 give 127.5 degrees, which is
            // about 2.22529 rad. The degree part goes through Integer.parseInt, so "127.5" throws
            // and is caught below.
            if(mRefLonDegEdit.length() > 0 && mRefLonMinEdit.length() > 0)
                dLongitude = (Integer.parseInt(mRefLonDegEdit.getText().toString()) + Double.parseDouble(mRefLonMinEdit.getText().toString()) / 60.0) * Math.PI / 180.0;
            if(mRefLatDegEdit.length() > 0 && mRefLatMinEdit.length() > 0)
                dLatitude = (Integer.parseInt(mRefLatDegEdit.getText().toString()) + Double.parseDouble(mRefLatMinEdit.getText().toString()) / 60.0) * Math.PI / 180.0;
            if(mRefHeightEdit.length() > 0)
                dEllipsoidalHeight = Double.parseDouble(mRefHeightEdit.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(BaseSettingActivity.this,"기준점 좌표를 확인해주세요.\n도는 정수로 입력합니다.",Toast.LENGTH_LONG).show();
            return;
        }

        // ByteBuffer writes big-endian by default, the same order byteToDouble reads back.
        byte[] latitude = doubleToByte(dLatitude);      //기준점 위도 데이터
        byte[] longitude = doubleToByte(dLongitude);    //기준점 경도 데이터
        byte[] ellipsoidalHeight = doubleToByte(dEllipsoidalHeight);

        byte[] header = {0x03, 0x00, 0x01, 0x00};
        // Offsets 12, 20 and 28 of this record are overwritten below with latitude, longitude and
        // height, the same offsets REFERENCESTATION reads, so the read-back can be compared with
        // what was sent. The other bytes go out as listed.
        byte[] config = {0x03, 0x59, 0x00, 0x00, 0x43, 0x52, 0x45, 0x46, 0x30, 0x30, 0x30, 0x31, 0x3F, (byte)0xE4, (byte)0xF1, (byte)0xA6,
                        (byte)0xC6, 0x38,(byte) 0xD0, 0x3F, 0x40, 0x01,(byte) 0xA9,(byte) 0xA8, (byte)0xCE, 0x6B,(byte) 0xA5, 0x61,
                        0x40, 0x59, 0x00, 0x00, 0x00, 0x00,0x00, 0x00, 0x00, 0x00,0x01,  0x40, 0x41, 0x43, 0x52, 0x45, 0x46, 0x30, 0x30, 0x30,
                        0x31,
                        0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
                        0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
                        0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20,
                        0x44, 0x41, 0x4E, 0x5D, 0x41, 0x41, 0x20, 0x20,
                        0x20, 0x20, 0x40, 0x00, 0x00};

        System.arraycopy(latitude, 0, config, 12, latitude.length);
        System.arraycopy(longitude, 0, config, 20, longitude.length);
        System.arraycopy(ellipsoidalHeight, 0, config, 28, ellipsoidalHeight.length);

        // The packet is the header followed by the record, and j ends as their total length.
        int i=0,j=0;
        for(i=0;i<header.length;i++)
            btPacket[j++] = header[i];
        for(i=0;i<config.length;i++)
            btPacket[j++] = config[i];

        mListener.setAppFile(btPacket,j);

        // The flag tells parseTrimblePacket to compare the next reference record with the fields
        // instead of overwriting them. The file is re-read after 2 s and the write is repeated
        // after 3 s; a match finishes the activity with RESULT_OK.
        bRefStationSettingRequested = true;
        mHandler.sendEmptyMessageDelayed(MSG_REQ_APPFILE,2000);
        mHandler.sendEmptyMessageDelayed(MSG_SET_SETTING,3000);
    }

    /**
     * Builds the 4-byte header, then one add record (true) or one delete record (false) for each
     * port from MainActivity.rtcm_ports(), with the port number put in byte 3. For example, two
     * ports and true send 4 + 2 * 14 = 32 bytes.
     */
    public void setOutputMessages(boolean bStart) {
        byte[] btPacket = new byte[256];
        byte[] headerPacket = {0x03, 0x00, 0x01, 0x00};
        byte[] messagesDeletePacket = {0x07,0x08,(byte)0xFF,0x02,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};

        byte[] messagesAddPacket = {0x07,0x0c,0x03,0x02,0x01,0x00,0x31,0x00,0x00,0x00,(byte)0xFF,(byte)0xFF,0x3e,0x00};
        int j=0;

        System.arraycopy(headerPacket,0,btPacket,0,headerPacket.length);
        j+=headerPacket.length;

        if(bStart) {
            for (byte p: MainActivity.rtcm_ports()) {
                messagesAddPacket[3] = p;
                System.arraycopy(messagesAddPacket, 0, btPacket, j, messagesAddPacket.length);
                j += messagesAddPacket.length;
            }
        } else {
            for (byte p: MainActivity.rtcm_ports()) {
                messagesDeletePacket[3] = p;
                System.arraycopy(messagesDeletePacket, 0, btPacket, j, messagesDeletePacket.length);
                j += messagesDeletePacket.length;
            }
        }
        mListener.setAppFile(btPacket,j);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the activity is in the foreground; if Bluetooth is
        // already connected the file is read after one second.
        registerReceiver();
        if(mListener.isBtConnected())
            mHandler.sendEmptyMessageDelayed(MSG_REQ_APPFILE,1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Messages already queued on mHandler still run while paused; only broadcasts stop.
        unregisterReceiver();
    }

    @Override
    protected void onDestroy() {

        // Pending steps are cancelled and NTRIP is stopped whichever way the activity ends.
        mHandler.removeMessages(MSG_REQ_APPFILE);
        mHandler.removeMessages(MSG_SET_SETTING);
        mHandler.removeMessages(MSG_WAIT);

        mListener.startNtrip(false);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.i("MainActivity", "BaseSettingActivity.onBackPressed()");
        mHandler.removeMessages(MSG_REQ_APPFILE);
        mHandler.removeMessages(MSG_SET_SETTING);
        mHandler.removeMessages(MSG_WAIT);

        mListener.startNtrip(false);

        setOutputMessages(true);
        setResult(RESULT_CANCELED,new Intent());
        finish();
    }

    private void registerReceiver() {
        // The null check keeps the receiver from being registered twice.
        if (mReceiver != null)
            return;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_MESSAGE);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BROADCAST_MESSAGE)) {
                    String strTemp = intent.getExtras().getString("gps_data_finished");
                    // An end-of-data marker runs the next pending step at once instead of waiting
                    // for its timer; a request pending takes priority over a write pending. Either
                    // way the frame state is reset, and this happens before any binary bytes in
                    // the same intent are framed.
                    if(strTemp != null) {
                        if(mHandler.hasMessages(MSG_REQ_APPFILE)) {
                            mHandler.removeMessages(MSG_REQ_APPFILE);
                            queryAppFile(false);
                            Log.d(TAG,"mReceiver-MSG_REQ_APPFILE");
                        } else if(mHandler.hasMessages(MSG_SET_SETTING)) {
                            mHandler.removeMessages(MSG_SET_SETTING);
                            setRefStation();
                            Log.d(TAG,"mReceiver-MSG_SET_SETTING");
                        }
                        mPktBufIndex = 0;
                        mPktLength = 0;
                    }

                    strTemp = intent.getExtras().getString("gps_string_data");
                    if(strTemp != null && strTemp.length() > 0) {
                        updateNmea(strTemp);
                    }

                    byte[] tmpBuf = intent.getExtras().getByteArray("gps_binary_data");
                    if(tmpBuf != null && tmpBuf.length > 0) {
                        updateTrimblePacket(tmpBuf);
                    }

                    strTemp = intent.getExtras().getString("bt_connection_status");
                    if(strTemp != null && !strTemp.isEmpty()) {
                        // "1" means connected: the file is read after 100 ms. Any other non-empty
                        // value cancels all pending steps.
                        if(strTemp.equalsIgnoreCase("1")) {
                            mHandler.sendEmptyMessageDelayed(MSG_REQ_APPFILE,100);      //블루투스 연결된 후 Application 파일을 읽도록 함
                        } else {
                            mHandler.removeMessages(MSG_REQ_APPFILE);
                            mHandler.removeMessages(MSG_SET_SETTING);
                            mHandler.removeMessages(MSG_WAIT);
                        }
                    }
                }
            }
        };
        registerReceiver(mReceiver,intentFilter);
    }

    /**
     * Calls the Context overload that takes a receiver; mReceiver is cleared so registerReceiver
     * will build a new one.
     */
    private void unregisterReceiver() {
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    public void updateNmea(String strData) {
        mParser.update(strData);

        if(!mStartNtrip && !mParser.getFixQuality().contains("RTK"))        //폰에서의 NTRIP 구동이 아닌 경우는 RTK에 의한 고정해가 아닌 경우는 SW의 RTK 모드구동은 무시함
            nRTKByMe = 0;

        // A longitude or latitude of exactly 0.0 is treated as no fix, and the rest is skipped.
        if(mParser.getLongitude() == 0.0 || mParser.getLatitude() == 0.0)
            return;

        m_dCurLon = mParser.getLongitude();
        m_dCurLat = mParser.getLatitude();
        m_dCurHgt = mParser.getHeight();
        mFixQualityText.setText(String.format("Fix Quality : %s",mParser.getFixQuality()));
        mNtripCountText.setText(String.format("Count : %s", mListener.getNtripCount()));

        // Every sentence updates the current position and labels, but only GGA sentences add an
        // averaging sample, so the average has one sample per GGA.
        if(!strData.contains("GGA"))
            return;

        // Each GGA adds the position to the sums and shows the running mean. E.g. with timer 3 and
        // longitudes 127.50, 127.52 and 127.54: after the third the sum is 382.56, the count is 3
        // and the field shows 127 and 31.200000000. The timer then reaches 0, which ends
        // averaging.
        if(m_bAveraging) {
            m_dAvgLon += m_dCurLon;
            m_dAvgLat += m_dCurLat;
            m_dAvgHgt += m_dCurHgt;
            m_nCount++;
            m_nTimer--;

            int nDeg = 0;
            double dMin = 0.0;

            nDeg = (int) (m_dAvgLon / m_nCount);
            dMin = ((m_dAvgLon / m_nCount) - nDeg) * 60.0;
            mRefLonDegEdit.setText(String.format("%d", nDeg));
            mRefLonMinEdit.setText(String.format("%.9f", dMin));

            nDeg = (int) (m_dAvgLat / m_nCount);
            dMin = ((m_dAvgLat / m_nCount) - nDeg) * 60.0;
            mRefLatDegEdit.setText(String.format("%d", nDeg));
            mRefLatMinEdit.setText(String.format("%.9f", dMin));

            mRefHeightEdit.setText(String.format("%.3f", m_dAvgHgt / m_nCount));
            mTimerEdit.setText(Integer.toString(m_nTimer));
            if (m_nTimer <= 0) {
                mAvgPosCalcBtn.setEnabled(true);
                mTimerEdit.setEnabled(true);
                mCurPosCalcBtn.setEnabled(true);
                m_bAveraging = false;
                // Averaging ends with the timer text reset to 10 and the longitude and latitude
                // sums turned into means.
                mTimerEdit.setText("10");
                m_dAvgLon /= m_nCount;
                m_dAvgLat /= m_nCount;
            }
        }
    }
    
    /**
     * A frame is 0x02, status, packet id, length N, N data bytes, a checksum and 0x03, so 6 + N
     * bytes in all. Bytes outside a frame are dropped one by one until a 0x02 arrives.
     */
    public void updateTrimblePacket(byte[] btBuffer) {
        for(int i=0;i<btBuffer.length;i++) {
            byte byRead = btBuffer[i];
            if(mPktBufIndex == 0) {
                if(byRead == 0x02)
                    mCapture = true;
                else
                    mCapture = false;
            }
            if(mCapture) {
                mPktBuffer[mPktBufIndex] = byRead;
                // mPktLength stays 0 until byte 3 is stored, and the end test needs index 6 or
                // more, so it cannot fire early.
                if(mPktBufIndex == 0x3) {
                    mPktLength = byRead & 0xFF;
                }
                mPktBufIndex++;

                // On the last position (index 6 + N) a 0x03 ends the frame. Any other byte leaves
                // it open, and the next byte takes the index past 5 + N, so the frame is dropped.
                if(mPktBufIndex == 5 + mPktLength + 1) {
                    if(byRead == 0x03) {
                        // The checksum covers status, id, length and data (3 + N bytes from index
                        // 1) and sits at 4 + N, just before the end byte. E.g. with N = 2 the sum
                        // covers bytes 1 to 5 and is compared with byte 6.
                        byte nSum = getChecksum(mPktBuffer, 1, 3 + mPktLength);
                        if(nSum == mPktBuffer[mPktBufIndex - 2])
                            parseTrimblePacket();
                        else
                            Log.i("MainActivity","[Recv Pkt] checksum is error");
                        mCapture = false;
                        mPktBufIndex = 0;
                        mPktLength = 0;
                    }
                } else if(mPktBufIndex > 5 + mPktLength) {
                    mPktBufIndex = 0;
                    mPktLength = 0;
                }
            } else {
                mPktBufIndex = 0;
                mPktLength = 0;
            }
        }
    }
    
    /**
     * Application-file frames carry the page number at byte 5 and the last page at byte 6, with
     * data from byte 7. A frame with any other packet id is ignored.
     */
    public void parseTrimblePacket() {
        byte nStatus = mPktBuffer[1];
        byte nPacketID = mPktBuffer[2];
        byte nLength = mPktBuffer[3];

        if(nPacketID == MainActivity.PKT_APPFILE) {
            REFERENCESTATION refStation = null;
            mCurPageIndex = mPktBuffer[5];
            mMaxPageIndex = mPktBuffer[6];

            // the first page has 4 more leading bytes before the application data
            int nStart;
            int nCopyLength;
            if(mCurPageIndex == 0) {
                mAppBufIndex = 0;
                nStart = 11;
                // The three bytes from 4 to 6 are not file data. E.g. with N = 100, page 0 copies
                // 93 bytes from index 11 and later pages copy 97 bytes from index 7, both ending
                // at byte 103.
                nCopyLength = (nLength & 0xFF) - 3 - 4;
            } else {
                nCopyLength = (nLength & 0xFF) - 3;
                nStart = 7;
            }

            for(int i=0;i<nCopyLength;i++) {
                try {
                    mAppBuffer[mAppBufIndex++] = mPktBuffer[nStart+i];
                } catch (Exception e) {
                    Log.d(TAG," mAppBuffer["+(mAppBufIndex -1)+"] = mPktBuffer["+(nStart+i)+"]; "+e.toString());
                    break;
                }
            }

            // Each record is a type byte, a length byte and that many bytes. The loop stops when a
            // record's last byte (read + length + 1) is not yet in the buffer, and leaves the read
            // index there for the next page.
            while(mAppBufReadIndex < mAppBufIndex - 1) {
                int nRecordType = mAppBuffer[mAppBufReadIndex];
                int nRecordLength = mAppBuffer[mAppBufReadIndex + 1];

                if(mAppBufReadIndex >= (mAppBufIndex - 1) - nRecordLength)
                    break;

                if(nRecordType == 0x03) {
                    refStation = new REFERENCESTATION(mAppBuffer,mAppBufReadIndex);
                    // Fields are only overwritten when no write is waiting for confirmation, and
                    // finding the record stops the read retries.
                    if(!bRefStationSettingRequested) {
                        mRefLonDegEdit.setText(String.format("%d", refStation.ref_lon_deg));
                        mRefLonMinEdit.setText(String.format("%.9f", refStation.ref_lon_min));
                        mRefLatDegEdit.setText(String.format("%d", refStation.ref_lat_deg));
                        mRefLatMinEdit.setText(String.format("%.9f", refStation.ref_lat_min));
                        mRefHeightEdit.setText(String.format("%.3f", refStation.reference_altitude));
                        mHandler.removeMessages(MSG_REQ_APPFILE);
                        m_bDesiredPktHandled = true;
                    }
                } else if(nRecordType == 0x07) {
                    String strTemp = "[Recv Pkt] ";
                    for(int k=0;k<nRecordLength;k++) {
                        strTemp += String.format("%02X ",mAppBuffer[mAppBufReadIndex + k]);
                    }
                    Log.i("OUTMSG", strTemp);

                    OUTPUTMESSAGE msg = new OUTPUTMESSAGE(mAppBuffer, mAppBufReadIndex);
                    // Output-message records of types 0 to 0x2f, except 0x03, go to the ComLayout
                    // of their port when the port is 0 to 3; type 0x03 records pass their port to
                    // MainActivity.add_rtcm_ports.
                    if( (msg.output_message_type >= 0 && msg.output_message_type <= 0x2f &&
                            msg.output_message_type != 0x03) && msg.port_index < mComLayout.length ) {
                        mComLayout[msg.port_index].setOutputMessage(msg);
                    }
                    else if(msg.output_message_type == 0x03) {
                        MainActivity.add_rtcm_ports(msg.port_index);
                    }
                }

                mAppBufReadIndex += (nRecordLength & 0xFF) + 2;
            }

            // Confirmation after a write: degrees are compared as integers and minutes as the same
            // %.9f text the fields use, so differences past nine decimals do not count. Height is
            // compared as an exact double. The flag is cleared first, so a failed parse or a
            // mismatch gives no second comparison.
            if((bRefStationSettingRequested) && (refStation != null)) {
                bRefStationSettingRequested = false;

                try{
                    int nLon_deg = Integer.parseInt(mRefLonDegEdit.getText().toString());
                    String strLon_min = String.format("%.9f", refStation.ref_lon_min);
                    int nLat_deg = Integer.parseInt(mRefLatDegEdit.getText().toString());
                    String strLat_min = String.format("%.9f", refStation.ref_lat_min);
                    double dHeight = Double.parseDouble(mRefHeightEdit.getText().toString());

                    if( (nLon_deg == refStation.ref_lon_deg) && strLon_min.equals(mRefLonMinEdit.getText().toString()) &&
                            (nLat_deg == refStation.ref_lat_deg) && strLat_min.equals(mRefLatMinEdit.getText().toString()) &&
                            (dHeight == refStation.reference_altitude) ) {
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Byte sum that wraps modulo 256; e.g. 0x80 + 0x90 = 0x110 gives 0x10.
     */
    public byte getChecksum(byte[] btArray, int nStartIndex, int nLength){
        byte nSum = 0;
        while(nLength-- > 0)
            nSum += btArray[nStartIndex++];
        return nSum;
    }
    
    /**
     * Reads two bytes little-endian; e.g. 0x34, 0x12 gives 0x1234.
     */
    public short byteToShort(byte[] bytes, int nIndex) {
        short offset = 0;
        for(int i = 0;i<2;i++) {
            offset |= (bytes[nIndex + i] & 0xFF) << (i * 8);
        }
        return offset;
    }

    /**
     * Reads eight bytes big-endian, ByteBuffer's default order, matching doubleToByte.
     */
    public double byteToDouble(byte[] bytes, int nIndex) {
        byte[] inputBuffer = new byte[8];

        System.arraycopy(bytes,nIndex,inputBuffer,0,8);
        return ByteBuffer.wrap(inputBuffer).getDouble();
    }

    public byte[] doubleToByte(double input) {
        byte[] outputBuffer = new byte[8];

        ByteBuffer.wrap(outputBuffer).putDouble(input);
        return  outputBuffer;
    }

    /**
     * Four slots, one per port index, filled in onCreate; parseTrimblePacket checks port_index
     * against this length.
     */
    public ComLayout[] mComLayout = {null, null, null, null};

    class WorkHandler extends Handler {
        public WorkHandler() {}

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQ_APPFILE:
                    queryAppFile(true);
                    Log.d(TAG,"WorkHandler-MSG_REQ_APPFILE");
                    break;
                case MSG_SET_SETTING:
                    setRefStation();
                    Log.d(TAG,"WorkHandler-MSG_SET_SETTING");
                    break;
                case MSG_WAIT:
                    Toast.makeText(BaseSettingActivity.this,"잠시만 기다려주세요.",Toast.LENGTH_SHORT).show();
                    // With NTRIP started here and an RTK fix, nRTKByMe goes from 1 to 2 and the
                    // wait repeats every 2 s while the fix stays RTK. Once updateNmea sees NTRIP
                    // off and no RTK fix it resets nRTKByMe to 0, and the next check queues the
                    // write. An RTK fix not tied to this screen, or no RTK fix, queues the write
                    // after 2 s straight away.
                    if(mParser.getFixQuality().contains("RTK")) {
                        if(nRTKByMe == 1)                   //RTK1
                            nRTKByMe++;
                        if(nRTKByMe == 2)                   //RTK2
                            mHandler.sendEmptyMessageDelayed(MSG_WAIT,2000);
                        else
                            mHandler.sendEmptyMessageDelayed(MSG_SET_SETTING,2000);
                    } else
                        mHandler.sendEmptyMessageDelayed(MSG_SET_SETTING,2000);
                    break;
            }
        }
    }

    /**
     * Reads a reference-station record at nIndex: type, length, flag, node index, an 8-byte name,
     * then latitude, longitude and altitude as big-endian doubles at +12, +20 and +28.
     */
    public class REFERENCESTATION {

        byte record_type;
        byte record_length;
        byte flag;
        byte node_index;
        byte[] station_name = new byte[8];
        double reference_latitude;
        double reference_longitude;
        double reference_altitude;

        int ref_lon_deg;
        double ref_lon_min;
        int ref_lat_deg;
        double ref_lat_min;

        public REFERENCESTATION(byte[] btBuf, int nIndex) {
            record_type = btBuf[nIndex];
            record_length = btBuf[nIndex + 1];
            flag = btBuf[nIndex + 2];
            node_index = btBuf[nIndex + 3];
            System.arraycopy(btBuf, nIndex+4,station_name,0,8);
            reference_latitude = byteToDouble(btBuf, nIndex+12);
            reference_longitude = byteToDouble(btBuf, nIndex+20);
            reference_altitude = byteToDouble(btBuf, nIndex+28);
            // Latitude and longitude arrive in radians and become degrees; altitude is kept as
            // read.
            reference_latitude = reference_latitude * 180.0 / Math.PI;
            reference_longitude = reference_longitude * 180.0 / Math.PI;

            // Whole degrees truncate toward zero and the remainder becomes minutes; e.g.
            // 0.6544984695 rad is 37.5 degrees, giving 37 and 30.0.
            ref_lat_deg = (int)reference_latitude;
            ref_lon_deg = (int)reference_longitude;
            ref_lat_min = (reference_latitude - ref_lat_deg) * 60.0;
            ref_lon_min = (reference_longitude - ref_lon_deg) * 60.0;
            Log.d("MainActivity", String.format("lat:%f(%d,%f), lon:%f(%d,%f)",reference_latitude,ref_lat_deg,ref_lat_min,reference_longitude,ref_lon_deg,ref_lon_min));
        }
    }
}
