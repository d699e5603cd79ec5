/*
 * Built by the Retrofit converter from the driver_msg_get reply; each listed message keeps only
 * its id.
 */
package messages;

/**
 * Reply of calltype=driver_msg_get: {"success":true,"error":null,"messages":[...]}.
 */
public class GetMessagesResponse {
    private boolean success;
    private String error;
    private Message[] messages;

    public boolean isSuccessful() {
        return success;
    }

    public String getError() {
        return error;
    }

    public Message[] getMessages() {
        return messages;
    }
}
