// A stand-in for the Getui push SDK's GTNotificationMessage (com.igexin.sdk.message),
// written from the app's calls.
package com.igexin.sdk.message;

/** A notification the push service showed, or one the user clicked. */
public class GTNotificationMessage {

    private final String taskId;
    private final String messageId;
    private final String title;
    private final String content;

    public GTNotificationMessage(String taskId, String messageId, String title, String content) {
        this.taskId = taskId;
        this.messageId = messageId;
        this.title = title;
        this.content = content;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
