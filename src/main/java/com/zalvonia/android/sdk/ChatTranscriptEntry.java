/*
 * Wraps one chat message as a BMessage for the list adapter while also keeping the text, sender
 * display name and timestamp in its own fields.
 */
package com.zalvonia.android.sdk;

import com.zalvonia.android.thirdparty.chatsdk.dao.BMessage;

import java.io.Serializable;
import java.util.Date;

/*

A chat message in the form used by the ChatSDK-based list view adapter.

*/
class ChatTranscriptEntry extends BMessage implements Serializable {
    private String mMessage;
    private String mFirstName;
    private Date mTimestamp;

    public ChatTranscriptEntry(Long id, String message, String personName, String personID, Date timestamp) {
        // personID is compared with "Anonymous" before anything else, so it must not be null;
        // "Anonymous" passes 0 in that argument, every other ID passes -1.
        super(id, personID, timestamp, true, null, null,
                message, null,  0, 2, 0,
                personID.equals("Anonymous") ? Long.valueOf(0) : Long.valueOf(-1), Long.valueOf(0));
        mMessage = message;
        mFirstName = personName;
        mTimestamp = timestamp;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }
}
