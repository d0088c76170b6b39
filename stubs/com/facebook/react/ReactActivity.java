/*
 * Stand-in for React Native (its runtime cannot run on a JVM): the activity that hosts the app. It
 * registers every native module and view manager of the application's packages under its name, as
 * the bridge does, makes the views that the JavaScript side asks for in its root view and drops
 * them again, and hands its lifecycle, activity results and new intents on to the listeners.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class ReactActivity extends Activity {
    private ReactApplicationContext reactContext;
    private ThemedReactContext themedContext;
    private FrameLayout rootView;
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private final Map<String, ViewManager> viewManagers = new HashMap<>();

    /**
     * The name of the JavaScript component that this activity shows.
     */
    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reactContext = new ReactApplicationContext(this);
        themedContext = new ThemedReactContext(reactContext, this);
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        // A later module or view manager under the same name replaces the earlier one.
        for (ReactPackage reactPackage : host.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                // React Native throws on a repeated module name unless the newer module allows
                // overriding; this stub always replaces.
                nativeModules.put(module.getName(), module);
            }
            for (ViewManager manager : reactPackage.createViewManagers(reactContext)) {
                viewManagers.put(manager.getName(), manager);
            }
        }
        rootView = new FrameLayout(this);
        setContentView(rootView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactContext.onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        reactContext.onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reactContext.onHostDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reactContext.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        reactContext.onNewIntent(intent);
    }

    public ReactApplicationContext getReactContext() {
        return reactContext;
    }

    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }

    public ViewManager getViewManager(String name) {
        return viewManagers.get(name);
    }

    /**
     * Makes a view through the view manager registered under that name, sets its props in their
     * order through the manager's @ReactProp setters and then shows it in the root view, as the
     * JavaScript side's render does.
     */
    public View createView(String name, Map<String, ?> props) {
        ViewManager manager = viewManagers.get(name);
        // An unregistered name fails here with a NullPointerException, where React Native throws
        // its own IllegalViewOperationException.
        View view = manager.createView(themedContext);
        for (Map.Entry<String, ?> prop : props.entrySet()) {
            for (Method setter : manager.getClass().getMethods()) {
                ReactProp annotation = setter.getAnnotation(ReactProp.class);
                if (annotation != null && annotation.name().equals(prop.getKey())) {
                    try {
                        setter.invoke(manager, view, prop.getValue());
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        rootView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Takes a view made by createView out of the root view and hands it to its view manager, as
     * the JavaScript side's unmount does.
     */
    public void dropView(String name, View view) {
        rootView.removeView(view);
        viewManagers.get(name).onDropViewInstance(view);
    }
}
