package com.zalvonia.android.sdk;

import com.zalvonia.android.thirdparty.chatsdk.dao.BMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*

Keeps track of all chat messages as a list of ChatSDK-style messages.

*/
class ChatTranscript implements Serializable {
    private ArrayList<BMessage> mEntries;

    public ChatTranscript() {
        mEntries = new ArrayList<BMessage>();
    }

    /**
     * The id is the list position, so entries get 0, 1, 2 and so on, and ids stay unique because
     * nothing is ever removed.
     */
    public ChatTranscriptEntry append(String message, String personName, String personID, Date timestamp) {
        ChatTranscriptEntry t = new ChatTranscriptEntry((long)mEntries.size(), message, personName, personID, timestamp);
        mEntries.add(t);
        return t;
    }

    // Return a list of all of the ChatSDK-style messages we are managing.
    public List<BMessage> getMessages() {
        // Returns the backing list itself, so changes made by the caller change the transcript.
        return mEntries;
    }
}
