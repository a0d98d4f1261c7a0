/*
 * Copies a five-byte output-message record starting at nIndex into its fields in order and logs
 * those bytes; btBuf must hold indices nIndex through nIndex+4.
 */
package melvilix.ascenkorea.com;

import android.util.Log;

public class OUTPUTMESSAGE {
    byte record_type;
    byte record_length;
    byte output_message_type;
    byte port_index;
    byte frequency;

    public OUTPUTMESSAGE(byte[] btBuf, int nIndex) {
        this.record_type = btBuf[nIndex];
        this.record_length = btBuf[nIndex+1];
        this.output_message_type = btBuf[nIndex+2];
        this.port_index = btBuf[nIndex+3];
        this.frequency = btBuf[nIndex+4];

        String str = "output >> ";
        // Each byte is logged as two-digit hex, e.g. 0x0A appears as "0A ".
        for(int i = 0; i < 5; i++) {
            str += String.format("%02X ", btBuf[nIndex + i]);
        }
        Log.i("MainActivity", str);
    }
}
