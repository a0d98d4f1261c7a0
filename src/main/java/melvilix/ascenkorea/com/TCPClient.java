package melvilix.ascenkorea.com;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Runs one socket connection on a background thread. It reports state changes, received bytes and
 * written bytes to the handler given at construction.
 */
public class TCPClient {

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to the host

    // Message types sent to the client's Handler
    public static final int SOCKET_STATE_CHANGE = 1;
    /**
     * For SOCKET_STATE_CHANGE, arg1 carries the new state. For SOCKET_READ and SOCKET_WRITTEN,
     * arg1 is the byte count and obj is the buffer.
     */
    public static final int SOCKET_READ = 2;
    public static final int SOCKET_WRITTEN = 3;

    private String mHostAddr;
    private int mHostPort;

    private Handler mHandler = null; // Handler from Client
    private SocketThread mSocketThread = null;

    private int mState;

    public TCPClient(Context context, Handler handler) {
        mHandler = handler;
        mState = STATE_NONE;
    }

    /**
     * Must be called before start(), because the thread resolves the host only when it runs.
     */
    public void setHostInfo(String hostAddr, int hostPort) {
        mHostAddr = hostAddr;
        mHostPort = hostPort;
    }

    /**
     * Any running thread is cancelled first, so only one connection exists at a time.
     */
    public synchronized void start() {
        if (mSocketThread != null) {
            mSocketThread.cancel();
            mSocketThread = null;
        }

        // The state is set before the thread starts; the thread sets it only under this lock.
        mState = STATE_CONNECTING;
        mSocketThread = new SocketThread();
        mSocketThread.start();
    }

    public synchronized void stop() {

        if (mSocketThread != null) {
            mSocketThread.cancel();
            mSocketThread = null;
        }

        // A cancelled thread reports nothing more, so the end of a live or pending connection is
        // reported here.
        if (mState != STATE_NONE)
            mHandler.obtainMessage(SOCKET_STATE_CHANGE, STATE_NONE, -1).sendToTarget();
        mState = STATE_NONE;
    }

    public void write(byte[] out) {
        SocketThread socketThread;
        synchronized (this) {
            // The thread reference is read under the lock, but the write happens outside it, so a
            // slow send does not hold the monitor that getStatus and stop need.
            if (mState != STATE_CONNECTED) return;
            socketThread = mSocketThread;
        }
        socketThread.write(out);
    }

    public void write(String message) {
        SocketThread socketThread;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            socketThread = mSocketThread;
        }

        // Empty messages are dropped and nothing is sent.
        if (message.length() > 0)
            socketThread.write(message.getBytes());
    }

    public synchronized int getStatus() {
        return mState;
    }

    public synchronized String getStatusString() {

        switch (mState) {
            case STATE_NONE:
                return "연결 안됨";
            case STATE_CONNECTING:
                return "연결 중...";
            case STATE_CONNECTED:
                return "연결됨";
            // STATE_LISTEN and unknown values show the same text as STATE_NONE.
            default:
                return "연결 안됨";
        }
    }

    private class SocketThread extends Thread {
        private Socket mSocket = null;
        private InputStream mInStream = null;
        private OutputStream mOutStream = null;

        public SocketThread() {
        }

        public void run() {

            byte[] readData = new byte[1024];

            try {
                // Name lookup and connect block this thread, not the caller's.
                InetAddress serverAddr = InetAddress.getByName(mHostAddr);
                mSocket = new Socket(serverAddr, mHostPort);

                mInStream = mSocket.getInputStream();
                mOutStream = mSocket.getOutputStream();

            } catch (Exception e) {
                Log.e("MainActivity", "connection error", e);
                e.printStackTrace();

                setState(STATE_NONE);
                return;
            }

            // A thread cancelled while it was connecting closes the socket it got.
            if (!setState(STATE_CONNECTED)) {
                close();
                return;
            }

            while (true) {
                try {
                    int nAvailable = mInStream.read(readData);
                    // -1 means the peer closed the connection, which ends it like a read error.
                    if (nAvailable < 0) throw new IOException("closed by the host");
                    // Each read is posted as its own copy, so the next read cannot overwrite
                    // bytes the receiver has not consumed yet.
                    mHandler.obtainMessage(SOCKET_READ, nAvailable, -1,
                            Arrays.copyOf(readData, nAvailable)).sendToTarget();
                    sleep(10);
                } catch (java.io.IOException e) {
                    Log.e("MainActivity", "disconnected", e);
                    e.printStackTrace();
                    close();
                    setState(STATE_NONE);
                    return;
                } catch (InterruptedException e) {
                    Log.e("MainActivity", "disconnected 2", e);
                    e.printStackTrace();
                    close();
                    setState(STATE_NONE);
                    return;
                }
            }

        }

        /**
         * Sets and posts the state only while this is still the client's thread, so a cancelled
         * or replaced thread cannot overwrite the state of the one after it.
         */
        private boolean setState(int state) {
            synchronized (TCPClient.this) {
                if (mSocketThread != this) return false;
                mState = state;
                mHandler.obtainMessage(SOCKET_STATE_CHANGE, state, -1).sendToTarget();
                return true;
            }
        }

        private void close() {
            try {
                mSocket.close();
            } catch (java.io.IOException e) {
                Log.e("MainActivity", "close failed", e);
            }
        }

        /**
         * Does nothing unless connected; a thread still connecting closes its socket itself once
         * connected. Closing the socket makes the blocked read throw IOException, which ends
         * run().
         */
        public void cancel() {
            if (mState != STATE_CONNECTED) return;

            try {
                mInStream.close();
                mOutStream.close();
                mSocket.close();
            } catch (java.io.IOException e) {
                Log.e("MainActivity", "close failed", e);
                e.printStackTrace();
            }
        }

        /**
         * A failed write is only logged and the state does not change.
         */
        public void write(byte[] buffer) {
            try {
                mOutStream.write(buffer);
                mHandler.obtainMessage(SOCKET_WRITTEN, buffer.length, -1,
                        buffer).sendToTarget();
            } catch (java.io.IOException e) {
                Log.e("MainActivity", "writing error", e);
                e.printStackTrace();
            }
        }
    }
}
