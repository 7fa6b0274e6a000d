package in.fortytwo42.iam.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.fragments.AboutUsFragment;
import in.fortytwo42.iam.fragments.OtpHelpFragment;
import in.fortytwo42.iam.utils.ActivityUtils;

/**
 * This class displays AboutUsFragment or OtpHelpFragment according to source caller.
 * Default view is OtpHelpFragment, except when started as About Us, then its default view is AboutUsFragment.
 */

public final class AboutUsActivity extends BaseActivity {

    /**
     * Both fragments are added under this one tag, so getScreenName() reports AboutUsFragment's
     * name even when the help page is showing.
     */
    private static final String fragmentTag = AboutUsFragment.class.getSimpleName();

    @Override
    public void initScreen() {
        setContentView(R.layout.activity_help);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        // When the extra is missing it defaults to false, so a plain start shows the help page.
        boolean isAboutUs = getIntent().getBooleanExtra("is_about_us", false);

        if (actionBar != null) {
            if (isAboutUs) {
                actionBar.setTitle(getString(R.string.about_us));
            } else {
                actionBar.setTitle(getString(R.string.lbl_help));
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        BaseApplication.setInitialized(false);

        if (isAboutUs) {
            ActivityUtils.replaceFragment(this, new AboutUsFragment(), R.id.fragment_container_frame, fragmentTag);
        } else {
            ActivityUtils.replaceFragment(this, new OtpHelpFragment(), R.id.fragment_container_frame, fragmentTag);
        }
    }

    @Override
    String getScreenClass() {
        return AboutUsActivity.class.getSimpleName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_CANCELED (0) from a child screen is passed up to the caller and closes this
        // screen. Every other result code is ignored here.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The caller receives the outcome in onActivityResult under requestCode. Back reports
     * RESULT_OK and a cancelled child reports RESULT_CANCELED.
     */
    public static void launch(Activity activity, boolean isAboutUs, int requestCode) {
        final Intent intent = new Intent(activity, AboutUsActivity.class);
        intent.putExtra("is_about_us", isAboutUs);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_OK (-1) to the caller, unlike the cancelled-child path.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityUtils.updateLoginState();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtils.showValidationIfLoggedIn(this);
    }

    @Override
    String getScreenName() {
        return fragmentTag;
    }

}
