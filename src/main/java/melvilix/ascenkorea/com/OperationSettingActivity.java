/*
 * Lets the user read and change a receiver's rover/base operating mode through the host activity,
 * which it reaches as OnUserMessage. On resume it registers for broadcasts and asks for the
 * receiver's application file again and again until a mode record arrives. Binary bytes carried by
 * those broadcasts are framed into checksummed packets, and the pages of each reply are joined
 * into one record buffer that is walked for the mode, a dynamic flag and output-port entries. Next
 * writes a new mode record if the choice changed, then closes with the chosen mode as the result.
 * The work handler and the broadcast receiver both run on the main thread and share the packet,
 * page and mode state.
 */
package melvilix.ascenkorea.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class OperationSettingActivity extends AppCompatActivity {

    public static final String TAG = "Oper.Set.Activity";

    /*-- Variables for BroadcastReceiver, NMEA parser --*/
    public Context mContext = null;
    /**
     * The same action string is used by the IntentFilter and checked again in onReceive.
     */
    public String BROADCAST_MESSAGE = "melvilix.ascenkorea.com.nmea";
    public BroadcastReceiver mReceiver = null;
    public OnUserMessage mListener;
    public NMEAParser mParser = new NMEAParser( null );
    public WorkHandler mHandler;
    /**
     * Holds the packet being framed: 0x02, station, type, length byte, that many data bytes,
     * checksum, then 0x03, so a frame is length + 6 bytes; the largest, with length 255, takes 261
     * bytes.
     */
    public byte[] mPktBuffer = new byte[8192];
    /**
     * Next write position in mPktBuffer; 0 means the framer is waiting for a 0x02 start byte.
     */
    public int mPktBufIndex = 0;
    /**
     * Decided only at position 0, so bytes that arrive before a start byte are dropped one by one.
     */
    public boolean mCapture = false;
    public int mPktLength = 0;
    /**
     * Payloads of every page of one reply, appended in order; a page that would run past the end
     * makes arraycopy throw, and that page is logged and dropped.
     */
    public byte[] mAppBuffer = new byte[24576];
    /**
     * The read index stays put across pages, so a record split between two pages is parsed once
     * the next page arrives.
     */
    public int mAppBufIndex = 0, mAppBufReadIndex = 0;
    public boolean m_bDesiredPktHandled = false;
    public byte mCurPageIndex, mMaxPageIndex;
    /**
     * Comes from a 0x0A record and picks the "Static" or "Rover" toast; it only affects that toast
     * if the 0x0A record comes before the 0x17 record.
     */
    private byte m_DynamicMode = 0;
    public final int MSG_REQ_APPFILE = 100;
    public final int MSG_CLOSE = 101;
    public final int MSG_SET_APPFILE = 102;
    public RadioButton mRoverBtn, mBaseBtn;
    private Button nextBtn;
    /**
     * Raised while parsing sets the radio buttons, so the click handlers return without touching
     * the handler or nSetMode.
     */
    private boolean bIgnoreClick = false;
    /**
     * Mode read from the device, 0 or 1; -1 until a 0x17 record is parsed, so Next then sees a
     * change only if the user picked a mode.
     */
    private int nPrevMode = -1;
    private int nSetMode = -1;
    /**
     * Port indexes from output records of type 3, cleared on each query and handed to MainActivity
     * on close.
     */
    private List<Byte> mRtcmPorts = new ArrayList<>();

    /**
     * Together with queryAppFile this makes a retry loop: each query posts this after 3 s, and it
     * queues MSG_REQ_APPFILE 0.5 s later, so requests repeat about every 3.5 s until cancelled.
     */
    Runnable mQueryRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessageDelayed( MSG_REQ_APPFILE, 500 );
        }
    };

    public interface OnUserMessage {
        boolean isBtConnected();
        void updateAntIntHgt();
        void setRfModemMode( byte nMode );
        void requestAppFile();
        void setAppFile( byte[] btBuf, int nCount );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_operation_setting );

        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        getSupportActionBar().hide();

        mContext = this;

        // Throws ClassCastException unless MainActivity.mContext implements OnUserMessage.
        mListener = ( OnUserMessage ) MainActivity.mContext;

        mRoverBtn = findViewById( R.id.radio_rover );
        mRoverBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if ( bIgnoreClick ) {
                    return;
                }

                // Cancelling the retry loop means no later query reply can set the buttons back to
                // the device's mode.
                mHandler.removeMessages( MSG_REQ_APPFILE );
                mHandler.removeCallbacks( mQueryRunnable );
                nSetMode = 0;
            }
        } );

        mBaseBtn = findViewById( R.id.radio_base );
        mBaseBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if ( bIgnoreClick ) {
                    return;
                }

                mHandler.removeMessages( MSG_REQ_APPFILE );
                mHandler.removeCallbacks( mQueryRunnable );

                nSetMode = 1;
            }
        } );

        Button cancelBtn = findViewById( R.id.btn_back );
        cancelBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                mHandler.removeMessages( MSG_REQ_APPFILE );
                mHandler.removeCallbacks( mQueryRunnable );
                setResult( RESULT_CANCELED, new Intent() );
                finish();
            }
        } );

        nextBtn = findViewById( R.id.btn_next );
        // Enabled by parseTrimblePacket only when the last page of the reply has been stored.
        nextBtn.setEnabled( false );
        nextBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // When leaving rover (previous 0, new 1), the RF modem is switched at once; the
                // record write and the close are both queued for 1 s, and the write was queued
                // first, so it is handled first.
                if ( nPrevMode != nSetMode ) {
                    mHandler.sendEmptyMessageDelayed( MSG_SET_APPFILE, 1000 );

                    if ( nPrevMode == 0 ) {
                        mListener.setRfModemMode( ( byte ) 1 );
                    }
                }

                mHandler.sendEmptyMessageDelayed( MSG_CLOSE, 1000 );
            }
        } );

        // Created last, but click handlers and onResume only use it after onCreate returns.
        mHandler = new WorkHandler();
    }

    /**
     * Resets the page buffer and the parse position so the reply is parsed from its first record,
     * then schedules the next retry.
     */
    public void queryAppFile() {
        Toast.makeText( this, "동작모드 설정을 요청합니다.", Toast.LENGTH_SHORT ).show();
        mAppBufIndex = 0;
        mAppBufReadIndex = 0;
        m_bDesiredPktHandled = false;
        mListener.requestAppFile();
        mRtcmPorts.clear();
        mHandler.postDelayed( mQueryRunnable, 3000 );
    }

    /**
     * Cancels the retry loop so no query overlaps the write, then sends 13 bytes: pBuf1 followed
     * by pBuf2.
     */
    public void updateAppFile() {
        mHandler.removeMessages(MSG_REQ_APPFILE);
        mHandler.removeCallbacks(mQueryRunnable);

        byte[] btBuf = new byte[1024];
        int nCount = 0, i = 0;
        byte[] pBuf1 = { 0x03, 0x00, 0x01, 0x00 };
        // Uses the record layout the parser walks (ID, length, payload), starting with the 0x17 ID
        // that parseTrimblePacket reads the mode from; byte 5 is that mode byte.
        byte[] pBuf2 = { 0x17, 0x07, 0x00, 0x00, 0x00, 0x01, 0x01, 0x00, 0x3c };

        // The radio button state is written, not nSetMode; the two agree after a click.
        if ( mRoverBtn.isChecked() ) {
            pBuf2[5] = 0;
        } else {
            pBuf2[5] = 1;
        }

        for ( i = 0 ; i < pBuf1.length ; i++ ) {
            btBuf[ nCount++ ] = pBuf1[ i ];
        }

        for ( i = 0 ; i < pBuf2.length ; i++ ) {
            btBuf[ nCount++ ] = pBuf2[ i ];
        }

        mListener.setAppFile( btBuf, nCount );
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver();

        // Pending handler messages are not removed in onPause, so a pending query or close can
        // still run after the screen comes back.
        if ( mListener.isBtConnected() ) {
            mHandler.sendEmptyMessageDelayed( MSG_REQ_APPFILE, 1000 );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        Log.i( "MainActivity", "OperationSettingActivity.onBackPressed()" );

        mHandler.removeMessages( MSG_REQ_APPFILE );
        mHandler.removeCallbacks( mQueryRunnable );

        setResult( RESULT_CANCELED, new Intent() );
        finish();
    }

    private void registerReceiver() {

        // Makes a second call harmless while a receiver is already registered.
        if ( mReceiver != null ) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( BROADCAST_MESSAGE );

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive( Context context, Intent intent ) {

                String strData;
                byte[] btBuf;

                if ( intent.getAction().equals( BROADCAST_MESSAGE ) ) {

                    /*--------- GPS data finished --------*/
                    strData = intent.getExtras().getString( "gps_data_finished" );
                    if ( strData != null ) {
                        // The end of a data burst makes a pending write or query run now, not when
                        // its delay runs out.
                        if ( mHandler.hasMessages(MSG_SET_APPFILE) ) {
                            mHandler.removeMessages( MSG_SET_APPFILE );
                            updateAppFile();
                        } else if ( mHandler.hasMessages(MSG_REQ_APPFILE) ) {
                            mHandler.removeMessages( MSG_REQ_APPFILE );
                            mHandler.removeCallbacks( mQueryRunnable );
                            queryAppFile();
                            Log.d(TAG, "mReceiver-MSG_REQ_APPFILE");
                        }

                        // Any half-framed packet is dropped, so framing restarts cleanly with the
                        // next burst.
                        mPktBufIndex = 0;
                        mPktLength = 0;
                    }

                    /*--------- Trimble binary data received --------*/
                    btBuf = intent.getExtras().getByteArray( "gps_binary_data" );
                    if ( btBuf != null ) {
                        if ( btBuf.length > 0 ) {
                            updateTrimblePacket( btBuf );
                        }
                    }

                    /*---------- Bluetooth Connection Status --------*/
                    strData = intent.getExtras().getString( "bt_connection_status" );
                    if ( strData != null ) {
                        if ( !strData.isEmpty() ) {
                            // "1" means connected and starts a query soon; any other value cancels
                            // all queued work, including a pending close.
                            if ( strData.equalsIgnoreCase( "1" ) ) {
                                mHandler.sendEmptyMessageDelayed( MSG_REQ_APPFILE, 100 );
                            } else {
                                mHandler.removeCallbacks( mQueryRunnable );
                                mHandler.removeMessages( MSG_REQ_APPFILE );
                                mHandler.removeMessages( MSG_SET_APPFILE );
                                mHandler.removeMessages( MSG_CLOSE );
                            }
                        }
                    }
                }
            }
        };

        registerReceiver( mReceiver, intentFilter );
    }

    private void unregisterReceiver() {
        if ( mReceiver != null ) {
            unregisterReceiver( mReceiver );
        }
        // Cleared in every case so registerReceiver builds a new receiver next time.
        mReceiver = null;
    }

    /**
     * Feeds bytes one at a time into the framer, whose state persists between broadcasts, so a
     * packet split across intents is still completed.
     */
    public void updateTrimblePacket( byte[] btBuf ) {
        int i = 0, nCount = 0;
        byte nByte = 0;
        String szMsg = "";

        nCount = btBuf.length;
        for ( i = 0 ; i < nCount ; i++ ) {
            nByte = btBuf[ i ];

            szMsg += String.format( "%02X ", nByte );

            if ( mPktBufIndex == 0 ) {
                if ( nByte == 0x02 ) {
                    mCapture = true;
                } else {
                    mCapture = false;
                }
            }

            if ( mCapture ) {
                mPktBuffer[ mPktBufIndex ] = nByte;

                // Byte 3 is the length byte; read unsigned, so 0xFF gives 255.
                if ( mPktBufIndex == 3 ) {
                    mPktLength = ( nByte & 0xFF );
                }

                mPktBufIndex++;
                if ( mPktBufIndex >= 4 ) {
                    // Example: length 2 gives the frame 02 st ty 02 d0 d1 cs 03; at index 8 the
                    // last byte must be 0x03, and cs must equal the low byte of st+ty+02+d0+d1.
                    if ( mPktBufIndex == ( mPktLength + 6 ) ) {
                        if ( nByte == 0x03 ) {
                            if ( getChecksum( mPktBuffer, 1, mPktLength + 3 ) == mPktBuffer[ mPktBufIndex - 2 ] ) {
                                parseTrimblePacket();
                            } else {
                                Log.i( "MainActivity", "[Recv Pkt] checksum is error" );
                            }

                            mCapture = false;
                            mPktBufIndex = 0;
                            mPktLength = 0;
                        }
                    } else {
                        // Resets once the frame has run past its expected size without a valid end
                        // byte.
                        if ( mPktBufIndex > ( mPktLength + 5 ) ) {
                            mPktBufIndex = 0;
                            mPktLength = 0;
                        }
                    }
                }
            } else {
                mPktBufIndex = 0;
                mPktLength = 0;
            }
        }

        Log.i( "[Recv Raw] ", szMsg );
    }

    /**
     * Handles only application-file pages; other packet types are logged and ignored.
     */
    public void parseTrimblePacket() {
        byte nStation = mPktBuffer[1];
        byte nType = mPktBuffer[2];
        byte nLength = mPktBuffer[3];
        int nCount = 0;
        int nStartIndex = 0;

        Log.i( "MainActivity", String.format( "[Recv Pkt] type:%02X, length:%02X", nType, nLength ) );

        switch ( nType ) {
            case MainActivity.PKT_APPFILE:
                mCurPageIndex = mPktBuffer[ 5 ];
                mMaxPageIndex = mPktBuffer[ 6 ];
                // Page 0 has four more header bytes before its records than later pages. Example:
                // with length 20, page 0 copies 13 bytes from index 11 and later pages copy 17
                // bytes from index 7.
                if ( mCurPageIndex == 0 ) {
                    mAppBufIndex = 0;
                    nStartIndex = 11;
                    nCount = (nLength & 0xFF) - 3 - 4;
                    // A reply of a single page is complete with page 0.
                    if ( mMaxPageIndex == 0 ) {
                        nextBtn.setEnabled( true );
                    }
                } else {
                    nStartIndex = 7;
                    nCount = (nLength & 0xFF) - 3;
                    // Next is enabled on the last page, whose index equals the maximum index.
                    if ( mCurPageIndex == mMaxPageIndex ) {
                        nextBtn.setEnabled( true );
                    }
                }

                if ( nCount > 0 ) {
                    try {
                        System.arraycopy( mPktBuffer, nStartIndex, mAppBuffer, mAppBufIndex, nCount );
                        mAppBufIndex += nCount;
                    } catch ( Exception e ) {
                        Log.d(TAG, " mAppBuffer[" + ( mAppBufIndex - 1 ) + "] = mPktBuffer[" + nStartIndex + "]; " + e.toString() );
                    }
                }

                Log.d( "MainActivity", String.format( "cur-index:%d, max-index:%d", mCurPageIndex, mMaxPageIndex ) );

                // Each record is an ID byte, a length byte and that many payload bytes; the loop
                // needs at least the ID and length to be buffered.
                while ( mAppBufReadIndex < ( mAppBufIndex - 1 ) ) {
                    byte nID = mAppBuffer[ mAppBufReadIndex ];
                    byte nLen = mAppBuffer[ mAppBufReadIndex + 1 ];

                    // Stops while a record's last byte is not yet buffered. Example: with 10 bytes
                    // and a record at 4 of length 5, it needs index 10, so the loop waits for the
                    // next page.
                    if ( mAppBufReadIndex >= ( mAppBufIndex - 1 - ( nLen & 0xFF ) ) ) {
                        break;
                    }

                    if ( nID == 0x0A && ( nLen & 0xFF ) >= 1 ) {
                        m_DynamicMode = mAppBuffer[ mAppBufReadIndex + 2 ];
                    } else if ( nID == 0x17 && ( nLen & 0xFF ) >= 4 ) {
                        // The mode is payload byte 3, five bytes after the record ID.
                        nPrevMode = mAppBuffer[ mAppBufReadIndex + 5 ];
                        // The mode shown is the one chosen until the user taps another.
                        nSetMode = nPrevMode;
                        if ( nPrevMode == 0 ) {
                            bIgnoreClick = true;
                            mRoverBtn.setChecked( true );
                            mBaseBtn.setChecked( false );
                            if ( m_DynamicMode == 0 ) {
                                Toast.makeText( this, "Static Mode", Toast.LENGTH_SHORT ).show();
                            } else {
                                Toast.makeText( this, "Rover Mode", Toast.LENGTH_SHORT ).show();
                            }

                            bIgnoreClick = false;
                        } else if ( nPrevMode == 1 ) {
                            bIgnoreClick = true;
                            mRoverBtn.setChecked( false );
                            mBaseBtn.setChecked( true );
                            Toast.makeText( this, "Base Mode", Toast.LENGTH_SHORT ).show();

                            bIgnoreClick = false;
                        }
                        // A parsed mode record ends the retry loop.
                        mHandler.removeCallbacks( mQueryRunnable );
                        mHandler.removeMessages( MSG_REQ_APPFILE );
                        m_bDesiredPktHandled = true;
                    } else if ( nID == 0x07 ) {
                        OUTPUTMESSAGE output_message;
                        output_message = new OUTPUTMESSAGE( mAppBuffer, mAppBufReadIndex );
                        // Only types 0 to 47 are looked at, and only type 3 adds its port.
                        if ( output_message.output_message_type >= 0 && output_message.output_message_type <= 47 ) {
                            if ( output_message.output_message_type == 3 ) {
                                mRtcmPorts.add(output_message.port_index);
                            }
                        }
                    }

                    // Moves past the ID, length and payload to the next record.
                    mAppBufReadIndex += ( nLen & 0xFF ) + 2;
                }
                break;
        }
    }

    /**
     * Adds bytes in a byte, so the sum wraps modulo 256: 0xF0 + 0x20 gives 0x10.
     */
    public byte getChecksum( byte[] btBuf, int nStartIndex, int nLength ) {
        byte nSum = 0;

        for ( int i = 0 ; i < nLength ; i++ ) {
            nSum += btBuf[ i + nStartIndex ];
        }

        return nSum;
    }

    /**
     * Little-endian: bytes 34 12 give 0x1234.
     */
    public short byteToShort( byte[] btBuf, int nStartIndex ) {
        return ( short ) ( ( btBuf[ nStartIndex + 1 ] & 0xff ) << 8 | ( btBuf[ nStartIndex ] & 0xff ) );
    }

    /**
     * Reads 8 bytes big-endian, ByteBuffer's default order; throws if fewer than 8 bytes follow
     * nStartIndex.
     */
    public double byteToDouble( byte[] btBuf, int nStartIndex ) {
        byte[] btInput = new byte[ 8 ];

        System.arraycopy( btBuf, nStartIndex, btInput, 0, btInput.length );

        return ByteBuffer.wrap( btInput ).getDouble();
    }

    /**
     * Big-endian, the reverse of byteToDouble.
     */
    public byte[] doubleToByte( double dblValue ) {
        byte[] btOutput = new byte[ 8 ];

        ByteBuffer.wrap( btOutput ).putDouble( dblValue );

        return btOutput;
    }

    /**
     * Built on the main thread in onCreate, so it handles messages on the main thread, like the
     * receiver.
     */
    class WorkHandler extends Handler {
        @Override
        public void handleMessage( Message msg ) {
            switch ( msg.what ) {
                case MSG_REQ_APPFILE:
                    queryAppFile();
                    Log.d(TAG, "WorkHandler-MSG_REQ_APPFILE");
                    break;
                case MSG_SET_APPFILE:
                    updateAppFile();
                    break;
                case MSG_CLOSE:
                    // A query still waiting for the mode record ends with the screen.
                    removeCallbacks( mQueryRunnable );
                    removeMessages( MSG_REQ_APPFILE );
                    Intent intent = new Intent();
                    if ( mRoverBtn.isChecked() ) {
                        intent.putExtra( "operation", "rover" );
                    } else {
                        intent.putExtra( "operation", "base" );
                    }

                    // Ports collected during the last query are added to MainActivity before the
                    // result is sent, whether or not the mode changed.
                    for ( Byte port_index : mRtcmPorts ) {
                        MainActivity.add_rtcm_ports( port_index );
                    }

                    setResult( RESULT_OK, intent );
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
