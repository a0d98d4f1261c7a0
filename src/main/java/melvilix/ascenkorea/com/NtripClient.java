/*
 * Connects over TCP to an NTRIP caster, asks it for one mount point's stream, and relays the
 * correction bytes it receives to a Bluetooth GNSS device through the context's OnUserMessage
 * callbacks. Caster address, port, user credentials and the chosen mount point live in the
 * "MelviLix" shared preferences. Two dialogs built in the constructor write these values, and
 * start, connect and requestStream read them back. start either shows the mount-point dialog when
 * already connected or launches a Mountpoint lookup, and its "connect" button starts the socket.
 * NtripSockHandler takes socket events: on connection it sends the GET request, and each read
 * passes through a circular buffer to Bluetooth unless the reply contains 401.
 */
package melvilix.ascenkorea.com;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Iterator;

// ---------------------------------------------------------
//
// - NTRIP CASTER (GNSS 전용 서버)에 TCP 소켓으로 접속 후
// - NTRIP CASTER에서 전송되는 GNSS 보정 정보를
//   수신하여 이 정보를 외부장치 (Bluetooth GNSS Module)에 전송한다.
// - NTRIP Client 기능을 구현한 클래스
//
// ---------------------------------------------------------
public class NtripClient {
    // 국토지리정보원의 NTRIP Caster 주소
    public static final String NTRIP_HOST_ADDR = "RTS2.ngii.go.kr";
    // 국토지리정보원의 NTRIP Caster TCP Port Number
    public static final int NTRIP_HOST_PORT = 2101;
    /**
     * Capacity of the circular receive buffer; getRecvBufCount can report at most one less than
     * this, because front equal to rear reads as empty.
     */
    public final int RECV_BUFFER_SIZE = 4096;
    public Context mContext = null;
    /**
     * Receives the byte count, connection state and correction data that the handler produces.
     */
    public OnUserMessage mListener = null;

    // NTRIP 서버와 TCP Socket 통신을 수행하는 클래스
    public TCPClient mNtripSock = null;
    /**
     * Created before mNtripSock because the TCPClient is given this handler to post its read and
     * state-change messages to.
     */
    public NtripSockHandler mNtripSockHandler = null;

    // NTRIP 서버와 TCP 소켓 통신을 수행하면서 받은 데이터를 저장해 두는 버퍼
    public byte[] mRecvBuf = new byte[RECV_BUFFER_SIZE];

    // 수신 버퍼(원형 큐)의 쓰기 위치와 읽기 위치
    public int mRecvBufFront = 0;
    /**
     * mRecvBufFront is where setRecvBuf writes next and mRecvBufRear is the oldest byte not yet
     * forwarded; both wrap modulo RECV_BUFFER_SIZE.
     */
    public int mRecvBufRear = 0;

    // NTRIP 서버와 소켓 통신하면서 수신한 바이트 수를 기록한다.
    public int mNtripRecvCount = 0;

    // 마지막으로 GGA를 전송한 시각 (0.9초 이내에는 다시 전송하지 않음)
    public long mPreSentMilliSec = 0L;

    /**
     * Set only by onGetMountPoint; the mount-point dialog's show listener builds its adapter from
     * it, so the dialog is opened only after a non-empty list arrives.
     */
    public ArrayList<String> mMountpointList = null;
    public AlertDialog mMountPointDialog = null;
    public AlertDialog mNtripInfoDialog = null;
    /**
     * Loaded from preferences in the constructor and replaced when the user taps a list item; the
     * positive button connects only when it is non-empty.
     */
    public String mMountPoint = "";
    public ListView mMountPointListView = null;

    /**
     * Builds the socket, its handler and both dialogs once; the dialogs keep their inflated
     * layouts so the show listeners can refill the views each time they open.
     */
    public NtripClient(Context context) {
        this.mContext = context;
        // The cast means the Context passed in must implement OnUserMessage, otherwise
        // construction throws ClassCastException.
        this.mListener = (OnUserMessage) context;

        mNtripSockHandler = new NtripSockHandler();

        // NTRIP Client 역할을 수행하기 위한 TCP Client 객체 초기화
        mNtripSock = new TCPClient(context, mNtripSockHandler);

        SharedPreferences sharedPrefs = mContext.getApplicationContext().getSharedPreferences("MelviLix", Activity.MODE_PRIVATE);
        // Falls back to "VRS_V31" when no mount point has been saved yet; requestStream uses the
        // same default.
        mMountPoint = sharedPrefs.getString("Mount Point", "VRS_V31");

        // 마운트포인트 리스트를 만들기 위해서 mountpoint_list.xml 을 로딩함 (R.layout.mountpoint_list)
        // 마운트포인트 리스트를 보여주기 위한 대화상자를 구성함
        final LinearLayout mountpointLinear = (LinearLayout) View.inflate(this.mContext, R.layout.mountpoint_list, null);
        this.mMountPointDialog = new AlertDialog.Builder(this.mContext).setTitle(R.string.select_mountpoint).setIcon(R.drawable.baseline_settings_ntrip_black_48dp).setView(mountpointLinear).setPositiveButton("연결하기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // connect(true) rereads host and port from preferences, so values saved in the
                // settings dialog take effect here.
                if(mMountPoint.length() > 0)
                    connect(true);
            }
        }).setNegativeButton("연결끊기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                connect(false);
            }
        }).create();
        // The list and its checked row are rebuilt on every show because mMountpointList may have
        // been replaced by a newer lookup.
        this.mMountPointDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Mountpoint 리스트를 AlertDialog에 설정
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_single_choice, mMountpointList);
                mMountPointListView = mountpointLinear.findViewById(R.id.ntrip_list);
                mMountPointListView.setAdapter(adapter);
                mMountPointListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                mMountPointListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mMountPoint = mMountpointList.get(position);
                        // 사용자가 선택한 MountPoint를 저장
                        SharedPreferences sharedPrefs = mContext.getApplicationContext().getSharedPreferences("MelviLix", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor prefEditor = sharedPrefs.edit();
                        prefEditor.putString("Mount Point", mMountPoint);
                        prefEditor.commit();

                        Toast.makeText(mContext, mMountPoint, Toast.LENGTH_SHORT).show();
                    }
                });
                // Posted so the check and scroll run after the ListView has taken the adapter's
                // rows.
                mMountPointListView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Finds the saved mount point's index by linear search, e.g. with the list
                        // [A, VRS_V31, B] and VRS_V31 saved, i stops at 1.
                        Iterator<String> it = mMountpointList.iterator();
                        int i = 0;
                        while ( it.hasNext() ) {
                            String data = it.next();
                            if ( data.equals(mMountPoint) ) {
                                break;
                            }
                            i++;
                        }
                        mMountPointListView.setItemChecked(i, true);       // 해당 위치의 아이템 선택
                        mMountPointListView.setSelection(i);               // 해당 위치로 스크롤
                    }
                });
                // getButton returns the buttons only once the dialog has been shown, which is why
                // the colouring is done in this listener.
                Button btPositive = mMountPointDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btNegative = mMountPointDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // NTRIP 서버 연결이 된 경우(상태 3)에는 "연결하기" 버튼을 회색으로, 아니면 "연결끊기" 버튼을 회색으로 표시한다.
                if(mNtripSock.getStatus() == TCPClient.STATE_CONNECTED) {
                    btPositive.setBackgroundColor(Color.WHITE);
                    btPositive.setTextColor(Color.LTGRAY);
                    btNegative.setTextColor(Color.BLACK);
                } else {
                    btPositive.setTextColor(Color.BLACK);
                    btNegative.setBackgroundColor(Color.WHITE);
                    btNegative.setTextColor(Color.LTGRAY);
                }
                // Hides any soft keyboard still open when the dialog appears, using the list
                // layout's window token.
                InputMethodManager imm= (InputMethodManager)mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mountpointLinear.getWindowToken(),0);
            }
        });

        // NTRIP 접속정보 입력 대화상자를 위해 ntrip_info_setting.xml 을 로딩함 (R.layout.ntrip_info_setting)
        final LinearLayout ntripInfoLinear = (LinearLayout) View.inflate(this.mContext, R.layout.ntrip_info_setting, null);
        this.mNtripInfoDialog = new AlertDialog.Builder(this.mContext).setTitle(R.string.input_ntrip_info).setIcon(R.drawable.baseline_settings_ntrip_black_48dp).setView(ntripInfoLinear).setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                EditText hostAddrEdit = ntripInfoLinear.findViewById(R.id.host_addr);
                EditText hostPortEdit = ntripInfoLinear.findViewById(R.id.host_port);
                EditText userNameEdit = ntripInfoLinear.findViewById(R.id.user_name);
                EditText userPwdEdit = ntripInfoLinear.findViewById(R.id.user_pwd);

                SharedPreferences sharedPrefs = mContext.getApplicationContext().getSharedPreferences("MelviLix", Activity.MODE_PRIVATE);
                String host_addr = hostAddrEdit.getText().toString();
                int host_port;
                try {
                    // An empty field or text such as "21o1" throws here, and the previously saved
                    // port, or 2101 when none was saved, is stored instead.
                    host_port = Integer.parseInt(hostPortEdit.getText().toString());
                } catch (NumberFormatException e) {
                    // 포트가 비었거나 숫자가 아니면 저장된 포트를 유지함
                    host_port = sharedPrefs.getInt("Host Port", NTRIP_HOST_PORT);
                    Toast.makeText(mContext, "포트 번호가 올바르지 않아 이전 포트를 유지합니다.", Toast.LENGTH_SHORT).show();
                }
                String user_name = userNameEdit.getText().toString();
                String user_pwd = userPwdEdit.getText().toString();

                SharedPreferences.Editor prefEditor = sharedPrefs.edit();
                prefEditor.putString("Host Addr", host_addr);
                prefEditor.putInt("Host Port", host_port);
                prefEditor.putString("User ID", user_name);
                prefEditor.putString("User PWD", user_pwd);
                // commit writes synchronously, so later reads in start, connect and requestStream
                // get these values.
                prefEditor.commit();
            }
        }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).create();
        this.mNtripInfoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                EditText hostAddrEdit = ntripInfoLinear.findViewById(R.id.host_addr);
                hostAddrEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                EditText hostPortEdit = ntripInfoLinear.findViewById(R.id.host_port);
                hostPortEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                EditText userNameEdit = ntripInfoLinear.findViewById(R.id.user_name);
                userNameEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                EditText userPwdEdit = ntripInfoLinear.findViewById(R.id.user_pwd);
                userPwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                SharedPreferences sharedPrefs = mContext.getApplicationContext().getSharedPreferences("MelviLix", Activity.MODE_PRIVATE);
                // Fields are refilled from preferences on every show with the same defaults the
                // connection code uses, so edits that were cancelled do not persist.
                hostAddrEdit.setText(sharedPrefs.getString("Host Addr", NTRIP_HOST_ADDR));
                hostPortEdit.setText(String.format("%d", sharedPrefs.getInt("Host Port", NTRIP_HOST_PORT)));
                userNameEdit.setText(sharedPrefs.getString("User ID", ""));
                userPwdEdit.setText(sharedPrefs.getString("User PWD", "ngii"));
            }
        });
    }

    // NTRIP 서버에 연결된 경우에는 마운트포인트 대화상자를 보여주고,
    // 연결되지 않은 경우에는 NTRIP 서버에서 마운트포인트 목록을 로딩함
    public void start() {
        // When already connected, only the selection dialog is needed; otherwise the list has to
        // be fetched from the stored caster first.
        if(mNtripSock.getStatus() == TCPClient.STATE_CONNECTED) {
            mMountPointDialog.show();
        } else {
            SharedPreferences sharedPrefs = mContext.getApplicationContext().getSharedPreferences("MelviLix", Activity.MODE_PRIVATE);
            String host_addr = sharedPrefs.getString("Host Addr", NTRIP_HOST_ADDR);
            int host_port = sharedPrefs.getInt("Host Port", NTRIP_HOST_PORT);
            // NTRIP 서버에서 마운트포인트를 로딩하는 Task를 실행시킴
            new Mountpoint(mContext, host_addr, host_port);
            // Only a notice appears here; the mount-point dialog opens once onGetMountPoint
            // receives a non-empty list.
            Toast.makeText(mContext, "마운트포인트를 로딩중입니다.\n잠시만 기다려주세요.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disconnects without changing any stored settings.
     */
    public void stop() {
        connect(false);
    }

    /**
     * true (re)connects to the stored host and port and false stops the socket; NtripSockHandler
     * then reacts to the state change that follows.
     */
    public void connect(boolean on) {
        if(on) {
            // 이미 NTRIP Caster 서버에 연결된 경우에는 기존 연결을 끊고 다시 연결한다.
            if(mNtripSock.getStatus() == TCPClient.STATE_CONNECTED) {
                // The old connection is stopped first so the new host info applies to a fresh
                // connection.
                mNtripSock.stop();
            }
            SharedPreferences sharedPrefs = mContext.getApplicationContext().getSharedPreferences("MelviLix", Activity.MODE_PRIVATE);
            String host_addr = sharedPrefs.getString("Host Addr", NTRIP_HOST_ADDR);
            int host_port = sharedPrefs.getInt("Host Port", NTRIP_HOST_PORT);
            // host_addr와 host_port에 해당하는 NTRIP Caster에 연결시작
            mNtripSock.setHostInfo(host_addr, host_port);
            mNtripSock.start();
        } else {
            // 연결끊기
            mNtripSock.stop();
        }
    }

    public void setup() {
        mNtripInfoDialog.show();
    }

    // NTRIP 서버에 연결에 성공하면 NTRIP 서버에게 마운트포인트 스트림을 요청하는 GET 명령을 전송함
    public void requestStream() {
        SharedPreferences sharedPrefs = mContext.getApplicationContext().getSharedPreferences("MelviLix", Activity.MODE_PRIVATE);
        String host_addr = sharedPrefs.getString("Host Addr", NTRIP_HOST_ADDR);
        int host_port = sharedPrefs.getInt("Host Port", NTRIP_HOST_PORT);
        String user_id = sharedPrefs.getString("User ID", "");
        String user_pwd = sharedPrefs.getString("User PWD", "ngii");
        String mount_point = sharedPrefs.getString("Mount Point", "VRS_V31");
        // Basic authorization is the Base64 of "id:password", and NO_WRAP keeps it on one header
        // line, e.g. id "user" with password "pw" gives "dXNlcjpwdw==".
        String encoded_text = Base64.encodeToString(String.format("%s:%s", user_id, user_pwd).getBytes(), Base64.NO_WRAP);

        String request_line = String.format("GET http://%s:%d/%s HTTP/1.0\r\n", host_addr, host_port, mount_point);
        String http_header_msg = request_line;
        http_header_msg += String.format("Host: %s\r\n", host_addr);
        http_header_msg += "User-Agent: EXAMPLEGNSS NTRIP\r\n";
        http_header_msg += "Connection: close\r\n";
        http_header_msg += String.format("Authorization: Basic %s\r\n", encoded_text);
        // The empty line ends the header block; without it the caster would keep waiting for more
        // headers.
        http_header_msg += "\r\n";

        // NTRIP 서버에 연결에 성공한 경우에만 서버에 인증 과정 메시지를 전송함
        if(mNtripSock.getStatus() == TCPClient.STATE_CONNECTED) {
            // Only the request line is logged, so the Authorization header stays out of the log.
            Log.i("MainActivity", request_line);
            byte[] btWriteBuf = http_header_msg.getBytes();
            mNtripSock.write(btWriteBuf);
        }
    }

    // 수신 버퍼에 저장된 바이트 수를 반환
    public int getRecvBufCount() {
        // Adding RECV_BUFFER_SIZE before the modulo keeps the result non-negative once front has
        // wrapped behind rear, e.g. front 10 and rear 4090 give (10-4090+4096)%4096 = 16.
        return (mRecvBufFront - mRecvBufRear + RECV_BUFFER_SIZE) % RECV_BUFFER_SIZE;
    }

    /**
     * Copies length bytes in at the front, wrapping to index 0 after 4095; the handler drains the
     * buffer right after each call, so it holds only the newest read.
     */
    public void setRecvBuf(byte[] btBuf, int length) {
        for(int i = 0; i < length; i++) {
            mRecvBuf[mRecvBufFront++] = btBuf[i];
            mRecvBufFront %= RECV_BUFFER_SIZE;
        }
    }

    /**
     * Advances rear by count with wrap-around, the same as (rear + count) % RECV_BUFFER_SIZE; a
     * count of zero leaves it unchanged.
     */
    public void removeRecvBuf(int count) {
        // 버퍼에서 사용된 데이터를 삭제함
        for(int i = 0; i < count; i++) {
            mRecvBufRear++;
            mRecvBufRear %= RECV_BUFFER_SIZE;
        }
    }

    /**
     * An empty list is reported as a failed load, and a non-empty one replaces mMountpointList
     * before the dialog opens, because the dialog's show listener builds its adapter from it.
     */
    public void onGetMountPoint(ArrayList<String> arrayList) {
        if(arrayList.size() > 0) {
            mMountpointList = arrayList;
            if(mMountPointDialog != null)
                mMountPointDialog.show();
            else
                Toast.makeText(mContext, "마운트포인트 대화상자를 열 수 없습니다", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(mContext, "마운트포인트 로딩에 실패하였습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    // GGA 데이터를 NTRIP 서버에 전송한다.
    public void sendToServer(String strGGA) {
        // NTRIP 서버에 연결 상태가 아니라면 데이터 전송은 중지한다.
        if(mNtripSock.getStatus() != TCPClient.STATE_CONNECTED) {
            return;
        }

        // 마지막 전송 후 0.9초가 지나지 않았으면 전송하지 않음
        long curTime = System.currentTimeMillis();
        // Throttle, e.g. calls at 1000 ms and 1500 ms send only the first, while a call at 1900 ms
        // is sent because 900 is not below 900.
        if(curTime - mPreSentMilliSec < 900)
            return;
        mPreSentMilliSec = curTime;
        // The string's bytes are sent exactly as given, so any line ending must already be part of
        // strGGA.
        mNtripSock.write(strGGA.getBytes());
    }

    // NTRIP 관련 이벤트를 호출한 측과 주고받기 위한 인터페이스
    public interface OnUserMessage {
        /**
         * Implemented by the context given to the constructor; setNtripCount receives the running
         * byte total as decimal text.
         */
        void setNtripCount(String str);
        void changeNtripConnectionState(boolean bConnected);
        boolean isBtConnected();
        /**
         * Called with a new array holding exactly len bytes taken from the receive buffer.
         */
        void sendToBluetooth(byte[] btBuf, int len);
    }

    // -----------------------------------------------------------------------------
    //
    // TCPClient에서 전달되는 소켓 이벤트(데이터 수신, 연결 상태 변경)를 처리하는 Handler
    //
    // -----------------------------------------------------------------------------
    public class NtripSockHandler extends Handler {
        /**
         * Built with the no-argument Handler constructor, so messages run on the looper of the
         * thread that created the NtripClient, where it also shows toasts and calls connect.
         */
        @Override
        public void handleMessage(Message msg) {
            // 소켓 데이터 수신
            if(msg.what == TCPClient.SOCKET_READ) {
                // arg1 carries the number of bytes read and obj the buffer; only the first arg1
                // bytes are used.
                if(msg.arg1 > 0) {
                    Log.i("MainActivity", String.format("TCPClient.SOCKET_READ >> size : %d", msg.arg1));

                    byte[] btReadBuffer = (byte[]) msg.obj;
                    // Decoded with the default charset only for logging and the 401 check; the raw
                    // bytes are what gets forwarded.
                    String strMsg = new String(btReadBuffer, 0, msg.arg1);
                    mNtripRecvCount += msg.arg1;
                    mListener.setNtripCount(String.format("%d", mNtripRecvCount));
                    Log.i("MainActivity", String.format("NTRIP read >> %s", strMsg));
                    // A 401 reply disconnects and reports the lost connection, and this reply is
                    // not forwarded to Bluetooth.
                    if (strMsg.contains("401 Unauthorized")) {
                        connect(false);
                        mListener.changeNtripConnectionState(false);
                        Toast.makeText(mContext, "아이디 또는 비밀번호를 재확인해주세요\r\n401 Unauthorized", Toast.LENGTH_LONG).show();
                    }
                    else{
                        setRecvBuf(btReadBuffer, msg.arg1);
                        int length = getRecvBufCount();
                        byte[] recvBuf = new byte[length];
                        // Copies from rear forward with wrap-around, e.g. rear 4094 with 5 bytes
                        // read reads indices 4094, 4095, 0, 1, 2.
                        int index = mRecvBufRear;
                        for(int i = 0; i < length; i++) {
                            recvBuf[i] = mRecvBuf[index];
                            index = (index + 1) % RECV_BUFFER_SIZE;
                        }
                        // After forwarding, rear is advanced by the same length, so front equals
                        // rear and the buffer reads as empty again.
                        mListener.sendToBluetooth(recvBuf, length);
                        // 전송한 데이터는 버퍼에서 삭제함
                        removeRecvBuf(length);
                    }
                }
            // 소켓 연결 상태 변경
            } else if(msg.what == TCPClient.SOCKET_STATE_CHANGE) {
                switch(msg.arg1) {
                    case TCPClient.STATE_NONE:
                        // NTRIP Caster와 연결이 끊어졌음을 표시함
                        mListener.changeNtripConnectionState(false);
                        Toast.makeText(mContext, "NTRIP 서버 연결이 종료되었습니다.", Toast.LENGTH_SHORT).show();
                        break;
                    case TCPClient.STATE_CONNECTED:
                        // The byte counter restarts for each new connection before the stream
                        // request goes out.
                        mNtripRecvCount = 0;
                        mListener.changeNtripConnectionState(true);
                        // The request is sent only from here, once the socket reports it is
                        // connected, since requestStream writes only in that state.
                        requestStream();
                        Toast.makeText(mContext, "NTRIP 서버에 연결되었습니다.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }
}
