/*
 * Hosts the profile editing form and drives its save flow. The fragment reports form validity,
 * which shows or hides the save menu item; save calls the fragment's validateAndSave, and
 * onSaveAccount posts the edit request. EditAccountCallback then stores the account info and calls
 * updateProfile, which pushes email, PAN and Aadhaar on a background thread. onSuccess, onError
 * and onNetworkError do their work through runOnUiThread. Static accessors let the callback
 * classes in this package reach the private fields.
 */
package in.fortytwo42.iam.activities;

import callbacks.DialogCallback;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import api.ApiClient;
import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.fragments.EditProfileFragment;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.webentities.WeAccountInfo;
import in.fortytwo42.iam.webentities.WeEditAccount;

public final class EditProfileActivity extends IamCi2Activity implements EditProfileFragment.ManageProfileListener {

    private static final String TAG = EditProfileActivity.class.getSimpleName();
    private EditProfileFragment progressFragment;
    private WeAccountInfo accountInfo;
    /**
     * Set to this in initScreen, and null until then. Dialogs, logging and the keyboard helper all
     * use it.
     */
    private EditProfileActivity selfActivity;
    /**
     * Holds the last validity the fragment reported. It is false until the first report, so the
     * save item starts hidden.
     */
    private boolean optionsEnabled;

    static EditProfileFragment getProgressFragment(EditProfileActivity activity) {
        return activity.progressFragment;
    }

    static EditProfileActivity getSelfActivity(EditProfileActivity activity) {
        return activity.selfActivity;
    }

    static void setAccountInfo(EditProfileActivity activity, WeAccountInfo info) {
        activity.accountInfo = info;
    }

    static void runUpdateProfile(EditProfileActivity activity) {
        activity.updateProfile();
    }

    static String getTag() {
        return TAG;
    }

    @Override
    public void initScreen() {
        setContentView(2131427358);
        selfActivity = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(2131820673));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Clears the app's initialized flag while this screen is open. onSuccess later returns the
        // flag's current value as isLoggedInAndPaused.
        BaseApplication.setInitialized(false);
        progressFragment = EditProfileFragment.newInstance(true);
        ActivityUtils.replaceFragment(this, progressFragment, 2131230981, TAG);
    }

    @Override
    public void onValidityChanged(boolean optionsEnabled) {
        this.optionsEnabled = optionsEnabled;
        invalidateOptionsMenu();
    }

     @Override
        String getScreenClass() {
            return EditProfileActivity.class.getSimpleName();
        }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled child result cancels this screen too and passes RESULT_CANCELED back to its
        // caller. Other results are ignored.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        ActivityUtils.hideKeyboard(selfActivity);
        // Back counts as a normal exit: the caller gets RESULT_OK, but without the extra that
        // onSuccess adds.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The loading indicator is hidden on destroy whether or not a request is still pending.
        progressFragment.hideLoading();
        super.onDestroy();
    }

    @Override
    public void onError(final String errorMessage) {
        runOnUiThread(() -> {
            ActivityUtils.hideKeyboard(selfActivity);
            progressFragment.hideLoading();
            DialogUtils.showDialogDefaultIcon(selfActivity, getString(2131820701), errorMessage, 1);
        });
    }

    @Override
    public void onNetworkError(final int requestType) {
        runOnUiThread(() -> {
            progressFragment.hideLoading();
            DialogUtils.showErrorDialog(selfActivity, getString(2131820655), getString(2131820713),
                    3, new DialogCallback() {
                        @Override
                        public void onAction() {
                            // Retry repeats only the profile update with the account info already
                            // stored; it does not resend the edit request.
                            updateProfile();
                        }
                    });
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button behaves like back, and save asks the fragment to validate. In both
        // cases the event is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.save) {
            progressFragment.validateAndSave();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityUtils.updateLoginState();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is inflated on the first prepare only, and save stays visible only while the
        // last validity report was true.
        if (menu.findItem(R.id.save) == null) getMenuInflater().inflate(2131558400, menu);
        menu.findItem(R.id.save).setVisible(optionsEnabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtils.showValidationIfLoggedIn(this);
    }

    @Override
    public void onSaveAccount(WeEditAccount account) {
        // Loading shown here is hidden by EditAccountCallback on failure, or later by onError or
        // onNetworkError. On success the screen finishes instead.
        progressFragment.showLoading();
        String authToken = ActivityUtils.getTokenWithPrefix(selfActivity);
        String contentHash = CryptoHelper.sha256Hex(account);
        // The account goes both as its hash and as the body object. On success the callback
        // stores its account info and then runs updateProfile.
        ApiClient.getService().postEditAccount(contentHash, authToken, ActivityUtils.getAccountId(), account).
                enqueue(new EditAccountCallback(this, account));
    }

    @Override
    public void onSuccess(int requestType, String successMessage) {
        runOnUiThread(() -> {
            ActivityUtils.hideKeyboard(selfActivity);
            Toast.makeText(selfActivity, getString(2131820670), Toast.LENGTH_SHORT).show();
            // The result carries isLoggedInAndPaused, read from BaseApplication at this moment.
            // initScreen had set that flag to false.
            Intent intent = new Intent();
            intent.putExtra("isLoggedInAndPaused", BaseApplication.isInitialized());
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    private void updateProfile() {
        // With no network no thread starts. onNetworkError(1) shows a dialog whose action calls
        // updateProfile again.
        if (!ActivityUtils.isNetworkConnected(this)) {
            onNetworkError(1);
        } else {
            progressFragment.showLoading();
            // The update runs off the UI thread and reads accountInfo. accountInfo must already be
            // set, as EditAccountCallback does before calling this.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    iamci2Helper.updateToIAMCI2(accountInfo.getEmail(), accountInfo.getPan(), accountInfo.getAadhar());
                }
            }.start();
        }
    }

    @Override
    String getScreenName() {
        return EditProfileActivity.class.getSimpleName();
    }
}
