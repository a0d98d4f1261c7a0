// Stand-in (stubs/): the Bluetooth GNSS receiver.
package melvilix.ascenkorea.com.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Bluetooth GNSS receiver (a device can't be had here). While the app is
 * connected it streams a capture file line by line at a steady pace, over and over, and answers
 * the packets the app sends, in the forms MainActivity documents: it keeps an application file
 * (reference station 0x03, output messages 0x07, modes 0x0A and 0x17, starting from a small
 * factory set), answers GETAPPFILE with APPFILE pages, applies an uploaded APPFILE's records, keeps
 * a radio block and a radio mode for the 0xF8-0xFB packets, and keeps every other byte it gets
 * (the RTCM corrections from NTRIP).
 */
public class ReceiverStandIn extends BluetoothStandIn {
    public static final String NAME = "GNSS Receiver";
    public static final String ADDRESS = "00:11:22:33:44:55";
    static final int PAGE_SIZE = 128;

    private final byte[] mCapture;
    private final long mLineInterval;
    private int mCapturePos = 0;
    private long mNextLine = 0;

    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mUpload = new ByteArrayOutputStream();

    /** The application file's records, each type, length, body. */
    public final List<byte[]> mRecords = new ArrayList<>();
    public final byte[] mRadioBlock = new byte[154];
    public volatile int mRadioMode = 0;
    public final ByteArrayOutputStream mOtherBytes = new ByteArrayOutputStream();
    public volatile int mResets = 0;

    public ReceiverStandIn(byte[] capture, long lineIntervalMs) {
        super(NAME, ADDRESS);
        mCapture = capture;
        mLineInterval = lineIntervalMs;

        // Factory set: a reference station in Seoul, NMEA on COM and BT, RTCM on SUB, rover mode.
        mRecords.add(referenceStation(37.5665, 126.978, 60.0));
        mRecords.add(output(6, 0, 3));      // GGA 1Hz on COM
        mRecords.add(output(40, 0, 3));     // RMC 1Hz on COM
        mRecords.add(output(6, 1, 3));      // GGA, GSA, GSV, RMC 1Hz on BT
        mRecords.add(output(38, 1, 3));
        mRecords.add(output(18, 1, 3));
        mRecords.add(output(40, 1, 3));
        mRecords.add(output(3, 2, 1));      // RTCM on SUB
        mRecords.add(new byte[] { 0x0A, 0x01, 0x01 });
        mRecords.add(new byte[] { 0x17, 0x07, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x3c });

        byte[] tx = "447.60000 MHz".getBytes(), rx = "448.00000 MHz".getBytes();
        System.arraycopy(tx, 0, mRadioBlock, 0, tx.length);
        System.arraycopy(rx, 0, mRadioBlock, 30, rx.length);
        mRadioBlock[150] = 0x01;
    }

    static byte[] output(int messageType, int port, int frequency) {
        return new byte[] { 0x07, 0x0c, (byte) messageType, (byte) port, (byte) frequency, 0, 72, 0, 0, 0, 0, 0, 0, 0 };
    }

    static byte[] referenceStation(double latDeg, double lonDeg, double height) {
        byte[] record = new byte[91];
        ByteBuffer buf = ByteBuffer.wrap(record);
        buf.put(new byte[] { 0x03, 0x59, 0x00, 0x00 }).put("CREF0001".getBytes());
        buf.putDouble(Math.toRadians(latDeg)).putDouble(Math.toRadians(lonDeg)).putDouble(height);
        return record;
    }

    /** The records of one type, for a port when port >= 0 (output messages). */
    public synchronized List<byte[]> records(int type, int port) {
        List<byte[]> found = new ArrayList<>();
        for (byte[] record : mRecords) {
            if (record[0] == type && (port < 0 || record[3] == port)) found.add(record);
        }
        return found;
    }

    public synchronized byte[] radioBlock() {
        return mRadioBlock.clone();
    }

    public synchronized byte[] otherBytes() {
        return mOtherBytes.toByteArray();
    }

    /** The settings it keeps, for the start command. */
    public synchronized String describe() {
        StringBuilder text = new StringBuilder();
        for (byte[] record : mRecords) {
            ByteBuffer buf = ByteBuffer.wrap(record);
            if (record[0] == 0x03) {
                text.append(String.format("reference station: %.9f, %.9f, %.3f m%n",
                        Math.toDegrees(buf.getDouble(12)), Math.toDegrees(buf.getDouble(20)), buf.getDouble(28)));
            } else if (record[0] == 0x07) {
                text.append(String.format("output: port %d, message type %d, frequency code %d%n", record[3], record[2], record[4]));
            } else if (record[0] == 0x17) {
                text.append(String.format("operation mode: %s%n", record[5] == 0 ? "rover" : "base"));
            }
        }
        text.append(String.format("radio: TX %s, RX %s, power %s, radio mode %d%n", new String(mRadioBlock, 0, 30).trim(),
                new String(mRadioBlock, 30, 30).trim(), mRadioBlock[150] == 0 ? "off" : "on", mRadioMode));
        text.append("other bytes (RTCM): ").append(mOtherBytes.size());
        return text.toString();
    }

    @Override
    protected void tick() throws IOException {
        long now = System.currentTimeMillis();
        if (mCapture.length == 0 || now < mNextLine) return;
        mNextLine = now + mLineInterval;

        int end = mCapturePos;
        while (end < mCapture.length && mCapture[end] != '\n') end++;
        end = Math.min(end + 1, mCapture.length);
        send(Arrays.copyOfRange(mCapture, mCapturePos, end));
        mCapturePos = end % mCapture.length;
    }

    /** Cuts the app's bytes into packets; a packet still arriving waits for the rest. */
    @Override
    protected synchronized void onReceive(byte[] data) throws IOException {
        mPending.write(data);
        byte[] buf = mPending.toByteArray();
        int pos = 0;
        while (pos < buf.length) {
            if (buf[pos] == 0x02) {
                if (buf.length - pos < 4) break;
                int length = buf[pos + 3] & 0xFF;
                if (buf.length - pos < length + 6) break;
                byte sum = 0;
                for (int i = pos + 1; i < pos + length + 4; i++) sum += buf[i];
                if (sum == buf[pos + length + 4] && buf[pos + length + 5] == 0x03) {
                    onPacket(buf[pos + 2] & 0xFF, Arrays.copyOfRange(buf, pos + 4, pos + 4 + length));
                    pos += length + 6;
                    continue;
                }
            }
            mOtherBytes.write(buf[pos++]);
        }
        mPending.reset();
        mPending.write(buf, pos, buf.length - pos);
    }

    private void onPacket(int type, byte[] data) throws IOException {
        switch (type) {
            case 0x65:  // GETAPPFILE
                sendAppFile();
                break;
            case 0x64:  // APPFILE: transmission number, page index, max page index, file data
                if (data[1] == 0) mUpload.reset();
                mUpload.write(data, 3, data.length - 3);
                if (data[1] == data[2]) applyAppFile(mUpload.toByteArray());
                break;
            case 0x58:  // RESET
                mResets++;
                break;
            case 0xF8:  // RADIOMODE
                mRadioMode = data[0];
                break;
            case 0xF9:  // GETRADIO
                if (mRadioMode == 1) {
                    byte[] reply = new byte[156];
                    reply[0] = (byte) mRadioMode;
                    System.arraycopy(mRadioBlock, 0, reply, 2, 154);
                    sendPacket(0xFA, reply);
                }
                break;
            case 0xFB:  // SETRADIO
                if (mRadioMode == 1) System.arraycopy(data, 2, mRadioBlock, 0, 154);
                break;
        }
    }

    private void sendAppFile() throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] { 0x03, 0x00, 0x01, 0x00 });   // file control block
        for (byte[] record : mRecords) file.write(record);
        byte[] bytes = file.toByteArray();

        int maxPage = (bytes.length - 1) / PAGE_SIZE;
        for (int page = 0; page <= maxPage; page++) {
            int count = Math.min(PAGE_SIZE, bytes.length - page * PAGE_SIZE);
            byte[] data = new byte[count + 3];
            data[1] = (byte) page;
            data[2] = (byte) maxPage;
            System.arraycopy(bytes, page * PAGE_SIZE, data, 3, count);
            sendPacket(0x64, data);
        }
    }

    /**
     * An output record replaces the one of its port and message type (frequency 0, Off, only
     * removes it; message type 0xFF removes all of the port's); any other record replaces the one
     * of its type.
     */
    private void applyAppFile(byte[] file) {
        int pos = 4;    // after the file control block
        while (pos + 1 < file.length) {
            int length = file[pos + 1] & 0xFF;
            byte[] record = Arrays.copyOfRange(file, pos, pos + length + 2);
            pos += length + 2;

            if (record[0] == 0x07) {
                for (int i = mRecords.size() - 1; i >= 0; i--) {
                    byte[] old = mRecords.get(i);
                    if (old[0] == 0x07 && old[3] == record[3] && (record[2] == (byte) 0xFF || old[2] == record[2]))
                        mRecords.remove(i);
                }
                if (record[2] != (byte) 0xFF && record[4] != 0) mRecords.add(record);
            } else {
                int i = 0;
                while (i < mRecords.size() && mRecords.get(i)[0] != record[0]) i++;
                if (i < mRecords.size()) mRecords.set(i, record);
                else mRecords.add(record);
            }
        }
    }

    private void sendPacket(int type, byte[] data) throws IOException {
        byte[] pkt = new byte[data.length + 6];
        pkt[0] = 0x02;
        pkt[2] = (byte) type;
        pkt[3] = (byte) data.length;
        System.arraycopy(data, 0, pkt, 4, data.length);
        for (int i = 1; i < data.length + 4; i++) pkt[data.length + 4] += pkt[i];
        pkt[data.length + 5] = 0x03;
        send(pkt);
    }
}
