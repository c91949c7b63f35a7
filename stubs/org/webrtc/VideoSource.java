/* Stand-in for Google's WebRTC for Android (native, not served with this API): only the members the SDK calls. */
package org.webrtc;

/** Takes the frames of the capturer it was created for: a started capturer's frames count, the last one is kept. */
public class VideoSource {
    boolean capturing;
    int frames;
    byte[] lastFrame;
    int lastFrameWidth;
    int lastFrameHeight;

    final VideoCapturer.CapturerObserver capturerObserver = new VideoCapturer.CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override public void onCapturerStopped() {
            capturing = false;
        }

        @Override public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp) {
            if (capturing) {
                frames++;
                lastFrame = data;
                lastFrameWidth = width;
                lastFrameHeight = height;
            }
        }
    };

    /** A disposed source takes no more frames. */
    public void dispose() {
        capturing = false;
    }
}
