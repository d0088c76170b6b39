/*
 * Checks that starting MainActivity registers each listed module and view manager under the name
 * JavaScript uses, and that the React context points back at that activity.
 */
package com.braravik.LearningCenter.apad;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersEveryModuleAndViewManagerUnderItsJavaScriptName() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (String module : new String[]{"RCTRenraDorManager", "RCTPaintManager", "RecordModule", "UtilsManager"}) {
            // getName must match the lookup name, since that is what JavaScript asks for.
            assertEquals(module, activity.getNativeModule(module).getName());
        }
        for (String view : new String[]{"RCTPaint", "RCTScrollView", "AndroidHorizontalScrollView", "RCTAgora",
                "RCTAnyChat", "RCTPolyv"}) {
            assertEquals(view, activity.getViewManager(view).getName());
        }
        // The context must hold this activity as current, which activity-bound views and calls
        // rely on.
        assertEquals(activity, activity.getReactContext().getCurrentActivity());
    }
}
