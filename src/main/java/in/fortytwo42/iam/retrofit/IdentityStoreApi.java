/*
 * Declares the Retrofit endpoints for account onboarding and sessions. They cover account creation
 * and edits, device registration and OTP sending, and login attempts with their challenge
 * instances. They also cover token issue, refresh, invalidation and update, password validation,
 * and sync data such as FAQs, questions, senders and terms. Write calls pair a Content-Hash header
 * with the body. Several calls, such as postAccount, postOnAttempts, getAccount and the sync-data
 * reads, send no Authorization header. All paths are under v4 except password validation, which
 * uses v6.
 */
package in.fortytwo42.iam.retrofit;

import com.google.gson.JsonObject;

import in.fortytwo42.iam.models.FAQModel;
import in.fortytwo42.iam.models.RefreshToken;
import in.fortytwo42.iam.models.TermsAndConditions;
import in.fortytwo42.iam.models.WeSenders;
import in.fortytwo42.iam.webentities.WeAccount;
import in.fortytwo42.iam.webentities.WeAttempt;
import in.fortytwo42.iam.webentities.WeChallengeInstance;
import in.fortytwo42.iam.webentities.WeDevice;
import in.fortytwo42.iam.webentities.WeEditAccount;
import in.fortytwo42.iam.webentities.WePassword;
import in.fortytwo42.iam.webentities.WePasswordPolicies;
import in.fortytwo42.iam.webentities.WeRefreshToken;
import in.fortytwo42.iam.webentities.WeToken;

import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IdentityStoreApi {

    @POST("v4/accounts")
    Call<WeAccount> postAccount(@Header("Content-Hash") String contentHash, @Body WeAccount weAccount);

    @GET("v4/faqs")
    Call<List<FAQModel>> getFaqs();

    @GET("v4/sync-data/questions")
    Call<JsonObject> getQuestions();

    @GET("v4/password-policies")
    Call<WePasswordPolicies> getPasswordPolicies(@Header("Authorization") String auth);

    @POST("v4/accounts/{accountId}")
    Call<WeEditAccount> postEditAccount(@Header("Content-Hash") String contentHash, @Header("Authorization") String auth,
                                        @Path("accountId") String accountId, @Body WeEditAccount weEditAccount);

    /**
     * The mobile number and identification number travel as URL query parameters, while sendOtp
     * below passes the mobile number as a header.
     */
    @GET("v4/register-device")
    Call<JsonObject> registerDevice(@Query("mobileNo") String mobileNo, @Query("identificationNumber") String pancard);

    @GET("v4/register-device/send-otp")
    Call<JsonObject> sendOtp(@Header("mobileNo") String mobileNo);

    /**
     * The lookup filter goes in the X-query header, and no Authorization header is sent.
     */
    @GET("v4/accounts")
    Call<WeAccount> getAccount( @Header("X-query") String query);

    @POST("v4/tokens")
    Call<WeToken> getIAMToken(@Header("Content-Hash") String contentHash, @Header("Authorization") String auth, @Body WeToken token);

    /**
     * Typed Call<Void>, so only the HTTP status carries information and any body is discarded.
     */
    @GET("v4/health-check")
    Call<Void> getServerStatus();

    @GET("v4/sync-data/senders")
    Call<List<WeSenders>> getSenderId();

    @POST("v4/attempts")
    Call<WeAttempt> postOnAttempts(@Header("Content-Hash") String contentHash,@Body WeAttempt weAttempt);

    /**
     * Unlike the other attempt calls, the path parameter comes before the Authorization header
     * here, so positional callers must pass the attempt id first.
     */
    @GET("v4/attempts/{attemptId}")
    Call<WeAttempt> getAttempts(@Path("attemptId") String attemptId,@Header("Authorization") String auth);

    @POST("v4/attempts/{attemptId}/challenge-instance")
    Call<WeChallengeInstance> postAttemptChallenges(@Header("Content-Hash") String contentHash, @Header("Authorization") String auth,
                                                    @Path("attemptId") String attemptId, @Body WeChallengeInstance weChallengeInstance);

    @POST("v4/attempts/{attemptId}")
    Call<WeAttempt> editAttempts(@Header("Content-Hash") String contentHash, @Header("Authorization") String auth,
                                 @Path("attemptId") String attemptId, @Body WeAttempt weAttempt);

    @GET("v4/tnc")
    Call<List<TermsAndConditions>> getTnc();

    @POST("v4/accounts/{accountId}/devices")
    Call<WeDevice> addDevice(@Header("Content-Hash") String contentHash, @Header("Authorization") String auth,
                             @Path("accountId") String accountId, @Body WeDevice weDevice);

    @POST("v4/tokens/refresh-token")
    Call<RefreshToken> refreshToken(@Header("Content-Hash") String contentHash, @Header("Authorization") String auth,
                                    @Body WeRefreshToken weRefreshToken);

    /**
     * Returns the raw ResponseBody rather than a typed entity, so the caller must read and close
     * it.
     */
    @POST("v6/passwords")
    Call<ResponseBody> validatePasswords(@Header("Content-Hash") String contentHash, @Header("Authorization") String auth,
                                       @Body WePassword wePassword);

    /**
     * Uses the same path as IAMApi.invalidateToken, but this variant also hashes and sends a
     * WeRefreshToken body.
     */
    @POST("v4/tokens/invalidate-token")
    Call<JSONObject> invalidateToken(@Header("Content-Hash") String contentHash, @Header("Authorization") String auth,
                                     @Body WeRefreshToken weRefreshToken);

    /**
     * The body is typed Object, so nothing at compile time ties it to a token entity. The response
     * is still parsed as WeToken.
     */
    @PUT("v4/tokens")
    Call<WeToken> updateApplicationToken(@Header("Content-Hash") String contentHash, @Header("Authorization") String auth,
                                     @Body Object weApplicationToken);

  }
