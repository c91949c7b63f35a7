/* Stand-in for ChatSDK's BMessage (not served): a chat message with the members the SDK and the list adapter use. */
package com.zalvonia.android.thirdparty.chatsdk.dao;

import com.zalvonia.android.thirdparty.chatsdk.dao.entity_interface.Entity;

import java.io.Serializable;
import java.util.Date;

public class BMessage implements Entity, Serializable {
    private Long id;
    private String entityID;
    private Date date;
    private String text;
    private Long senderId;

    /**
     * Only five of the arguments are kept in this stub; the others are dropped, while the
     * library's entity stores each of its columns.
     */
    public BMessage(Long id, String entityID, Date date, Boolean isRead, String resources, String resourcesPath,
                    String text, String imageDimensions, Integer type, Integer status, Integer delivered,
                    Long senderId, Long threadId) {
        this.id = id;
        this.entityID = entityID;
        this.date = date;
        this.text = text;
        this.senderId = senderId;
    }

    @Override public Long getId() {
        return id;
    }

    @Override public void setEntityID(String entityID) {
        this.entityID = entityID;
    }

    @Override public String getEntityID() {
        return entityID;
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public Long getSenderId() {
        return senderId;
    }
}
