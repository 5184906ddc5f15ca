/*
 * Shows the running emulator's video on a surface and draws translucent touch-zone hints over it.
 * init sizes the frame buffer and bitmap, reads the saved preferences and moves or collapses the
 * toolbar. resume starts a render thread that loops in run() until pause clears running and joins
 * it. Each loop sleeps in two halves and, after each half, asks the native side for a frame.
 * Render copies that frame into the bitmap, scales it onto a locked canvas and adds the overlay.
 * The touch mode chosen here is passed to native code and saved to preferences.
 */
package com.pelridex.c64emulator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.nio.ByteBuffer;

public class C64RenderView extends SurfaceView implements Runnable
{
    SurfaceHolder holder;
    Thread renderThread = null;
    MainActivity game = null;
    /**
     * Written by the UI thread in resume and pause and read by the render thread, so it is
     * volatile; run() checks it after every sleep.
     */
    volatile boolean running = false;
    /**
     * Target length of one render loop in milliseconds; each loop fetches up to two frames.
     */
    final static int LOOP_TIME = 40;
    protected int touchMode = 1;
    /**
     * Size of the overlay touch zones, in percent of the view width; init turns the preference
     * "47" into 4.7.
     */
    protected float touchDead = 4.7f;
    /**
     * Filled by native code in run() and copied into frameBitmap by Render; the bitmap is 368x270
     * pixels.
     */
    ByteBuffer frameBuffer;
    Bitmap frameBitmap;
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
    boolean hideBorders = false;
    boolean gamepad_player2 = false;
    boolean gamepad_inverty = false;
    boolean render_overlay = true;
    boolean force_software_canvas = false;
    boolean presentation_mode = false;
    int toolbar_mode = 0;
    private Paint transparentPaint = new Paint();
    

    public C64RenderView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Translucent grey, so the overlay circles do not hide the screen behind them.
        transparentPaint.setColor(Color.argb(0x41, 0xAA, 0xAA, 0xAA));
    }
    public C64RenderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Must run before resume, because the render loop uses holder, frameBuffer and game.
     */
    public void init(MainActivity game) {
        this.game = game;
        frameBuffer = ByteBuffer.allocate(368 * 270 * 4);
        frameBitmap = Bitmap.createBitmap(368, 270, Bitmap.Config.RGB_565);
        this.holder = this.getHolder();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(game);
        touchMode = Integer.parseInt(prefs.getString("touch_mode_list", "1"));
        hideBorders = prefs.getBoolean("pref_hide_border", false);
        gamepad_player2 = prefs.getBoolean("pref_gamepad_player2", false);
        gamepad_inverty = prefs.getBoolean("pref_gamepad_inverty", false);
        touchDead = Integer.parseInt(prefs.getString("touch_mode_size_list", "47")) / 10.0f;
        presentation_mode = prefs.getBoolean("pref_presentation_mode", false);
        toolbar_mode = Integer.parseInt(prefs.getString("pref_toolbar_mode", "0"));

        // Setting the toolbar width to 0 collapses it. Presentation mode also sets touchMode to
        // 1000, which matches neither overlay branch, so no circles are drawn.
        if(presentation_mode || toolbar_mode == 2){
            if(presentation_mode){
                touchMode = 1000;
            }
            View toolbar_main = game.findViewById(R.id.toolbar_main);
            ViewGroup.LayoutParams params = toolbar_main.getLayoutParams();
            params.width = 0;
            toolbar_main.setLayoutParams(params);
        } else if(toolbar_mode == 1){
            View toolbar_main = game.findViewById(R.id.toolbar_main);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar_main.getLayoutParams();
            // Passing 0 removes the ALIGN_PARENT_LEFT rule, so the toolbar moves to the right edge
            // and the main layout is placed to its left.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            toolbar_main.setLayoutParams(params);

            View layout_main = game.findViewById(R.id.layout_main);
            RelativeLayout.LayoutParams params_main = (RelativeLayout.LayoutParams) layout_main.getLayoutParams();
            params_main.addRule(RelativeLayout.RIGHT_OF, 0);
            params_main.addRule(RelativeLayout.LEFT_OF, R.id.toolbar_main);
            layout_main.setLayoutParams(params_main);
        }
    }
    public int currentTouchMode(){
        return touchMode;
    }
    /**
     * Cycles 0, 1, 2 and back to 0, so mode 3 can only be set through setTouchMode.
     */
    public int nextTouchMode(){
        touchMode++;
        if(touchMode >= 3){
            touchMode = 0;
        }
        setTouchMode(touchMode);
        return touchMode;
    }
    /**
     * -1 restores the saved mode, or 1000 in presentation mode, and turns the native touch pointer
     * off. Values of 4 or more wrap to 0. Mode 3 turns the pointer on and is not saved, so after a
     * restart the last mode below 3 comes back.
     */
    public void setTouchMode(int touchMode){
        if(-1 != touchMode){
            if(touchMode >= 4){
                touchMode = 0;
            }
            this.touchMode = touchMode;
            game.setStringJNI("touchpointer", this.touchMode==3 ? "1" : "0");
            if(this.touchMode < 3) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(game);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("touch_mode_list", Integer.toString(this.touchMode));
                ed.commit();
            }
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(game);
            this.touchMode = Integer.parseInt(prefs.getString("touch_mode_list", "1"));
            if(presentation_mode){
                this.touchMode = 1000;
            }
            game.setStringJNI("touchpointer", "0");
        }
    }
    public boolean isRunning() { return this.running; }
    /**
     * Needs init first. Each call starts a new thread, so it must be paired with pause.
     */
    public void resume() {
        running = true;
        game.resetJNI();
        game.setMuteJNI(false, 1);
        renderThread = new Thread(this);
        renderThread.start();

    }

    /**
     * Blocks until the render thread has exited and retries the join if interrupted. Sound is
     * muted only after that, so no frame is produced after the mute. Calling it before resume
     * would find renderThread null.
     */
    public void pause() {
        running = false;
        while(true) {
            try {
                renderThread.join();
                break;
            } catch (InterruptedException e) {
                // retry
            }
        }
        game.setMuteJNI(true, 1);
    }

    /**
     * Runs once per loop before the first frame; empty here.
     */
    protected void doFrameCalc() {
    }

    /**
     * Paces the loop so that the work time plus the sleep time comes to LOOP_TIME. The first pass
     * has a delta near 0, so throttleTime is 40 and each half-sleep is 20 ms. If the next pass
     * takes 46 ms, 40 of which were sleep, throttleTime becomes 40 - (46 - 40) = 34.
     */
    public void run() {
        Rect frameLen = new Rect();
        long beginTime = System.currentTimeMillis();
        int throttleTime = 0;
        while(running) {
            // While the surface is not ready the loop polls every 5 ms and does not fetch frames.
            if(!holder.getSurface().isValid()) {
                SystemClock.sleep(5);
                continue;
            }
            long endTime = System.currentTimeMillis();
            long deltaTime = endTime - beginTime;
            // the previous throttle time was spent sleeping, so only the work time is subtracted
            throttleTime = (int) (LOOP_TIME - (deltaTime - throttleTime));
            // A floor of 4 ms keeps a 2 ms sleep between frames even when the work overruns.
            if (throttleTime < 4) {
                throttleTime = 4;
            }
            long halfThrottleTime = throttleTime / 2;

            // emulate one frame

            SystemClock.sleep(halfThrottleTime);
            if (!running) {
                break;
            }
            // Set here, so the next delta covers both half-sleeps and all work since this point.
            beginTime = endTime;
            doFrameCalc();
            // copyPixelsFromBuffer advances the buffer position, so it is reset before each frame
            // is filled and copied.
            frameBuffer.rewind();
            // Render runs only when native code reports a frame for this call; otherwise the
            // surface keeps its previous image.
            if(game.dataFromJNI(frameBuffer.array(), 0)) {
                Render();
            }
            SystemClock.sleep(halfThrottleTime);
            if (!running) {
                break;
            }
            frameBuffer.rewind();
            if(game.dataFromJNI(frameBuffer.array(), 1)) {
                Render();
            }
        }
    }

    /**
     * Copies the current frame to the surface, scaled to the whole canvas.
     */
    private void Render() {
        boolean acquire_new_api = false;
        Canvas ca;
        try {
            // Once any lock attempt throws, or the device is below API 23, force_software_canvas
            // stays true and later frames always use the software canvas.
            if(force_software_canvas){
                ca = holder.lockCanvas();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26 or above
                ca = holder.lockHardwareCanvas();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Api 23 - 25
                ca = holder.getSurface().lockHardwareCanvas();
                // A canvas locked through the Surface must be posted through the Surface; this
                // flag picks the matching unlock at the end.
                acquire_new_api = true;
            } else {
                // Fallback
                ca = holder.lockCanvas();
                force_software_canvas = true;
            }
        } catch (Exception e){
            ca = holder.lockCanvas();
            force_software_canvas = true;
        }
        // A null canvas skips the frame without unlocking anything.
        if(ca == null)
            return;

        // dstRect takes the full canvas bounds, so the frame is stretched to fill the view;
        // RenderOverlay reuses it.
        ca.getClipBounds(dstRect);
        frameBitmap.copyPixelsFromBuffer(frameBuffer);
        int[] xywh = new int[4];
        Rect srcRect = null;
        // Native code fills xywh with the visible area, which depends on hideBorders. If it
        // returns false or x is 0, srcRect stays null and the whole bitmap is drawn.
        if(game.drawRectJNI(hideBorders, xywh) && xywh[0] != 0) {
            srcRect = new Rect(xywh[0], xywh[1], xywh[0] + xywh[2], xywh[1] + xywh[3]);
        }
        ca.drawBitmap(frameBitmap, srcRect, dstRect, null);
        if(render_overlay) {
            RenderOverlay(ca);
        }
        if(acquire_new_api){
            holder.getSurface().unlockCanvasAndPost(ca);

        } else {
            holder.unlockCanvasAndPost(ca);
        }
    }

    /**
     * Positions are in percent of dstRect. Vertical offsets are multiplied by width/height so that
     * the spacing looks the same on both axes. With touchDead 4.7, mode 1 centres the pad at 100 -
     * 28.2 + 14.1 = 85.9% of the width, puts side circles at 76.5% and 95.3%, and gives each
     * circle a radius of 4.7% of the width.
     */
    private void RenderOverlay(Canvas c) {

        float borderModWidth = touchDead * 6;
        float borderModHeight = touchDead * dstRect.width() / dstRect.height();
        float arrowsize_half = borderModWidth/2;
        float transformer_size = touchDead;
        float transformer_size_height = transformer_size * dstRect.width() / dstRect.height();
        int ellipse_size = (int)(touchDead * dstRect.width() / 100);

        if(touchMode == 1) {
            c.drawCircle(dstRect.width() * (100 - borderModWidth + arrowsize_half - transformer_size - touchDead) / 100,
                    dstRect.height() * 50 / 100,
                    ellipse_size, transparentPaint);
            c.drawCircle(dstRect.width() * (100 - borderModWidth + arrowsize_half + transformer_size + touchDead) / 100,
                    dstRect.height() * 50 / 100,
                    ellipse_size, transparentPaint);
            c.drawCircle(dstRect.width() * (100 - borderModWidth + arrowsize_half) / 100,
                    dstRect.height() * (50 - transformer_size_height - borderModHeight) / 100,
                    ellipse_size, transparentPaint);
            c.drawCircle(dstRect.width() * (100 - borderModWidth + arrowsize_half) / 100,
                    dstRect.height() * (50 + transformer_size_height + borderModHeight) / 100,
                    ellipse_size, transparentPaint);
        } else if(touchMode == 2) {
            // Mode 2 mirrors the pad to the left edge: the centre is at arrowsize_half, 14.1% with
            // touchDead 4.7, and the side circles are at 4.7% and 23.5%.
            c.drawCircle( dstRect.width() * (arrowsize_half - transformer_size - touchDead) / 100,
                    dstRect.height() * 50 / 100,
                    ellipse_size, transparentPaint);
            c.drawCircle( dstRect.width() * (arrowsize_half + transformer_size + touchDead) / 100,
                    dstRect.height() * 50 / 100,
                    ellipse_size, transparentPaint);
            c.drawCircle( dstRect.width() * (arrowsize_half) / 100,
                    dstRect.height() * (50 - transformer_size_height - borderModHeight) / 100,
                    ellipse_size, transparentPaint);
            c.drawCircle( dstRect.width() * (arrowsize_half) / 100,
                    dstRect.height() * (50 + transformer_size_height + borderModHeight) / 100,
                    ellipse_size, transparentPaint);
        }
    }
}
