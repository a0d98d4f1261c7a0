// Stand-in (stubs/): the other phone that shares base lists.
package melvilix.ascenkorea.com.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the other phone that shares base lists (a device can't be had here). Once the app
 * has connected it sends the base list it was given (JSON, as ShareBaseSettingActivity writes
 * it), cut in the given number of chunks with a pause between them, and it keeps what the app
 * sends.
 */
public class PhoneStandIn extends BluetoothStandIn {
    public static final String NAME = "Other Phone";
    public static final String ADDRESS = "00:11:22:33:44:66";

    private final byte[] mToSend;
    private final int mChunks;
    private int mChunksSent = 0;
    private long mNextChunk = 0;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

    /** json may be empty: then the phone only listens. */
    public PhoneStandIn(String json, int chunks) {
        super(NAME, ADDRESS);
        mToSend = json.getBytes(StandardCharsets.UTF_8);
        mChunks = mToSend.length == 0 ? 0 : chunks;
    }

    public synchronized String received() {
        return new String(mReceived.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    protected synchronized void onReceive(byte[] data) {
        mReceived.write(data, 0, data.length);
    }

    @Override
    protected void onConnected() {
        // leaves the app time to show the connection before the list arrives
        mNextChunk = System.currentTimeMillis() + 500;
    }

    @Override
    protected void tick() throws IOException {
        if (mChunksSent >= mChunks || System.currentTimeMillis() < mNextChunk) return;
        int from = mToSend.length * mChunksSent / mChunks;
        int to = mToSend.length * (mChunksSent + 1) / mChunks;
        mChunksSent++;
        mNextChunk = System.currentTimeMillis() + 300;
        byte[] chunk = new byte[to - from];
        System.arraycopy(mToSend, from, chunk, 0, chunk.length);
        send(chunk);
    }
}
