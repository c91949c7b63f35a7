/* Stand-in for Google's WebRTC for Android (native, not served with this API): only the members the SDK calls. */
package org.webrtc;

public class AudioSource {
    /** The stand-in holds nothing native to free. */
    public void dispose() {
    }
}
