/*
 * One chat entry with its text, timestamp, sender flag, run-start flag, opened flag and timer.
 * Gson stores these in preferences, so the field names are the stored JSON keys.
 */
package com.galrinix.cyfrrandommessenger;

public class ChatMessage {
    public String message;
    long time;
    boolean isMine;
    /**
     * True when this entry starts a run of messages from the same sender.
     */
    boolean isFirst;
    boolean isOpened;
    int timer;

    public ChatMessage(String message, long time, boolean isMine, boolean isFirst, boolean isOpened, int timer) {
        this.message = message;
        this.time = time;
        this.isMine = isMine;
        this.isFirst = isFirst;
        this.isOpened = isOpened;
        this.timer = timer;
    }

    public void setIsOpened(boolean newBool) {
        isOpened = newBool;
    }

    public void setIsFirst(boolean newBool) {
        isFirst = newBool;
    }
}
