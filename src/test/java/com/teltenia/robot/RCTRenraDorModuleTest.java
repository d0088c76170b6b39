package com.teltenia.robot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.braravik.LearningCenter.apad.JavaScriptSide;
import com.braravik.LearningCenter.apad.JavaScriptSide.Answer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import cn.renrador.pen.adapter.StandInPen;

@RunWith(RobolectricTestRunner.class)
public class RCTRenraDorModuleTest {

    private static final String PEN = "AA:BB:CC:DD:EE:01";

    private JavaScriptSide js;
    private RCTRenraDorModule pen;

    @Before
    public void startApp() throws Exception {
        // The module is one per process; each test starts as a new process would.
        Field module = RCTRenraDorModule.class.getDeclaredField("module");
        module.setAccessible(true);
        module.set(null, null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        js = new JavaScriptSide();
        pen = js.module("RCTRenraDorManager");
    }

    /**
     * Runs initSDK and returns the args it answered with: an error map on failure, or null and
     * true.
     */
    private Object[] initSDK() {
        Answer answer = new Answer();
        pen.initSDK(answer);
        return answer.args();
    }

    @Test
    public void sdkVersionAndInit() {
        Answer version = new Answer();
        pen.getSdkVersion(version);
        assertArrayEquals(new Object[]{"1.6.16"}, version.args());

        // Without Bluetooth support init fails with code -1; with support it succeeds, and a
        // second init succeeds as well.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Map<?, ?> error = (Map<?, ?>) initSDK()[0];
        assertEquals(-1, error.get("code"));
        assertEquals("init fail", error.get("message"));

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        assertArrayEquals(new Object[]{null, true}, initSDK());
        assertArrayEquals(new Object[]{null, true}, initSDK());
    }

    @Test
    public void checkBlueTooth() {
        ShadowActivity activity = shadowOf(js.activity);

        // With Bluetooth off the check answers false, starts the system enable request with
        // request code 11 and asks for no permissions; with it on, it answers true and asks for
        // the Bluetooth admin and coarse location permissions.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Answer off = new Answer();
        pen.checkBlueTooth(off);
        assertArrayEquals(new Object[]{null, false}, off.args());
        ShadowActivity.IntentForResult enable = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(11, enable.requestCode);
        assertNull(activity.getLastRequestedPermission());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Answer none = new Answer();
        pen.checkBlueTooth(none);
        assertEquals("Device does not support Bluetooth", ((Map<?, ?>) none.args()[0]).get("message"));

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Answer on = new Answer();
        pen.checkBlueTooth(on);
        assertArrayEquals(new Object[]{null, true}, on.args());
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION},
                activity.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void scanListsEachDeviceOnceUntilStopped() {
        // The first pen is seen twice with different signal strengths but must be listed once by
        // its address.
        inRange(PEN, "pen one", -40);
        inRange(PEN, "pen one", -38);
        inRange("AA:BB:CC:DD:EE:02", "pen two", -70);
        pen.scanDevice();

        List<String> devices = new ArrayList<>();
        for (Object device : JSON.parseArray(deviceList())) {
            devices.add(((JSONObject) device).getString("name") + " " + ((JSONObject) device).getString("address"));
        }
        // Sorted so the check does not depend on the order the list comes in.
        Collections.sort(devices);
        assertEquals(Arrays.asList("pen one " + PEN, "pen two AA:BB:CC:DD:EE:02"), devices);

        // Stopping the scan empties the list.
        pen.stopScan();
        assertEquals("[]", deviceList());
    }

    private void inRange(String address, String name, int rssi) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, rssi, 0));
    }

    private String deviceList() {
        Answer answer = new Answer();
        pen.getDeviceList(answer);
        return (String) answer.args()[0];
    }

    private StandInPen connect() {
        initSDK();
        // Switching the pen on lets the adapter find it by address; the adapter's connect records
        // the pen in the paired history and reports its device type.
        StandInPen device = new StandInPen("pen one", PEN, 3, "MCU-1.2", "BLE-3.4").switchOn();
        pen.connectDevice(PEN);
        return device;
    }

    @Test
    public void connectReportsStateDeviceAndHistory() {
        connect();
        assertEquals(Arrays.<Object>asList(2), js.events("RenraDorState"));

        Answer connected = new Answer();
        pen.getConnectedDevice(connected);
        JSONObject device = JSON.parseObject((String) connected.args()[0]);
        assertEquals("pen one", device.getString("name"));
        assertEquals(PEN, device.getString("address"));
        assertEquals(3, device.getIntValue("deviceType"));
        // The firmware string is the two firmware versions joined with nothing between them.
        assertEquals("MCU-1.2BLE-3.4", device.getString("firmware"));

        Answer history = new Answer();
        pen.getDeviceHistory(history);
        JSONObject last = JSON.parseArray((String) history.args()[0]).getJSONObject(0);
        assertEquals(PEN, last.getString("address"));
        assertEquals(3, last.getIntValue("deviceType"));

        pen.disConnect();
        assertEquals(Arrays.<Object>asList(4), js.events("RenraDorState"));
        // With no pen, the adapter's binder throws, and the module's answer carries no arguments.
        Answer none = new Answer();
        pen.getConnectedDevice(none);
        assertEquals(0, none.args().length);

        // No switched-on pen has this address, so the adapter reports a failed connection, which
        // arrives as state 3.
        pen.connectDevice("AA:BB:CC:DD:EE:99");
        assertEquals(Arrays.<Object>asList(3), js.events("RenraDorState"));
    }

    @Test
    public void dotsFollowTheStateRulesAndTheFivePixelFilter() {
        StandInPen device = connect();
        // Dots are scaled into a window 768 wide, and enabling is what lets them through as
        // events.
        pen.setWidth(768);
        pen.setEnable(true);

        // 2825 by 3330 pen units is 96 by 113 in a 768 by 565 window; 89 units are 3 pixels.
        device.write(2825, 3330, 0, 0x10);
        device.write(2825, 3330, 500, 0x11);
        device.write(2825, 3330, 500, 0x11);
        // This step stays under the five-pixel filter and adds no point; at 3002 units, 102 pixels
        // across, the pen is six pixels from 96 and points flow again.
        device.write(2914, 3330, 500, 0x11);
        device.write(2825, 3330, 500, 0x55);
        device.write(3002, 3330, 500, 0x21);
        device.write(3002, 3330, 0, 0x10);
        device.write(3002, 3330, 500, 0x11);
        device.write(3002, 3330, 500, 0x11);
        device.write(3002, 3330, 0, 0x00);

        assertEquals(Arrays.asList(
                "96,113,0,false", "96,113,1,false", "96,113,2,false", "102,113,2,true", "102,113,3,false",
                "102,113,1,false", "102,113,2,false", "102,113,3,false", "102,113,4,false"), points());

        // Once disabled, even a dot at the far corner of the pen's writing area yields no event.
        pen.setEnable(false);
        device.write(22600, 16650, 500, 0x11);
        assertTrue(points().isEmpty());
    }

    private List<String> points() {
        List<String> points = new ArrayList<>();
        for (Object event : js.events("RenraDorPoint")) {
            // The x and y values are printed as whole numbers; state and assist are printed as
            // sent.
            Map<?, ?> point = (Map<?, ?>) event;
            points.add(String.format("%.0f,%.0f,%s,%s", point.get("x"), point.get("y"), point.get("state"),
                    point.get("assist")));
        }
        return points;
    }
}
