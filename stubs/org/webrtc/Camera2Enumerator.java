/* Stand-in for Google's WebRTC for Android (native, not served with this API): only the members the SDK calls. */
package org.webrtc;

import android.content.Context;

/** A stand-in has no camera device: Camera2 is unsupported and lists none. */
public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(false);
    }

    public static boolean isSupported(Context context) {
        return false;
    }
}
