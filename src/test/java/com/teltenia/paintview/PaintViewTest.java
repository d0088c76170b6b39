/*
 * Exercises the RCTPaint view through its manager and module. It covers JSON records of stroke
 * operations parsed on the view's own thread, strokes added one record at a time, the texture's
 * height and top, scroll views that move the canvas, and a horizontal scroll view that ignores
 * focus. Strokes are read by reflection from the view's private list of finished strokes or its
 * map of strokes being drawn, under the view's lock. They are formatted as color, alpha, width,
 * bounds and a dot mark, so a whole drawing compares as one string.
 */
package com.teltenia.paintview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import com.facebook.react.views.scroll.ReactScrollView;

import com.braravik.LearningCenter.apad.JavaScriptSide;
import com.facebook.react.bridge.NativeModule;
import com.teltenia.paintview.managers.RCTPaintManager;
import com.teltenia.paintview.managers.RCTScrollManager;
import com.teltenia.paintview.modules.RCTPaintModule;
import com.teltenia.paintview.views.RCTPaintView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaintViewTest {

    private JavaScriptSide js;
    private RCTPaintManager paintManager;
    private RCTPaintView paint;

    @Before
    public void startApp() {
        js = new JavaScriptSide();
        paintManager = js.viewManager("RCTPaint");
        paint = js.view("RCTPaint");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paintDataAndAddPaintDataReachTheDrawing() throws Exception {
        // A record without an operation or an id is skipped.
        paintManager.setPaintData(paint, "[{\"s\":\"c\",\"pi\":{\"x\":1}},{\"pi\":{\"o\":\"I\"}},"
                + "{\"s\":\"a\",\"pi\":{\"o\":\"I\",\"lineWidth\":2,\"alpha\":0.5,\"color\":\"#80FF0000\"}},"
                + "{\"s\":\"a\",\"pi\":{\"o\":\"M\",\"x\":10,\"y\":20}},"
                + "{\"s\":\"a\",\"pi\":{\"o\":\"L\",\"x\":30,\"y\":40}},"
                + "{\"s\":\"a\",\"pi\":{\"o\":\"X\"}},"
                + "{\"s\":\"b\",\"pi\":{\"o\":\"I\",\"lineWidth\":4,\"alpha\":0,\"color\":\"#00FF00\"}},"
                + "{\"s\":\"b\",\"pi\":{\"o\":\"M\",\"x\":5,\"y\":6}}]");
        // The view parses paintData on a thread of its own.
        awaitStrokes("pathMap", "[#00ff00 alpha 0 width 4.0 at 5,6-5,6 dot]");
        // Stroke a was ended by its X record, so it sits among the finished strokes; the mask in
        // strokes drops its color's alpha byte, and the alpha field of 0.5 is 127.5 of 255, shown
        // as 127.
        assertEquals("[#ff0000 alpha 127 width 2.0 at 10,20-30,40]", strokes("paths").toString());

        // Records added through the module apply with no wait: the L extends stroke b to 7,8 and
        // the X moves it after stroke a in the finished list.
        NativeModule module = js.module("RCTPaintManager");
        ((RCTPaintModule) module).addPaintData("{\"s\":\"b\",\"pi\":{\"o\":\"L\",\"x\":7,\"y\":8}}");
        ((RCTPaintModule) module).addPaintData("{\"s\":\"b\",\"pi\":{\"o\":\"X\"}}");
        assertEquals(2, strokes("paths").size());
        assertEquals("#00ff00 alpha 0 width 4.0 at 5,6-7,8", strokes("paths").get(1));

        // Text that is not JSON leaves no finished strokes.
        paintManager.setPaintData(paint, "not json");
        assertTrue(strokes("paths").isEmpty());
    }

    @Test
    public void newPaintDataStopsTheParseOfTheOldOne() throws Exception {
        // Builds 20000 start and end record pairs, a parse long enough to be still running when
        // the next data arrives; the trailing empty record has no operation or id.
        StringBuilder old = new StringBuilder("[");
        for (int i = 0; i < 20000; i++) {
            old.append("{\"s\":\"o").append(i).append("\",\"pi\":{\"o\":\"I\",\"lineWidth\":1,\"alpha\":1}},")
                    .append("{\"s\":\"o").append(i).append("\",\"pi\":{\"o\":\"X\"}},");
        }
        paintManager.setPaintData(paint, old.append("{}]").toString());
        paintManager.setPaintData(paint, "[{\"s\":\"n\",\"pi\":{\"o\":\"I\",\"lineWidth\":3,\"alpha\":1,\"color\":\"#0000FF\"}},"
                + "{\"s\":\"n\",\"pi\":{\"o\":\"M\",\"x\":1,\"y\":2}},{\"s\":\"n\",\"pi\":{\"o\":\"X\"}}]");
        // Only the new blue stroke may appear, since any stroke left by the old parse would
        // lengthen the list; an alpha of 1 shows as 255.
        awaitStrokes("paths", "[#0000ff alpha 255 width 3.0 at 1,2-1,2 dot]");
    }

    /**
     * Waits for the view's parse thread to give those strokes, as the drawing shows them.
     */
    private void awaitStrokes(String field, String drawing) throws Exception {
        // Polls every 10 ms for up to 5 s and then asserts, so a timeout fails showing the last
        // drawing seen.
        for (long until = System.currentTimeMillis() + 5000; !drawing.equals(strokes(field).toString())
                && System.currentTimeMillis() < until; ) {
            Thread.sleep(10);
        }
        assertEquals(drawing, strokes(field).toString());
    }

    /**
     * The strokes in the view's finished list or in its map of strokes being drawn, read under the
     * view's lock as its render thread reads them.
     */
    private List<String> strokes(String field) throws Exception {
        Field list = RCTPaintView.class.getDeclaredField(field);
        list.setAccessible(true);
        Object value = list.get(paint);
        List<String> strokes = new ArrayList<>();
        synchronized (paint) {
            // The finished-strokes field holds a List and the in-progress field a Map, whose
            // values are the strokes.
            for (Object path : value instanceof Map ? ((Map<?, ?>) value).values() : (List<?>) value) {
                RectF bounds = new RectF();
                ((android.graphics.Path) path).computeBounds(bounds, true);
                // The mask keeps only the RGB part of color; a path with no segments, as after a
                // lone M, gets the dot mark, and its bounds collapse to one point.
                strokes.add(String.format("#%06x alpha %s width %s at %.0f,%.0f-%.0f,%.0f%s",
                        (Integer) read(path, "color") & 0xFFFFFF, read(path, "alpha"), read(path, "width"),
                        bounds.left, bounds.top, bounds.right, bounds.bottom,
                        ((android.graphics.Path) path).isEmpty() ? " dot" : ""));
            }
        }
        return strokes;
    }

    /**
     * Reads a field declared on the path object's own class, not on a superclass.
     */
    private static Object read(Object path, String name) throws Exception {
        Field field = path.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(path);
    }

    @Test
    public void paintHeightAndSetTopPlaceTheTexture() throws Exception {
        // The height is given in dp: the texture gets 100 times the display density, rounded, and
        // the view's full width.
        paintManager.setPaintHeight(paint, 100);
        shadowOf(Looper.getMainLooper()).idle();
        TextureView texture = (TextureView) paint.getChildAt(0);
        assertEquals(paint.getWidth(), texture.getWidth());
        assertEquals(Math.round(100 * paint.getResources().getDisplayMetrics().density), texture.getHeight());

        // The bridge calls the module on its own thread; the texture moves on the UI thread.
        Thread bridge = new Thread(() -> ((RCTPaintModule) js.module("RCTPaintManager")).setTop(50));
        // The join makes sure setTop has returned before the check that the texture has not moved
        // yet; only idling the main looper applies the new top, keeping the height.
        bridge.start();
        bridge.join();
        assertEquals(0, texture.getTop());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, texture.getTop());
        assertEquals(50 + texture.getHeight(), texture.getBottom());
    }

    @Test
    public void onlyThePaintTaggedScrollViewMovesTheCanvas() {
        // Two scroll views, tagged paint and list, each get 5000-pixel-tall content so that they
        // can scroll.
        paintManager.setPaintHeight(paint, 100);
        RCTScrollManager scrollManager = js.viewManager("RCTScrollView");
        ReactScrollView paintScroll = js.view("RCTScrollView");
        scrollManager.setTestId(paintScroll, "paint");
        ReactScrollView otherScroll = js.view("RCTScrollView");
        scrollManager.setTestId(otherScroll, "list");
        for (ReactScrollView scroll : new ReactScrollView[]{paintScroll, otherScroll}) {
            View content = new View(js.activity);
            content.setMinimumHeight(5000);
            scroll.addView(content);
        }
        shadowOf(Looper.getMainLooper()).idle();
        TextureView texture = (TextureView) paint.getChildAt(0);

        // Scrolling the paint-tagged view sets the texture's top to its scroll offset with no idle
        // needed, while the list view's scroll changes nothing.
        paintScroll.scrollTo(0, 120);
        assertEquals(120, texture.getTop());
        otherScroll.scrollTo(0, 300);
        assertEquals(120, texture.getTop());
    }

    @Test
    public void horizontalScrollViewDoesNotScrollToAFocusedChild() {
        // The focusable view sits 5000 pixels to the right, past a plain spacer; a stock
        // HorizontalScrollView scrolls to show a child once it takes focus.
        HorizontalScrollView scroll = js.view("AndroidHorizontalScrollView");
        LinearLayout row = new LinearLayout(js.activity);
        View far = new View(js.activity);
        far.setFocusable(true);
        row.addView(new View(js.activity), 5000, 100);
        row.addView(far, 100, 100);
        scroll.addView(row);
        shadowOf(Looper.getMainLooper()).idle();

        far.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(far.isFocused());
        assertEquals(0, scroll.getScrollX());
    }
}
