/*
 * Turns the app's own windows into WebRTC video frames. initialize must run first to supply the
 * context, observer and surface helper, since startCapture reads the display through that context
 * and reports to that observer. startCapture records the display size, reports the start and posts
 * a capture to the main thread. Each capture draws every window's view into one bitmap, converts
 * it to NV12 through LibYUVWrapper, passes it to the observer and then schedules itself again one
 * second later. stopCapture, changeCaptureFormat and dispose all cancel the pending capture.
 */
package com.zalvonia.android.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

class zalvoNiaScreenCapturer implements VideoCapturer {

    private VideoCapturer.CapturerObserver mCapturerObserver;
    private SurfaceTextureHelper mSurfaceHelper;

    private Context mApplicationContext;

    private int mFramerate;
    /**
     * Set from the display metrics in startCapture; sent frames take their size from the combined
     * bitmap instead.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Counts capture runs, including runs that send no frame.
     */
    private int mFrameNumber;

    /**
     * Every capture runs on the main thread, where views are drawn, whichever thread calls
     * startCapture.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance is needed so that removeCallbacks can find and cancel the
     * pending capture.
     */
    private final Runnable mScreenshotRunnable = new Runnable() {
        @Override
        public void run() {
            takeScreenshot();
        }
    };

    public zalvoNiaScreenCapturer() {
        mFrameNumber = 0;
    }

    public void initialize(SurfaceTextureHelper parSurfaceTextureHelper, Context parApplicationContext,
                           VideoCapturer.CapturerObserver parCapturerObserver)  {
        mApplicationContext = parApplicationContext;
        mCapturerObserver = parCapturerObserver;
        mSurfaceHelper = parSurfaceTextureHelper;
    }

    @Override
    public void startCapture(int parWidth, int parHeight, int parFramerate) {
        final DisplayMetrics anDisplayMetrics = new DisplayMetrics();
        // Width and height are taken from the default display, not from the requested parWidth and
        // parHeight.
        WindowManager anWindowManager= (WindowManager) mApplicationContext.getSystemService(Context.WINDOW_SERVICE);
        Display anDisplay = anWindowManager.getDefaultDisplay();
        anDisplay.getMetrics (anDisplayMetrics);
        mWidth = anDisplayMetrics.widthPixels;
        mHeight = anDisplayMetrics.heightPixels;
        mFramerate = parFramerate;

        // The start is reported before any frame has been taken.
        mCapturerObserver.onCapturerStarted(true);

        // Posting keeps the first capture on the main thread even if startCapture is called
        // elsewhere.
        mHandler.post(mScreenshotRunnable);
    }

    @Override
    public void stopCapture() {
        // Each run reschedules itself, so removing the one pending run ends the loop.
        mHandler.removeCallbacks(mScreenshotRunnable);

        mCapturerObserver.onCapturerStopped();
    }

    public void changeCaptureFormat(int parWidth, int parHeight, int parFramerate) {
        // A restart reads the display metrics again and takes a frame at once on the main thread.
        stopCapture();
        startCapture(parWidth,parHeight,parFramerate);
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    public boolean isScreencast() {
        return true;
    }

    // Draws all window views (read via reflection from the window manager) into one bitmap,
    // sends it as an NV12 frame and schedules the next capture in one second.
    private void takeScreenshot(){
        // Clearing any pending run first means a second startCapture cannot leave two capture
        // loops scheduled.
        mHandler.removeCallbacks(mScreenshotRunnable);
        final WindowManager wm= (WindowManager) mApplicationContext.getSystemService(Context.WINDOW_SERVICE);
        Field viewsField=null;
        Object windowManagerGlobal= null;
        List<View> views=null;
        try {
            // From API 17 the window views sit in the mGlobal object's mViews field; from KitKat
            // that field holds a List, before it an array, hence the inner branch.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Class wmClass=wm.getClass();
                Field tempf=wmClass.getDeclaredField("mGlobal");
                tempf.setAccessible(true);
                windowManagerGlobal=tempf.get(wm);
                tempf=windowManagerGlobal.getClass().getDeclaredField("mViews");
                tempf.setAccessible(true);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) views=(List<View>)tempf.get(windowManagerGlobal);
                else {
                    View[] arr=(View[])tempf.get(windowManagerGlobal);
                    views= Arrays.asList(arr);
                }
            } else {
                // Below API 17 mViews is read directly from the window manager object.
                viewsField =wm.getClass().getDeclaredField("mViews");
                viewsField.setAccessible(true);
                View[] arr=(View[])viewsField.get(wm);
                views=Arrays.asList(arr);
            }

        } catch(NoSuchFieldException | IllegalAccessException e) {

        }
        Bitmap combinedScreenshot = null;

        // If a field lookup failed, views stays null, no frame is sent, but the next capture is
        // still scheduled.
        if (views!=null) {
            int[] origLoc = new int[2];
            int[] childLoc = new int[2];
            Canvas canvas = null;
            for (View view : views) {
                // Turning the cache off and on again discards the old cache, so buildDrawingCache
                // redraws the current content.
                view.setDrawingCacheEnabled(false);
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();

                Bitmap b = view.getDrawingCache();
                if (b != null) {
                    // The first view that has a cache sets the bitmap size and the origin; if it
                    // sits at (0,0), a later view at (100,200) is drawn at (100,200), and anything
                    // beyond the first view's bounds is clipped.
                    if (canvas == null) {
                        combinedScreenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                        canvas = new Canvas(combinedScreenshot);
                        view.getLocationOnScreen(origLoc);
                    }
                    view.getLocationOnScreen(childLoc);
                    canvas.drawBitmap(b, childLoc[0] - origLoc[0], childLoc[1] - origLoc[1], new Paint());
                }
            }
        }

        if (combinedScreenshot != null) {
            int width = combinedScreenshot.getWidth();
            int height = combinedScreenshot.getHeight();

            int[] pixels=new int[height*width];
            combinedScreenshot.getPixels(pixels,0, width,0,0, width,height);

            // The stride is four bytes per ARGB pixel, so a 1080-pixel-wide row gives 4320.
            byte[] frame =LibYUVWrapper.nativeARGBToNV12(pixels,width*4,width, height);

            // Each frame is sent with rotation 0 and a timestamp in nanoseconds.
            mCapturerObserver.onByteBufferFrameCaptured(frame, width, height, 0,
                    TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()));
        }

        // The fixed 1000 ms delay gives about one frame per second; mFramerate is not used here.
        mHandler.postDelayed(mScreenshotRunnable, 1000);
        mFrameNumber++;
    }
}
