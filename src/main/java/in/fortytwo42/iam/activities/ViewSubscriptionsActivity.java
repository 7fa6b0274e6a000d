package in.fortytwo42.iam.activities;

import android.view.View;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.fragments.ViewSubscribedApplicationsFragment;

/**
 * Lists the enterprise applications the person is subscribed to, with a loading indicator until
 * the list is read.
 */
public final class ViewSubscriptionsActivity extends BaseActivity {

    private View progress;

    @Override
    public void initScreen() {
        setContentView(R.layout.activity_home);
        BaseApplication.setInitialized(false);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Subscribed applications");
        }
        progress = findViewById(R.id.home_progress);
        progress.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new ViewSubscribedApplicationsFragment())
                .commit();
    }

    @Override
    String getScreenClass() {
        return ViewSubscriptionsActivity.class.getSimpleName();
    }

    @Override
    String getScreenName() {
        return "ViewSubscriptionsActivity";
    }

    public void hideLoadingIndicator() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        setResult(RESULT_OK);
        finish();
        return true;
    }
}
