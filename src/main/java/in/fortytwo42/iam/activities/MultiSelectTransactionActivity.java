/*
 * Shows the group-approvals screen and hosts a MultiSelectionFragment in the fragment container,
 * but only when the caller check passes and the launching intent has extras. Back and the toolbar
 * up arrow both finish the screen with RESULT_OK through onTransactionsComplete, which is also the
 * callback the fragment invokes. hideContent and showContent bracket loading work: hideContent
 * shows the loading animation, makes the window secure and turns back off, and showContent
 * reverses the animation and turns back on again. showEmptyMessage and showMessage put text in the
 * shared message view.
 */
package in.fortytwo42.iam.activities;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.fragments.MultiSelectionFragment;
import in.fortytwo42.iam.utils.ActivityUtils;

public final class MultiSelectTransactionActivity extends BaseActivity
    implements MultiSelectionFragment.TransactionsCompleteListener {

  private static final String TAG =
      MultiSelectTransactionActivity.class.getSimpleName();

  /**
   * False only between hideContent and showContent, so back and up presses are dropped while the
   * loading animation covers the content.
   */
  private boolean backEnabled = true;
  private MultiSelectTransactionActivity activity;
  private RelativeLayout contentLayout;
  private ImageView logoImage;
  private TextView messageView;

  @Override public void initScreen() {

    BaseApplication.setInitialized(false);
    setContentView(R.layout.activity_multi_select_transaction);

    activity = this;
    Toolbar toolbar = findViewById(R.id.toolbar);

    contentLayout = findViewById(R.id.layout_content);
    logoImage = findViewById(R.id.logo_image);
    messageView = findViewById(R.id.message_view);

    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(getString(R.string.title_group_approvals));
    }

    // If the caller check fails or the intent has no extras, no fragment is added and the
    // container stays empty.
    if (ActivityUtils.isOwnAppComponent(getCallingActivity())) {
      Intent intent = getIntent();
      if (intent != null && intent.getExtras() != null) {
        // The fragment is built from the integer extra named "intent", which falls back to 10 when
        // that key is absent.
        ActivityUtils.replaceFragment(this,
            MultiSelectionFragment.newInstance(
                getIntent().getIntExtra("intent", 10)), R.id.fragment_container,
            TAG);
      }
    }
  }

  @Override String getScreenClass() {
    return MultiSelectTransactionActivity.class.getSimpleName();
  }

  /**
   * Only a cancelled child result is handled: it is passed on as RESULT_CANCELED and closes this
   * screen, while any other result leaves it open.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode == RESULT_CANCELED) {
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  /**
   * Back reports success rather than cancellation, because onTransactionsComplete sets RESULT_OK
   * before finishing.
   */
  @Override public void onBackPressed() {
    if (backEnabled) {
      onTransactionsComplete();
    }
  }

  /**
   * The up arrow runs the same gated back logic, and the item is still passed to super afterwards.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override protected void onPause() {
    ActivityUtils.updateLoginState();
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    ActivityUtils.showValidationIfLoggedIn(this);
  }

  @Override String getScreenName() {
    return MultiSelectTransactionActivity.class.getSimpleName();
  }

  @Override public void onTransactionsComplete() {
    setResult(RESULT_OK);
    finish();
  }

  public void showContent() {
    backEnabled = true;
    ActivityUtils.hideLoadingAnimation(contentLayout, logoImage);
    ActivityUtils.enableInteraction(activity);
  }

  public void showEmptyMessage() {
    ActivityUtils.showTemporaryMessage(activity, messageView,
        getString(R.string.sentence_no_pending_transactions), true);
  }

  public void showMessage(String message) {
    ActivityUtils.showTemporaryMessage(activity, messageView, message, true);
  }

  /**
   * Turning back off here means a back press while loading does nothing until showContent runs.
   */
  public void hideContent() {
    backEnabled = false;
    ActivityUtils.setSecureWindow(activity);
    ActivityUtils.showLoadingAnimation(contentLayout, logoImage);
  }

}
