package in.fortytwo42.iam.activities;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.webentities.WeAccount;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the account POST. On success, or on a 409 with a body, it stores the returned id through
 * setLastError and opens account editing. It keeps the activity and number so a retry can post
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
        // A 409 (conflict) response that carries a body is handled like a success.
        if ((!response.isSuccessful() && response.code() != 409) || response.body() == null) {
            activity.hideProgress();
            ActivityUtils.writeLog(activity.activity, SignUpActivity.TAG + activity.getString(R.string.logs_error_response, call.request().toString(), response.errorBody().toString()));
            DialogUtils.showHttpErrorDialog(activity.activity, response.code());
        } else {
            activity.app.setLastError(response.body().getId());
            activity.openEditAccount();
        }
    }
}
