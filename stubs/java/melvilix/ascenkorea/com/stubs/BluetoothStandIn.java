// Stand-in (stubs/): the far end of a Bluetooth serial link, base of the device stand-ins.
package melvilix.ascenkorea.com.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth device (a device can't be had here): the base of the receiver and the
 * other-phone stand-ins. It registers itself with Robolectric's Bluetooth shadows as a paired
 * device and, once the app has connected, plays the far end of the app's serial link from one
 * thread that lives as long as the link: it hands what the app writes to onReceive and lets the
 * device write back with send. Robolectric gives every device the same socket, so one link at a
 * time can be played.
 */
public abstract class BluetoothStandIn implements Runnable {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final String mName;
    public final String mAddress;
    private BluetoothSocket mSocket;
    private Thread mThread;
    private volatile boolean mRunning = false;
    private OutputStream mToApp;

    protected BluetoothStandIn(String name, String address) {
        mName = name;
        mAddress = address;
    }

    /** Turns Bluetooth on and adds this device to the paired ones. */
    public BluetoothDevice pair() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mAddress);
        shadowOf(device).setName(mName);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        return device;
    }

    public void start() {
        mRunning = true;
        mThread = new Thread(this, mName);
        mThread.start();
    }

    public void stop() throws InterruptedException {
        mRunning = false;
        mThread.join();
    }

    public boolean isLinked() {
        return mSocket != null && mSocket.isConnected();
    }

    @Override
    public void run() {
        InputStream fromApp = shadowOf(mSocket).getOutputStreamSink();
        mToApp = shadowOf(mSocket).getInputStreamFeeder();
        boolean linked = false;
        try {
            while (mRunning) {
                if (mSocket.isConnected()) {
                    if (!linked) onConnected();
                    linked = true;
                    int count = fromApp.available();
                    if (count > 0) {
                        byte[] data = new byte[count];
                        count = fromApp.read(data);
                        onReceive(Arrays.copyOf(data, count));
                    }
                    tick();
                } else if (linked) {
                    break;          // the app closed the link
                }
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException e) {
            // the app's end of the link is gone
        }
    }

    /** Writes to the app, from the link's thread only. */
    protected void send(byte[] data) throws IOException {
        mToApp.write(data);
        mToApp.flush();
    }

    protected void onConnected() throws IOException {
    }

    /** What the app wrote since the last call. */
    protected abstract void onReceive(byte[] data) throws IOException;

    /** Called every few milliseconds while linked. */
    protected abstract void tick() throws IOException;
}
