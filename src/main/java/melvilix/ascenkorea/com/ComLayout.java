/*
 * Builds one communication-port settings panel that lets the user choose NMEA or RTCM output and
 * an output period for six NMEA sentences, then encodes those choices as fixed-size command
 * records. create inflates the layout and wires the radio buttons to enable or disable the six
 * sentence buttons. It also wires each sentence button to a single-choice period dialog that
 * stores a list index per sentence. getOutputMessage calls makeOutputMessage, which turns the
 * stored indices into receiver rate codes and 14-byte records tagged with this panel's port.
 * setOutputMessage works the other way, applying one reported output setting for this port to the
 * radio buttons, labels and stored indices.
 */
package melvilix.ascenkorea.com;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Arrays;

public class ComLayout extends LinearLayout {
    /**
     * Selectors passed to showNmeaFrequencyList and kept in mBtnSel; the all-on button passes -1,
     * which matches none of these and falls to the default branches.
     */
    public static final int eRmcBtn = 0;
    public static final int eGgaBtn = 1;
    public static final int eGsvBtn = 2;
    public static final int eGsaBtn = 3;
    public static final int eHdtBtn = 4;
    public static final int eVtgBtn = 5;

    public static final int eCom1Port = 0;
    public static final int eCom2Port = 1;
    public static final int eCom3Port = 2;

    public Context mContext;

    public RadioButton mNmeaSettingBtn;
    public RadioButton mRtcmSettingBtn;

    public Button mRmcBtn;
    public Button mGgaBtn;
    public Button mGsvBtn;
    public Button mGsaBtn;
    public Button mHdtBtn;
    public Button mVtgBtn;
    public Button mNmeaAllOnBtn;

    /**
     * Labels loaded from R.array.freq; a position in this array is the index stored in the
     * *PeriodSel fields and later looked up in nmeaPeriod.
     */
    public String mPeriodStrList[] = null;

    /**
     * Holds the dialog choice until Ok is pressed; Cancel leaves the per-sentence fields
     * untouched.
     */
    public int mTempPeriodSel = 0;
    /**
     * Names the sentence the open dialog edits, and is read by the Ok handler when it fires.
     */
    public int mBtnSel = 0;
    /**
     * Per-sentence period indices; 0 is the first list entry, which nmeaPeriod maps to rate code
     * 0x00.
     */
    public int mRmcPeriodSel = 0;
    public int mGgaPeriodSel = 0;
    public int mGsvPeriodSel = 0;
    public int mGsaPeriodSel = 0;
    public int mHdtPeriodSel = 0;
    public int mVtgPeriodSel = 0;

    /**
     * Stays -1 until create stores the constructor's port, which is cast to a byte into every
     * record.
     */
    private int mComPort = -1;

    /**
     * Holds the bytes of the last built message; getOutputMessage empties it after copying them
     * out.
     */
    public ArrayList<Byte> mOutputBuf;

    public ComLayout(Context context, int comPort) {
        super(context);
        create(context, comPort);
    }

    public ComLayout(Context context, AttributeSet attrs, int comPort) {
        super(context, attrs);
        create(context, comPort);
    }

    /**
     * Must run before any other method, because every handler and builder uses the views found
     * here; the NMEA radio starts checked, so makeOutputMessage builds NMEA records until RTCM is
     * picked.
     */
    public void create(Context context, int comPort) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.tab_com, this, true);

        mComPort = comPort;

        mContext = context;

        mNmeaSettingBtn = findViewById(R.id.nmea_setting);
        mRtcmSettingBtn = findViewById(R.id.rtcm_setting);
        mNmeaSettingBtn.setChecked(true);

        mRmcBtn = findViewById(R.id.rmc_btn);
        mGgaBtn = findViewById(R.id.gga_btn);
        mGsvBtn = findViewById(R.id.gsv_btn);
        mGsaBtn = findViewById(R.id.gsa_btn);
        mHdtBtn = findViewById(R.id.hdt_btn);
        mVtgBtn = findViewById(R.id.vtg_btn);
        mNmeaAllOnBtn = findViewById(R.id.nmea_all_on);

        // Radio clicks only toggle enablement; the mode itself is read back from
        // mRtcmSettingBtn.isChecked() when the message is built.
        mNmeaSettingBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mRmcBtn.setEnabled(true);
                mGgaBtn.setEnabled(true);
                mGsvBtn.setEnabled(true);
                mGsaBtn.setEnabled(true);
                mHdtBtn.setEnabled(true);
                mVtgBtn.setEnabled(true);
            }
        });

        mRtcmSettingBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mRmcBtn.setEnabled(false);
                mGgaBtn.setEnabled(false);
                mGsvBtn.setEnabled(false);
                mGsaBtn.setEnabled(false);
                mHdtBtn.setEnabled(false);
                mVtgBtn.setEnabled(false);
            }
        });

        mRmcBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showNmeaFrequencyList(eRmcBtn);
            }
        });

        mGgaBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showNmeaFrequencyList(eGgaBtn);
            }
        });

        mGsvBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showNmeaFrequencyList(eGsvBtn);
            }
        });

        mGsaBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showNmeaFrequencyList(eGsaBtn);
            }
        });

        mHdtBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showNmeaFrequencyList(eHdtBtn);
            }
        });

        mVtgBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showNmeaFrequencyList(eVtgBtn);
            }
        });

        // -1 matches no case, so the dialog opens on the GGA selection and Ok copies the choice to
        // all six sentences.
        mNmeaAllOnBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showNmeaFrequencyList(-1);
            }
        });

        mPeriodStrList = getResources().getStringArray(R.array.freq);
        // The buffer is created here, so getOutputMessage and makeOutputMessage depend on create
        // having run.
        mOutputBuf = new ArrayList<>();
    }

    /**
     * Rebuilds the message from the current selections, copies the boxed bytes into a new array
     * and clears the buffer. Each call therefore returns a fresh command: 98 bytes in NMEA mode or
     * 14 in RTCM mode.
     */
    public byte[] getOutputMessage() {
        makeOutputMessage();
        int len = mOutputBuf.size();
        byte port_msg[] = new byte[len];
        for (int i = 0; i < len; i++) {
            port_msg[i] = mOutputBuf.get(i);
        }

        mOutputBuf.clear();

        return port_msg;
    }

    /**
     * Opens a single-choice dialog preselected with the stored index for btnSel; the choice goes
     * into mTempPeriodSel and is applied only by Ok, while Cancel does nothing.
     */
    public void showNmeaFrequencyList(int btnSel) {
        mBtnSel = btnSel;
        // Serves as the default for btnSel -1 (all-on), which no case matches.
        int selItem = mGgaPeriodSel;
        switch (mBtnSel) {
            case eRmcBtn:
                selItem = mRmcPeriodSel;
                break;
            case eGgaBtn:
                selItem = mGgaPeriodSel;
                break;
            case eGsvBtn:
                selItem = mGsvPeriodSel;
                break;
            case eGsaBtn:
                selItem = mGsaPeriodSel;
                break;
            case eHdtBtn:
                selItem = mHdtPeriodSel;
                break;
            case eVtgBtn:
                selItem = mVtgPeriodSel;
                break;
        }
        mTempPeriodSel = selItem;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.title_period);
        builder.setSingleChoiceItems(mPeriodStrList, selItem,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        mTempPeriodSel = whichButton;
                    }
                }).setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // mBtnSel is read at click time, so it names the button that opened this
                        // dialog. The default branch serves -1 and writes one index to every
                        // sentence and label: choosing entry 4 sets all six fields to 4.
                        switch (mBtnSel) {
                            case eRmcBtn:
                                mRmcPeriodSel = mTempPeriodSel;
                                mRmcBtn.setText(String.format("RMC(%s)",
                                        mPeriodStrList[mRmcPeriodSel]));
                                break;

                            case eGgaBtn:
                                mGgaPeriodSel = mTempPeriodSel;
                                mGgaBtn.setText(String.format("GGA(%s)",
                                        mPeriodStrList[mGgaPeriodSel]));
                                break;

                            case eGsvBtn:
                                mGsvPeriodSel = mTempPeriodSel;
                                mGsvBtn.setText(String.format("GSV(%s)",
                                        mPeriodStrList[mGsvPeriodSel]));
                                break;

                            case eGsaBtn:
                                mGsaPeriodSel = mTempPeriodSel;
                                mGsaBtn.setText(String.format("GSA(%s)",
                                        mPeriodStrList[mGsaPeriodSel]));
                                break;
                            case eHdtBtn:
                                mHdtPeriodSel = mTempPeriodSel;
                                mHdtBtn.setText(String.format("HDT(%s)",
                                        mPeriodStrList[mHdtPeriodSel]));
                                break;
                            case eVtgBtn:
                                mVtgPeriodSel = mTempPeriodSel;
                                mVtgBtn.setText(String.format("VTG(%s)",
                                        mPeriodStrList[mVtgPeriodSel]));
                                break;
                            default:
                                mRmcPeriodSel = mTempPeriodSel;
                                mRmcBtn.setText(String.format("RMC(%s)",
                                        mPeriodStrList[mRmcPeriodSel]));
                                mGgaPeriodSel = mTempPeriodSel;
                                mGgaBtn.setText(String.format("GGA(%s)",
                                        mPeriodStrList[mGgaPeriodSel]));
                                mGsvPeriodSel = mTempPeriodSel;
                                mGsvBtn.setText(String.format("GSV(%s)",
                                        mPeriodStrList[mGsvPeriodSel]));
                                mGsaPeriodSel = mTempPeriodSel;
                                mGsaBtn.setText(String.format("GSA(%s)",
                                        mPeriodStrList[mGsaPeriodSel]));
                                mHdtPeriodSel = mTempPeriodSel;
                                mHdtBtn.setText(String.format("HDT(%s)",
                                        mPeriodStrList[mHdtPeriodSel]));
                                mVtgPeriodSel = mTempPeriodSel;
                                mVtgBtn.setText(String.format("VTG(%s)",
                                        mPeriodStrList[mVtgPeriodSel]));
                                break;
                        }
                    }
                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                    }
                });
        builder.show();
    }

    /**
     * Encodes the current mode into mOutputBuf as 14-byte records. In each record, byte 3 holds
     * the port, byte 2 the sentence id and byte 4 the rate code taken from nmeaPeriod.
     */
    public void makeOutputMessage() {
        byte port_msg[] = null;

        // Period list index -> receiver rate code
        byte nmeaPeriod[] = {
                0x00, // 0
                0x03, // 1
                0x0b, // 2
                0x02, // 3
                0x01, // 4
                0x0d, // 5
                0x0e, // 6
                0x04, // 7
                0x05, // 8
                0x06, // 9
                0x0c, // 10
                0x07, // 11
                0x08, // 12
                0x09, // 13
                0x0a, // 14
        };

        // RTCM mode sends a single 14-byte record whose byte 2 is 3, the same type that
        // setOutputMessage treats as RTCM.
        if (mRtcmSettingBtn.isChecked()) {
            port_msg = new byte[14];

            byte[] cmd_content = {
                    7, 12, 3, 0, 1, 0, 49, 0, 0, 0, -1, -1, 62, 0
            };
            Arrays.fill(port_msg, (byte) 0);
            cmd_content[3] = (byte) mComPort;
            System.arraycopy(cmd_content, 0, port_msg, 0, 14);
        } else {
            // Builds seven records of 14 bytes, 98 in all, reusing cmd_content. Each arraycopy
            // writes the record set up just before it, and only then are the next sentence's id
            // and rate filled in.
            port_msg = new byte[98];
            byte[] cmd_content = {7, 12, 6, 0, 3, 0, 72, 0, 0, 0, 0, 0, 0, 0};
            Arrays.fill(port_msg, (byte) 0);
            cmd_content[3] = (byte) mComPort;

            //GGA(%s)
            cmd_content[2] = 6;
            // The ids written to byte 2 (6, 12, 18, 31, 38, 40) are the positions of GGA, VTG,
            // GSV, HDT, GSA and RMC in nmeaNameList in setOutputMessage.
            cmd_content[4] = nmeaPeriod[mGgaPeriodSel];
            //VTG(%s)
            System.arraycopy(cmd_content, 0, port_msg, 0, 14);
            // Offset 0 now holds the GGA record; the VTG record is prepared next and lands at
            // offset 14.
            cmd_content[2] = 12;
            cmd_content[4] = nmeaPeriod[mVtgPeriodSel];

            //GSV(%s)
            System.arraycopy(cmd_content, 0, port_msg, 14, 14);
            cmd_content[2] = 18;
            cmd_content[4] = nmeaPeriod[mGsvPeriodSel];
            //HDT(%s)
            System.arraycopy(cmd_content, 0, port_msg, 14*2, 14);
            cmd_content[2] = 31;
            cmd_content[4] = nmeaPeriod[mHdtPeriodSel];

            //GSA(%s)
            System.arraycopy(cmd_content, 0, port_msg, 14*3, 14);
            cmd_content[2] = 38;
            cmd_content[4] = nmeaPeriod[mGsaPeriodSel];

            //RMC(%s)
            System.arraycopy(cmd_content, 0, port_msg, 14*4, 14);
            cmd_content[2] = 40;
            cmd_content[4] = nmeaPeriod[mRmcPeriodSel];

            // Writes the RMC record at offset 70.
            System.arraycopy(cmd_content, 0, port_msg, 14*5, 14);
            // The seventh record, at offset 84, uses id 3 and rate code 0x00 and changes byte 6
            // from 72 to 33; the first six records keep 72 there.
            cmd_content[2] = 3;
            cmd_content[4] = nmeaPeriod[0];
            cmd_content[6] = 33;
            System.arraycopy(cmd_content, 0, port_msg, 14*6, 14);
        }

        // Replaces any earlier content so the buffer holds only this build.
        mOutputBuf.clear();
        for (int i = 0; i < port_msg.length; i++) {
            mOutputBuf.add(port_msg[i]);
        }
    }

    /**
     * Applies one reported output setting. Types outside 0..47 and other ports are ignored, and
     * type 3 switches the panel to RTCM. Any other type switches to NMEA and, for the six
     * sentences with buttons, stores the period index and relabels the button.
     */
    public void setOutputMessage(OUTPUTMESSAGE stOutput) {
        // Indexed by output_message_type; its 48 entries make 0..47 valid, and the six ids used
        // match byte 2 of the records makeOutputMessage builds.
        String nmeaNameList[] = {"", "", "", "", "", "",
                "GGA", "GGK", "ZDA", "", "", "", "VTG", "GST",
                "PJK", "PJT", "VGK", "VHD", "GSV", "", "", "",
                "", "", "", "", "", "", "", "AVR", "", "HDT",
                "ROT", "", "", "", "", "", "GSA", "", "RMC",
                "BPQ", "", "", "GLL", "GRS", "", "",
        };

        String freqList[] = {"Off", "1Hz", "2Hz", "5Hz", "10Hz", "20Hz",
                "50Hz", "2초마다", "5초마다", "10초마다", "15초마다",
                "30초마다", "60초마다", "5분마다", "10분마다",};

        // Maps a receiver rate code to a period-list index and is the inverse of nmeaPeriod: code
        // 0x01 gives index 4, and nmeaPeriod[4] is 0x01, so a reported rate round-trips to the
        // same stored index.
        int freqTable[] = {0, 4, 3, 1, 7, 8, 9, 11,
                12, 13, 14, 2, 10, 5, 6};

        int nmeaIndex = stOutput.output_message_type;
        if ((nmeaIndex < 0) | (nmeaIndex > 47)) {
            return;
        }

        if (stOutput.port_index != mComPort)
            return;

        // Type 3 is checked before the name lookup, so the NMEA buttons are disabled without
        // touching any stored index.
        if (stOutput.output_message_type == 3) { // RTCM
            mNmeaSettingBtn.setChecked(false);
            mRtcmSettingBtn.setChecked(true);

            mRmcBtn.setEnabled(false);
            mGgaBtn.setEnabled(false);
            mGsvBtn.setEnabled(false);
            mGsaBtn.setEnabled(false);
            mHdtBtn.setEnabled(false);
            mVtgBtn.setEnabled(false);
        } else {
            // Every other type, even one with an empty name or one without a button such as GGK,
            // selects NMEA and enables the buttons before the name check returns.
            mNmeaSettingBtn.setChecked(true);
            mRtcmSettingBtn.setChecked(false);

            mRmcBtn.setEnabled(true);
            mGgaBtn.setEnabled(true);
            mGsvBtn.setEnabled(true);
            mGsaBtn.setEnabled(true);
            mHdtBtn.setEnabled(true);
            mVtgBtn.setEnabled(true);

            // Example: frequency 1 gives freqIndex 4, so a GGA report (type 6) stores 4 and the
            // label reads GGA(10Hz), taken from the local freqList rather than from
            // mPeriodStrList.
            int freqIndex = freqTable[stOutput.frequency];
            String nmeaName = nmeaNameList[nmeaIndex];
            String freqName = freqList[freqIndex];
            if (nmeaName.length() == 0) return;

            // Each branch returns, so one call updates at most one sentence.
            if (nmeaName.contains("RMC")) {
                mRmcPeriodSel = freqTable[stOutput.frequency];
                mRmcBtn.setText(String.format("RMC(%s)", freqName));
                return;
            }

            if (nmeaName.contains("GGA")) {
                mGgaPeriodSel = freqTable[stOutput.frequency];
                mGgaBtn.setText(String.format("GGA(%s)", freqName));
                return;
            }

            if (nmeaName.contains("GSV")) {
                mGsvPeriodSel = freqTable[stOutput.frequency];
                mGsvBtn.setText(String.format("GSV(%s)", freqName));
                return;
            }

            if (nmeaName.contains("GSA")) {
                mGsaPeriodSel = freqTable[stOutput.frequency];
                mGsaBtn.setText(String.format("GSA(%s)", freqName));
                return;
            }

            if (nmeaName.contains("HDT")) {
                mHdtPeriodSel = freqTable[stOutput.frequency];
                mHdtBtn.setText(String.format("HDT(%s)", freqName));
                return;
            }

            if (nmeaName.contains("VTG")) {
                mVtgPeriodSel = freqTable[stOutput.frequency];
                mVtgBtn.setText(String.format("VTG(%s)", freqName));
                return;
            }
        }
    }

    /**
     * Resets only the six labels; the *PeriodSel indices keep their values, so makeOutputMessage
     * still encodes the earlier rates until they are changed.
     */
    public void clear() {
        mRmcBtn.setText("RMC(Off)");
        mGgaBtn.setText("GGA(Off)");
        mGsvBtn.setText("GSV(Off)");
        mGsaBtn.setText("GSA(Off)");
        mHdtBtn.setText("HDT(Off)");
        mVtgBtn.setText("VTG(Off)");
    }
}
