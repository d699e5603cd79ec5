/*
 * Fetches driver messages from the server through Retrofit and marks messages as read, keeping an
 * in-memory list of every message received so far. Each public request wraps its call in a
 * show-listener: when visible is true the listener runs once the progress dialog appears,
 * otherwise it runs at once with a null dialog. Successful replies dismiss the progress dialog and
 * pass the listener the whole stored list, while HTTP errors and unsuccessful bodies go to
 * handleError in the base class. A single shared instance is set by Init and returned by
 * sharedInstance, which returns null until Init has run.
 */
package messages;

import android.content.Context;
import android.content.DialogInterface;

import definitions.UserProfileHandler;

import gr.iqs.iqtaxi_azure.R;

import java.util.ArrayList;

import misc.BaseServiceHandler;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessagesHandler extends BaseServiceHandler<MessagesService> {
    /**
     * Shared instance; each Init call replaces it with a new handler built from the given context.
     */
    private static MessagesHandler messagesHandler;

    /**
     * Accumulates messages across every fetch made by this instance; the shown code only adds to
     * it, and getMessages merges into it while synchronized on the list itself.
     */
    private final ArrayList<Message> messages = new ArrayList<>();

    /**
     * Action names sent with each request, together with the URL postfix and the user token.
     */
    private static final String DRIVER_MSG_GET = "driver_msg_get";
    private static final String DRIVER_MSG_MARK_READ = "driver_msg_mark_read";
    public MessagesHandler(Context context) {
        super(context);
    }

    public static void Init(Context context) {
        messagesHandler = new MessagesHandler(context);
    }

    /**
     * Read through the weakly held context on every request, so that context must still be alive
     * when a request starts.
     */
    private String url() {
        return getContext().getString(R.string.postfix_url);
    }

    public void getMessages(final boolean visible, final OnResultsReadyListener<Message> onResultsReadyListener) {
        final DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The call is built inside onShow, so in the visible case the request starts only
                // after the progress dialog is on screen.
                Call<GetMessagesResponse> call = getService().getMessages(url(), DRIVER_MSG_GET, UserProfileHandler.token(getContext()));
                call.enqueue(new Callback<GetMessagesResponse>() {
                    @Override
                    public void onResponse(Call<GetMessagesResponse> call, Response<GetMessagesResponse> response) {
                        // Stays the generic text when the HTTP response is not successful; the
                        // branches below replace it with a more specific message.
                        String errorMessage = getContext().getString(R.string.generic_error_message);
                        if (response.isSuccessful()) {
                            final GetMessagesResponse resp = response.body();
                            if (resp != null) {
                                if (resp.isSuccessful()) {
                                    if (visible) {
                                        // Only the visible path opened a progress dialog, so only
                                        // that path needs to close it.
                                        dismissProgress();
                                    }
                                    // Merges by id so repeated fetches add no duplicates: stored
                                    // ids 3 and 5 plus a response with 5 and 7 leave the list as
                                    // 3, 5, 7.
                                    synchronized (messages) {
                                        Message[] msgs = resp.getMessages();
                                        for (Message message : msgs) {
                                            boolean found = false;
                                            for (Message msg : messages) {
                                                if (message.getId() == msg.getId()) {
                                                    found = true;
                                                    break;
                                                }
                                            }
                                            if (!found) {
                                                messages.add(message);
                                            }
                                        }
                                        // The listener receives the full merged list, not just the
                                        // new messages, and is called while the list lock is still
                                        // held.
                                        onResultsReadyListener.onResultsReady(messages.toArray(new Message[messages.size()]));
                                    }
                                    // Returning here skips the handleError call at the end of
                                    // onResponse.
                                    return;
                                } else {
                                    errorMessage = resp.getError();
                                }
                            }
                            else {
                                // A null body falls back to the HTTP status message.
                                errorMessage = response.message();
                            }
                        }

                        handleError(R.string.fetching_messages, errorMessage, onResultsReadyListener);
                    }

                    @Override
                    public void onFailure(Call<GetMessagesResponse> call, Throwable t) {
                        // When not visible, a network failure is ignored and the listener is never
                        // called.
                        if (visible) {
                            handleError(R.string.fetching_messages, t.getMessage(), onResultsReadyListener);
                        }
                    }
                });
            }

        };
        if (visible) {
            showProgress(R.string.fetching_messages, onShowListener);
        } else {
            // No dialog exists here, and onShow does not use its argument.
            onShowListener.onShow(null);
        }
    }

    /**
     * Sends messageIds exactly as given, usually the comma-separated string built by
     * setMessagesRead.
     */
    public void setMessageRead(final String messageIds,
                               final boolean visible,
                               final OnResultsReadyListener<Message> onResultsReadyListener) {
        final DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Call<SetMessagesReadResponse> call = getService().setMessagesRead(url(), DRIVER_MSG_MARK_READ, UserProfileHandler.token(getContext()), messageIds);
                call.enqueue(new Callback<SetMessagesReadResponse>() {
                    @Override
                    public void onResponse(Call<SetMessagesReadResponse> call, Response<SetMessagesReadResponse> response) {
                        String errorMessage = getContext().getString(R.string.generic_error_message);
                        if (response.isSuccessful()) {
                            final SetMessagesReadResponse resp = response.body();
                            if (resp != null) {
                                if (resp.isSuccessful()) {
                                    if (visible) {
                                        dismissProgress();
                                    }
                                    // Passes back the stored list exactly as it is; this method
                                    // does not change the stored messages.
                                    onResultsReadyListener.onResultsReady(messages.toArray(new Message[messages.size()]));
                                    return;
                                } else {
                                    errorMessage = resp.getError();
                                }
                            }
                            else {
                                errorMessage = response.message();
                            }
                        }

                        handleError(R.string.updating_messages, errorMessage, onResultsReadyListener);
                    }

                    @Override
                    public void onFailure(Call<SetMessagesReadResponse> call, Throwable t) {
                        if (visible) {
                            handleError(R.string.updating_messages, t.getMessage(), onResultsReadyListener);
                        }
                    }
                });
            }

        };
        if (visible) {
            showProgress(R.string.updating_messages, onShowListener);
        } else {
            onShowListener.onShow(null);
        }
    }

    /**
     * Joins the ids with commas, so ids 4, 9 and 12 become "4,9,12"; a null or empty array gives
     * an empty string, and the request is still sent.
     */
    public void setMessagesRead(Message[] messages, final boolean visible, final OnResultsReadyListener<Message> onResultsReadyListener) {
        StringBuilder messageIds = new StringBuilder();
        int count = messages == null ? 0 : messages.length;
        for (int i = 0; i < count; i++) {
            Message message = messages[i];
            messageIds.append(message.getId());
            // The comma is skipped after the last id, so the string never ends in a comma.
            if (i < count - 1) messageIds.append(",");
        }
        setMessageRead(messageIds.toString(), visible, onResultsReadyListener);
    }

    @Override
    protected Class<MessagesService> serviceClass() {
        return MessagesService.class;
    }

    public static MessagesHandler sharedInstance() {
        return messagesHandler;
    }
}
