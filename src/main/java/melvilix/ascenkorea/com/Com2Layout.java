/*
 * Shows the output settings for one serial port: a choice between NMEA and RTCM output, plus six
 * buttons that each hold an output period for one NMEA sentence (RMC, GGA, GSV, GSA, HDT, VTG).
 * Tapping a button opens a single-choice dialog over R.array.freq, and OK stores the chosen index
 * in that sentence's period field and writes it into the button label. getOutputMessage turns the
 * current mode and the six period fields into one byte command through the shared mOutputBuf: one
 * 14-byte record for RTCM, six for NMEA. setOutputMessage works the other way, taking one reported
 * record and updating the mode, one period field and one label.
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

public class Com2Layout extends LinearLayout {
    /**
     * Codes passed to showNmeaFrequencyList to choose which period field the dialog edits; any
     * other value, such as the -1 from the all-on button, makes it edit all six.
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

    public NmeaSettingActivity.OnUserMessage mListener;
    public Context mContext;
    /**
     * Staging buffer filled by makeOutputMessage and emptied by getOutputMessage; it holds one
     * command at a time, of 14 or 84 bytes.
     */
    public ArrayList<Byte> mOutputBuf;

    public Button mRmcBtn;
    public Button mGgaBtn;
    public Button mGsvBtn;
    public Button mGsaBtn;
    public Button mHdtBtn;
    public Button mVtgBtn;
    public Button mNmeaAllOnBtn;

    public RadioButton mNmeaSettingBtn;
    public RadioButton mRtcmSettingBtn;

    /**
     * Labels shown in the period dialog, read from R.array.freq in create; a stored period index
     * is used both into this array and into the 15-entry code table in makeOutputMessage, so it
     * must stay in range of both.
     */
    public String[] mPeriodStrList = null;
    /**
     * Index picked in the open dialog, held here until OK copies it into a period field.
     */
    public int mTempPeriodSel = 0;
    /**
     * Which button opened the dialog; the OK handler reads it to know which field to update.
     */
    public int mBtnSel = 0;
    /**
     * Per-sentence period indexes into mPeriodStrList, all starting at 0; makeOutputMessage maps
     * each one to the code it writes in byte 4 of that sentence's record.
     */
    public int mRmcPeriodSel = 0;
    public int mGgaPeriodSel = 0;
    public int mGsvPeriodSel = 0;
    public int mGsaPeriodSel = 0;
    public int mHdtPeriodSel = 0;
    public int mVtgPeriodSel = 0;

    public Com2Layout(Context context) {
        super(context);
        create(context);
    }

    public Com2Layout(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context);
    }

    /**
     * Inflates the layout into this view before looking up the controls, since findViewById only
     * finds the inflated children. The RTCM radio button is disabled here, so the user cannot pick
     * it and only setOutputMessage can check it; NMEA starts checked.
     */
    public void create(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_com2, this, true);
        mContext = context;
        mListener = (NmeaSettingActivity.OnUserMessage) (NmeaSettingActivity.OnUserMessage) MainActivity.mContext;

        mNmeaSettingBtn = findViewById(R.id.nmea_setting);
        mRtcmSettingBtn = findViewById(R.id.rtcm_setting);
        mRtcmSettingBtn.setEnabled(false);
        mNmeaSettingBtn.setChecked(true);
        mRmcBtn = (Button) findViewById(R.id.rmc_btn);
        mGgaBtn = (Button) findViewById(R.id.gga_btn);
        mGsvBtn = (Button) findViewById(R.id.gsv_btn);
        mGsaBtn = (Button) findViewById(R.id.gsa_btn);
        mHdtBtn = (Button) findViewById(R.id.hdt_btn);
        mVtgBtn = (Button) findViewById(R.id.vtg_btn);
        mNmeaAllOnBtn = (Button) findViewById(R.id.nmea_all_on);

        // Choosing NMEA re-enables the six sentence buttons that RTCM mode greys out.
        mNmeaSettingBtn.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    mRmcBtn.setEnabled(true);
                    mGgaBtn.setEnabled(true);
                    mGsvBtn.setEnabled(true);
                    mGsaBtn.setEnabled(true);
                    mHdtBtn.setEnabled(true);
                    mVtgBtn.setEnabled(true);
                }
        });

        mRtcmSettingBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                mRmcBtn.setEnabled(false);
                mGgaBtn.setEnabled(false);
                mGsvBtn.setEnabled(false);
                mGsaBtn.setEnabled(false);
                mHdtBtn.setEnabled(false);
                mVtgBtn.setEnabled(false);
            }
        });

        // Each sentence button opens the period dialog for its own field.
        mRmcBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showNmeaFrequencyList(eRmcBtn);
            }
        });

        mGgaBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showNmeaFrequencyList(eGgaBtn);
            }
        });

        mGsvBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showNmeaFrequencyList(eGsvBtn);
            }
        });

        mGsaBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showNmeaFrequencyList(eGsaBtn);
            }
        });

        mHdtBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showNmeaFrequencyList(eHdtBtn);
            }
        });

        mVtgBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showNmeaFrequencyList(eVtgBtn);
            }
        });

        // -1 matches no sentence code, so the dialog shows the GGA period as its default and OK
        // applies the pick to all six sentences.
        mNmeaAllOnBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showNmeaFrequencyList(-1);
            }
        });

        mPeriodStrList = getResources().getStringArray(R.array.freq);
        mOutputBuf = new ArrayList<Byte>();
    }

    /**
     * Builds the command from the current settings, returns it as a new array and clears
     * mOutputBuf so the next call starts empty. The result is 14 bytes in RTCM mode and 84 in NMEA
     * mode.
     */
    public byte[] getOutputMessage() {
        int temp_int = 0;
        byte[] output_message = null;

        makeOutputMessage();

        temp_int = mOutputBuf.size();

        output_message = new byte[temp_int];
        for (int i = 0; i < temp_int; i++) {
            output_message[i] = (byte) mOutputBuf.get(i);
        }

        mOutputBuf.clear();

        return output_message;
    }

    /**
     * Opens a period dialog for the sentence given by btnSel, with its stored period preselected.
     * The choice stays in mTempPeriodSel until OK, and Cancel leaves every field as it was. The
     * dialog is asynchronous, so the fields change later in the OK handler, not before this method
     * returns.
     */
    public void showNmeaFrequencyList(int btnSel) {
        int defaultSel = 0;
        mBtnSel = btnSel;
        switch (mBtnSel) {
            case eRmcBtn:
                defaultSel = mRmcPeriodSel;
                break;
            case eGgaBtn:
                defaultSel = mGgaPeriodSel;
                break;
            case eGsvBtn:
                defaultSel = mGsvPeriodSel;
                break;
            case eGsaBtn:
                defaultSel = mGsaPeriodSel;
                break;
            case eHdtBtn:
                defaultSel = mHdtPeriodSel;
                break;
            case eVtgBtn:
                defaultSel = mVtgPeriodSel;
                break;
            // The all-on case has no single field, so it starts from GGA's period.
            default:
                defaultSel = mGgaPeriodSel;
                break;
        }
        // OK without a tap keeps the shown default, not a choice left from an earlier dialog.
        mTempPeriodSel = defaultSel;

        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(mContext);
        alert_confirm.setTitle(R.string.title_period);

        alert_confirm.setSingleChoiceItems(mPeriodStrList, defaultSel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs only when the user taps an item. OK then stores mTempPeriodSel, which
                // starts at the shown default.
                mTempPeriodSel = which;
            }
        });

        alert_confirm.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nmeaNameList[] = {"", "", "", "", "", "", "GGA", "GGK", "ZDA", "", "", "", "VTG", "GST", "PJK", "PJT", "VGK", "VHD",
                        "GSV", "", "", "", "", "", "", "", "", "", "", "AVR", "", "HDT", "ROT", "", "", "", "", "", "GSA", "", "RMC", "BPQ", "", "", "GLL", "GRS", "", ""};
                // Copies the pick into the field chosen by mBtnSel and relabels that button; for
                // example, picking index 2 for GSV sets mGsvPeriodSel to 2 and shows GSV followed
                // by the third entry of mPeriodStrList in brackets.
                switch (mBtnSel) {
                    case eRmcBtn:
                        mRmcPeriodSel = mTempPeriodSel;
                        mRmcBtn.setText(String.format("RMC(%s)", mPeriodStrList[mRmcPeriodSel]));
                        break;
                    case eGgaBtn:
                        mGgaPeriodSel = mTempPeriodSel;
                        mGgaBtn.setText(String.format("GGA(%s)", mPeriodStrList[mGgaPeriodSel]));
                        break;
                    case eGsvBtn:
                        mGsvPeriodSel = mTempPeriodSel;
                        mGsvBtn.setText(String.format("GSV(%s)", mPeriodStrList[mGsvPeriodSel]));
                        break;
                    case eGsaBtn:
                        mGsaPeriodSel = mTempPeriodSel;
                        mGsaBtn.setText(String.format("GSA(%s)", mPeriodStrList[mGsaPeriodSel]));
                        break;
                    case eHdtBtn:
                        mHdtPeriodSel = mTempPeriodSel;
                        mHdtBtn.setText(String.format("HDT(%s)", mPeriodStrList[mHdtPeriodSel]));
                        break;
                    case eVtgBtn:
                        mVtgPeriodSel = mTempPeriodSel;
                        mVtgBtn.setText(String.format("VTG(%s)", mPeriodStrList[mVtgPeriodSel]));
                        break;
                    // Any other mBtnSel, which is the all-on button's -1 in this class, sets all
                    // six sentences to the same period.
                    default:
                        mRmcPeriodSel = mTempPeriodSel;
                        mRmcBtn.setText(String.format("RMC(%s)", mPeriodStrList[mRmcPeriodSel]));
                        mGgaPeriodSel = mTempPeriodSel;
                        mGgaBtn.setText(String.format("GGA(%s)", mPeriodStrList[mGgaPeriodSel]));
                        mGsvPeriodSel = mTempPeriodSel;
                        mGsvBtn.setText(String.format("GSV(%s)", mPeriodStrList[mGsvPeriodSel]));
                        mGsaPeriodSel = mTempPeriodSel;
                        mGsaBtn.setText(String.format("GSA(%s)", mPeriodStrList[mGsaPeriodSel]));
                        mHdtPeriodSel = mTempPeriodSel;
                        mHdtBtn.setText(String.format("HDT(%s)", mPeriodStrList[mHdtPeriodSel]));
                        mVtgPeriodSel = mTempPeriodSel;
                        mVtgBtn.setText(String.format("VTG(%s)", mPeriodStrList[mVtgPeriodSel]));
                        break;
                }
            }
        });

        alert_confirm.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert_confirm.show();
    }

    /**
     * Writes the command for the current mode into mOutputBuf. Each record is 14 bytes: byte 2
     * holds the sentence code, byte 3 is 1 and byte 4 holds the period code. The NMEA branch
     * reuses one template array and changes only bytes 2 and 4 before each copy.
     */
    public void makeOutputMessage() {
        // Maps a dialog period index to the period code written in byte 4; remapIndex in
        // setOutputMessage is its inverse. For example, index 1 maps to code 3, and remapIndex[3]
        // gives 1 back. A period index of 15 or more falls outside this table.
        byte cmNoOutputPortNmeaPeriod[] = {0, 3, 11, 2, 1, 13, 14, 4, 5, 6, 12, 7, 8, 9, 10};
        byte output_message[];

        // RTCM mode sends one record with code 3 in byte 2, the same type that setOutputMessage
        // treats as RTCM.
        if (mRtcmSettingBtn.isChecked()) {
            output_message = new byte[14];
            byte cmNoOutputPort2RtcmOn10Hz[] = {0x07, 0x0C, 0x03, 0x01, 0x01, 0x00, 0x21, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; // RTCM
            Arrays.fill(output_message, (byte) 0);
            cmNoOutputPort2RtcmOn10Hz[3] = (byte) 0x01;
            System.arraycopy(cmNoOutputPort2RtcmOn10Hz, 0, output_message, 0, 14);
        } else {
            // Six 14-byte records fill the 84-byte buffer in the order GGA, VTG, GSV, HDT, GSA,
            // RMC. Each sentence code equals the position of that name in nmeaNameList in
            // setOutputMessage; for example, 0x06 is GGA at index 6 and 0x28 is RMC at index 40.
            output_message = new byte[84];
            byte cmNoOutputPort1NmeaOff1Hz[] = {0x07, 0x0C, 0x06, 0x01, 0x03, 0x00, 0x48, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; // GGA
            int countIndex = 0;

            Arrays.fill(output_message, (byte) 0);
            cmNoOutputPort1NmeaOff1Hz[3] = (byte) 0x01;
            cmNoOutputPort1NmeaOff1Hz[2] = (byte) 0x06;                // GGA
            cmNoOutputPort1NmeaOff1Hz[4] = cmNoOutputPortNmeaPeriod[mGgaPeriodSel];    // period
            System.arraycopy(cmNoOutputPort1NmeaOff1Hz, 0, output_message, countIndex, 14);
            countIndex += 14;

            cmNoOutputPort1NmeaOff1Hz[2] = (byte) 0x0C;                // VTG
            cmNoOutputPort1NmeaOff1Hz[4] = cmNoOutputPortNmeaPeriod[mVtgPeriodSel];    // period
            System.arraycopy(cmNoOutputPort1NmeaOff1Hz, 0, output_message, countIndex, 14);
            countIndex += 14;

            cmNoOutputPort1NmeaOff1Hz[2] = (byte) 0x12;                 // GSV
            cmNoOutputPort1NmeaOff1Hz[4] = cmNoOutputPortNmeaPeriod[mGsvPeriodSel];   // period
            System.arraycopy(cmNoOutputPort1NmeaOff1Hz, 0, output_message, countIndex, 14);
            countIndex += 14;

            cmNoOutputPort1NmeaOff1Hz[2] = (byte) 0x1F;                // HDT
            cmNoOutputPort1NmeaOff1Hz[4] = cmNoOutputPortNmeaPeriod[mHdtPeriodSel];    // period
            System.arraycopy(cmNoOutputPort1NmeaOff1Hz, 0, output_message, countIndex, 14);
            countIndex += 14;

            cmNoOutputPort1NmeaOff1Hz[2] = (byte) 0x26;                // GSA
            cmNoOutputPort1NmeaOff1Hz[4] = cmNoOutputPortNmeaPeriod[mGsaPeriodSel];    // period
            System.arraycopy(cmNoOutputPort1NmeaOff1Hz, 0, output_message, countIndex, 14);
            countIndex += 14;

            cmNoOutputPort1NmeaOff1Hz[2] = (byte) 0x28;                // RMC
            cmNoOutputPort1NmeaOff1Hz[4] = cmNoOutputPortNmeaPeriod[mRmcPeriodSel];    // period
            // The last copy needs no countIndex step, since it ends at byte 84, the end of the
            // buffer.
            System.arraycopy(cmNoOutputPort1NmeaOff1Hz, 0, output_message, countIndex, 14);
        }
        // Clearing first keeps a repeated call from appending a second command after the first.
        mOutputBuf.clear();
        for (int i = 0; i < output_message.length; i++)
            mOutputBuf.add(output_message[i]);
    }

    /**
     * Applies one record reported by the device to this panel. Records for another port, or with a
     * type outside 0 to 47 (the index range of nmeaNameList), are ignored. Type 3 switches the
     * panel to RTCM mode; any other type switches it to NMEA and, when the type names one of the
     * six sentences, stores that sentence's period and relabels its button.
     */
    public void setOutputMessage(OUTPUTMESSAGE outmsg) {
        String nmeaNameList[] = {"", "", "", "", "", "", "GGA", "GGK", "ZDA", "", "", "", "VTG", "GST", "PJK", "PJT", "VGK", "VHD",
                "GSV", "", "", "", "", "", "", "", "", "", "", "AVR", "", "HDT", "ROT", "", "", "", "", "", "GSA", "", "RMC", "BPQ", "", "", "GLL", "GRS", "", ""};
        // Button labels indexed by dialog period index, used here for the text instead of
        // mPeriodStrList.
        String freqNameList[] = {"Off", "1Hz", "2Hz", "5Hz", "10Hz", "20Hz", "50Hz", "2초마다", "5초마다", "10초마다", "15초마다", "30초마다", "60초마다", "5분마다", "10분마다"};
        // Maps a reported frequency code back to a dialog period index, inverting
        // cmNoOutputPortNmeaPeriod in makeOutputMessage; outmsg.frequency must be 0 to 14 to index
        // it.
        int remapIndex[] = {0, 4, 3, 1, 7, 8, 9, 11, 12, 13, 14, 2, 10, 5, 6};

        if (outmsg.output_message_type < 0 || outmsg.output_message_type > 47)
            return;
        // Only records for port index 1 apply to this panel; makeOutputMessage also writes 1 in
        // byte 3 of every record.
        if (outmsg.port_index != 1)
            return;
        // setChecked works on the disabled RTCM button, so this is the only path by which RTCM
        // becomes checked.
        if (outmsg.output_message_type == 3) {
            mNmeaSettingBtn.setChecked(false);
            mRtcmSettingBtn.setChecked(true);
            mRmcBtn.setEnabled(false);
            mGgaBtn.setEnabled(false);
            mGsvBtn.setEnabled(false);
            mGsaBtn.setEnabled(false);
            mHdtBtn.setEnabled(false);
            mVtgBtn.setEnabled(false);
        } else {
            mNmeaSettingBtn.setChecked(true);
            mRtcmSettingBtn.setChecked(false);
            mRmcBtn.setEnabled(true);
            mGgaBtn.setEnabled(true);
            mGsvBtn.setEnabled(true);
            mGsaBtn.setEnabled(true);
            mHdtBtn.setEnabled(true);
            mVtgBtn.setEnabled(true);
            // The switch to NMEA above happens even when the type names no sentence; an empty name
            // then returns here with no period change.
            String nmeaName = nmeaNameList[outmsg.output_message_type];
            // For example, frequency 3 gives remapIndex[3] = 1 and the label 1Hz, so a GGA record
            // (type 6) sets mGgaPeriodSel to 1 and the button to GGA(1Hz).
            String freqName = freqNameList[remapIndex[outmsg.frequency]];

            if (nmeaName.length() == 0)
                return;

            // Names other than the six handled ones, such as GGK or ZDA, match no branch and
            // change nothing beyond the mode.
            if (nmeaName.contains("RMC")) {
                mRmcPeriodSel = remapIndex[outmsg.frequency];
                mRmcBtn.setText(String.format("RMC(%s)", freqName));
            } else if (nmeaName.contains("GGA")) {
                mGgaPeriodSel = remapIndex[outmsg.frequency];
                mGgaBtn.setText(String.format("GGA(%s)", freqName));
            } else if (nmeaName.contains("GSV")) {
                mGsvPeriodSel = remapIndex[outmsg.frequency];
                mGsvBtn.setText(String.format("GSV(%s)", freqName));
            } else if (nmeaName.contains("GSA")) {
                mGsaPeriodSel = remapIndex[outmsg.frequency];
                mGsaBtn.setText(String.format("GSA(%s)", freqName));
            } else if (nmeaName.contains("HDT")) {
                mHdtPeriodSel = remapIndex[outmsg.frequency];
                mHdtBtn.setText(String.format("HDT(%s)", freqName));
            } else if (nmeaName.contains("VTG")) {
                mVtgPeriodSel = remapIndex[outmsg.frequency];
                mVtgBtn.setText(String.format("VTG(%s)", freqName));
            }
        }
    }

    /**
     * Resets only the six labels to Off; the period fields keep their values, so makeOutputMessage
     * still encodes the earlier selections until they are set again.
     */
    public void clear() {
        mRmcBtn.setText(String.format("RMC(Off)"));
        mGgaBtn.setText(String.format("GGA(Off)"));
        mGsvBtn.setText(String.format("GSV(Off)"));
        mGsaBtn.setText(String.format("GSA(Off)"));
        mHdtBtn.setText(String.format("HDT(Off)"));
        mVtgBtn.setText(String.format("VTG(Off)"));
    }
}
