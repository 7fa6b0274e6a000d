/*
 * Exchanges the stored refresh token for new tokens with one asynchronous call. The WeRefreshToken
 * body is hashed for the Content-Hash header, and the authenticated flag picks the Authorization
 * value. A successful response with a body stores the new refresh token and the updated token
 * before the response is passed on. The callback receives every response and every failure.
 */
package in.fortytwo42.iam.utils;

import android.content.Context;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.models.RefreshToken;
import in.fortytwo42.iam.webentities.WeRefreshToken;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class TokenRefresher {
    public static void refreshToken(Context context, boolean authenticated, callbacks.AuthRetryCallback callback) {
        // Authenticated refreshes send the prefixed auth token as the Authorization header.
        // Otherwise the value from getApplicationTokenWithPrefix is sent.
        String authHeader = authenticated ? ActivityUtils.getTokenWithPrefix(context) : ActivityUtils.getApplicationTokenWithPrefix(context);

        WeRefreshToken refreshToken = new WeRefreshToken();
        refreshToken.setRefreshToken(BaseApplication.getInstance().getRefreshToken());
        // The hash covers the same object that is sent as the body, so the body must not change
        // after this line.
        String requestHash = CryptoHelper.sha256Hex(refreshToken);

        api.ApiClient.getInstance()
                .refreshToken(requestHash, authHeader, refreshToken)
                .enqueue(new Callback<RefreshToken>() {
                    @Override
                    public void onResponse(Call<RefreshToken> call, Response<RefreshToken> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            // The refresh token is replaced first, for both kinds of refresh.
                            BaseApplication.getInstance().setRefreshToken(response.body().getUpdatedRefreshToken());
                            // The new token replaces the auth token only for authenticated
                            // refreshes. Otherwise it is stored through setIamToken.
                            if (authenticated) {
                                BaseApplication.getInstance().getAuthToken().setToken(response.body().getUpdatedToken());
                            } else {
                                BaseApplication.getInstance().setIamToken(response.body().getUpdatedToken());
                            }
                        }
                        // Also called for error and empty responses, so callers must check
                        // isSuccessful themselves.
                        callback.onResult(call, response);
                    }

                    @Override
                    public void onFailure(Call<RefreshToken> call, Throwable t) {
                        callback.onFailure(call, t);
                    }
                });
    }
}
