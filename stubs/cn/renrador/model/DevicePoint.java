/*
 * Stand-in for the pen maker's SDK (no registry serves it): one pen dot in the pen's own
 * coordinates, scaled into a target window.
 */
package cn.renrador.model;

public class DevicePoint {
    /**
     * The writing area of every pen type the stand-in knows, in the pen's own units.
     */
    private static final int WIDTH = 22600;
    private static final int HEIGHT = 16650;

    private final int x;
    private final int y;
    private final byte state;
    private int windowWidth;
    private int windowHeight;

    private DevicePoint(int x, int y, byte state) {
        this.x = x;
        this.y = y;
        this.state = state;
    }

    public static DevicePoint obtain(int deviceType, int x, int y, int pressure, byte state) {
        return new DevicePoint(x, y, state);
    }

    public int getWidth() {
        return WIDTH;
    }

    public int getHeight() {
        return HEIGHT;
    }

    public void setWindowWidth(int windowWidth) {
        this.windowWidth = windowWidth;
    }

    public void setWindowHeight(int windowHeight) {
        this.windowHeight = windowHeight;
    }

    public float getWindowX() {
        return (float) x * windowWidth / WIDTH;
    }

    public float getWindowY() {
        return (float) y * windowHeight / HEIGHT;
    }

    public int getStateValue() {
        return state;
    }
}
