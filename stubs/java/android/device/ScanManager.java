/*
 * Stand-in for the Urovo scanner SDK's ScanManager, which is part of the device. Here it only
 * keeps the state the app sets; on a device the scans arrive as the "urovo.rcv.message" broadcast.
 */
package android.device;

public class ScanManager {
    private boolean open;
    private int outputMode;

    public boolean openScanner() {
        open = true;
        return open;
    }

    public boolean switchOutputMode(int mode) {
        outputMode = mode;
        return open;
    }
}
