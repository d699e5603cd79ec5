/*
 * Built from the driver_msg_mark_read reply, which carries only success and error.
 */
package messages;

/**
 * Reply of calltype=driver_msg_mark_read: {"success":true,"error":null}.
 */
public class SetMessagesReadResponse {
    private boolean success;
    private String error;

    public boolean isSuccessful() {
        return success;
    }

    public String getError() {
        return error;
    }
}
