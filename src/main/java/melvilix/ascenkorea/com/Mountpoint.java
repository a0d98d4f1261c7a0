/*
 * Retrieves mount point names from a server. The constructor starts a background task that
 * connects over TCP, sends a plain HTTP/1.0 GET for "/", and reads the reply until the server
 * closes the stream. On the UI thread, it then takes the second ';' field of each "STR;" line up
 * to "ENDSOURCETABLE" and passes the list to the context, which acts as the OnUserMessage
 * listener.
 */
package melvilix.ascenkorea.com;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class Mountpoint {

    public String mHostAddr;
    public int mHostPort;
    public OnUserMessage mListener;

    /**
     * Called on the UI thread once per task, and also when the list is empty.
     */
    public interface OnUserMessage {
        void onGetMountpoint(ArrayList<String> msg);
    }

    public Mountpoint(Context context, String hostAddr, int hostPort) {

        // The context must implement OnUserMessage; otherwise this cast throws ClassCastException.
        mListener = (OnUserMessage) context;

        mHostAddr = hostAddr;
        mHostPort = hostPort;

        getMountpointTask task = new getMountpointTask();
        // The request starts at once, so the listener is called later without any further call.
        task.execute("");

    }

    public class getMountpointTask extends AsyncTask< String, String, String > {

        /**
         * Held in a field so close() can reach it. It is nulled after a normal exchange.
         */
        Socket          socket          = null;

        /**
         * Errors from shutdown or close are ignored so that cleanup cannot throw.
         */
        public void close() {
            if (socket != null && !socket.isClosed()) {

                try {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                } catch (IOException ex) {

                }
            }
            socket  = null;
        }

        @Override
        protected String doInBackground( String... msg) {
            Log.d("MainActivity", "getMountpointTask start");
            StringBuilder str = new StringBuilder();
            String http = "";
            // HTTP/1.0 with "Connection: close" makes the server end the stream after the reply,
            // which ends the read loop. The empty line closes the header block.
            http += "GET / HTTP/1.0\r\n";
            http += "User-Agent: NTRIP SampleClient\r\n";
            http += "Accept: */*\r\n";
            http += "Connection: close\r\n";
            http += "\r\n";

            byte[] buffer = new byte[1024];

            try {
                InetAddress serverAddr = InetAddress.getByName(mHostAddr);
                Log.d("MainActivity", "before socket");

                socket = new Socket();
                socket.setReuseAddress(true);
                socket.connect(new InetSocketAddress(serverAddr, mHostPort));
                Log.d("MainActivity", "after socket");

                // Get input stream and output stream from the socket
                InputStream is = socket.getInputStream();
                OutputStream os = socket.getOutputStream();

                Log.d("MainActivity", "step #1");
                os.write(http.getBytes());
                Log.d("MainActivity", "step #2");

                int readNum;
                // read() returns -1 at end of stream. Each chunk is decoded separately with the
                // platform default charset.
                while ((readNum = is.read(buffer)) > 0) {
                    str.append(new String(buffer, 0, readNum));
                }

                socket.shutdownInput();
                socket.shutdownOutput();
                os.close();
                is.close();
                socket.close();

                // Nulled so the close() in onPostExecute has nothing left to release.
                socket  = null;

                Log.d("MainActivity", "step #3");
            } catch (Exception e) {
                Log.d("MainActivity", "Exception >> " + e.getMessage());
                // The error text is parsed like a reply. Since it has no STR lines, the listener
                // gets an empty list and reports the failure.
                return "Error : " + e.getMessage();
            }

            return str.toString();
        }


        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("MainActivity", "getMountpointTask end");
			Log.d("MainActivity", "onPostExecute>>" + result);
            // Lines split on "\n" may keep a trailing "\r". Only the middle field is taken, so
            // names are not affected.
            String[] arr = result.split("\n");

            // 소스 테이블의 STR 항목에서 마운트포인트 이름을 추출
            ArrayList<String> arrMountpoint = new ArrayList<>();
            for (String str : arr) {
                if (str.startsWith("STR;")) {
                    String[] mount = str.split(";");
                    Log.d("MainActivity", mount[1]);
                    // For "STR;NAME;...", split gives "STR", "NAME", ..., so "NAME" is added.
                    arrMountpoint.add(mount[1]);
                } else if (str.startsWith("ENDSOURCETABLE")) {
                    // Stops at the end marker, so anything after it is ignored.
                    break;
                }
            }
            mListener.onGetMountpoint(arrMountpoint);
            close();
        }
    }
}
