/*
 * Stand-in for the pen itself, a Bluetooth device: once switched on it answers RenraDorAdapter's
 * connect at its address with its type, name and firmware, and while connected its dots reach the
 * adapter's listener as a pen's would. A run or a test writes with it.
 */
package cn.renrador.pen.adapter;

import java.util.HashMap;
import java.util.Map;

import cn.renrador.pen.model.RobotDevice;

public class StandInPen {
    private static final Map<String, StandInPen> PENS_ON = new HashMap<>();

    final RobotDevice device;
    RenraDorAdapter<?, ?> adapter;

    public StandInPen(String name, String address, int deviceType, String mcuFirmware, String bleFirmware) {
        device = new RobotDevice(name, address, deviceType, mcuFirmware, bleFirmware);
    }

    public StandInPen switchOn() {
        PENS_ON.put(device.getAddress(), this);
        return this;
    }

    static StandInPen at(String address) {
        return PENS_ON.get(address);
    }

    /**
     * One dot in the pen's own coordinates with its state byte; nothing goes out while no adapter
     * is connected.
     */
    public void write(int x, int y, int pressure, int state) {
        if (adapter != null) {
            adapter.receiveDot(x, y, pressure, state);
        }
    }
}
