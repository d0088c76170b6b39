/*
 * Exposes the paint view to React under the name RCTPaint and turns the paintHeight and paintData
 * props into view calls. It also keeps the view it created last, so the module and the scroll
 * manager can push single records and scroll offsets to it outside the prop system.
 */
package com.teltenia.paintview.managers;

import com.alibaba.fastjson.JSON;
import com.teltenia.paintview.views.RCTPaintView;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RCTPaintManager extends SimpleViewManager<RCTPaintView> {
    /**
     * Only the view created last is reached by addPaintData and setTop; it is null until the first
     * view exists, and until then both calls do nothing.
     */
    private RCTPaintView paint;

    @Override
    public String getName() {
        return "RCTPaint";
    }

    @Override
    protected RCTPaintView createViewInstance(ThemedReactContext reactContext) {
        paint = new RCTPaintView(reactContext);
        return paint;
    }


    @ReactProp(name = "paintHeight")
    public void setPaintHeight(RCTPaintView view, float height) {
        view.setPaintHeight(height);
    }

    @ReactProp(name = "paintData")
    public void setPaintData(RCTPaintView view, String paintData) {
        try {
            view.setPaintData(JSON.parseArray(paintData));
        } catch (Exception e) {
            // JSON that cannot be parsed lands here and clears the view's finished strokes instead
            // of throwing.
            view.setPaintData(null);
        }
    }


    public void addPaintData(String data) {
        if (paint != null) {
            try {
                paint.addPaintData(JSON.parseObject(data));
            } catch (Exception e) {
                // A record that cannot be parsed is only logged, and the view is left as it was.
                e.printStackTrace();
            }
        }
    }


    public void setTop(float top) {
        if (paint != null) {
            paint.setTop(top);
        }
    }
}
