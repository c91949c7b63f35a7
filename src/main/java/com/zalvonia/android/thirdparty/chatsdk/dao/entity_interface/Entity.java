/*
 * Contract for chat records with a numeric ID, a string entity ID and a kind from Type.
 */
package com.zalvonia.android.thirdparty.chatsdk.dao.entity_interface;

public interface Entity {
    Long getId();
    void setEntityID(String entityID);
    String getEntityID();
    public enum Type {
        bEntityTypeUser,
        bEntityTypeMessages,
        bEntityTypeGroup,
        bEntityTypeThread
    }
}
