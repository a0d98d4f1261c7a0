/*
 * Shares a list of base points, kept in the "MelviLix" SharedPreferences, with a paired Bluetooth
 * device: the stored list is shown, sent as a Gson JSON array, and any array received back is
 * appended to the same stored list. The connect button fills a single-choice dialog from bonded
 * devices. Its positive button cuts the address out of the chosen item and passes it to
 * connectBluetooth, which creates a BluetoothSerialClient bound to mBluetoothShareHandler. Client
 * events reach onBluetoothShareHandler, which toggles the buttons, frees the single pending write
 * and gathers received bytes until a whole array can be parsed. Entries use keys
 * "BaseList{N}_{Field}" for N from 0 to "Base Count" minus one, and the sending and receiving code
 * both keep that layout.
 */
package melvilix.ascenkorea.com;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;

public class ShareBaseSettingActivity extends AppCompatActivity {
    /**
     * One "[index] name" label per stored base, in key order, backing mBaseItemAdapter; received
     * bases are appended here after they are committed.
     */
    public ArrayList<String> mBaseItemList = new ArrayList<String>();
    public ArrayAdapter<String> mBaseItemAdapter;
    /**
     * One "name\naddress" label per bonded device, or the single placeholder "No Devices"; it is
     * rebuilt on every connect click.
     */
    public ArrayList<String> mBluetoothItemList = new ArrayList<String>();
    public ArrayAdapter<String> mBluetoothItemAdapter;
    /**
     * Index picked in the device dialog, or -1 before any pick; the positive button maps -1 or an
     * index past the list end to 0.
     */
    public int mBluetoothDeviceSel = -1;
    public ListView mBaseListView;
    public Button mCtrlConnectBtn, mCtrlSendBtn;
    public BluetoothSerialClient mBTSocket = null;
    /**
     * Set true on STATE_CONNECTED and false on STATE_NONE or STATE_LISTEN.
     */
    public boolean mBluetoothConnection = false;
    /**
     * True when a new write may start; sendToBluetooth clears it, and MESSAGE_WRITE or a fresh
     * STATE_CONNECTED sets it again.
     */
    public boolean mWrittenToBluetooth = true;
    public AlertDialog mBluetoothDialog = null;
    public Context mContext;

    /**
     * Decoded text of mRecvBytes; it is emptied on each new connection and after each parse
     * attempt.
     */
    public String mRecvData = "";
    // The received bytes so far; mRecvData is decoded from all of them, so a character split
    // between two chunks stays whole.
    public ByteArrayOutputStream mRecvBytes = new ByteArrayOutputStream();

    /**
     * Holds the activity only through a weak reference, so queued client messages do not keep a
     * finished activity alive; a message that arrives after the activity is collected is dropped.
     */
    private final static class BluetoothShareHandler extends Handler {
        private final WeakReference<ShareBaseSettingActivity> mActivity;

        public BluetoothShareHandler(ShareBaseSettingActivity activity) {
            mActivity = new WeakReference<ShareBaseSettingActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            ShareBaseSettingActivity activity = mActivity.get();
            if (activity != null) {
                activity.onBluetoothShareHandler(msg);
            }
        }
    }

    /**
     * Built during activity construction with the no-argument Handler constructor, so it uses the
     * main thread's Looper and can touch views in onBluetoothShareHandler.
     */
    private final BluetoothShareHandler mBluetoothShareHandler = new BluetoothShareHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_base_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.menu_share_base_setting);

        mContext = this;

        SharedPreferences pref = getSharedPreferences("MelviLix", Context.MODE_PRIVATE);

        // 기지국리스트 구성
        int nCnt = pref.getInt("Base Count", 0);

        for (int i = 0; i < nCnt; i++) {
            String strName = pref.getString (String.format("BaseList%d_Name", i), "");
            mBaseItemList.add(String.format("[%d] %s", i, strName));
        }

        mBaseItemAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, mBaseItemList);

        mBaseListView = (ListView) findViewById(R.id.base_list);
        mBaseListView.setClickable(true);
        mBaseListView.setAdapter(mBaseItemAdapter);
        mBaseListView.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                mBaseListView.requestDisallowInterceptTouchEvent(true);
                // Returning false lets the ListView still process the touch itself, so scrolling
                // and clicks keep working after the parent is told not to intercept.
                return false;
            }
        });

        mCtrlConnectBtn = (Button) findViewById(R.id.btn_connect);
        mCtrlConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                mBluetoothItemList.clear();

                // An empty bonded set gets a placeholder instead; its 10 characters fail the
                // length check in the positive button, which then shows a toast instead of
                // connecting.
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        mBluetoothItemList.add(device.getName() + "\n" + device.getAddress());
                    }
                }
                else {
                    mBluetoothItemList.add("No Devices");
                }
                // The adapter is refreshed before show so the dialog lists the devices just read.
                mBluetoothItemAdapter.notifyDataSetChanged();
                mBluetoothDialog.show();
            }
        });

        mCtrlSendBtn = (Button) findViewById(R.id.btn_send);
        // Send stays disabled until the client reports STATE_CONNECTED.
        mCtrlSendBtn.setEnabled(false);
        mCtrlSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preferences are read again on each click, so bases received since onCreate are
                // included in what is sent.
                SharedPreferences pref = getSharedPreferences("MelviLix", Context.MODE_PRIVATE);
                int nCnt = pref.getInt("Base Count", 0);
                ArrayList<BaseInfo> baseList = new ArrayList<BaseInfo>();

                for (int i = 0; i < nCnt; i++) {
                    String strName = pref.getString(String.format("BaseList%d_Name", i), "");
                    // A missing coordinate or height reads as "0" and a missing name as "", so
                    // every entry sent has all six values.
                    String strLonDeg = pref.getString(String.format("BaseList%d_LonDeg", i), "0");
                    String strLonMin = pref.getString(String.format("BaseList%d_LonMin", i), "0");
                    String strLatDeg = pref.getString(String.format("BaseList%d_LatDeg", i), "0");
                    String strLatMin = pref.getString(String.format("BaseList%d_LatMin", i), "0");
                    String strHeight = pref.getString(String.format("BaseList%d_Height", i), "0");
                    BaseInfo baseInfo = new BaseInfo();
                    baseInfo.setName(strName);
                    baseInfo.setLonDeg(strLonDeg);
                    baseInfo.setLonMin(strLonMin);
                    baseInfo.setLatDeg(strLatDeg);
                    baseInfo.setLatMin(strLatMin);
                    baseInfo.setHeight(strHeight);
                    baseList.add (baseInfo);

                    Log.i("MainActivity", String.format("%s / %s / %s / %s / %s / %s", strName, strLonDeg, strLonMin, strLatDeg, strLatMin, strHeight));
                }

                //make json string
                Gson gson = new Gson();
                // Gson uses the BaseInfo field names (mStrName, mStrLonDeg, …) as JSON keys; the
                // receiving branch parses with the same class, so renaming a field changes the
                // format on both sides.
                String strJSON = gson.toJson(baseList);
                // getBytes uses the platform default charset, which is the same one
                // mRecvBytes.toString uses when decoding on the receiving side.
                byte[] strBytes = strJSON.getBytes();
                // Nothing is sent unless the client is connected and no earlier write is still
                // pending; otherwise the press is silently ignored.
                sendToBluetooth(strBytes, strBytes.length);
                Log.i("MainActivity", strJSON);
            }
        });

        Button btnExit = (Button) findViewById(R.id.btn_exit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The client is stopped before finishing so the link does not outlive the screen.
                if (mBTSocket != null)
                    mBTSocket.stop();
                mBTSocket = null;
                finish();
            }
        });

        mBluetoothItemAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_single_choice, mBluetoothItemList);

        mBluetoothDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.select_bluetooth_device)
                .setIcon(R.drawable.baseline_settings_bluetooth_black_48dp)
                .setSingleChoiceItems(mBluetoothItemAdapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        mBluetoothDeviceSel = item;
                    }
                })
                .setPositiveButton("연결하기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clicked on Yes
                        if (mBluetoothItemList.size() == 0) return;
                        if (mBluetoothDeviceSel == -1)
                            mBluetoothDeviceSel = 0;

                        if (mBluetoothDeviceSel >= mBluetoothItemList.size())
                            mBluetoothDeviceSel = 0;

                        // The device address is the last 17 characters of the item text
                        String strItem = mBluetoothItemList.get(mBluetoothDeviceSel);
                        // A colon-separated Bluetooth address is 17 characters and sits after the
                        // "\n", so the last 17 characters of any real device label form the
                        // address.
                        if (strItem.length() > 17) {
                            String strAddress = strItem.substring(strItem.length() - 17);
                            connectBluetooth(true, strAddress);
                        } else {
                            Toast.makeText(mContext, "장치이름이 잘못되어 연결할 수 없습니다.", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("연결끊기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Disconnect goes through the same method with bConnect false; the address
                        // is ignored on that path.
                        connectBluetooth(false, "");
                    }
                })
                .create();
    }

    @Override
    protected void onDestroy() {
        if (mBTSocket != null)
            mBTSocket.stop();
        mBTSocket = null;

        super.onDestroy();
    }

    /**
     * Connecting returns early while the client already reports STATE_CONNECTED and reuses an
     * existing client otherwise; disconnecting stops the client but keeps the instance.
     */
    public void connectBluetooth(boolean bConnect, String strAddress) {
        if (bConnect) {
            if (mBTSocket != null && mBTSocket.getState() == BluetoothSerialClient.STATE_CONNECTED)
                return;

            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

            // If BT is not on, request that it be enabled.
            if (!btAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 2 only asks the user to turn Bluetooth on; no connection is tried
                // on this path, so the device must be chosen again afterwards.
                startActivityForResult(enableIntent, 2);
            } else {
                if (strAddress == null) {
                    Toast.makeText(this, "페어링 기기 목록을 불러오기 위해\n앱을 종료 후 다시 실행해주세요", Toast.LENGTH_SHORT).show();
                    return;
                }
                // getRemoteDevice throws IllegalArgumentException for a malformed address string.
                BluetoothDevice device = btAdapter.getRemoteDevice(strAddress);
                // Create the serial client used for the bluetooth connection
                if (mBTSocket == null)
                    mBTSocket = new BluetoothSerialClient(this, mBluetoothShareHandler);

                // A client kept from an earlier session is reused here, with its original handler.
                mBTSocket.connect(device);
            }
        } else {
            if (mBTSocket != null)
                mBTSocket.stop();
        }
    }

    public void sendToBluetooth(byte[] btBuf, int nCount) {
        if (mBTSocket == null)
            return;

        if (mBTSocket.getState() != BluetoothSerialClient.STATE_CONNECTED)
            return;

        // Only one write may be in flight. Until MESSAGE_WRITE or a new connection resets the
        // flag, further sends are dropped, not queued.
        if (!mWrittenToBluetooth) return;

        // The flag is cleared before the write so a second press during the write finds it false
        // and is dropped.
        mWrittenToBluetooth = false;
        mBTSocket.write(btBuf, nCount);
    }

    public void onBluetoothShareHandler(Message msg) {
        switch (msg.what) {
            case BluetoothSerialClient.MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                    case BluetoothSerialClient.STATE_CONNECTED:
                        mBluetoothConnection = true;
                        // A write left pending on an earlier link would otherwise block every send
                        // on this one.
                        mWrittenToBluetooth = true;
                        mRecvData = "";
                        // Partial data from an earlier link is discarded so it cannot prefix the
                        // next array.
                        mRecvBytes.reset();

                        mCtrlConnectBtn.setEnabled(false);
                        mCtrlSendBtn.setEnabled(true);
                        Toast.makeText(this, "블루투스가 연결되었습니다.", Toast.LENGTH_SHORT).show();
                        break;
                    // STATE_NONE and STATE_LISTEN are both treated as disconnected: connecting is
                    // allowed again and sending is not.
                    case BluetoothSerialClient.STATE_NONE:
                        mBluetoothConnection = false;
                        mCtrlConnectBtn.setEnabled(true);
                        mCtrlSendBtn.setEnabled(false);
                        break;
                    case BluetoothSerialClient.STATE_LISTEN:
                        mBluetoothConnection = false;
                        mCtrlConnectBtn.setEnabled(true);
                        mCtrlSendBtn.setEnabled(false);
                        break;
                }
                break;
            case BluetoothSerialClient.MESSAGE_WRITE:
                mWrittenToBluetooth = true;
                break;
            case BluetoothSerialClient.MESSAGE_READ: {
                byte[] readBuf = mBTSocket.getRecvBuffer();
                mBTSocket.clearRecvBuffer();

                // Each chunk is appended to all earlier bytes and the whole buffer is decoded
                // again.
                mRecvBytes.write(readBuf, 0, readBuf.length);
                mRecvData = mRecvBytes.toString();

                // Incoming chunks are appended until the buffer holds a '[' and ends with ']', so
                // a ']' inside a name does not end it. Only then is the whole buffer parsed as one
                // JSON array.
                if (mRecvData.contains("[") && mRecvData.trim().endsWith("]")) {
                    Log.i("MainActivity", mRecvData);

                    try {
                        SharedPreferences pref = getSharedPreferences("MelviLix", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();

                        // Received bases are appended after the existing ones: with a count of 3
                        // and two bases received, they get indices 3 and 4 and the count becomes
                        // 5.
                        int nIndex = pref.getInt("Base Count", 0);
                        // Labels are shown only once the whole array is stored.
                        ArrayList<String> received = new ArrayList<String>();
                        Gson gson = new Gson();
                        // Malformed text throws here or in the loop; commit is only reached after
                        // the loop, so a failure stores none of the array's entries.
                        JSONArray jArray = new JSONArray(mRecvData);

                        for (int i = 0; i < jArray.length(); i++) {
                            // Each element is turned back into text and read by Gson into
                            // BaseInfo; a missing key leaves its field null, and putString with
                            // null removes that key, so later reads fall back to "" or "0".
                            BaseInfo info = gson.fromJson(jArray.get(i).toString(), BaseInfo.class);
                            String strBaseName = info.getName();
                            String strLonDeg = info.getLonDeg();
                            String strLonMin = info.getLonMin();
                            String strLatDeg = info.getLatDeg();
                            String strLatMin = info.getLatMin();
                            String strHeight = info.getHeight();
                            editor.putString(String.format("BaseList%d_Name", nIndex), strBaseName);
                            editor.putString(String.format("BaseList%d_LonDeg", nIndex), strLonDeg);
                            editor.putString(String.format("BaseList%d_LonMin", nIndex), strLonMin);
                            editor.putString(String.format("BaseList%d_LatDeg", nIndex), strLatDeg);
                            editor.putString(String.format("BaseList%d_LatMin", nIndex), strLatMin);
                            editor.putString(String.format("BaseList%d_Height", nIndex), strHeight);
                            received.add(String.format("[%d] %s", nIndex, strBaseName));
                            nIndex++;
                            Log.i("MainActivity", String.format("%s / %s / %s / %s / %s / %s", strBaseName, strLonDeg, strLonMin, strLatDeg, strLatMin, strHeight));
                        }

                        editor.putInt("Base Count", nIndex);
                        // commit writes synchronously, so the stored count and entries are in
                        // place before the labels appear.
                        editor.commit();

                        mBaseItemList.addAll(received);
                        mBaseItemAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "받은 기준점 목록을 읽을 수 없습니다.", Toast.LENGTH_SHORT).show();
                    }
                    // The buffer is cleared after success and after failure, so one bad array does
                    // not block the next.
                    mRecvData = "";
                    mRecvBytes.reset();
                }
                break;
            }
            case BluetoothSerialClient.MESSAGE_DEVICE_NAME:
                // The device name is read from the message bundle under
                // BluetoothSerialClient.DEVICE_NAME and shown as a toast.
                Toast.makeText(this, msg.getData().getString(BluetoothSerialClient.DEVICE_NAME), Toast.LENGTH_SHORT).show();
                break;
            case BluetoothSerialClient.MESSAGE_TOAST:
                Toast.makeText(this, msg.getData().getString(BluetoothSerialClient.TOAST), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Holds one base with all six values as strings, exactly as stored in preferences; its field
     * names are the JSON keys used for both sending and receiving.
     */
    public class BaseInfo {
        private String mStrName;
        private String mStrLonDeg;
        private String mStrLonMin;
        private String mStrLatDeg;
        private String mStrLatMin;
        private String mStrHeight;

        public void setName (String strName) {
            mStrName = strName;
        }

        public void setLonDeg (String strLonDeg) {
            mStrLonDeg = strLonDeg;
        }

        public void setLonMin (String strLonMin) {
            mStrLonMin = strLonMin;
        }

        public void setLatDeg (String strLatDeg) {
            mStrLatDeg = strLatDeg;
        }

        public void setLatMin (String strLatMin) {
            mStrLatMin = strLatMin;
        }

        public void setHeight (String strHeight) {
            mStrHeight = strHeight;
        }

        public String getName () {
            return mStrName;
        }

        public String getLonDeg () {
            return mStrLonDeg;
        }

        public String getLonMin () {
            return mStrLonMin;
        }

        public String getLatDeg () {
            return mStrLatDeg;
        }

        public String getLatMin () {
            return mStrLatMin;
        }

        public String getHeight () {
            return mStrHeight;
        }
    }
}
