/*
 * Bridges the pen SDK to React Native. JS calls initSDK to build a RenraDorAdapter with this
 * module as its connection listener, scanDevice and getDeviceList to find pens, and connectDevice
 * to connect. Connection callbacks emit state events, and onReceiveDot turns raw dots into window
 * coordinates and emits filtered, remapped point events. initSDK must succeed before
 * connectDevice, disConnect or getConnectedDevice do anything. setEnable(true) must be called
 * before any point is emitted.
 */
package com.teltenia.robot;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import cn.renrador.model.DevicePoint;
import cn.renrador.pen.adapter.OnPenConnectListener;
import cn.renrador.pen.adapter.RenraDorAdapter;
import cn.renrador.pen.model.DeviceDescriptor;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.scan.RobotScanCallback;
import cn.renrador.pen.scan.RobotScannerCompat;
import cn.renrador.pen.utils.BytesHelper;
import cn.renrador.pen.utils.PairedRecoder;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * React Native bridge for the pen: state changes go out as RenraDorState events and pen points as
 * RenraDorPoint events.
 */
public class RCTRenraDorModule extends ReactContextBaseJavaModule implements OnPenConnectListener<String> {
    /**
     * The one shared instance. getInstance keeps it and only swaps its context, so the adapter,
     * scanner and device list persist across calls.
     */
    private static RCTRenraDorModule module;
    private RobotScannerCompat compat;
    /**
     * Scan results, unique by address through DeviceEntity.equals. Every stopScan and scanDevice
     * call clears the list.
     */
    private ArrayList<DeviceEntity> devices = new ArrayList<>();
    private ReactApplicationContext context;
    /**
     * Gate for onReceiveDot. It is false by default, so no point events are sent until JS calls
     * setEnable(true).
     */
    private boolean enable;
    /**
     * Output width in pixels for point scaling. The output height is derived from it for each
     * point.
     */
    private int width = 768;

    /**
     * Set by onConnected and passed to DevicePoint.obtain for every dot. It is reset to 0 on a
     * failed connection or a disconnect.
     */
    private int deviceType;
    private static final String EVENT_STATE = "RenraDorState";
    private static final String EVENT_POINT = "RenraDorPoint";

    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTE_SUCCESS = 2;
    private static final int STATE_CONNECT_FAIL = 3;
    private static final int STATE_DISCONNECTED = 4;

    /**
     * Point states sent to JS. POINT_NONE marks raw states that resetState does not recognise, and
     * those dots are dropped.
     */
    private static final int POINT_NONE = -1;
    private static final int POINT_FLOAT = 0;
    private static final int POINT_TOUCH_BEGIN = 1;
    private static final int POINT_TOUCH_MOVE = 2;
    private static final int POINT_TOUCH_END = 3;
    private static final int POINT_LEAVE = 4;

    private RenraDorAdapter<RCTRenraDorModule,String> adapter;

    private RCTRenraDorModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    /**
     * Builds the module on the first call only. Later calls replace the stored context, so events
     * go through the newest React context.
     */
    static RCTRenraDorModule getInstance(ReactApplicationContext reactContext){
        if(module == null){
            module = new RCTRenraDorModule(reactContext);
        }else{
            module.context = reactContext;
        }
        return module;
    }

    @Override
    public String getName() {
        return "RCTRenraDorManager";
    }


    /**
     * Builds the adapter once. Later calls reply success without initialising again. The callback
     * gets (null, true) on success or a map with code -1 and a message on failure.
     */
    @ReactMethod
    public void initSDK(com.facebook.react.bridge.Callback callback){
        if(adapter == null){
            try {
                adapter = new RenraDorAdapter<RCTRenraDorModule, String>(getCurrentActivity(),this) {
                    @Override
                    protected String convert(byte[] bt) {
                        // Turns the adapter's raw bytes into its String type parameter.
                        BytesHelper helper = new BytesHelper();
                        return helper.bytes2Str(bt);
                    }

                    // This and the other empty overrides are no-ops, so page numbers, pressure
                    // checks, module updates and sleep time from the pen are ignored.
                    @Override
                    public void onPageNumberOnly(short pageNumber) {

                    }

                    @Override
                    public void onSupportPenPressureCheck(boolean isNewProtocol) {

                    }

                    @Override
                    public void onCheckPressureing() {

                    }

                    @Override
                    public void onCheckPressurePen() {

                    }

                    @Override
                    public void onCheckPressureFinish(int type) {

                    }

                    @Override
                    public void onCheckModuleUpdate() {

                    }

                    @Override
                    public void onCheckModuleUpdateFinish(byte[] resultData) {

                    }

                    @Override
                    public void requetSleepTimeCallBack(int sleepTime) {

                    }
                };
              // A false result and a thrown exception both lead to the error callback.
              boolean result = adapter.init(null);
              if(result){
                  callback.invoke(null,true);
              }else{
                  // Dropped on failure or an exception so the next initSDK call retries from scratch.
                  adapter = null;
                  WritableMap obj = Arguments.createMap();
                  obj.putInt("code",-1);
                  obj.putString("message","init fail");
                  callback.invoke(obj);
              }
            } catch (Exception e) {
                adapter = null;
                WritableMap obj = Arguments.createMap();
                obj.putInt("code",-1);
                obj.putString("message",e.getMessage());
                callback.invoke(obj);
            }
        }else {
            callback.invoke(null,true);
        }

    }

    @ReactMethod
    public void releaseSDK(){
        // Disconnects before releasing, and clears the reference so a later initSDK builds a fresh
        // adapter.
        if(adapter != null){
            adapter.disConnect();
            adapter.release();
            adapter = null;
        }
        // Stops any running scan. The devices list is not cleared here.
        if(compat != null){
            compat.stopScan();
            compat = null;
        }
    }

    @ReactMethod
    public void getSdkVersion(com.facebook.react.bridge.Callback callback){
        // The version reported to JS is a fixed string in this method.
        callback.invoke("1.6.16");
    }

    @ReactMethod
    public void setEnable(boolean enable){
        this.enable = enable;
    }

    @ReactMethod
    public void setWidth(int width){
        this.width = width;
    }

    @ReactMethod
    public void checkBlueTooth(com.facebook.react.bridge.Callback callback) {
        // If there is no current activity, the callback is never invoked.
        Activity activity =  getCurrentActivity();
        if(null !=  activity) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // The error goes to the callback, but execution still falls through to the permission
            // check below.
            if (bluetoothAdapter == null) {
                WritableMap obj = Arguments.createMap();
                obj.putInt("code", -1);
                obj.putString("message", "Device does not support Bluetooth");
                callback.invoke(obj);
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    // Reports false before the user answers the enable dialog, and returns without
                    // checking permissions. The answer comes back to the activity with request
                    // code 11.
                    callback.invoke(null, false);
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity.startActivityForResult(enableBtIntent, 11);
                    return;
                }else {
                    callback.invoke(null, true);
                }
            }
            //检测权限
            int bluetoothAdminPermission = ContextCompat.checkSelfPermission(activity,Manifest.permission.BLUETOOTH_ADMIN);
            // Requests both permissions together if either one is missing. The outcome is not
            // reported, because the callback has already fired.
            if(bluetoothAdminPermission != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity,Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
                String[] permissions = new String[]{Manifest.permission.BLUETOOTH_ADMIN,Manifest.permission.ACCESS_COARSE_LOCATION};
                ActivityCompat.requestPermissions(activity,permissions,0);
            }
        }
    }

    @ReactMethod
    public void scanDevice() {
        // Clears old results and stops any running scanner before the scanner is replaced.
        stopScan();
        compat = new RobotScannerCompat(new RobotScanCallback() {
            @Override
            public void onResult(BluetoothDevice bluetoothDevice, int rssi, boolean isPaired) {
                DeviceEntity entity = new DeviceEntity(bluetoothDevice);
                // contains relies on the address-only equals, so a pen seen many times is listed
                // once. rssi and isPaired are discarded.
                if(!devices.contains(entity)) devices.add(entity);
            }

            @Override
            public void onFailed(int error) {

            }
        });
        compat.startScan();
    }

    @ReactMethod
    public void stopScan(){
        // Because the list is cleared here, getDeviceList returns an empty JSON array after
        // stopScan until new results arrive.
        devices.clear();
        if(compat != null) compat.stopScan();
    }

    @ReactMethod
    public void getDeviceList(com.facebook.react.bridge.Callback callback){
        callback.invoke(JSON.toJSONString(devices));
    }

    @ReactMethod
    public void connectDevice(String address){
        // Without an adapter the call does nothing and emits no event. Otherwise the outcome
        // arrives later through onConnected or onConnectFailed.
        if(adapter != null){
            try {
                adapter.connect(address);
            } catch (RemoteException e) {
                e.printStackTrace();
                // A binder RemoteException is reported to JS as a connection failure with reason
                // -1.
                onConnectFailed(-1);
            }
        }
    }

    @ReactMethod
    public void disConnect(){
        if(adapter != null){
            adapter.disConnect();
        }
    }

    @ReactMethod
    public void getConnectedDevice(com.facebook.react.bridge.Callback callback){
        if(adapter != null){
            try {
                // Any exception, including a null device reaching the DeviceEntity constructor,
                // ends in a callback with no arguments, which is the same reply as having no
                // adapter.
                RobotDevice device = adapter.getRobotServiceBinder().getConnectedDevice();
                callback.invoke(JSON.toJSONString(new DeviceEntity(device)));
            } catch (Exception e) {
                callback.invoke();
            }
        }else {
            callback.invoke();
        }

    }

    @ReactMethod
    public void getDeviceHistory(com.facebook.react.bridge.Callback callback){
        // Entries built from the paired history carry no firmware string.
        List<DeviceDescriptor> list = PairedRecoder.getPairedHistory();
        ArrayList<DeviceEntity> entities = new ArrayList<>();
        for(DeviceDescriptor descriptor : list){
            entities.add(new DeviceEntity(descriptor));
        }
        callback.invoke(JSON.toJSONString(entities));
    }


    @Override
    public void onPenServiceStarted() {

    }

    @Override
    public void onConnected(int deviceType) {
        // Keeps the type so later dots are converted with this device's geometry.
        this.deviceType = deviceType;
        context.getJSModule(RCTDeviceEventEmitter.class).emit(EVENT_STATE, STATE_CONNECTE_SUCCESS);
    }

    @Override
    public void onConnectFailed(int reasonCode) {
        deviceType = 0;
        context.getJSModule(RCTDeviceEventEmitter.class).emit(EVENT_STATE, STATE_CONNECT_FAIL);
    }

    @Override
    public void onDisconnected() {
        deviceType = 0;
        context.getJSModule(RCTDeviceEventEmitter.class).emit(EVENT_STATE, STATE_DISCONNECTED);
    }

    @Override
    public void onMemoryFillLevel(int percent) {

    }

    @Override
    public void onRemainBattery(int percent) {

    }

    @Override
    public void onOfflineDataReceived(String event, boolean completed) {

    }

    @Override
    public void onOfflineSyncStart(String head) {

    }

    @Override
    public void onOfflienSyncProgress(String key, int total, int progress) {

    }

    @Override
    public void onOffLineNoteSyncFinished(String json, byte[] data) {

    }

    @Override
    public void onReportPageNumberAndOther(int pageNumber, int category) {

    }

    @Override
    public void onSetSyncPwdCallback(int code) {

    }

    @Override
    public void onStartUploadDataCallback(int code) {

    }

    @Override
    public void onCloseUploadDataCallBack(int code) {

    }

    @Override
    public void onCleanDataCallback(int code) {

    }

    @Override
    public void onStartSyncNoteWithPassWord(int code) {

    }

    /**
     * Window coordinates of the last emitted point, not the last received one. Starting at -1 lets
     * the first point through.
     */
    private int lastX = -1;

    private int lastY = -1;

    /**
     * State of the last emitted point. The remapping in onReceiveDot compares each new point
     * against it.
     */
    private int lastState = -1;

    @Override
    public void onReceiveDot(long timestamp, int x, int y, int pressure, int state) {
        if(enable) {
           DevicePoint point =  DevicePoint.obtain(deviceType,x,y,pressure,(byte) state);
           point.setWindowWidth(width);
           // The height keeps the device's aspect ratio, multiplied before dividing in integer
           // arithmetic. For example, with width 768 and a device area of 1000 by 750, the height
           // is 768*750/1000 = 576.
           point.setWindowHeight(width * point.getHeight() / point.getWidth());
           int windowX = (int) point.getWindowX();
           int windowY = (int) point.getWindowY();
           int pointState = resetState(point.getStateValue());
            Log.d("onReceiveDot",String.format("%d %d %d %d",windowX,windowY,state,pointState));
           // Unrecognised raw states return here, before any last* field changes.
           if(pointState == POINT_NONE){
               return;
           }
           // The pen reports BEGIN for every dot while it touches. Only the first BEGIN after
           // another state stays BEGIN; for example, the sequence BEGIN, BEGIN, BEGIN is sent as
           // BEGIN, MOVE, MOVE.
           if(lastState == POINT_TOUCH_BEGIN  && pointState == POINT_TOUCH_BEGIN
                   || lastState == POINT_TOUCH_MOVE  && pointState == POINT_TOUCH_BEGIN){
               pointState = POINT_TOUCH_MOVE;
           }else if(lastState == POINT_TOUCH_MOVE && pointState == POINT_FLOAT){
               pointState = POINT_TOUCH_END;
           }else if(lastState == POINT_TOUCH_MOVE && pointState == POINT_LEAVE){
               WritableMap obj = Arguments.createMap();
               obj.putDouble("x", windowX);
               obj.putDouble("y", windowY);
               obj.putInt("state",POINT_TOUCH_END);
               // assist is true only for raw states 0x20 and 0x21. It reads the raw state, not the
               // remapped one.
               obj.putBoolean("assist", state == 0x20 || state == 0x21);
               context.getJSModule(RCTDeviceEventEmitter.class).emit(EVENT_POINT, obj);
           }

           // Jitter filter: a point is sent only when one axis moved at least 5 pixels or the
           // state changed. For example, with the last point at (100,100), a point at (103,104) in
           // the same state is dropped, while (105,100) is sent.
           if(lastX != windowX && Math.abs(lastX - windowX) >= 5 || lastY != windowY && Math.abs(lastY -windowY) >= 5 || lastState != pointState){
               WritableMap obj = Arguments.createMap();
               obj.putDouble("x", windowX);
               obj.putDouble("y", windowY);
               obj.putInt("state",pointState);
               obj.putBoolean("assist", state == 0x20 || state == 0x21);
               context.getJSModule(RCTDeviceEventEmitter.class).emit(EVENT_POINT, obj);
               lastX = windowX;
               lastY = windowY;
               lastState = pointState;
           }

        }
    }

    /**
     * Maps the pen's raw state to a point constant. 0x00 becomes LEAVE, 0x11 and 0x21 become
     * TOUCH_BEGIN, and 0x10 and 0x20 become FLOAT. Every other value becomes POINT_NONE.
     */
    private int resetState(int state){
        int result = POINT_NONE;
        switch (state){
            case 0x00:
                result = POINT_LEAVE;
                break;
            case 0x21:
            case 0x11:
                result = POINT_TOUCH_BEGIN;
                break;
            case 0x20:
            case 0x10:
                result = POINT_FLOAT;
                break;
            default:
                break;
        }
        return result;
    }


    /**
     * Device record sent to JS as JSON. It is built from a scan result, a connected RobotDevice or
     * a paired-history descriptor. Only the RobotDevice constructor fills firmware, and the scan
     * constructor leaves deviceType at 0.
     */
    private class DeviceEntity implements Serializable{
        private String name;
        private String address;
        private int deviceType;
        private String firmware;
        DeviceEntity(BluetoothDevice device){
            this.name = device.getName();
            this.address = device.getAddress();
        }

        DeviceEntity(RobotDevice device){
            this.name = device.getName();
            this.address = device.getAddress();
            this.deviceType = device.getDeviceVersion();
            // MCU and BLE firmware strings are joined with no separator.
            this.firmware = device.getMcuFirmwareVerStr() + device.getBleFirmwareVerStr();
        }

        DeviceEntity(DeviceDescriptor descriptor){
            this.name = descriptor.getDeviceName();
            this.address = descriptor.getMac();
            this.deviceType = descriptor.getDeviceType();
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public int getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(int deviceType) {
            this.deviceType = deviceType;
        }

        public String getFirmware() {
            return firmware;
        }

        public void setFirmware(String firmware) {
            this.firmware = firmware;
        }

        @Override
        public boolean equals(Object obj) {
            // Two entries are equal when their addresses match. Objects of any other type fall
            // back to identity comparison.
            if(obj instanceof DeviceEntity) return this.address.equals(((DeviceEntity) obj).address);
            else return super.equals(obj);
        }
    }
}
