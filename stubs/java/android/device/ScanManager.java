/*
 * Stand-in for the Urovo scanner SDK's ScanManager, which is part of the device. Here it does
 * nothing; on a device the scans arrive as the "urovo.rcv.message" broadcast.
 */
package android.device;

public class ScanManager {
    public boolean openScanner() {
        return true;
    }

    public boolean switchOutputMode(int mode) {
        return true;
    }
}
