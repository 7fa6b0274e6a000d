package in.fortytwo42.iam.activities;

import api.ApiClient;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.webentities.WeAccount;

import java.io.IOException;
import java.lang.annotation.Annotation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the account POST. On success, or on a 409 with a body, it stores the returned id through
 * setAccountId and opens account editing. It keeps the activity and number so a retry can post
 * again.
 */
class AccountPostCallback implements Callback<WeAccount> {

    final SignUpActivity activity;
    final String mobileNumber;

    AccountPostCallback(SignUpActivity activity, String mobileNumber) {
        this.activity = activity;
        this.mobileNumber = mobileNumber;
    }

    @Override
    public void onFailure(Call<WeAccount> call, Throwable t) {
        activity.hideProgress();
        ActivityUtils.writeLog(activity.activity, SignUpActivity.TAG + activity.getString(R.string.logs_failure, t.getMessage(), call.request().toString()));
        // The retry posts the same number again through RetryAccountPost.
        DialogUtils.handleError(activity.activity, t, new RetryAccountPost(this));
    }

    @Override
    public void onResponse(Call<WeAccount> call, final Response<WeAccount> response) {
        // A 409 (conflict) response that carries the account in its error body is handled like a
        // success.
        WeAccount account = response.code() == 409 ? readAccount(response) : response.isSuccessful() ? response.body() : null;
        if (account == null) {
            activity.hideProgress();
            ActivityUtils.writeLog(activity.activity, SignUpActivity.TAG + activity.getString(R.string.logs_error_response, call.request().toString(), String.valueOf(response.errorBody())));
            DialogUtils.showHttpErrorDialog(activity.activity, response.code());
        } else {
            activity.app.setAccountId(account.getId());
            activity.openEditAccount();
        }
    }

    /** Retrofit puts a non-2xx body in errorBody(); it is read with the client's converter. */
    private static WeAccount readAccount(Response<WeAccount> response) {
        if (response.errorBody() == null) {
            return null;
        }
        try {
            return ApiClient.getRetrofit().<WeAccount>responseBodyConverter(WeAccount.class, new Annotation[0]).convert(response.errorBody());
        } catch (IOException e) {
            return null;
        }
    }
}
