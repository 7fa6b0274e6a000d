/*
 * Handles the result of the account lookup that InitializeActivity sends for a mobile number, and
 * decides where startup goes next. A successful response enables the app, starts the sender id
 * fetch and applies the account's secure mode before choosing a screen. The activity and number
 * are kept as fields so the retry and accept dialog actions can reach them.
 */
package in.fortytwo42.iam.activities;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.SenderIdFetcher;
import in.fortytwo42.iam.webentities.WeAccount;

import javax.net.ssl.SSLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class AccountLookupCallback implements Callback {
    final InitializeActivity activity;
    final String mobileNo;

    AccountLookupCallback(InitializeActivity activity, String mobileNo) {
        this.activity = activity;
        this.mobileNo = mobileNo;
    }

    @Override
    public void onFailure(Call call, final Throwable t) {
        // Only SSL errors whose message lacks "I/O" get a retry dialog. Every other failure,
        // including plain network errors, marks the app disabled and lets startup route on.
        if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
            DialogUtils.handleError(InitializeActivity.getActivity(activity), t, new RetryAccountLookupAction(this));
        } else {
            BaseApplication.getInstance().setEnabled(false);
            InitializeActivity.runProceedToNextScreen(activity);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // A null body is treated like an HTTP error even when the status is successful. The
        // loading animation stops, the request and error body are logged, and a dialog shows the
        // status code. Startup does not route on from here.
        if (response.body() == null || !response.isSuccessful()) {
            ActivityUtils.hideLoadingAnimation(InitializeActivity.getRootLayout(activity), InitializeActivity.getLogoImage(activity));
            ActivityUtils.writeLog(InitializeActivity.getActivity(activity),
                    InitializeActivity.getTag() + activity.getString(2131820967, call.request().toString(),
                            response.errorBody() != null ? response.errorBody().toString()
                                    : "Unknown Error"));
            DialogUtils.showHttpErrorDialog(InitializeActivity.getActivity(activity), response.code());
        } else {
            BaseApplication.getInstance().setEnabled(true);
            WeAccount weAccount = (WeAccount) response.body();
            SenderIdFetcher.getInstance(InitializeActivity.getActivity(activity)).fetchSenderId();
            BaseApplication.getInstance().setSecureMode(weAccount.getSecureMode());
            String accountAccessStatus = weAccount.getAccountAccessStatus();
            // A partially active state wins over any access status. Its dialog's action deletes
            // the number's stored data and restarts the app.
            if ("PARTIALLY_ACTIVE".equals(weAccount.getState())) {
                DialogUtils.showDialog(activity,
                        activity.getString(2131820788), ContextCompat.getDrawable(activity, 2131165653),
                        activity.getString(2131820725),
                        activity.getString(2131820923), 2, new AcceptPartialAccountAction(this));
            } else if (accountAccessStatus != null) {
                // Any access status other than FORGOT_PASSWORD_OTP_ATTEMPT routes on as usual.
                // That one status opens ChangePinActivity with extra "intent" set to 4, using
                // request code 8.
                if (!accountAccessStatus.equals("FORGOT_PASSWORD_OTP_ATTEMPT")) {
                    InitializeActivity.runProceedToNextScreen(activity);
                } else {
                    Intent changePinIntent = new Intent(InitializeActivity.getActivity(activity), ChangePinActivity.class);
                    changePinIntent.putExtra("intent", 4);
                    activity.startActivityForResult(changePinIntent, 8);
                }
            } else {
                InitializeActivity.runProceedToNextScreen(activity);
            }
        }
    }
}
