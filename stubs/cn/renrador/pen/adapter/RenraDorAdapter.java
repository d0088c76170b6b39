/*
 * Stand-in for the pen maker's SDK (no registry serves it): connects to a pen by its Bluetooth
 * address and hands its state and dots to the listener. The pens that answer are StandInPen
 * objects, which stand in for the device.
 */
package cn.renrador.pen.adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.RemoteException;

import cn.renrador.pen.model.DeviceDescriptor;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.utils.PairedRecoder;

public abstract class RenraDorAdapter<T extends OnPenConnectListener<E>, E> {
    private final Context context;
    private final T listener;
    private final RobotServiceBinder binder = new RobotServiceBinder();
    private StandInPen pen;
    private boolean released;

    public RenraDorAdapter(Context context, T listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Turns offline data into the form the listener takes.
     */
    protected abstract E convert(byte[] bt);

    public abstract void onPageNumberOnly(short pageNumber);

    public abstract void onSupportPenPressureCheck(boolean isNewProtocol);

    public abstract void onCheckPressureing();

    public abstract void onCheckPressurePen();

    public abstract void onCheckPressureFinish(int type);

    public abstract void onCheckModuleUpdate();

    public abstract void onCheckModuleUpdateFinish(byte[] resultData);

    public abstract void requetSleepTimeCallBack(int sleepTime);

    /**
     * Starts the pen service on the given context, or on the adapter's own when null; false when
     * there is no context or no Bluetooth.
     */
    public boolean init(Context context) {
        if (context == null && this.context == null || BluetoothAdapter.getDefaultAdapter() == null) {
            return false;
        }
        listener.onPenServiceStarted();
        return true;
    }

    public void connect(String address) throws RemoteException {
        if (released) {
            return;
        }
        disConnect();
        StandInPen found = StandInPen.at(address);
        if (found == null) {
            listener.onConnectFailed(BluetoothGatt.GATT_FAILURE);
            return;
        }
        pen = found;
        pen.adapter = this;
        RobotDevice device = pen.device;
        PairedRecoder.record(new DeviceDescriptor(device.getName(), device.getAddress(), device.getDeviceVersion()));
        listener.onConnected(device.getDeviceVersion());
    }

    public void disConnect() {
        if (pen != null) {
            pen.adapter = null;
            pen = null;
            if (!released) {
                listener.onDisconnected();
            }
        }
    }

    /**
     * Ends all callbacks; the adapter is of no use after it.
     */
    public void release() {
        released = true;
        disConnect();
    }

    public RobotServiceBinder getRobotServiceBinder() {
        return binder;
    }

    void receiveDot(int x, int y, int pressure, int state) {
        if (!released) {
            listener.onReceiveDot(System.currentTimeMillis(), x, y, pressure, state);
        }
    }

    public class RobotServiceBinder {
        public RobotDevice getConnectedDevice() throws RemoteException {
            if (pen == null) {
                throw new RemoteException("no pen connected");
            }
            return pen.device;
        }
    }
}
