/* Stand-in for Google's WebRTC for Android (native, not served with this API): only the members the SDK calls. */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }
}
