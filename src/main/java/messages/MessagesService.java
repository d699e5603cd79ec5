package messages;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit service for the messages drivers sent to the user, on the main API page
 * (R.string.postfix_url, e.g. client.aspx, resolved against ServerSettingHandler.web_server_url()).
 *
 *   {WS}{PF}?calltype=driver_msg_get&token=T
 *       -> {"success":true,"error":null,"messages":[{"id":7,"taxiid":"12","callid":"345",
 *            "message":"I am outside","dateCreated":"yyyy-MM-dd'T'HH:mmZ","read":false}]}
 *   {WS}{PF}?calltype=driver_msg_mark_read&token=T&ids=7,8
 *       -> {"success":true,"error":null}
 *
 * On failure: {"success":false,"error":"<text shown to the user>"}.
 */
public interface MessagesService {

    @GET
    Call<GetMessagesResponse> getMessages(@Url String url,
                                          @Query("calltype") String callType,
                                          @Query("token") String token);

    @GET
    Call<SetMessagesReadResponse> setMessagesRead(@Url String url,
                                                  @Query("calltype") String callType,
                                                  @Query("token") String token,
                                                  @Query("ids") String ids);
}
