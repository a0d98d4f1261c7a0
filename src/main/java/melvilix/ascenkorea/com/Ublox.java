/*
 * Reassembles UBX binary frames from a byte stream that may arrive in arbitrary chunks, checks
 * each frame's two-byte checksum, and maps two message types to numeric alert codes. update feeds
 * every byte through a position-driven state machine. Its index, length and type fields persist
 * between calls, so a frame split across calls is finished on a later call. Once a whole frame is
 * buffered, checksum and parsePacket both read the shared buffer, and they must run before the
 * index is reset.
 */
package melvilix.ascenkorea.com;

import android.util.Log;

import java.util.Arrays;

public class Ublox {

    /**
     * Holds the frame being assembled, starting with the sync bytes at index 0.
     */
    public byte[] mPktBuffer = new byte[8192];
    public int mPktBufIndex = 0;
    /**
     * Total frame length (payload plus 8), known only after byte 5 has been read.
     */
    public int mPktLength = 0;
    /**
     * Combines class and id as class*0x100+id, so class 0x0A with id 0x09 gives 0x0A09.
     */
    public int mPktType = 0;

    public Ublox() {
        Arrays.fill(mPktBuffer, (byte)0);

        mPktBufIndex = 0;
        mPktLength = 0;
    }

    /**
     * Returns the code from the last valid frame completed within this chunk, or 0 if there was
     * none.
     */
    public int update(byte[] btBuf) {
        int nRet = 0;
        if (btBuf.length == 0) return 0;

        for(int i = 0; i < btBuf.length; i++) {
            mPktBuffer[mPktBufIndex] = btBuf[i];

            switch (mPktBufIndex) {
                case 0 :
                    // A mismatched byte restarts the sync search, but that byte is not itself
                    // retried as a first sync byte.
                    if( btBuf[i] == (byte)0xb5 ) mPktBufIndex++;
                    else mPktBufIndex = 0;

                    break;

                case 1 :
                    if( btBuf[i] == (byte)0x62 ) mPktBufIndex++;
                    else mPktBufIndex = 0;

                    break;

                case 2 :
                    mPktType = btBuf[i];
                    mPktBufIndex++;

                    break;

                case 3 :
                    mPktType = mPktType*0x100 + btBuf[i];
                    mPktBufIndex++;

                    break;

                case 4 :
                    // payload length, little-endian unsigned
                    mPktLength = btBuf[i] & 0xFF;
                    mPktBufIndex++;

                    break;

                case 5 :
                    // header (6) + checksum (2) on top of the payload length
                    mPktLength += (btBuf[i] & 0xFF)*0x100 + 8;
                    mPktBufIndex++;

                    break;

                // For a 4-byte payload, mPktLength is 12, and storing byte 11 raises the index to
                // 12, which completes the frame.
                default :
                    mPktBufIndex++;

                    mPktBufIndex = mPktBufIndex%8192;
                    if (mPktBufIndex == mPktLength ) {
                        String out = "";
                        for (int j = 0 ; j < mPktLength ; j++ ) {
                            out += String.format("%02X ", mPktBuffer[j]);
                        }
                        Log.i("MainActivity", out);
                        if(checksum(mPktBuffer, mPktLength) == true) {
                            Log.i("MainActivity", "ubx checksum same");
                            nRet = parsePacket();
                        }
                        else Log.i("MainActivity", "ubx checksum error");

                        mPktBufIndex = 0;
                        mPktLength = 0;
                    }

                    break;
            }
        }

        return nRet;
    }

    /**
     * Codes are 1 or 2 for the two jamming states, 3 or 4 for the two spoofing states, and 0
     * otherwise.
     */
    public int parsePacket() {

        if (mPktType == 0x0A09) {
            // Buffer offset 28 is payload byte 22, because the header takes 6 bytes.
            byte antState = mPktBuffer[28];
            if((antState&0xC0) == 0x80) {
                Log.i("MainActivity", "Jamming State : Warning");
                return 1;
            }
            else if((antState&0xC0) == 0xC0) {
                Log.i("MainActivity", "Jamming State : Critical");
                return 2;
            }
        }
        else if (mPktType == 0x0103) {//NAV-STATUS

            // Buffer offset 13 is payload byte 7; the shift and the 0x03 mask keep its bits 3 and
            // 4.
            byte spoofingState = (byte)(mPktBuffer[13]>>3);
            if((spoofingState&0x03) == 0x02) {
                Log.i("MainActivity", "Spoofing State : Spoofing indicated");
                return 3;
            }
            else if((spoofingState&0x03) == 0x03) {
                Log.i("MainActivity", "Spoofing State : Multiple spoofing indicated");
                return 4;
            }

        }

        return 0;
    }

    public boolean checksum(byte[] btBuf, int nLen) {
        byte cka = 0x00;
        byte ckb = 0x00;

        // Runs a Fletcher sum over class, id, length and payload; the byte additions wrap modulo
        // 256, matching the stored checksum bytes.
        for(int i=2; i<nLen-2; i++) {
            cka+=btBuf[i];
            ckb+=cka;
        }

        if ((btBuf[nLen - 2] == cka)&&(btBuf[nLen - 1] == ckb))
            return true;
        else
            return false;
    }
}
