/*
 * Stand-in for the pen maker's SDK (no registry serves it): scans for Bluetooth LE devices through
 * Android's BluetoothAdapter and reports each one found with its signal strength and whether it is
 * bonded.
 */
package cn.renrador.pen.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

public class RobotScannerCompat {
    private final RobotScanCallback callback;
    private BluetoothLeScanner scanner;
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            callback.onResult(device, result.getRssi(), device.getBondState() == BluetoothDevice.BOND_BONDED);
        }

        @Override
        public void onScanFailed(int errorCode) {
            callback.onFailed(errorCode);
        }
    };

    public RobotScannerCompat(RobotScanCallback callback) {
        this.callback = callback;
    }

    /**
     * Without Bluetooth, or with it off, the scan fails at once.
     */
    public void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        } else {
            scanner.startScan(scanCallback);
        }
    }

    public void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }
}
