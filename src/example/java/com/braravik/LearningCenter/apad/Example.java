/*
 * Drives the app end to end under Robolectric and prints what each step gives back. It pauses the
 * choreographer, turns the Bluetooth adapter on, starts MainActivity, grants storage and audio
 * permissions and prints every device event. It then calls the pen, recording and upload modules
 * by name through call, which finds each @ReactMethod by reflection, and their answers come back
 * through print callbacks. Last, it creates the paint, Agora and Polyv views with props and prints
 * where their content ended up. Time moves only when the main looper is idled, so the idle calls
 * between steps let delayed work run before the next step.
 */
package com.braravik.LearningCenter.apad;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import cn.renrador.pen.adapter.StandInPen;
import com.easefun.polyvsdk.video.PolyvVideoView;
import io.agora.rtc.RtcEngine;

/**
 * Starts the app under Robolectric and plays its JavaScript side: takes modules and view managers
 * from the started host, makes a few calls and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private MainActivity app;

    @Test
    public void run() throws Exception {
        // Some views lay themselves out again on each layout, so frames run one by one.
        ShadowChoreographer.setPaused(true);
        // Turned on before the activity is built, so anything that reads the adapter state during
        // startup sees Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without both permissions startRecording answers with an error map, as RecordModuleTest
        // checks.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // Every event sent through the context, such as the volume events during recording, is
        // printed with its data.
        app.getReactContext().addDeviceEventListener(new RCTDeviceEventEmitter() {
            @Override
            public void emit(String eventName, Object data) {
                System.out.println("event " + eventName + " " + data);
            }
        });

        call("RCTRenraDorManager", "getSdkVersion", print("getSdkVersion"));
        call("RCTRenraDorManager", "initSDK", print("initSDK"));
        // Switched on with the same address that connectDevice gets next.
        StandInPen pen = new StandInPen("pen", "AA:BB:CC:DD:EE:01", 1, "MCU-1.0", "BLE-2.0").switchOn();
        call("RCTRenraDorManager", "connectDevice", "AA:BB:CC:DD:EE:01");
        call("RCTRenraDorManager", "getConnectedDevice", print("getConnectedDevice"));
        call("RCTRenraDorManager", "setEnable", true);
        // The writes come after setEnable(true), so the module has been enabled before these
        // samples arrive.
        pen.write(11300, 8325, 600, 0x11);
        pen.write(11300, 8325, 600, 0x11);
        pen.write(11300, 8325, 0, 0x10);
        call("RCTRenraDorManager", "disConnect");

        call("RecordModule", "startRecording", 10, print("startRecording"));
        // Moves 100 ms of virtual time on the main looper so work the recorder scheduled runs
        // before stopping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // false keeps the recording, so the answer is expected to carry a filePath.
        call("RecordModule", "stopRecording", false, print("stopRecording"));

        File note = new File(app.getCacheDir(), "note.txt");
        Files.write(note.toPath(), "a lesson note".getBytes("UTF-8"));
        // The type "file" uploads the note without image handling, as UtilsManagerTest checks.
        call("UtilsManager", "uploadImageS", note.getPath(), "upload-token", "file", print("uploadImageS"));

        View paint = app.createView("RCTPaint", Collections.singletonMap("paintHeight", 200f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Goes through the module, which shares its manager with the view, so it reaches the paint
        // view made just above.
        call("RCTPaintManager", "setTop", 40f);
        // Runs the posted layout, so getTop below reflects the new top.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("RCTPaint canvas at " + ((ViewGroup) paint).getChildAt(0).getTop());

        // Status "2" asks for a video call in room-7, as RCTAgoraViewTest checks.
        app.createView("RCTAgora", Collections.singletonMap("data",
                "{\"status\":\"2\",\"data\":{\"uuid\":\"u-1\",\"finalRoomId\":\"room-7\"}}"));
        // The first remote user in a video call takes the big tile.
        RtcEngine.remoteUserJoined(42);
        RtcEngine engine = RtcEngine.current();
        System.out.println("RCTAgora joined " + engine.channelName + ", remote users shown " + engine.remoteCanvases.keySet());

        View player = app.createView("RCTPolyv", Collections.singletonMap("vid", "v-1"));
        PolyvVideoView video = (PolyvVideoView) player.findViewById(com.teltenia.polyv.R.id.polyv_video);
        System.out.println("RCTPolyv video " + video.getCurrentVid() + ", playing " + video.isPlaying());
    }

    /**
     * Calls a module's @ReactMethod by its name, as the bridge does for the JavaScript side.
     */
    private void call(String moduleName, String methodName, Object... args) throws Exception {
        NativeModule module = app.getNativeModule(moduleName);
        // Takes the first public method, inherited ones included, with that name and @ReactMethod;
        // overloads are not told apart, and args that do not fit make invoke throw
        // IllegalArgumentException.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                // Needed when the module class itself is not public, where invoking even a public
                // method reflectively would throw IllegalAccessException.
                method.setAccessible(true);
                method.invoke(module, args);
                return;
            }
        }
        // Also reached when a method of that name exists but lacks the annotation.
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    /**
     * deepToString shows the contents of any nested arrays in the answer.
     */
    private static Callback print(final String name) {
        return new Callback() {
            @Override
            public void invoke(Object... args) {
                System.out.println(name + " -> " + Arrays.deepToString(args));
            }
        };
    }
}
