/*
 * Stand-in for the pen maker's SDK (no registry serves it): a pen connected before.
 */
package cn.renrador.pen.model;

public class DeviceDescriptor {
    private final String deviceName;
    private final String mac;
    private final int deviceType;

    public DeviceDescriptor(String deviceName, String mac, int deviceType) {
        this.deviceName = deviceName;
        this.mac = mac;
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMac() {
        return mac;
    }

    public int getDeviceType() {
        return deviceType;
    }
}
