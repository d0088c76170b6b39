/*
 * Stand-in for the pen maker's SDK (no registry serves it): a connected pen.
 */
package cn.renrador.pen.model;

public class RobotDevice {
    private final String name;
    private final String address;
    private final int deviceVersion;
    private final String mcuFirmwareVerStr;
    private final String bleFirmwareVerStr;

    public RobotDevice(String name, String address, int deviceVersion, String mcuFirmwareVerStr,
                       String bleFirmwareVerStr) {
        this.name = name;
        this.address = address;
        this.deviceVersion = deviceVersion;
        this.mcuFirmwareVerStr = mcuFirmwareVerStr;
        this.bleFirmwareVerStr = bleFirmwareVerStr;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The pen's device type.
     */
    public int getDeviceVersion() {
        return deviceVersion;
    }

    public String getMcuFirmwareVerStr() {
        return mcuFirmwareVerStr;
    }

    public String getBleFirmwareVerStr() {
        return bleFirmwareVerStr;
    }
}
