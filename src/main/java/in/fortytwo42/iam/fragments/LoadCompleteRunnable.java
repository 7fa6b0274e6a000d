package in.fortytwo42.iam.fragments;

import android.os.Handler;

import in.fortytwo42.iam.activities.IAmActivity;
import in.fortytwo42.iam.utils.ActivityUtils;

/**
 * Post-load handler dispatched via activity.runOnUiThread.
 *
 * Branches on whether a sign attempt was in progress (isSignType)
 * or a refresh was already queued (refreshPending).
 */
final class LoadCompleteRunnable implements Runnable {
    /**
     * Fragment whose private state is read through the static accessors.
     */
    final PendingAttemptListFragment fragment;
    /**
     * Kept for DelayedRevealRunnable, which dispatches it after the delay.
     */
    final int loadMode;

    LoadCompleteRunnable(
            PendingAttemptListFragment fragment,
            int loadMode) {
        this.fragment = fragment;
        this.loadMode = loadMode;
    }

    /**
     * A finished sign flow takes priority, then a deferred refresh, then the load for loadMode.
     * isSignType is cleared first so later refreshes are no longer deferred.
     */
    @Override
    public void run() {
        if (PendingAttemptListFragment.isSignType(fragment)) {
            // Show the loading animation for one second before revealing the updated list.
            PendingAttemptListFragment.setSignType(fragment, false);
            ((IAmActivity) fragment.getActivity()).hideProgress();
            ActivityUtils.setSecureWindow(fragment.getActivity());
            ActivityUtils.showLoadingAnimation(
                    PendingAttemptListFragment.getEmptyLayout(fragment),
                    PendingAttemptListFragment.getStatusIcon(fragment));
            new Handler().postDelayed(
                    new DelayedRevealRunnable(this), 1000);
        } else if (PendingAttemptListFragment.isRefreshPending(fragment)) {
            PendingAttemptListFragment.setRefreshPending(fragment, false);
            fragment.onRefresh();
        } else {
            PendingAttemptListFragment.dispatchLoad(fragment, loadMode);
        }
    }
}
