package in.fortytwo42.iam.fragments;

import android.view.View;

import in.fortytwo42.iam.utils.ActivityUtils;

/**
 * Posted with a 1-second delay by LoadCompleteRunnable.
 * Hides the list and the loading animation, starts the swipe-refresh indicator,
 * hides the empty layout, re-enables user interaction and dispatches the next load.
 */
final class DelayedRevealRunnable implements Runnable {
    final LoadCompleteRunnable owner;

    DelayedRevealRunnable(LoadCompleteRunnable owner) {
        this.owner = owner;
    }

    /**
     * refreshPending is checked again because a refresh may have been deferred during the
     * one-second delay. It takes priority over loadMode.
     */
    @Override
    public void run() {
        PendingAttemptListFragment.getRecyclerView(owner.fragment)
                .setVisibility(View.GONE);

        ActivityUtils.hideLoadingAnimation(
                PendingAttemptListFragment.getEmptyLayout(owner.fragment),
                PendingAttemptListFragment.getStatusIcon(owner.fragment));

        // The indicator may be null if the view was never built.
        if (PendingAttemptListFragment.getSwipeRefresh(owner.fragment) != null) {
            PendingAttemptListFragment.getSwipeRefresh(owner.fragment)
                    .setRefreshing(true);
        }

        PendingAttemptListFragment.getEmptyLayout(owner.fragment)
                .setVisibility(View.GONE);

        ActivityUtils.enableInteraction(owner.fragment.getActivity());

        if (PendingAttemptListFragment.isRefreshPending(owner.fragment)) {
            PendingAttemptListFragment.setRefreshPending(owner.fragment, false);
            owner.fragment.onRefresh();
        } else {
            PendingAttemptListFragment.dispatchLoad(owner.fragment, owner.loadMode);
        }
    }
}
