/*
 * Shows and edits which NMEA and RTCM outputs each of four receiver ports sends, and stores two
 * height values. While the screen is resumed, a broadcast receiver passes raw bytes from the
 * connection to updateTrimblePacket, which frames packets and hands each complete one to
 * parseTrimblePacket. Application-file pages are collected in mAppBuffer and decoded into per-port
 * summary text and ComLayout state. WorkHandler drives the exchange: MSG_GET_APPFILE repeats the
 * settings request every three seconds until a finished broadcast or an application-file packet
 * stops it, and MSG_SET_APPFILE sends the edited outputs and closes the screen. All requests and
 * writes go through mListener.
 */
package melvilix.ascenkorea.com;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import androidx.fragment.app.FragmentTransaction;

import java.nio.ByteBuffer;

public class NmeaSettingActivity extends AppCompatActivity implements SlidingTabsBasicFragment.OnUserMessage{
    public static final String TAG = "Nmea.Set.Activity";

    public static Context mContext = null;
    /**
     * Callbacks the screen needs from its host; mListener is cast from MainActivity.mContext in
     * onCreate, so that object must implement this interface or the cast throws
     * ClassCastException.
     */
    public interface OnUserMessage {
        void requestAppFile();
        void setAppFile(byte[] values, int value_length);

        void setRfModemMode(byte value);
        void updateAntIntHgt();
        void requestRfModemSetting();
        void setRfModemSetting(byte[] values);
        boolean isBtConnected();
    }
    public OnUserMessage mListener;

    /*
    * Layout - Sliding Tab
    * */
    public SlidingTabsBasicFragment mSlidingTab;
    /**
     * One layout per port, in list order COM, BT, SUB, OUT; the index equals port_index in decoded
     * output records and the index into mComNmea.
     */
    public ComLayout[] mComLayout = { null, null, null, null };

    /**
     * Action the receiver filters on; extras "gps_data_finished" and "gps_binary_data" are read
     * from these broadcasts.
     */
    public String BROADCAST_MESSAGE = "melvilix.ascenkorea.com.nmea";
    public BroadcastReceiver mReceiver = null;

    public NMEAParser mParser = new NMEAParser(null);

    /**
     * Framing state for updateTrimblePacket: bytes of the packet being assembled, the next write
     * position, whether a 0x02 start byte began this packet, and the length byte read at position
     * 3.
     */
    public byte[] mPktBuffer = new byte[8192];
    public int mPktBufIndex = 0;
    public boolean mCapture = false;
    public int mPktLength = 0;
    /**
     * Payload of application-file pages joined end to end; mAppBufIndex is the write end and
     * mAppBufReadIndex the first byte not yet parsed as a record, and both are reset by
     * queryAppFile.
     */
    public byte[] mAppBuffer = new byte[3 * 8192];
    public int mAppBufIndex = 0;
    public int mAppBufReadIndex = 0;
    public byte mMaxPageIndex;
    public byte mCurPageIndex;
    public int mCurTab = 0;
    public ArrayAdapter<String> mNmeaListAdapter;
    public ListView mNmeaListView;
    public String[] mNmeaStrList = null;
    /**
     * Per-port summary lines shown in the list; queryAppFile resets the prefixes and
     * parseTrimblePacket appends message names.
     */
    public String[] mComNmea = { "", "", "", "" };
    /**
     * Payload byte of the last 0x0A record, or -1 before any has been parsed.
     */
    public int mOperation = -1;

    public WorkHandler mHandler;
    public final int MSG_GET_APPFILE = 100;
    public final int MSG_SET_APPFILE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nmea_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().hide();
        mContext = this;
        // Requires MainActivity to have set its static mContext before this screen opens.
        mListener = (OnUserMessage) MainActivity.mContext;
        /*
        * NMEA
        * */
        for( int i = 0; i < mComNmea.length; i++ ) {
            mComLayout[i] = new ComLayout(this, i);
        }


        mNmeaListView = (ListView) findViewById(R.id.nmea_list);
        mNmeaListAdapter =
                new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1);
        mNmeaListView.setAdapter(mNmeaListAdapter);

        mNmeaStrList = getResources().getStringArray(R.array.nmea);

        // Placeholder rows until the first application file is parsed; row positions match
        // mComLayout indexes.
        mNmeaListAdapter.clear();
        mNmeaListAdapter.add( "[COM] : -");
        mNmeaListAdapter.add( "[BT] : -");
        mNmeaListAdapter.add( "[SUB] : -");
        mNmeaListAdapter.add( "[OUT] : -");
        mNmeaListAdapter.notifyDataSetChanged();

        mNmeaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A row's position selects the tab with the same index, so rows and tabs must stay
                // in the same order.
                mSlidingTab.selectTabIndex(position);
            }
        });
        for( int i = 0; i < mNmeaListView.getChildCount(); i++ ) {
            TextView textView = (TextView)mNmeaListView.getChildAt(i);
            textView.setTextColor(Color.LTGRAY);
        }

        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mSlidingTab = new SlidingTabsBasicFragment();
            mSlidingTab.init(mComLayout[0],mComLayout[1],mComLayout[2],mComLayout[3]);
            ft.replace(R.id.content_fragment, mSlidingTab);
            ft.commit();
        }
        else {
            // A recreated activity gets the restored fragment, which needs this activity's tabs.
            mSlidingTab = (SlidingTabsBasicFragment) getSupportFragmentManager().findFragmentById(R.id.content_fragment);
            mSlidingTab.init(mComLayout[0],mComLayout[1],mComLayout[2],mComLayout[3]);
        }
        Button btn_back = (Button) this.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the queued request so the handler does not ask the device again after the
                // screen closes.
                mHandler.removeMessages(MSG_GET_APPFILE);
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
            }
        });
        Button btn_next = (Button)this.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Queued before the heights are stored; the send then runs after one second, or
                // earlier when a finished broadcast arrives while no query is pending.
                mHandler.sendEmptyMessageDelayed(MSG_SET_APPFILE, 1000L);

                int anthgt, inthgt;
                // Empty text counts as zero and is written back so "0" is what gets stored; text
                // that is not a whole number makes Integer.parseInt throw NumberFormatException.
                if( mAntHgt.getText().toString() == null || mAntHgt.getText().toString().isEmpty() ) {
                    anthgt = 0;
                    mAntHgt.setText("0");
                }
                else {
                    anthgt = Integer.parseInt(mAntHgt.getText().toString());

                }
                if( mIntHgt.getText().toString() == null || mIntHgt.getText().toString().isEmpty() ) {
                    inthgt = 0;
                    mIntHgt.setText("0");
                }
                else {
                    inthgt = Integer.parseInt(mIntHgt.getText().toString());

                }
                // The second value is divided by ten and the sum by a hundred: 150 and 25 give
                // (150 + 2.5) / 100 = 1.525.
                mAntIntHgt =
                        (anthgt + inthgt / 10.0f) / (100.0f);

                // The raw field text is stored, not the computed value, and onCreate reads it back
                // into the fields.
                SharedPreferences pref = (NmeaSettingActivity.this)
                        .getSharedPreferences("MelviLix", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString( "Ant.Height", mAntHgt.getText().toString() );
                editor.putString( "Int.Height", mIntHgt.getText().toString() );
                editor.commit();
                mListener.updateAntIntHgt();
            }
        });

        mAntHgt = (EditText)this.findViewById(R.id.etAntHeight);
        mIntHgt = (EditText)this.findViewById(R.id.etInternalHeight);

        SharedPreferences pref = (NmeaSettingActivity.this)
                .getSharedPreferences("MelviLix", Activity.MODE_PRIVATE);
        String str_value = pref.getString("Ant.Height", "0");
        mAntHgt.setText(str_value);
        str_value = pref.getString("Int.Height", "0");
        mIntHgt.setText(str_value);

        // Created last in onCreate; the button handlers and onResume that use it can only run
        // after onCreate returns.
        mHandler = new WorkHandler();
    }

    /*
    * NMEA Message
    * */
    public void setNmeaMessage() {
        // Builds the outgoing application file: a fixed four-byte header followed by each port's
        // output bytes, in port order. The 1024-byte buffer must hold the whole result, or
        // System.arraycopy throws IndexOutOfBoundsException.
        byte[] msg_header = { 0x03, 0x00, 0x01, 0x00 };
        byte[] app_file = new byte[1024];

        System.arraycopy(msg_header, 0, app_file, 0, msg_header.length);
        int index = msg_header.length;

        for( int cnt = 0; cnt < mComLayout.length; cnt++ ) {
            byte[] nmea_msg = mComLayout[cnt].getOutputMessage();
            // Ports with no output bytes add nothing to the file.
            if( nmea_msg.length > 0 ) {
                System.arraycopy(nmea_msg, 0, app_file, index, nmea_msg.length );
                index += nmea_msg.length;
                String str_value = "[COM" + String.valueOf(cnt + 1) + "] ";
                for( int i = 0; i < nmea_msg.length; i++ ) {
                    str_value += String.format("%02X ", nmea_msg[i]);
                }
                Log.i( TAG, str_value );
            }
        }
        // index starts at the header length of 4, so this branch is always taken.
        if( index > 0 ) {
            mListener.setAppFile(app_file, index);
        }
    }

    public void queryAppFile(boolean onRepeat) {
        // Removing any queued request first keeps only one request scheduled at a time.
        mHandler.removeMessages(MSG_GET_APPFILE);
        mListener.requestAppFile();

        Toast.makeText(NmeaSettingActivity.this, "NMEA 설정을 요청합니다.",Toast.LENGTH_SHORT).show();

        // Summaries restart from bare prefixes so that the reply's names are appended to empty
        // lines.
        mComNmea[0] = "[COM] : ";
        mComNmea[1] = "[BT] : ";
        mComNmea[2] = "[SUB] : ";
        mComNmea[3] = "[OUT] : ";

        for( int cnt = 0; cnt < mComLayout.length; cnt++ ) {
            mComLayout[cnt].clear();
        }


        // A fresh read starts both buffer positions at zero, so pages from an earlier reply are
        // not reparsed.
        mAppBufIndex = 0;
        mAppBufReadIndex = 0;

        // With onRepeat the request is retried every three seconds until a reply or a finished
        // broadcast removes the message.
        if( onRepeat )
            mHandler.sendEmptyMessageDelayed(MSG_GET_APPFILE, 3000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver();
        // Settings are requested only when the connection reports itself connected, one second
        // after resuming.
        if( mListener.isBtConnected() )
            mHandler.sendEmptyMessageDelayed(MSG_GET_APPFILE, 1000L);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Broadcasts are received only while the screen is in the foreground.
        unregisterReceiver();
    }

    @Override
    protected void onDestroy() {
        // A recreated screen asks again from its own onResume; this one stops asking.
        mHandler.removeMessages(MSG_GET_APPFILE);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.i( "Nmea.Set.Activity", "NmeaSettingActivity.onBackPressed()" );
        mHandler.removeMessages(MSG_GET_APPFILE);
        // Back returns RESULT_OK but sends nothing, unlike setOutputMessages.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * Sends the edited outputs, stops querying and closes the screen with the given result.
     */
    public void setOutputMessages( boolean onOk ) {
        setNmeaMessage();
        mHandler.removeMessages(MSG_GET_APPFILE);
        if( onOk ) {
            setResult(Activity.RESULT_OK, new Intent());
        }
        else {
            setResult(Activity.RESULT_CANCELED, new Intent());
        }
        finish();
    }

    private void registerReceiver() {
        // Guard against registering a second receiver when onResume runs again without an onPause
        // in between.
        if( mReceiver != null )
            return;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_MESSAGE);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if( intent.getAction().equals(BROADCAST_MESSAGE) ) {

                    // An end-of-data broadcast completes whichever step is queued: a pending query
                    // is replaced by one non-repeating request, otherwise a pending send runs at
                    // once.
                    if( intent.getExtras().getString("gps_data_finished") != null ) {
                        if( mHandler.hasMessages(MSG_GET_APPFILE) ) {
                            mHandler.removeMessages(MSG_GET_APPFILE);
                            queryAppFile(false);
                        }
                        else if( mHandler.hasMessages(MSG_SET_APPFILE) ) { /* SET APP FILE. */
                            mHandler.removeMessages(MSG_SET_APPFILE);
                            setOutputMessages(true);
                        }

                        // Any half-assembled packet is discarded so the next data starts a new
                        // frame.
                        mPktBufIndex = 0;
                        mPktLength = 0;
                    }

                    byte[] btBuf = intent.getExtras().getByteArray("gps_binary_data");
                    if( btBuf != null && btBuf.length > 0 )
                        updateTrimblePacket(btBuf);
                }
            }
        };

        registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        if( mReceiver != null ) {
            unregisterReceiver(mReceiver);
        }
        // Cleared so the next registerReceiver call registers again.
        mReceiver = null;
    }

    private EditText mAntHgt = null, mIntHgt = null;
    private float mAntIntHgt = 0;

    @Override
    public void onPageSelected(int index) {
        mCurTab = index;
    }

    /**
     * Runs on the looper of the thread that created it in onCreate; both messages are queued with
     * delays and cancelled by the receiver or by the screen closing.
     */
    class WorkHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch( msg.what ) {
                case MSG_GET_APPFILE:
                    queryAppFile(true);
                    break;
                case MSG_SET_APPFILE:
                    setOutputMessages(true);
                    break;
            }
        }
    }

    /**
     * Listener with an empty body; it is not attached to a view in this class.
     */
    public AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long l_position) {
        }
    };

    /**
     * Frames packets of the form 0x02, status, ID, length, data, checksum, 0x03 from a byte stream
     * that may split or join packets. State is kept across calls, so a packet can span several
     * broadcasts.
     */
    public void updateTrimblePacket( byte[] btBuf ) {
        String str_temp = "";
        for( int i = 0; i < btBuf.length; i++ ) {
            byte value = btBuf[i];
            str_temp += String.format("%02X ", value);
            // Only 0x02 at position 0 starts capture; any other byte there is dropped.
            if (mPktBufIndex == 0) {
                //BEGIN PACKET MARKER
                if (value == 0x02) {
                    mCapture = true;
                }
                else
                    mCapture = false;
            }

            if (mCapture) {
                mPktBuffer[mPktBufIndex] = value;

                if (mPktBufIndex == 3) {
                    //THE NEXT BYTE IS THE PACKET LENGTH
                    mPktLength = value & 0x00FF;
                }

                mPktBufIndex++;

                // A packet with length byte 3 is complete at 6 + 3 = 9 bytes: start at 0, data at
                // 4 to 6, checksum at 7, end byte at 8.
                if(mPktBufIndex == 6 + mPktLength) // packet received fully
                {
                    if(value == 0x03) { // 2 0 ID LEN PL CS 3 ...
                        // The checksum covers status, ID, length and data, which is mPktLength + 3
                        // bytes starting at position 1.
                        int verify = getChecksum(mPktBuffer, 1, mPktLength + 3);
                        if( verify == mPktBuffer[mPktBufIndex - 2] ) {
                            parseTrimblePacket();
                        }
                        else {
                            Log.i( TAG, "[Recv Pkt] checksum is error" );
                        }
                        mCapture = false;
                        mPktBufIndex = 0;
                        mPktLength = 0;
                    }
                }
                else if (mPktBufIndex > 5 + mPktLength) {
                    mPktBufIndex = 0;
                    mPktLength = 0;
                }
            }
            else {
                mPktBufIndex = 0;
                mPktLength = 0;
            }
        }
        Log.i( "[Recv Raw] ", str_temp );
    }
    /**
     * Decodes application-file packets only; packets with other IDs are just logged. Page data is
     * added to mAppBuffer and complete [type, length, payload] records are parsed as they arrive.
     */
    public void parseTrimblePacket() {
        String[] idName = {
                "", "", "", "", "", "", "GGA", "GGK",
                "ZDA", "", "", "", "VTG", "GST", "PJK", "PJT",
                "VGK", "VHD", "GSV", "", "", "", "", "",
                "", "", "", "", "", "AVR", "", "HDT", "ROT",
                "", "", "", "", "", "GSA", "", "RMC",
                "BPQ", "", "", "GLL", "GRS", "", ""
        };
        String[] freqName = {
                "Off", "1Hz", "2Hz", "5Hz", "10Hz", "20Hz", "50Hz", "2초마다",
                "5초마다", "10초마다", "15초마다", "30초마다", "60초마다", "5분마다", "10분마다"
        };
        // Maps a frequency code to a label position: code 3 gives freqIndex[3] = 1, the label
        // "1Hz".
        int[] freqIndex = {
                0, 4, 3, 1, 7, 8 , 9, 11, 12, 13,
                14, 2, 10, 5, 6
        };

        byte status = mPktBuffer[1];
        byte MID = mPktBuffer[2];
        byte length = mPktBuffer[3];

        Log.i( TAG, String.format("[Recv Pkt] type:%02X, length:%02X", MID, length) );
        // application file packet
        if( MID == MainActivity.PKT_APPFILE ) {
            // Payload positions 5 and 6 hold the page number and the last page number.
            mCurPageIndex = mPktBuffer[5];
            mMaxPageIndex = mPktBuffer[6];

            int offset = 7;
            // The length byte counts three header bytes before the data at offset 7: length 20
            // gives 17 data bytes.
            int data_length = (mPktBuffer[3] & 0xFF) - 3;

            // Page 0 carries four more header bytes and restarts the write position: length 20
            // gives 13 data bytes from offset 11.
            if( mCurPageIndex == 0 ) {
                offset += 4;
                data_length -= 4;
                mAppBufIndex = 0;
            }

            if( data_length > 0 ) {
                for( int i = 0; i < data_length; i++ ) {
                    try {
                        mAppBuffer[mAppBufIndex++] = mPktBuffer[offset + i];
                    }
                    catch (Exception e) {
                        Log.d( TAG, " mAppBuffer[" + (mAppBufIndex - 1) + "] = mPktBuffer[" + (offset + i) + "]; " + e.toString() );
                        break;
                    }
                }
            }

            Log.d( TAG, String.format("cur-index:%d, max-index:%d", mCurPageIndex, mMaxPageIndex) );
            // Needs at least the type and length bytes of the next record.
            while( mAppBufReadIndex < mAppBufIndex - 1 ) {
                byte item = mAppBuffer[mAppBufReadIndex];
                byte item_length = mAppBuffer[mAppBufReadIndex + 1];

                // A record whose payload has not fully arrived stays unread until a later page
                // extends the buffer.
                if( mAppBufReadIndex >= mAppBufIndex - item_length - 1 )
                    break;

                if( item == 0x07 ) { /* Out Message 정보. */
                    OUTPUTMESSAGE outmsg = new OUTPUTMESSAGE(mAppBuffer, mAppBufReadIndex);
                    if( outmsg.output_message_type >= 0x00 && outmsg.output_message_type <= 0x2F ) {

                        // type 3: RTCM output
                        if( outmsg.output_message_type == 3 ) {
                            if( outmsg.port_index < mComNmea.length ) {
                                mComNmea[outmsg.port_index] += "RTCM, ";
                            }
                        }
                        else {
                            String nmea_msg = "UnK";
                            String hz_msg = "UnK";

                            // Types without a name give an empty string and add no summary text,
                            // but the ComLayout still gets the record.
                            if( outmsg.output_message_type < idName.length ) {
                                nmea_msg = idName[outmsg.output_message_type];
                            }
                            if( outmsg.frequency < freqName.length ) {
                                hz_msg = freqName[freqIndex[outmsg.frequency]];
                            }

                            if (nmea_msg.length() > 0) {
                                if( outmsg.port_index < mComNmea.length ) {
                                    mComNmea[outmsg.port_index] += String.format("%s(%s), ", nmea_msg, hz_msg);
                                }
                            }
                        }
                    }

                    // The layout receives the record for every port index below 4, including types
                    // outside the range checked above.
                    if( outmsg.port_index < mComNmea.length ) {
                        mComLayout[outmsg.port_index].setOutputMessage(outmsg);
                    }
                }
                else if( item == 0x0A ) { /* BT Operation 정보. */
                    // The first payload byte of the record is kept.
                    mOperation = mAppBuffer[mAppBufReadIndex + 2];
                }
                // Skips the two-byte record header plus its unsigned length: a record of length 9
                // moves the read position by 11.
                mAppBufReadIndex += (item_length & 0xFF) + 2;
            }

            // Rebuilds the list from the summaries after every application-file page.
            mNmeaListAdapter.clear();
            for( int cnt = 0; cnt < mComNmea.length; cnt++ ) {
                mNmeaListAdapter.add(mComNmea[cnt]);
            }
            mNmeaListAdapter.notifyDataSetChanged();

            // Any application-file packet stops the repeating request.
            mHandler.removeMessages(MSG_GET_APPFILE);
        }
    }

    /**
     * Adds the bytes with wraparound modulo 256, which is what the comparison against the received
     * checksum byte expects: 0xF0 + 0x20 gives 0x10.
     */
    public byte getChecksum(byte[] buffer, int index, int length) {
        byte sum = 0;
        while( length-- > 0 ) {
            sum += buffer[index++];
        }
        return sum;
    }

    /**
     * Reads two bytes little-endian: bytes 0x34, 0x12 give 0x1234.
     */
    public short byteToShort(byte[] bytes, int index) {
        long value = 0;
        for( int cnt= 0; cnt < 2; cnt++ ) {
            value |= ((long)(bytes[index + cnt] & 0xFF)) << (8 * cnt);
        }
        return (short)value;
    }
    /**
     * Reads eight bytes from index in big-endian order, the ByteBuffer default.
     */
    public double byteToDouble(byte[] bytes, int index) {
        byte[] save = new byte[8];
        System.arraycopy(bytes, index, save, 0, 8);
        ByteBuffer buffer = ByteBuffer.wrap(save);
        return buffer.getDouble();
    }
    /**
     * Produces the same big-endian layout that byteToDouble reads.
     */
    public byte[] doubleToByte(double value) {
        byte[] bytes = new byte[8];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.putDouble(value);
        return buffer.array();
    }
}
