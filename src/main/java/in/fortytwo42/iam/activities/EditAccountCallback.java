/*
 * Receives the result of the edit-account request posted by EditProfileActivity.onSaveAccount. On
 * success it hands the account info to the activity, saves the PAN, Aadhaar number and email as
 * user entries, and starts the profile update. On failure or an unsuccessful response it hides
 * loading, logs the request, and shows an error dialog.
 */
package in.fortytwo42.iam.activities;

import app.dao.UserRepository;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.webentities.WeEditAccount;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class EditAccountCallback implements Callback {
    final EditProfileActivity activity;
    final WeEditAccount account;

    EditAccountCallback(EditProfileActivity activity, WeEditAccount account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public void onFailure(Call call, final Throwable t) {
        EditProfileActivity.getProgressFragment(activity).hideLoading();
        ActivityUtils.writeLog(EditProfileActivity.getSelfActivity(activity),
                EditProfileActivity.getTag() + activity.getString(2131820966, t.getMessage(), call.request().toString()));
        // The retry action resends the same account object through onSaveAccount, which shows
        // loading again.
        DialogUtils.handleError(EditProfileActivity.getSelfActivity(activity), t, new EditAccountRetryAction(this));
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            // This must run before runUpdateProfile, because its background thread reads email,
            // PAN and Aadhaar from the stored account info.
            EditProfileActivity.setAccountInfo(activity, account.getAccountInfo());
            // Kept for PanDetailsTask, which fills the form when the screen opens again.
            UserRepository.getInstance().save(ActivityUtils.buildUser("pan", account.getAccountInfo().getPan()));
            UserRepository.getInstance().save(ActivityUtils.buildUser("aadhar_number", account.getAccountInfo().getAadhar()));
            UserRepository.getInstance().save(ActivityUtils.buildUser("email", account.getAccountInfo().getEmail()));
            EditProfileActivity.runUpdateProfile(activity);
        } else {
            // Loading is hidden only on this path; on success it stays up while updateProfile
            // runs.
            EditProfileActivity.getProgressFragment(activity).hideLoading();
            ActivityUtils.writeLog(EditProfileActivity.getSelfActivity(activity),
                    EditProfileActivity.getTag() + activity.getString(2131820967, call.request().toString(),
                            response.errorBody().toString()));
            DialogUtils.showHttpErrorDialog(EditProfileActivity.getSelfActivity(activity), response.code());
        }
    }
}
