/* Stand-in for Google's WebRTC for Android (native, not served with this API): only the members the SDK calls. */
package org.webrtc;

/** A stand-in has no camera device: it lists none. */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override public String[] getDeviceNames() {
        return new String[0];
    }

    @Override public boolean isBackFacing(String deviceName) {
        return false;
    }

    @Override public CameraVideoCapturer createCapturer(String deviceName,
                                                        CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return null;
    }
}
