package in.fortytwo42.iam.activities;

import listeners.OnNextEnabledListener;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.approvals.ApprovalPagerAdapter;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.fragments.AboutUsFragment;
import in.fortytwo42.iam.fragments.AppIntroFragment;
import in.fortytwo42.iam.utils.SharedPrefsManager;

import java.util.List;
import java.util.Vector;

/**
 * Three-page onboarding screen. Finishing it stores "current_status" = 2 and returns RESULT_OK.
 */
public final class AppIntroActivity extends BaseActivity implements OnNextEnabledListener {

    /**
     * The click and page listeners treat size() - 1 of this list as the index of the last page.
     */
    private final List fragments = new Vector();

    private ViewPager viewPager;

    private AppIntroFragment lastFragment;
    private Button nextButton;
    private ImageView[] dots;
    private int pageCount;
    private boolean canProceed;
    private ApprovalPagerAdapter pagerAdapter;

    private void addFragments() {
        addFragment(new AboutUsFragment());
        addFragment(AppIntroFragment.newInstance(getString(R.string.lbl_scan_qr_code), getString(R.string.scan_desc), R.drawable.scan_qr,
                Color.parseColor("#ffffff"), 1));
        // Only the last page reports through setNextEnabled. While that page is showing, Finish is
        // enabled only when it has reported true.
        addFragment(lastFragment = AppIntroFragment.newInstance(getString(R.string.lbl_set_quick_approval_password), "", R.drawable.quick_approval_password,
                Color.parseColor("#ffffff"), 2));
        lastFragment.setListener(this);
        // The dots must be built after every page is added, because their count is taken from the
        // adapter at this point. A page added later would get no dot, and dots[position] would run
        // past the end of the array.
        addDotIndicators();
    }

    private void addFragment(Fragment fragment) {
        fragments.add(fragment);
        pagerAdapter.notifyDataSetChanged();
    }

    private void addDotIndicators() {
        LinearLayout sliderDotspanel = findViewById(R.id.SliderDots);

        pageCount = pagerAdapter.getCount();
        dots = new ImageView[pageCount];

        for (int i = 0; i < pageCount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.non_active_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margins are raw pixels, 10 on the left and 10 on the right, with no density
            // scaling.
            params.setMargins(10, 0, 10, 0);

            sliderDotspanel.addView(dots[i], params);
        }
        // This needs at least one page, because an empty adapter makes dots[0] throw.
        dots[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.active_dot));
    }

    @Override
    public void setNextEnabled(boolean enabled) {
        // The flag is stored so that returning to the last page reapplies the same enabled state.
        canProceed = enabled;
        nextButton.setEnabled(enabled);
    }

    @Override
    public void initScreen() {
        setContentView(R.layout.activity_intro);

        // Initialize member variables after layout is inflated
        pagerAdapter = new ApprovalPagerAdapter(getSupportFragmentManager(), fragments, null);
        viewPager = findViewById(R.id.intro_pager);
        nextButton = findViewById(R.id.btn_next);

        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three pages, index 2 finishes onboarding while indices 0 and 1 advance by
                // one page.
                if (getViewPager(AppIntroActivity.this).getCurrentItem() == getFragments(AppIntroActivity.this).size() - 1) {
                    finishWithResult(AppIntroActivity.this);
                } else if (getViewPager(AppIntroActivity.this).getCurrentItem() < getFragments(AppIntroActivity.this).size() - 1) {
                    getViewPager(AppIntroActivity.this).setCurrentItem(getViewPager(AppIntroActivity.this).getCurrentItem() + 1);
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // No-op
            }

            @Override
            public void onPageSelected(int position) {

                // The last page takes its enabled state from canProceed, and every other page
                // always enables Next.
                if (position == getFragments(AppIntroActivity.this).size() - 1) {
                    getNextButton(AppIntroActivity.this).setEnabled(canProceed(AppIntroActivity.this));
                    getNextButton(AppIntroActivity.this).setText(getString(R.string.lbl_finish));
                } else {
                    nextButton.setEnabled(true);
                    nextButton.setText(getString(R.string.lbl_next));
                }

                // Changing the dot to active
                for (int i = 0; i < getPageCount(AppIntroActivity.this); i++) {
                    getDots(AppIntroActivity.this)[i].setImageDrawable(ContextCompat.getDrawable(AppIntroActivity.this, R.drawable.non_active_dot));
                }

                getDots(AppIntroActivity.this)[position].setImageDrawable(ContextCompat.getDrawable(AppIntroActivity.this, R.drawable.active_dot));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // No-op
            }
        });

        addFragments();
    }

    @Override
    String getScreenClass() {
        return AppIntroActivity.class.getSimpleName();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The listener is detached so that the last page cannot call setNextEnabled() on this
        // destroyed screen.
        super.onDestroy();

        // Release listener
        if (lastFragment != null) {
            lastFragment.setListener(null);
        }

        if (viewPager != null) {
            viewPager.addOnPageChangeListener(null);
        }
    }

    @Override
    String getScreenName() {
        return AppIntroActivity.class.getSimpleName();
    }

    /**
     * These static accessors let the anonymous listeners reach private state.
     */
    static Button getNextButton(AppIntroActivity appIntroActivity) {
        return appIntroActivity.nextButton;
    }

    static ImageView[] getDots(AppIntroActivity appIntroActivity) {
        return appIntroActivity.dots;
    }

    static int getPageCount(AppIntroActivity appIntroActivity) {
        return appIntroActivity.pageCount;
    }

    static List getFragments(AppIntroActivity appIntroActivity) {
        return appIntroActivity.fragments;
    }

    static boolean canProceed(AppIntroActivity appIntroActivity) {
        return appIntroActivity.canProceed;
    }

    static ViewPager getViewPager(AppIntroActivity appIntroActivity) {
        return appIntroActivity.viewPager;
    }

    static void finishWithResult(AppIntroActivity appIntroActivity) {
        appIntroActivity.finishOnboarding();
    }

    private void finishOnboarding() {
        // The status is stored before RESULT_OK is returned, so the caller already sees it.
        SharedPrefsManager.getInstance().putValue("current_status", 2);
        setResult(RESULT_OK);
        finish();
    }
}
