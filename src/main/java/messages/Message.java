package messages;

/**
 * A message a driver sent to the user, as driver_msg_get lists it; the app uses its id to mark it
 * read.
 */
public class Message {
    private long id;

    public long getId() {
        return id;
    }
}
