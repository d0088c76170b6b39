/*
 * Stand-in for the pen maker's SDK (no registry serves it): hears what a scan finds.
 */
package cn.renrador.pen.scan;

import android.bluetooth.BluetoothDevice;

public interface RobotScanCallback {
    void onResult(BluetoothDevice bluetoothDevice, int rssi, boolean isPaired);

    void onFailed(int error);
}
