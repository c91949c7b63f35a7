package com.zalvonia.android.sdk;

/*

Native bindings to the libyuv library.

 */
class LibYUVWrapper {
    static {
        // Loaded once, when the class is first used; a missing library throws
        // UnsatisfiedLinkError.
        System.loadLibrary("yuv");
    }
    public static native byte[] nativeARGBToNV12(int input[], int stride, int width, int height);
}
