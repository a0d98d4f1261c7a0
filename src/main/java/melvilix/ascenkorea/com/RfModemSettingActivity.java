/*
 * Lets the user read and change an RF modem's power state and its transmit and receive frequencies
 * over a Bluetooth link that MainActivity owns, reached through the OnUserMessage listener. While
 * the screen is resumed and connected, a WorkHandler loop keeps asking for the current settings.
 * The reply arrives as framed binary chunks in a broadcast; updateTrimblePacket reassembles them
 * and parseTrimblePacket checks and decodes a type 0xFA packet into the radio buttons and
 * frequency spinners. The spinners and edit boxes mirror each other through the shared
 * mEditChanged flag. Next schedules a write of the chosen values in the 154-byte mRfModemBuf
 * layout, and Back, the back key and pause return the modem to data mode.
 */
package melvilix.ascenkorea.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RfModemSettingActivity extends AppCompatActivity {

    public Context     mContext = null;

    public WorkHandler     mHandler;

    public Spinner     mTxFreqSpinner;
    public Spinner     mRxFreqSpinner;

    public EditText    mTxFreqEdit;
    public EditText    mRxFreqEdit;

    public RadioButton     mRfModemOffBtn;
    public RadioButton     mRfModemOnBtn;

    /**
     * Action the receiver filters on; one action carries binary chunks, an end-of-data marker and
     * the Bluetooth connection status as different extras.
     */
    public String      BROADCAST_MESSAGE = "melvilix.ascenkorea.com.nmea";
    public BroadcastReceiver mReceiver = null;

    public byte[]            mPktBuffer = new byte[16 * 1024];    // 패킷 버퍼
    public int               mPktBufIndex = 0;                    // 패킷 버퍼 인덱스
    /**
     * True while incoming bytes belong to a packet that began with STX 0x02; mPktLength holds the
     * packet's length byte and stays 0 until index 3 has been read.
     */
    public boolean           mCapture = false;
    public int               mPktLength = 0;

    public ArrayAdapter<String>    mTxFreqAdapter = null;
    public ArrayAdapter<String>    mRxFreqAdapter = null;

    /**
     * Spinner positions that updateRfSetting turns back into frequency text; position 0 is
     * 410.00000 MHz and each step adds 0.0125 MHz, so position 8 is 410.10000 MHz.
     */
    public int         mTxFreqSel = 0;
    public int         mRxFreqSel = 0;

    /**
     * Settings block: bytes 0-29 hold the zero-padded transmit frequency text, 30-59 the receive
     * text and 150-153 the power state as a big-endian int; bytes 60-149 keep whatever the last
     * 0xFA reply held.
     */
    public byte[]      mRfModemBuf = new byte[154];
    /**
     * Set by an edit-box watcher just before it moves a spinner, so that spinner's listener does
     * not overwrite the typed text; the listener clears it afterwards.
     */
    public boolean     mEditChanged = false;

    public final int   MSG_REQ_SETTING = 102;
    public final int   MSG_SET_SETTING = 103;

    public OnUserMessage mListener;

    public interface OnUserMessage {
        public boolean isBtConnected();
        public void setRfModemMode(byte nMode);                 // 1 : RF 모뎀 설정 모드, 0 : 데이터 모드
        public void requestRfModemSetting();                    // 수신기 무선모뎀 설정 보고 요청
        public void setAppFile(byte[] btBuf, int nCount);
        public void setRfModemSetting(byte[] header);           // 수신기 무선모뎀 설정 변경
    }

    /**
     * Runs on the looper of the thread that creates it in onCreate. MSG_REQ_SETTING starts one
     * request round, and MSG_SET_SETTING writes the settings and then closes the screen with
     * RESULT_OK.
     */
    class WorkHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_REQ_SETTING:
                    queryRfSetting();
                    break;
                case MSG_SET_SETTING:
                    // The receiver may already have written the settings when an end-of-data
                    // marker arrived while this message was pending, so the flag keeps the write
                    // to one per resume.
                    if(!bRfSettingUpdated) {
                        updateRfSetting();
                        bRfSettingUpdated = true;
                    }
                    setResult(RESULT_OK, new Intent());
                    finish();
                    break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rfmodem_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.hide();

        mContext = this;
        // The static context must implement OnUserMessage, otherwise this cast throws
        // ClassCastException.
        mListener = (OnUserMessage) MainActivity.mContext;

        mRfModemOffBtn = (RadioButton) findViewById(R.id.radio_rfmodem_off);
        mRfModemOnBtn = (RadioButton) findViewById(R.id.radio_rfmodem_on);
        mTxFreqSpinner = (Spinner) findViewById(R.id.spinner_tx_freq);
        mRxFreqSpinner = (Spinner) findViewById(R.id.spinner_rx_freq);

        List<String> frequency = new ArrayList<String>();
        // The value is accumulated in a double, and updateRfSetting and parseTrimblePacket repeat
        // this exact loop, so a given index maps to the same string in all three places.
        for (double dVal = 410.0; dVal <= 470.0; dVal += 0.0125) {
            frequency.add(String.format(Locale.US, "%.5f MHz", dVal));
        }

        mTxFreqAdapter = new ArrayAdapter<String>(this, R.layout.list_item4, frequency);
        mRxFreqAdapter = new ArrayAdapter<String>(this, R.layout.list_item4, frequency);

        mTxFreqSpinner.setAdapter(mTxFreqAdapter);
        mTxFreqSpinner.setSelection(0, false);
        mTxFreqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mTxFreqSel = i;
                // When the selection came from typing, the edit box is left alone; rewriting it
                // would fire the text watcher again and could replace the user's partial input.
                if(!mEditChanged) {
                    // Keeps the nine characters of the number, so "410.01250 MHz" becomes
                    // "410.01250".
                    String sTxFreq = mTxFreqAdapter.getItem(mTxFreqSel).toString().substring(0, 9);
                    mTxFreqEdit.setText(sTxFreq);
                }
                mEditChanged = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // The receive spinner is backed by the transmit adapter; both adapters hold identical
        // strings, so the receive listener's lookup through mRxFreqAdapter yields the same text
        // for the same position.
        mRxFreqSpinner.setAdapter(mTxFreqAdapter);
        mRxFreqSpinner.setSelection(0, false);
        mRxFreqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mRxFreqSel = i;
                if(!mEditChanged) {
                    String sRxFreq = mRxFreqAdapter.getItem(mRxFreqSel).toString().substring(0, 9);
                    mRxFreqEdit.setText(sRxFreq);
                }
                mEditChanged = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mTxFreqAdapter.notifyDataSetChanged();
        mRxFreqAdapter.notifyDataSetChanged();

        mTxFreqEdit = (EditText) findViewById(R.id.edit_tx_freq);
        mTxFreqEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String sTxFreq = charSequence.toString();
                // Prefix match against the list: typing "450.1" selects the first entry that
                // starts with it, "450.10000 MHz". Empty text, or text that matches nothing,
                // leaves the selection unchanged.
                if(sTxFreq.length() > 0) {
                    for(int j = 0; j < mTxFreqAdapter.getCount(); j++) {
                        String sTxFreq2 = mTxFreqAdapter.getItem(j).toString();
                        if(sTxFreq2.startsWith(sTxFreq)) {
                            // Set before setSelection so the spinner listener that this triggers
                            // skips writing back into the box.
                            mEditChanged = true;
                            mTxFreqSpinner.setSelection(j, true);
                            break;
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.i("MainActivity", "RfModemSettingActivity.afterTextChanged >> " + editable.toString());
            }
        });

        mRxFreqEdit = (EditText) findViewById(R.id.edit_rx_freq);
        mRxFreqEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same prefix search as the transmit box, but done after the edit completes; the
                // full current text is available in either callback.
                String sRxFreq = editable.toString();
                if(sRxFreq.length() > 0) {
                    for(int j = 0; j < mRxFreqAdapter.getCount(); j++) {
                        String sRxFreq2 = mRxFreqAdapter.getItem(j).toString();
                        if(sRxFreq2.startsWith(sRxFreq)) {
                            mEditChanged = true;
                            mRxFreqSpinner.setSelection(j, true);
                            break;
                        }
                    }
                }
            }
        });

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels both the retry loop and any pending write, then switches the modem back
                // to data mode and records that, so onDestroy and onBackPressed do not send it
                // again.
                mHandler.removeCallbacks(mReqRunnable);
                mHandler.removeMessages(MSG_REQ_SETTING);
                mHandler.removeMessages(MSG_SET_SETTING);
                mListener.setRfModemMode((byte) 0);
                bRfModeSetToDataMode = true;
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });

        Button btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.removeCallbacks(mReqRunnable);
                mHandler.removeMessages(MSG_REQ_SETTING);

                // Waits 1000 ms before writing. An end-of-data broadcast that arrives in the
                // meantime makes the receiver write earlier, and the handler then only closes the
                // screen.
                mHandler.sendEmptyMessageDelayed(MSG_SET_SETTING, 1000);
            }
        });

        mHandler = new WorkHandler();
    }

    public void offOutputMessages() {
        // Only the first 14 bytes of tempBuf are filled, and nCount passes that count.
        byte header[] = { 0x03, 0x00, 0x01, 0x00 };
        byte packet[] = new byte[] {0x07, 0x08, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

        byte [] tempBuf = new byte[1024];
        // The four header bytes fill positions 0-3 and the ten packet bytes fill 4-13.
        System.arraycopy(header, 0, tempBuf, 0, 4);
        System.arraycopy(packet, 0, tempBuf, 4, 10);
        mListener.setAppFile(tempBuf, 14);

    }
    // 수신기에 설정값을 보고 하도록 요청
    // 전원상태, 송신/수신주파수 요청 결과를 type 0xFA packet으로 바로 수신
    public void queryRfSetting() {
        // Puts the modem into setting mode before asking for its report, and clears the flag so
        // the later close paths know they must switch it back.
        mListener.setRfModemMode((byte)1);
        bRfModeSetToDataMode = false;
        Toast.makeText(RfModemSettingActivity.this, "RF모뎀 설정을 요청합니다.", Toast.LENGTH_SHORT).show();
        mListener.requestRfModemSetting();

        // After 3000 ms the runnable queues another MSG_REQ_SETTING 500 ms later, so requests
        // repeat about every 3.5 s until a 0xFA reply, pause, Back or Next removes both.
        mHandler.postDelayed(mReqRunnable, 3000);
    }

    Runnable mReqRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessageDelayed(MSG_REQ_SETTING, 500);
        }
    };

    public void updateRfSetting() {
        double dFreq = 410.0;
        String sTxFreq = "";
        String sRxFreq = "";
        int nIndex = 0;

        // Walks the same list as onCreate, so the selected spinner index picks the exact string
        // the spinner shows.
        for (dFreq = 410.0; dFreq <= 470.0; dFreq += 0.0125) {
            if (nIndex == mTxFreqSel) sTxFreq = String.format(Locale.US, "%.5f MHz", dFreq);
            if (nIndex == mRxFreqSel) sRxFreq = String.format(Locale.US, "%.5f MHz", dFreq);
            nIndex++;
        }

        byte btTxFreq[] = sTxFreq.getBytes();
        byte btRxFreq[] = sRxFreq.getBytes();
        // The scratch buffer is cleared before each copy so shorter text is zero-padded;
        // "410.01250 MHz" fills 13 bytes and the remaining 17 stay 0.
        byte[] strbuf = new byte[30];

        Arrays.fill(strbuf, (byte) 0x00);
        System.arraycopy(btTxFreq, 0, strbuf, 0, btTxFreq.length);
        System.arraycopy(strbuf, 0, mRfModemBuf, 0, 30);

        Arrays.fill(strbuf, (byte) 0x00);
        System.arraycopy(btRxFreq, 0, strbuf, 0, btRxFreq.length);
        System.arraycopy(strbuf, 0, mRfModemBuf, 30, 30);

        // Byte 150 gets 0 or 1 and bytes 151-153 are cleared, so RADIOSETTING's big-endian read
        // gives 0 for off and a nonzero value for on.
        if(mRfModemOffBtn.isChecked()) mRfModemBuf[150] = 0x00;
        else mRfModemBuf[150] = 0x01;

        mRfModemBuf[151] = 0;
        mRfModemBuf[152] = 0;
        mRfModemBuf[153] = 0;

        mListener.setRfModemSetting(mRfModemBuf);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver();
        // Cleared on each resume so that exactly one write can happen per visit to the screen.
        bRfSettingUpdated = false;

        // With no connection the loop does not start here; it starts when the receiver sees
        // connection status "1".
        if (mListener.isBtConnected()) {
            mHandler.sendEmptyMessageDelayed(MSG_REQ_SETTING, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver();
        // The retry loop stops with the screen, since its replies are no longer received;
        // onResume starts the request again.
        mHandler.removeCallbacks(mReqRunnable);
        mHandler.removeMessages(MSG_REQ_SETTING);
        mListener.setRfModemMode((byte)0);
        bRfModeSetToDataMode = true;
    }

    @Override
    protected void onDestroy() {
        // Only sends data mode if the modem is still in setting mode, which is the case when no
        // pause or Back has already switched it.
        if(!bRfModeSetToDataMode) {
            mListener.setRfModemMode((byte) 0);
            bRfModeSetToDataMode = true;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.i("MainActivity", "RfModemSettingActivity.onBackPressed()");
        mHandler.removeMessages(MSG_REQ_SETTING);
        mHandler.removeCallbacks(mReqRunnable);
        // A pending write after Next is cancelled too, as the on-screen Back button does.
        mHandler.removeMessages(MSG_SET_SETTING);
        if(!bRfModeSetToDataMode) {
            mListener.setRfModemMode((byte) 0);
            bRfModeSetToDataMode = true;
        }
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private void registerReceiver() {
        // Keeps a second resume from registering a duplicate receiver while one is still active.
        if (mReceiver != null) return;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_MESSAGE);

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(BROADCAST_MESSAGE)) {
                    Bundle bundle = intent.getExtras();

                    // On the end-of-data marker, a waiting request is sent at once instead of
                    // after its delay, and a waiting write is performed at once. The
                    // partial-packet state is then reset, so the next stream is parsed from a
                    // fresh STX.
                    if (bundle.getString("gps_data_finished") != null) {
                        if(mHandler.hasMessages(MSG_REQ_SETTING)) {
                            mHandler.removeMessages(MSG_REQ_SETTING);
                            mHandler.removeCallbacks(mReqRunnable);
                            queryRfSetting();
                        } else if(mHandler.hasMessages(MSG_SET_SETTING)) {
                            if(!bRfSettingUpdated) {
                                updateRfSetting();
                                bRfSettingUpdated = true;
                            }
                        }
                        mPktBufIndex =  0;
                        mPktLength = 0;
                    }

                    // Chunks may split packets at any byte, so the reassembler keeps its state
                    // between broadcasts.
                    byte[] btBuf = intent.getExtras().getByteArray("gps_binary_data");
                    if (btBuf != null) {
                        if (btBuf.length > 0) {
                            updateTrimblePacket(btBuf);
                        }
                    }

                    String strBtStatus = intent.getExtras().getString("bt_connection_status");
                    if((strBtStatus != null) && (strBtStatus.isEmpty() == false)) {
                        // "1" schedules a new request round; any other non-empty status cancels
                        // the request loop and any pending write.
                        if(strBtStatus.equalsIgnoreCase("1")) {
                            mHandler.sendEmptyMessageDelayed(MSG_REQ_SETTING, 1000);
                        } else {
                            mHandler.removeCallbacks(mReqRunnable);
                            mHandler.removeMessages(MSG_REQ_SETTING);
                            mHandler.removeMessages(MSG_SET_SETTING);
                        }
                    }
                }
            }

        };

        registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        // Clearing the field lets registerReceiver build a new receiver on the next resume.
        if (mReceiver != null) unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    /**
     * Both flags are written by the handler, the receiver, the buttons and the lifecycle methods;
     * all of these run on the main thread.
     */
    public boolean bRfSettingUpdated = false;
    public boolean bRfModeSetToDataMode = false;

    // BT로부터 받은 패킷들을 버퍼단위로 분할 저장
    // 패킷 버퍼의 길이가 패킷 헤더에 정의된 길이에 맞게 도달하면 패킷의 해석을 위해 parseTrimblePacket() 메쏘드 호출
    // 각 트림블 패킷은 STX(0x02), Status, Type, Length, Data, Checksum, ETX(0x03)로 구성:
    // Checksum은 Status, Type, Length와 Data의 바이트를 더한 값에 256의 나머지가 된다
    public void updateTrimblePacket(byte[] btBuf) {
        for (int i = 0; i < btBuf.length; i++) {
            // Only a byte that arrives at index 0 can start a packet: 0x02 starts capture and any
            // other byte is dropped.
            if (mPktBufIndex == 0) {
                if (btBuf[i] == 0x02) mCapture = true;
                else mCapture = false;
            }

            if (mCapture == true) {
                mPktBuffer[mPktBufIndex] = btBuf[i];
                if (mPktBufIndex == 3) {
                    // The length byte is read unsigned (0-255), and the whole packet is that
                    // length plus six bytes of framing.
                    mPktLength = btBuf[i] & 0xFF;
                }
                mPktBufIndex++;
                // For a length of 4 the packet is 10 bytes: the checksum covers indices 1-7
                // (nCount 7), is compared with index 8, and index 9 must be ETX 0x03.
                if (mPktBufIndex == (mPktLength + 6)) {
                    if (btBuf[i] == 0x03) {
                        byte checksum = getChecksum(mPktBuffer, 1, mPktLength + 3);
                        if (checksum == mPktBuffer[mPktBufIndex - 2]) {
                            parseTrimblePacket();
                        } else {
                            Log.i("MainActivity", "[Recv Pkt] checksum is error");
                        }
                        mCapture = false;
                        mPktBufIndex = 0;
                        mPktLength = 0;
                    }
                } else {
                    // When the last byte is not ETX, the index stays at length+6; the next byte is
                    // stored and moves it to length+7, which triggers this reset, so that byte is
                    // dropped too.
                    if (mPktBufIndex > (mPktLength + 5)) {
                        mPktBufIndex = 0;
                        mPktLength = 0;
                    }
                }
            } else {
                mPktBufIndex = 0;
                mPktLength = 0;
            }
        }
    }

    // 무선모뎀의 설정값을 수신기로부터 0xFA 패킷으로 전송받아 설정 변경 액티버티 화면의 컨트롤에 보여준다.
    // 주파수 스피너의 기본값은 전송받은 설정값 그대로 보여주고 리스트에서 다른 아이템을 선택하면 바꾸도록 한다.
    public void parseTrimblePacket() {
        byte nStatus = mPktBuffer[1];
        byte nType = mPktBuffer[2];
        byte nLength = mPktBuffer[3];
        Log.i("MainActivity", String.format("[Recv Pkt] type:%02X, length:%02X", nType, nLength));

        if (nType == (byte) 0xFA) {
            Log.i("MainActivity", "[ResponseRadioSetting]");
            // The settings block starts at buffer offset 6, two bytes into the data field. It is
            // kept whole so a later write sends back bytes 60-149 exactly as received.
            System.arraycopy(mPktBuffer, 6, mRfModemBuf, 0, mRfModemBuf.length);
            RADIOSETTING radioSetting = new RADIOSETTING(mPktBuffer, 6);

            if(radioSetting.nPowerEnable == 0) {
                mRfModemOffBtn.setChecked(true);
                mRfModemOnBtn.setChecked(false);
            } else {
                mRfModemOffBtn.setChecked(false);
                mRfModemOnBtn.setChecked(true);
            }

            int nTxFreqSel = 0;
            int nRxFreqSel = 0;
            int nIndex = 0;
            double dFreq;

            // The loop does not stop at a match, so the last entry containing the received text
            // wins; with no match the index stays 0, 410.00000 MHz.
            for (dFreq = 410.0; dFreq <= 470.0; dFreq += 0.0125) {
                String sFreq = String.format(Locale.US, "%.5f MHz", dFreq);
                if (sFreq.contains(radioSetting.strTxFreq)) nTxFreqSel = nIndex;
                if (sFreq.contains(radioSetting.strRxFreq)) nRxFreqSel = nIndex;
                nIndex++;
            }

            mTxFreqSpinner.setSelection(nTxFreqSel);
            mRxFreqSpinner.setSelection(nRxFreqSel);

            Toast.makeText(RfModemSettingActivity.this,
                    String.format("상태:%s\r\n송신:%s\r\n수신:%s",
                            radioSetting.nPowerEnable == 0 ? "Off" : "On",
                            radioSetting.strTxFreq, radioSetting.strRxFreq), Toast.LENGTH_SHORT).show();

            String sMsg = String.format("[ResponseRadioSetting] strTxFreq:%s, strRxFreq:%s => nTxFreqSel:%d, nRxFreqSel:%d",
                    radioSetting.strTxFreq, radioSetting.strRxFreq, nTxFreqSel, nRxFreqSel);
            Log.i("MainActivity", sMsg);

            // A decoded reply ends the request loop, so no more retries are sent.
            mHandler.removeMessages(MSG_REQ_SETTING);
            mHandler.removeCallbacks(mReqRunnable);
        }
    }

    // 트림블 바이너리 패킷 내 체크섬을 구하여 패킷의 에러를 체크한다.
    public byte getChecksum(byte[] btBuf, int nIndex, int nCount) {
        byte crc = 0;
        while (nCount-- > 0) crc += btBuf[nIndex++];
        return crc;
    }

    public short byteToShort(byte[] b, int nIndex) {
        long value = 0;
        for (int i = 0; i < 2; i++) {
            // Little-endian: bytes {0x34, 0x12} give 0x1234.
            value |= (b[nIndex + i] & 0xff) << (8 * i); // Little Endian
        }
        return (short)value;
    }

    public double byteToDouble(byte[] b, int nIndex){
        byte[] dst = new byte[8];

        System.arraycopy(b, nIndex, dst, 0, 8);
        // ByteBuffer reads big-endian by default, unlike byteToShort; doubleToByte writes the same
        // order, so the two are inverses.
        return ByteBuffer.wrap(dst).getDouble();
    }

    public byte[] doubleToByte(double data){
        byte[] dst= new byte[8];
        ByteBuffer.wrap(dst).putDouble(data);
        return dst;
    }


    /**
     * Decodes the settings block starting at nIndex, using the same offsets that updateRfSetting
     * writes.
     */
    public class RADIOSETTING {

        String strTxFreq;
        String strRxFreq;
        int nPowerEnable;

        public RADIOSETTING(byte[] btBuf, int nIndex) {
            int nCount = 0;

            // Each text field is at most 30 bytes and ends at the first zero byte; a field with 30
            // nonzero bytes is taken whole.
            for(int i = 0; i < 30; i++) {
                if(btBuf[nIndex + i] == 0x00) break;
                nCount++;
            }
            byte[] data = new byte[nCount];
            System.arraycopy(btBuf, nIndex, data, 0, nCount);
            // new String(byte[]) decodes with the platform default charset; frequency text such as
            // "450.10000 MHz" is plain ASCII.
            strTxFreq = new String(data);

            nCount = 0;
            for(int i = 0; i < 30; i++) {
                if(btBuf[nIndex + 30 + i] == 0x00) break;
                nCount++;
            }
            data = new byte[nCount];
            System.arraycopy(btBuf, nIndex + 30, data, 0, nCount);
            strRxFreq = new String(data);

            data = new byte[4];
            System.arraycopy(btBuf, nIndex + 150, data, 0, 4);
            // Big-endian read of bytes 150-153: {1, 0, 0, 0} gives 16777216. The screen only tests
            // this value for zero.
            nPowerEnable = ByteBuffer.wrap(data).getInt();
        }
    }

}
