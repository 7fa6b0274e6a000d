/*
 * Declares the Retrofit endpoints for approval attempts, consumers, application options and token
 * invalidation. Each method returns a Call that the caller must execute or enqueue. Every request
 * carries the caller's Authorization value as a header. Lookups pass their filter in an X-query
 * header rather than as query parameters. Writes send a Content-Hash header with the body, and
 * edits go out as POST with a separate _HttpMethod header naming the intended verb.
 */
package in.fortytwo42.iam.retrofit;

import in.fortytwo42.iam.webentities.WeApprovalAttempt;
import in.fortytwo42.iam.webentities.WeConsumer;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface IAMApi {

    @GET("v4/approval-attempts")
    Call<List<WeApprovalAttempt>> getApprovalAttempts(@Header("Authorization") String auth, @Header("X-query") String xquery);

    @GET("v4/application-options/consumers/{consumerId}")
    Call<Object> getApplicationOption(@Header("Authorization") String auth, @Path("consumerId") String consumerId);

    @GET("v4/consumers")
    Call<WeConsumer> getConsumer(@Header("Authorization") String auth, @Header("X-query") String xquery);

    /**
     * The attemptId in the path and the change in the body are separate arguments, so callers must
     * keep them consistent. The request is sent as a POST whatever string is passed in
     * _HttpMethod.
     */
    @POST("v4/approval-attempts/{attemptId}")
    Call<WeApprovalAttempt> approveAttempts(@Header("Content-Hash") String contentHash, @Header("Authorization") String auth,
                                            @Header("_HttpMethod") String method,@Path("attemptId") String attemptId , @Body WeApprovalAttempt change);

    @GET("v4/approval-attempts/{approvalAttemptId}")
    Call<WeApprovalAttempt> getApprovalAttemptDetail(@Header("Authorization") String auth,@Path("approvalAttemptId")String approvalAttemptId);

    @POST("v4/tokens/invalidate-token")
    Call<JSONObject> invalidateToken(@Header("Authorization") String auth);

    @POST("v4/consumers")
    Call<WeConsumer> createConsumer(@Header("Content-Hash") String contentHash, @Header("Authorization") String auth,
                                    @Body WeConsumer change);
    @POST("v4/consumers/{consumerId}")
    Call<WeConsumer> editConsumer(@Header("Content-Hash") String contentHash, @Header("Authorization") String auth,
                                  @Header("_HttpMethod") String method,@Path("consumerId") String consumerId , @Body WeConsumer change);

    @GET
    Call<WeApprovalAttempt> getChangedApprovalAttempt(@Header("Authorization") String authorization, @Url String url);

    @GET
    Call<WeConsumer> getChangedConsumer(@Header("Authorization") String authorization, @Url String url);
}
