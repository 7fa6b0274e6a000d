/*
 * Callback for the result of a token refresh call: either the Response, or the Throwable from a
 * failed call.
 */
package callbacks;

import in.fortytwo42.iam.models.RefreshToken;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The outcome of a token refresh, after which the caller retries its request.
 */
public interface AuthRetryCallback {
    void onResult(Call<RefreshToken> call, Response<RefreshToken> response);

    void onFailure(Call<RefreshToken> call, Throwable t);
}
