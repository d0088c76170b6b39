/*
 * Renders strokes described by JSON records onto a transparent TextureView child that moves with a
 * vertical scroll offset. processPaintData handles each record: "I" starts a stroke in pathMap
 * under the record's "s" id, "M" and "L" extend that stroke, and "X" moves it into the finished
 * list paths. setPaintData replaces the finished list and replays an array on a background thread,
 * while addPaintData applies one record. A DrawThread starts when the surface is available and
 * redraws finished and in-progress strokes about every 33 ms, shifted up by top. The view's
 * monitor guards paths and paintData across the parse, draw and caller threads.
 */
package com.teltenia.paintview.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.teltenia.paintview.utils.ScreenUtils;
import com.facebook.react.uimanager.PointerEvents;
import com.facebook.react.uimanager.ReactPointerEventsView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListMap;

public class RCTPaintView extends LinearLayout implements TextureView.SurfaceTextureListener, ReactPointerEventsView {

    private Context mContext;
    private TextureView view;
    private Paint drawPaint = new Paint();
    /**
     * Holds the strokes still being drawn, keyed by id. Because it is a concurrent sorted map, the
     * draw thread can iterate it without the view lock, in string order of the ids.
     */
    private final ConcurrentSkipListMap<String, DrawPath> pathMap = new ConcurrentSkipListMap<>();
    /**
     * Holds the finished strokes in completion order. The draw loop reads it under the view lock,
     * and every writer holds that lock too.
     */
    private final ArrayList<DrawPath> paths = new ArrayList<>();
    private int viewWidth;
    private int viewHeight;

    /**
     * The scroll offset, used unconverted as pixels both to place the texture view and to shift
     * the canvas.
     */
    private float top;
    /**
     * The texture view's height in pixels, rounded from the dp value given in setPaintHeight.
     */
    private int paintHeight;

    /**
     * Wraps the current SurfaceTexture. It is created when the surface becomes available and
     * released when the surface is destroyed.
     */
    private Surface holder;
    private DrawThread thread;
    /**
     * The paint data being parsed; a parse thread of earlier data stops adding strokes.
     */
    private JSONArray paintData;

    public RCTPaintView(Context context) {
        super(context);
        this.mContext = context;
        this.initPaint();
        // The texture view is only added as a child once resetTextureView knows a width and a
        // height.
        view = new TextureView(context);
        view.setOpaque(false);
        view.setSurfaceTextureListener(this);
    }


    /**
     * On the first call with both sizes positive, this adds the texture view at viewWidth by
     * paintHeight. Later calls lay it out starting at top, for example layout(0, 120, w, 920) for
     * top 120 and height 800. Because the canvas is translated by -top, a stroke at content y
     * still lands at y in this view, so only the window from top to top + paintHeight is rendered.
     */
    private void resetTextureView() {
        if (view != null && viewWidth > 0 && paintHeight > 0) {
            if (this.indexOfChild(view) == -1) {
                this.addView(view, viewWidth, paintHeight);
            } else {
                view.layout(0, (int) top, viewWidth, (int) top + paintHeight);
            }
        }
    }


    private void initPaint() {
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(true);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setStyle(Paint.Style.STROKE);
    }


    public void setPaintHeight(float height) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 300 dp at density 2.625 gives
        // 787.5, which becomes 788.
        paintHeight = (int) (ScreenUtils.dip2px(mContext, height) + 0.5f);
        resetTextureView();
    }

    public void addPaintData(JSONObject data) {
        processPaintData(data);
    }

    /**
     * Finished strokes are cleared at once under the lock. A null array leaves the view empty, and
     * a non-null one is replayed off the calling thread.
     */
    public synchronized void setPaintData(final JSONArray data) {
        paintData = data;
        paths.clear();
        if (data != null) {
            new Thread() {
                @Override
                public void run() {
                    drawPaintData(data);
                }
            }.start();
        }
    }

    /**
     * The lock is taken per record, so the draw thread can render between records. The identity
     * check ends this replay as soon as a newer setPaintData call has replaced paintData. Elements
     * that are not JSON objects are skipped.
     */
    public void drawPaintData(JSONArray data) {
        Iterator iterator = data.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof JSONObject) {
                synchronized (this) {
                    if (data != paintData) return;
                    processPaintData((JSONObject) object);
                }
            }
        }
    }

    public void setTop(float top) {
        this.top = top;
        resetTextureView();
    }


    /**
     * A record looks like {"s": id, "pi": {"o": op, ...}}. Records without "pi", with a null pi,
     * or with an unknown op are ignored. "I" on an existing id replaces the unfinished stroke, and
     * "M" or "L" on an unknown id does nothing. Point coordinates are converted from dp to px
     * here, while the line width is converted inside DrawPath.
     */
    private synchronized void processPaintData(JSONObject data) {
        if (data.containsKey("pi")) {
            JSONObject pi = data.getJSONObject("pi");
            if (pi != null) {
                String s = data.getString("s");
                String o = pi.getString("o");
                float x;
                float y;

                // A record without an id or an operation is skipped.
                if (s == null || o == null) return;
                switch (o) {
                    case "I":
                        float width = pi.getFloatValue("lineWidth");
                        double alpha = pi.getDoubleValue("alpha");
                        String color = pi.getString("color");
                        DrawPath path = new DrawPath(width, alpha, color);
                        pathMap.put(s, path);
                        break;
                    case "M":
                        DrawPath pathM = pathMap.get(s);
                        if (pathM != null) {
                            x = ScreenUtils.dip2px(mContext, pi.getFloatValue("x"));
                            y = ScreenUtils.dip2px(mContext, pi.getFloatValue("y"));
                            pathM.moveTo(x, y);
                        }
                        break;
                    case "L":
                        DrawPath pathL = pathMap.get(s);
                        if (pathL != null) {
                            x = ScreenUtils.dip2px(mContext, pi.getFloatValue("x"));
                            y = ScreenUtils.dip2px(mContext, pi.getFloatValue("y"));
                            pathL.lineTo(x, y);
                        }
                        break;
                    case "X":
                        DrawPath pathX = pathMap.get(s);
                        if (pathX != null) {
                            paths.add(pathX);
                        }
                        // Removing the id ends the stroke even when it was never started, which is
                        // then a no-op.
                        pathMap.remove(s);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    private void doDraw(Canvas canvas, DrawPath path) {
        if (canvas == null || path == null) return;
        drawPaint.setStrokeWidth(path.width);
        // setColor also overwrites the paint's alpha, so the stroke's own alpha has to be applied
        // after it.
        drawPaint.setColor(path.color);
        drawPaint.setAlpha(path.alpha);
        if (path.alpha > 0) {
            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        } else {
            // An alpha of 0 switches to CLEAR, so the stroke erases whatever earlier strokes drew
            // beneath it instead of painting.
            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        // A stroke with no lineTo would draw nothing as a path, so it is drawn as a single round
        // dot at its last point, once it has one.
        if (path.isEmpty) {
            if (path.moved)
                canvas.drawPoint(path.x, path.y, drawPaint);
        } else {
            canvas.drawPath(path, drawPaint);
        }
    }


    /**
     * Only EXACTLY specs update the stored sizes, so AT_MOST and UNSPECIFIED passes keep the
     * previous width. A new width places the texture view again.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            if (viewWidth != widthSpecSize) {
                viewWidth = widthSpecSize;
                resetTextureView();
            }
        }


        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            viewHeight = heightSpecSize;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Each time the surface becomes available, a new Surface and a new draw thread are
        // created.
        holder = new Surface(surface);
        thread = new DrawThread();
        thread.start();

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (thread != null) {
            thread.callStop();
            thread = null;
        }
        holder.release();
        // Returning true tells the TextureView that no more rendering will happen into this
        // SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public PointerEvents getPointerEvents() {
        // This view takes touches itself, and the texture child never receives them.
        return PointerEvents.BOX_ONLY;
    }


    /**
     * This loop runs one frame per pass until callStop. Each frame locks the surface canvas,
     * clears it, draws every stroke and posts it back.
     */
    private class DrawThread extends Thread {
        /**
         * Volatile, so the thread sees callStop at its next frame.
         */
        private volatile boolean isDraw = true;

        void callStop() {
            this.isDraw = false;
        }

        @Override
        public void run() {
            while (isDraw) {
                Canvas canvas = null;

                try {
                    // Throws once the surface is released; the loop then ends at callStop.
                    canvas = holder.lockCanvas(null);
                    // The texture is not opaque, so the previous frame is wiped to fully
                    // transparent before redrawing.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvas.save();
                    canvas.translate(0, -top);
                    synchronized (RCTPaintView.this) {
                        for (int i = 0; i < paths.size(); i++) {
                            DrawPath path = paths.get(i);
                            doDraw(canvas, path);
                        }
                    }

                    // In-progress strokes are drawn after the finished ones, so they appear on
                    // top.
                    for (DrawPath path : pathMap.values()) {
                        doDraw(canvas, path);
                    }
                    canvas.restore();
                    // Sleeping 33 ms gives roughly 30 frames per second.
                    Thread.sleep(33);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Posting happens in finally so that a locked canvas is always returned,
                        // even when drawing threw.
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A Path that also records its last point, whether it has any segment, and its pixel width,
     * alpha and colour.
     */
    private class DrawPath extends Path {

        private float x;
        private float y;

        /**
         * Only lineTo clears this flag, so a stroke with just a moveTo still counts as empty and
         * is drawn as a dot.
         */
        private boolean isEmpty = true;
        private boolean moved;

        private float width;
        private int alpha;
        private int color;

        /**
         * The width is converted from dp to px, and alpha maps 0..1 to 0..255, so 0.4 becomes 102.
         * A 7-character colour is parsed directly. A 9-character one keeps its last six characters
         * behind a "#", so "#80FF0000" becomes "#FF0000". Any other length leaves the colour at 0.
         */
        DrawPath(float width, double alpha, String color) {
            this.width = ScreenUtils.dip2px(mContext, width);
            this.alpha = (int) (alpha * 255);
            if (!TextUtils.isEmpty(color)) {
                int length = color.length();
                if (length == 7) {
                    this.color = Color.parseColor(color);
                } else if (length == 9) {
                    this.color = Color.parseColor("#" + color.substring(3));
                }
            }
        }

        @Override
        public void moveTo(float x, float y) {
            super.moveTo(x, y);
            this.x = x;
            this.y = y;
            this.moved = true;

        }

        @Override
        public void lineTo(float x, float y) {
            super.lineTo(x, y);
            this.x = x;
            this.y = y;
            this.isEmpty = false;
        }

        @Override
        public boolean isEmpty() {
            return this.isEmpty;
        }
    }
}
