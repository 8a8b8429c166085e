package eu.valtavik.sapporo.data.model;

/**
 * A preset for a new SOS message: title, text, priority and whether SMS is used.
 */
public class MessageTemplate {
    private final String title;
    private final String message;
    private final int priority;
    private final boolean sms;

    public MessageTemplate(String title, String message, int priority, boolean sms) {
        this.title = title;
        this.message = message;
        this.priority = priority;
        this.sms = sms;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getPriority() {
        return priority;
    }

    public boolean useSms() {
        return sms;
    }
}
