package messages;

import objects.ISODate;

/**
 * A message a driver sent to the user: the taxi and call it came from, its text, when it was sent
 * and whether the user has read it. Field names match the push keys (message, taxiid, callid).
 */
public class Message {
    private long id;
    private String taxiid;
    private String callid;
    private String message;
    private ISODate dateCreated;
    private boolean read;

    public long getId() {
        return id;
    }

    public String getTaxiId() {
        return taxiid;
    }

    public String getCallId() {
        return callid;
    }

    public String getMessage() {
        return message;
    }

    public ISODate getDateCreated() {
        return dateCreated;
    }

    public boolean isRead() {
        return read;
    }
}
