/*
 * Shows approval attempts that are no longer pending in a RecyclerView, filtered by a time range,
 * approval type, sort order, search text and filter query. Filter changes and sync results lead to
 * reloadData, which restarts loader 3 on the UI thread. onCreateLoader then queries
 * ApprovalAttemptDao in the background, and onLoadFinished hands the cursor to bindCursor, which
 * gives it to the adapter and toggles the empty state. A pull to refresh first asks the shared
 * ApprovalAttemptSync to fetch, and its listener callbacks reload local data when it finishes or
 * fails. Tapping an encrypted-message row sends its details to the IAMCI2 helper, whose replies
 * arrive in onSuccess.
 */
package in.fortytwo42.iam.fragments;

import app.approvals.ApprovalStatusAdapter;
import callbacks.ActionListener;
import callbacks.AttemptView;
import app.core.CursorAdapter;
import app.dao.ApprovalAttemptDao;
import app.dao.ApprovalAttemptQuery;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.IAmActivity;
import in.fortytwo42.iam.constants.UriContants;
import in.fortytwo42.iam.listeners.IAMCI2Listener;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.ApprovalAttemptSync;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.IAMCI2Helper;

public final class NonPendingAttemptFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AttemptView, IAMCI2Listener,
        LoaderManager.LoaderCallbacks, ApprovalStatusAdapter.ItemClickListener {

    /**
     * reloadData assigns this before it restarts the loader that reads it in loadInBackground.
     */
    private ApprovalAttemptQuery dataSource;
    private RecyclerView recyclerView;
    private ApprovalStatusAdapter adapter;
    /**
     * The cursor the adapter is showing, owned by the fragment: it is closed when a new one
     * replaces it or the loader resets, and onItemClick reads rows from it.
     */
    private Cursor cursor;
    /**
     * loading is set when a loader is created and cleared in bindCursor, and reloadData restarts
     * nothing while it is set; hasArguments makes onViewCreated start a refresh.
     */
    private boolean hasArguments, loading = false;
    /**
     * Time range passed to the query; without arguments both stay 0, and reloadData turns an
     * endMillis of 0 into the end of today.
     */
    private long startMillis, endMillis;
    /**
     * searchQuery defaults to an empty string and filterQuery stays null until setFilterQuery is
     * called; all four go into the query as they are.
     */
    private String approvalType, sortType, searchQuery = "", filterQuery;
    private ImageView scrollTopButton;
    private TextView emptyText;
    private ImageView emptyImage;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Fetched in onViewCreated, so onSuccess and onItemClick depend on the view having been
     * created.
     */
    private IAMCI2Helper cryptoHelper;

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
        // Closing the held cursor and clearing the adapter keeps the list from reading a cursor
        // the loader no longer provides.
        if (cursor != null)
            cursor.close();
        if (adapter != null)
            adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        // Every loader result goes through bindCursor, which also clears the loading flag.
        bindCursor(loader, (Cursor) data);
    }

    @Override
    String getScreenName() {
        return "NonPendingAttemptFragment";
    }

    @Override
    String getScreenClass() {
        return "NonPendingAttemptFragment";
    }

    /**
     * Closes the previous cursor before keeping the new one. The cursor already held (a loader
     * delivering it again) is kept open.
     */
    private void swapCursor(Cursor cursor) {
        if (this.cursor != null && this.cursor != cursor)
            this.cursor.close();
        this.cursor = cursor;
    }

    /**
     * With no connection, onError reloads local data and shows the no-internet message. Otherwise
     * the shared sync reports back through this fragment's listener callbacks until onDestroyView
     * removes it.
     */
    private void checkNetwork() {
        if (!ActivityUtils.isNetworkConnected(getActivity())) {
            onError();
        } else {
            ApprovalAttemptSync sync = ApprovalAttemptSync.getInstance(getContext(), false);
            sync.addListener(this);
            sync.startRefresh();
        }
    }

    public static NonPendingAttemptFragment newInstance(long from, long to, String sort, String approval, String search) {
        // Stores the range and filters under the keys onCreate reads back, so a fragment built
        // here refreshes as soon as its view is created.
        NonPendingAttemptFragment fragment = new NonPendingAttemptFragment();
        Bundle args = new Bundle();
        args.putLong("start_millis", from);
        args.putLong("end_millis", to);
        args.putString("sort_type", sort);
        args.putString("approval_type", approval);
        args.putString("search_query", search);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResult(int code) {
        // Every result code is handled the same way: the list is reloaded from local data.
        reloadData();
    }

    @Override
    public void onSuccess(int requestId, String message) {

        // Request id 19 shows the message as a toast and passes it back to decryptCryptoSMS; 20
        // shows it in a status dialog whose button callbacks are empty; other ids are ignored.
        if (requestId == 19) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            cryptoHelper.decryptCryptoSMS(message);
        } else if (requestId == 20) {
            DialogUtils.buildStatusDialog(this.getActivity(), 200, null, "Message", message, "Ok", "", new ActionListener() {
                @Override
                public void onPrimaryAction() {

                }

                @Override
                public void onSecondaryAction() {

                }
            });

        }


    }

    @Override
    public void showError(String code, String message) {
        // Local data is reloaded first so the list stays current, and the message appears only
        // when the host is an IAmActivity.
        reloadData();
        if (this.getActivity() instanceof IAmActivity) {
            ((IAmActivity) this.getActivity()).showMessage(code + ". " + message);
        }
    }

    @Override
    public void onHttpError(int code) {
        // Same pattern as showError, with the HTTP code turned into text by
        // ActivityUtils.getErrorMessage.
        reloadData();
        if (this.getActivity() instanceof IAmActivity) {
            ((IAmActivity) this.getActivity()).showMessage(ActivityUtils.getErrorMessage(getContext(), code));
        }
    }

    private void setDefaults() {
        // Used when there are no arguments; startMillis and endMillis stay 0 and the search text
        // stays empty.
        approvalType = "all";
        sortType = "DESC";
    }

    private void showRefreshing() {
        // refreshLayout is null until onViewCreated, so early calls do nothing; the spinner is
        // only set when its state differs.
        if (refreshLayout != null && !refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(true);
    }

    private void hideRefreshing() {
        // Interaction is re-enabled on every call, even when no spinner is showing.
        ActivityUtils.enableInteraction(getActivity());
        if (refreshLayout != null && refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
    }

    @Override
    public @NonNull Loader onCreateLoader(int loaderId, Bundle args) {
        // Marks a load as running until bindCursor gets its result, so reloadData calls made in
        // between are dropped rather than queued.
        loading = true;
        return new CursorAdapter(getContext()) {
            @Override
            public Cursor loadInBackground() {
                // Runs off the UI thread and uses the filter fields as they are when the load
                // starts.
                Cursor cursor = dataSource.getNonPendingAttempts(
                        startMillis,
                        endMillis,
                        sortType,
                        approvalType,
                        searchQuery,
                        filterQuery
                );
                if (cursor != null) {
                    // The cursor is tied to the pending-attempts URI and the loader's
                    // changeObserver is registered on it, so content changes notified for that URI
                    // are reported to that observer.
                    cursor.setNotificationUri(getContext().getContentResolver(),
                            UriContants.buildPendingAttemptsUri());
                    // Counting forces the query to fill its window here in the background instead
                    // of on the UI thread when the adapter first reads it.
                    cursor.getCount();
                    cursor.registerContentObserver(changeObserver);
                }
                return cursor;
            }
        };
    }

    @Override
    public void onError() {
        // Used when there is no connection: the list still loads from local data and an
        // IAmActivity host shows the no-internet message.
        reloadData();
        if (this.getActivity() instanceof IAmActivity) {
            ((IAmActivity) this.getActivity()).showNoInternetMessage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_data_pending_approvals, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound before onRefresh below because showRefreshing and bindCursor depend on
        // them.
        recyclerView = view.findViewById(R.id.approvals_cardview);
        scrollTopButton = view.findViewById(R.id.scroll_top);
        refreshLayout = view.findViewById(R.id.home_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        scrollTopButton.setOnClickListener(this);
        emptyImage = view.findViewById(R.id.empty_image);
        emptyText = view.findViewById(R.id.empty_text);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // This fragment is the item click listener, so taps reach onItemClick with the adapter
        // position.
        adapter = new ApprovalStatusAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
        // Only a fragment created with arguments refreshes here; one without waits for reloadData,
        // filterByApprovalType or setSortType.
        if (hasArguments)
            onRefresh();

        cryptoHelper = BaseApplication.getInstance().getStartupRouter().getIamci2Helper();
    }

    @Override
    public void onDestroyView() {
        hideRefreshing();
        // Removing the listener stops later sync callbacks from reaching this fragment after its
        // view is gone.
        ApprovalAttemptSync.getInstance(getContext(), false).removeListener(this);
        super.onDestroyView();
    }

    public void filterByApprovalType(String type) {
        // Each type or sort change reloads at once, unless a load is already running.
        this.approvalType = type;
        reloadData();
    }

    public String getApprovalType() {
        return approvalType;
    }

    public String getSortType() {
        return sortType;
    }

    /**
     * Can be called from any thread because the loader work is posted to the UI thread. An
     * endMillis of 0 means unset and becomes the end of today. restartLoader with id 3 queries anew
     * with the current filters, in place of a loader already registered under that id.
     */
    public void reloadData() {
        // Set on the calling thread before posting; getActivity() must be non-null here, so the
        // fragment has to be attached.
        dataSource = ApprovalAttemptDao.getInstance();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRefreshing();
                if (endMillis == 0)
                    endMillis = ActivityUtils.getEndOfDayMillis();
                // Only start a new load when none is running
                if (!loading)
                    getActivity().getSupportLoaderManager().restartLoader(3, null, NonPendingAttemptFragment.this);
            }
        });
    }

    public void bindCursor(@NonNull Loader loader, Cursor data) {
        // If a view is missing, the new cursor is not kept, but loading is still cleared and the
        // spinner hidden so later reloads are not blocked.
        if (recyclerView != null && adapter != null && scrollTopButton != null && emptyText != null) {
            // The fragment's copy is swapped first so the old cursor is closed, and onItemClick
            // reads the same rows the adapter shows.
            swapCursor(data);
            adapter.swapCursor(data);
            if (data != null && data.getCount() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                emptyImage.setVisibility(View.GONE);
            } else {
                // A null or empty cursor shows the empty image and text and hides the
                // scroll-to-top button.
                recyclerView.setVisibility(View.GONE);
                scrollTopButton.setVisibility(View.GONE);
                emptyImage.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.VISIBLE);
            }
        }
        loading = false;
        hideRefreshing();
    }

    public void setFilterQuery(String query) {
        // Unlike the sort and type setters this does not reload; the new query applies from the
        // next load.
        this.filterQuery = query;
    }

    public void setSortType(String type) {
        this.sortType = type;
        reloadData();
    }

    @Override
    public void onRefresh() {
        // The window is marked secure before the spinner starts and the network check decides
        // between sync and a local reload.
        ActivityUtils.setSecureWindow(getActivity());
        showRefreshing();
        checkNetwork();
    }

    @Override
    public void onClick(@NonNull View v) {
        if (v.getId() == R.id.scroll_top) {
            // Smooth-scroll near the top first, then jump to the first item
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int currentPosition = layoutManager.findFirstVisibleItemPosition();
            // Example: with item 10 first visible it smooth-scrolls toward 7 and after 100 ms
            // jumps to 0; with item 2 first visible pos is -1, so only the jump runs.
            int pos = currentPosition - 3;
            if (pos >= 0) {
                recyclerView.smoothScrollToPosition(currentPosition - 3);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            }, 100);
        }
    }

    @Override
    public void onNetworkError(int code) {

    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void retryNetwork() {
        // BaseApplication.counter is shared across the app: at 0 it becomes 1 and data reloads, at
        // 1 or more the unknown-error message is shown; nothing here resets it.
        ActivityUtils.setSandboxCertificate();
        // Retry once before reporting an error
        if (BaseApplication.counter < 1) {
            ++BaseApplication.counter;
            reloadData();
        } else {
            showError(getString(R.string.err_code), getString(R.string.unknown_error));
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Rows can only be read from an open, non-empty cursor, and the adapter position is used
        // directly as the cursor row.
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            cursor.moveToPosition(position);
            String attemptType = cursor.getString(cursor.getColumnIndex("approval_attempt_type"));
            // Only rows whose type is exactly "ENCRPYTED_MESSAGE" are decrypted; this fragment
            // becomes the helper's listener, so the result comes back through onSuccess.
            if (attemptType.equals("ENCRPYTED_MESSAGE")) {
                String transactionDetails = cursor.getString(cursor.getColumnIndex("transaction_details"));
                cryptoHelper.setIamci2Listener(this);
                cryptoHelper.decryptCryptoSMS(transactionDetails);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            // Each missing key falls back: the range to the current time, sort to DESC, type to
            // all and search to empty; hasArguments then triggers the first refresh.
            startMillis = args.getLong("start_millis", System.currentTimeMillis());
            endMillis = args.getLong("end_millis", System.currentTimeMillis());
            sortType = args.getString("sort_type", "DESC");
            approvalType = args.getString("approval_type", "all");
            searchQuery = args.getString("search_query", "");
            hasArguments = true;
        } else {
            setDefaults();
        }
    }
}
