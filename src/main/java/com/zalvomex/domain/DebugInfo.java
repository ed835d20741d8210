/*
 * Mutable holder pairing a stream identifier string with a success flag; the constructor sets
 * both, and the setters can change them afterwards.
 */
package com.zalvomex.domain;

public class DebugInfo {

    String streamUUID;
    boolean success;

    public String getStreamUUID() {
        return streamUUID;
    }

    public void setStreamUUID(String streamUUID) {
        this.streamUUID = streamUUID;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public DebugInfo(String streamUUID, boolean success) {
        this.streamUUID = streamUUID;
        this.success = success;
    }

}
