/*
 * Lists pending approval attempts read from a local store through three loaders, and lets the user
 * approve or reject one after fingerprint, PIN entry, message decryption or a confirmation dialog.
 * A refresh runs onRefresh, startApprovalCheck and checkNetworkAndLoad, which starts the shared
 * sync. onResult then posts LoadCompleteRunnable, whose loadForMode restarts loader 4, 1 or 2.
 * handleLoadResult chains these loaders: rows from loader 4 start a syncer, rows from loader 1
 * open a detail sheet, rows from loader 2 fill the list, and an empty loader 1 or 4 falls back to
 * loader 2. Shared flags defer refreshes while a decision is open.
 */
package in.fortytwo42.iam.fragments;

import app.approvals.TimerApprovalAdapter;
import callbacks.ActionListener;
import callbacks.ApprovalCallback;
import callbacks.AttemptView;
import callbacks.DialogCallback;
import callbacks.DoneCallback;
import app.challenge.HandlerFactory;
import app.dao.ApprovalAttemptDao;
import app.dao.ApprovalAttemptQuery;
import app.dao.UserRepository;
import dialogs.AttemptDetailFragment;
import app.core.CursorAdapter;
import iam.tasks.ApprovalAttemptSaveTask;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.IAmActivity;
import in.fortytwo42.iam.listeners.IAMCI2Listener;
import in.fortytwo42.iam.models.ApprovalAttempt;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.ApprovalAttemptCsv;
import in.fortytwo42.iam.utils.ApprovalAttemptSync;
import in.fortytwo42.iam.utils.ApprovalDataMapper;
import in.fortytwo42.iam.utils.ApprovalKeys;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.FingerprintCipherManager;
import in.fortytwo42.iam.utils.IAMCI2Helper;
import in.fortytwo42.iam.utils.PendingAttemptSyncer;
import in.fortytwo42.iam.webentities.WeApprovalAttempt;
import in.fortytwo42.iam.webentities.WeApprovalAttemptData;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Displays a scrollable list of pending authentication and approval attempts
 * that the user has not yet acted upon.
 */
public final class PendingAttemptListFragment extends BaseFragment
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, TimerApprovalAdapter.ClickListener,
        AttemptView, FingerprintDialogFragment.FingerprintListener,
        LoaderManager.LoaderCallbacks<Object>, IAMCI2Listener, ActionListener {

    /**
     * Used both as the log tag and as the transaction tag when the detail sheet is added.
     */
    private static final String TAG = "p";

    // Data source
    private ApprovalAttemptQuery attemptDao;
    /**
     * The row last tapped, read from the cursor in onItemClick. submitDecision and the task-20
     * path in onSuccess change and send this same object.
     */
    private WeApprovalAttempt currentAttempt;
    /**
     * Either "APPROVED" or "REJECTED", set by onItemClick. onUsePasswordInstead and submitDecision
     * read it, so an item must have been tapped first.
     */
    private String decisionStatus;
    /**
     * Passed to loader 2 together with pageSize. Setting it does not reload, so it takes effect on
     * the next run of loader 2.
     */
    private String userFilter = null;
    /**
     * True while a tapped SIGN attempt is being decided. checkNetworkAndLoad defers refreshes
     * while it is set, and LoadCompleteRunnable uses it to show the one-second loading animation.
     * The cancel, error and post-load paths clear it.
     */
    private boolean isSignType;
    /**
     * Row limit handed to loader 2. onViewCreated sets it to 500 and setPageSize replaces it.
     */
    private int pageSize;
    /**
     * Set by onRefresh() and cleared by hideRefreshing. retryNetwork reads it to choose between retrying
     * a refresh and resubmitting a decision.
     */
    private boolean refreshRequested = false;

    // Views
    private RecyclerView recyclerView;
    /**
     * Shows the rows of cursor. handleLoadResult swaps in each non-empty result from loader 2.
     */
    private TimerApprovalAdapter attemptAdapter;
    private RelativeLayout emptyLayout;
    private ImageView scrollTopButton;
    private TextView emptyText;
    private ImageView emptyImage;
    private SwipeRefreshLayout swipeRefresh;
    private TextView countText;
    /**
     * Given a success or error background for SIGN decisions, and handed to the loading-animation
     * helpers by the post-load runnables.
     */
    private ImageView statusIcon;

    // Helpers and utilities
    private IAMCI2Helper signHelper;
    /**
     * Created on first use by showAuthPrompt, which initialises its keystore only at that point.
     * Later prompts reuse it.
     */
    private FingerprintCipherManager
                                authPrompt;
    /**
     * The list's current cursor, the same object the adapter holds. replaceCursor closes the
     * previous cursor, and onLoaderReset and onDestroyView close it as well. onItemClick reads
     * rows from it by adapter position.
     */
    private Cursor cursor;
    /**
     * The latest syncer created by startSyncer. onDestroyView clears its listener.
     */
    private PendingAttemptSyncer syncer;
    /**
     * Kept so that a sheet that is still added can be dismissed before a new one replaces it.
     */
    private AttemptDetailFragment detailFragment;
    /**
     * The last status dialog built by onItemClick or onSuccess. onDestroy dismisses it if it is
     * still showing.
     */
    private AlertDialog alertDialog;

    // State flags
    private boolean refreshPending;
    /**
     * True from loader creation until its result arrives. While it is set, loadAttempts,
     * loadPendingAuthAttempts and loadAuthResourceIds drop new requests instead of queueing them.
     */
    private boolean loaderActive;
    /**
     * True while a detail sheet opened from loader 1 is showing. onActivityResult clears it. Until then
     * refreshes are deferred and no second sheet is opened.
     */
    private boolean resultPending;
    /**
     * Set when loader 4 returns rows. Cleared when loader 1 returns rows, or when loader 1 or 4
     * comes back empty. For mode 3, loadForMode reads it to choose loader 1 instead of loader 2.
     */
    private boolean reloadPending;


    // --- Accessors for the post-load runnables ---

    static boolean isSignType(PendingAttemptListFragment fragment) {
        return fragment.isSignType;
    }

    /**
     * This and the other static accessors here give LoadCompleteRunnable and
     * DelayedRevealRunnable, which sit in the same package, read and write access to private
     * state. They add no logic.
     */
    static void setSignType(PendingAttemptListFragment fragment, boolean value) {
        fragment.isSignType = value;
    }

    static boolean isRefreshPending(PendingAttemptListFragment fragment) {
        return fragment.refreshPending;
    }

    static void setRefreshPending(PendingAttemptListFragment fragment, boolean value) {
        fragment.refreshPending = value;
    }

    static RelativeLayout getEmptyLayout(PendingAttemptListFragment fragment) {
        return fragment.emptyLayout;
    }

    static ImageView getStatusIcon(PendingAttemptListFragment fragment) {
        return fragment.statusIcon;
    }

    static RecyclerView getRecyclerView(PendingAttemptListFragment fragment) {
        return fragment.recyclerView;
    }

    static SwipeRefreshLayout getSwipeRefresh(PendingAttemptListFragment fragment) {
        return fragment.swipeRefresh;
    }

    /**
     * Routes into the private loadForMode, so the runnables map a load mode to a loader id the
     * same way the fragment does.
     */
    static void dispatchLoad(PendingAttemptListFragment fragment, int loadMode) {
        fragment.loadForMode(loadMode);
    }


    // --- Fragment lifecycle ---

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.result_item_list, container, false);
    }

    /**
     * Binds the views, wires the refresh and scroll listeners, and creates the adapter. Methods
     * that touch these view fields depend on this having run first.
     */
    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.item_list);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        emptyText = view.findViewById(R.id.empty_view);
        emptyImage = view.findViewById(R.id.empty_icon);
        statusIcon = view.findViewById(R.id.empty_status_icon);
        emptyLayout = view.findViewById(R.id.empty_layout);
        countText = view.findViewById(R.id.count_text);
        scrollTopButton = view.findViewById(R.id.scrollTopButton);
        scrollTopButton.setOnClickListener(this);
        // Default page size
        pageSize = 500;
        // The manager set here is read back and cast, both for the scroll listener and in onClick.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        attemptAdapter = new TimerApprovalAdapter(getActivity(), this);
        recyclerView.setAdapter(attemptAdapter);
        final LinearLayoutManager linearLayoutManager =
                (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(
                    RecyclerView recyclerView,
                    int dx,
                    int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The button shows once findFirstVisibleItemPosition() reports index 1 or more, and hides at 0.
                if (linearLayoutManager.findFirstVisibleItemPosition() >= 1) {
                    scrollTopButton.setVisibility(View.VISIBLE);
                } else {
                    scrollTopButton.setVisibility(View.GONE);
                }
            }
        });
        // The signing helper comes from the application's startup router. onItemClick and
        // submitDecision register this fragment as its listener before they use it.
        signHelper = BaseApplication.getInstance().getStartupRouter().getIamci2Helper();
    }

    /**
     * Keeps the soft keyboard hidden whenever the activity window gains focus.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    String getScreenName() {
        return "PendingAttemptListFragment";
    }

    @Override
    String getScreenClass() {
        return "PendingAttemptListFragment";
    }

    /**
     * The request code is not checked. Any result clears resultPending, which allows refreshes and
     * a new detail sheet again, and restarts loader 4 unless another loader is still active.
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        resultPending = false;
        loadAuthResourceIds();
    }

    /**
     * Closes the cursor and detaches from the sync singleton and the syncer, so their
     * callbacks stop reaching this fragment.
     */
    @Override
    public void onDestroyView() {
        if (cursor != null) {
            cursor.close();
        }
        // Stops the refresh indicator while the view still exists.
        hideRefreshing();
        ApprovalAttemptSync approvalAttemptSync =
                ApprovalAttemptSync.getInstance(getContext(), true);
        // Uses the same singleton and arguments as checkNetworkAndLoad, so this removes the
        // listener added there.
        approvalAttemptSync.removeListener(this);
        if (syncer != null) {
            syncer.setListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Dismisses the last status dialog if it is still showing, before the fragment goes away.
        DialogUtils.dismissIfShowing(alertDialog);
        super.onDestroy();
    }

    // --- Lifecycle callbacks ---

    @Override
    public void retryNetwork() {
        // BaseApplication.counter is a shared static retry count. At 0, this call raises it to 1
        // and retries once: the refresh if refreshRequested is set, otherwise the decision
        // submission. At 1 or more it shows the certificate error instead. Nothing in this class
        // resets the count.
        ActivityUtils.setSandboxCertificate();
        Log.e(TAG, "onSSLException: " + BaseApplication.counter);
        if (BaseApplication.counter < 1) {
            BaseApplication.counter++;
            if (refreshRequested) {
                isSignType = false;
                ((IAmActivity) getActivity()).hideProgress();
                recyclerView.setEnabled(true);
                onRefresh();
            } else {
                submitDecision();
            }
        } else {
            showError(
                    getString(R.string.description_ssl_error),
                    getString(R.string.description_cert_error));
        }
    }

    @Override
    public void onSecondaryAction() {
        // Dismissing a status dialog through its secondary action ends a SIGN decision and
        // re-enables the list without submitting anything.
        if (isSignType) {
            isSignType = false;
        }
        recyclerView.setEnabled(true);
    }

    /**
     * Loads the pending attempts, syncing them first when the network is available.
     */
    public void startApprovalCheck() {
        // The DAO is fetched on every check. Until the first call it is null, so every loader
        // returns a null cursor, which handleLoadResult treats as empty.
        attemptDao = ApprovalAttemptDao.getInstance();
        // When offline, the sync is skipped and only the local list from loader 2 is shown.
        if (!ActivityUtils.isNetworkConnected(getActivity())) {
            ((IAmActivity) getActivity()).showNetworkError();
            loadAttempts();
            return;
        }
        ActivityUtils.setSecureWindow(getActivity());
        // When online, the sync goes through checkNetworkAndLoad, which may defer it.
        checkNetworkAndLoad();
    }

    @Override
    public void onClick(View view) {
        // Example: if the first visible position is 10, the list first moves to 7. The step is skipped when the result
        // is below 0. After 100 ms it goes to position 0.
        if (view.getId() == R.id.scrollTopButton) {
            int position = ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findFirstVisibleItemPosition() - 3;
            if (position >= 0) {
                recyclerView.smoothScrollToPosition(position);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            }, 100);
        }
    }

    /**
     * Sets the page size limit for loading attempts and refreshes the list.
     */
    public void setPageSize(int pageSize) {
        // Changing the page size triggers refreshList, which restarts loader 2 unless a loader is
        // already running.
        this.pageSize = pageSize;
        refreshList();
    }

    /**
     * Sets an optional username filter.
     * Pass null to clear the filter and show all users.
     */
    public void setUserFilter(String userName) {
        this.userFilter = userName;
    }

    @Override
    public void onRefresh() {
        // Marks the refresh so that retryNetwork can tell a failed refresh from a failed
        // submission. hideRefreshing clears the mark.
        refreshRequested = true;
        showRefreshing();
        startApprovalCheck();
    }

    @Override
    public void onFingerprintCancelled() {
        // Ending a cancelled SIGN flow lets a refresh that checkNetworkAndLoad deferred run now.
        isSignType = false;
        resumeRefresh();
    }

    @Override
    public void onUsePasswordInstead() {
        // Maps the earlier choice to the code onItemClick uses: "APPROVED" gives 200 and any other
        // value gives 300.
        int status = decisionStatus.equals("APPROVED")
                ? 200
                : 300;
        DialogUtils.showPinEntryDialog(getActivity(),
                status, isSignType, new ApprovalCallback() {
            @Override
            public void onCancelled() {
                isSignType = false;
                resumeRefresh();
            }

            @Override
            public void onConfirmed() {
                submitDecision();
            }
        }, null);
    }

    @Override
    public void onPrimaryAction() {
        submitDecision();
    }

    @Override
    public void showError(final String title, final String message) {
        // Posted to the UI thread so it can be called from worker threads. Pressing OK reloads
        // loader 2, so the list shows the local data again.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isSignType = false;
                ((IAmActivity) getActivity()).hideProgress();
                recyclerView.setEnabled(true);
                hideRefreshing();
                DialogUtils.showDialog(getActivity(),
                        title,
                        ContextCompat.getDrawable(getActivity(), R.drawable.default_failure),
                        message,
                        getString(R.string.button_ok),
                        2, new DialogCallback() {
                            @Override
                            public void onAction() {
                                loadAttempts();
                            }
                        });
            }
        });
    }

    @Override
    public void onError() {
        // Posted to the UI thread because submitDecision's worker thread calls it when signing the
        // text fails.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isSignType = false;
                hideRefreshing();
                ((IAmActivity) getActivity()).hideProgress();
                recyclerView.setEnabled(true);
                if (getActivity() != null) {
                    DialogUtils.showDialogDefaultIcon(getActivity(),
                    getString(R.string.error_title_default),
                    getString(R.string.error_msg_technical),
                    1);
                }
            }
        });
    }

    @Override
    public void onFingerprintDismissed() {
        // Unlike onFingerprintCancelled, this path continues on to submitDecision.
        submitDecision();
    }

    // --- Domain logic ---

    /**
     * Shows the activity loader and hides it again after a short delay.
     */
    private void finishLoadingWithDelay() {
        ((IAmActivity) getActivity()).showLoader();
        // The Handler uses the calling thread's looper. The callers here run on the UI thread, so
        // the progress is hidden there 100 ms after the loader was shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((IAmActivity) getActivity()).hideProgress();
            }
        }, 100);
    }

    /**
     * Refreshes the list of pending attempts from the local database.
     */
    public void refreshList() {
        // Shows the indicator, then restarts loader 2. If a loader is already running, the restart
        // is dropped.
        showRefreshing();
        loadAttempts();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Guard against rapid repeated taps on the same list item.
        if (((getActivity() instanceof IAmActivity) && !ActivityUtils.isClickAllowed())
                || cursor == null || cursor.getCount() <= 0) {
            return;
        }
        ((IAmActivity) getActivity()).beginItemAction();
        // The list stays disabled until a cancel, error or post-load path re-enables it.
        recyclerView.setEnabled(false);
        // The row is chosen by adapter position. This works because handleLoadResult gives the
        // adapter this same cursor.
        cursor.moveToPosition(position);
        currentAttempt = ApprovalDataMapper.readWeApprovalAttempt(cursor);
        String type = currentAttempt.getConsumerView().getApprovalAttemptType();
        String encodedData = currentAttempt.getConsumerView().getTransactionDetails();
        // isSignType is set before any dialog opens, so a refresh started in the meantime is
        // deferred by checkNetworkAndLoad.
        isSignType = type.equals("SIGN");
        boolean isEncrypted = type.equals("ENCRPYTED_MESSAGE");
        boolean isInfoType = type.endsWith("INFORMATION");
        int status;
        String title;
        String message;
        String positiveButton;
        int iconRes;
        // A value of 1 in the row's authenticated column sends the decision through fingerprint or
        // PIN entry below.
        int authenticated = cursor.getInt(cursor.getColumnIndex("authenticated"));

        boolean isSystemAuth = authenticated == 1;
        // An information row shows one button, its acknowledgement, which approves it.
        if (view.getId() == R.id.approve || isInfoType) {
            title = getString(R.string.success_title_default);
            message = getString(R.string.success_desc_default);
            // SIGN attempts get no positive button and a tinted status icon. Other types get a
            // positive button with an acknowledgement label.
            if (isSignType) {
                statusIcon.setBackground(
                        ContextCompat.getDrawable(
                                getActivity(), R.drawable.success_light_background));
                iconRes = R.drawable.default_success;
                positiveButton = null;
            } else {
                positiveButton = getString(R.string.error_acknowledgement_message);
                iconRes = R.drawable.default_acknowledgement;
            }
            // decisionStatus and status stay paired: "APPROVED" goes with 200 here, and "REJECTED"
            // goes with 300 below.
            decisionStatus = "APPROVED";
            status = 200;
        } else {
            title = getString(R.string.rejection_title_default);
            message = getString(R.string.rejection_desc_default);
            if (isSignType) {
                statusIcon.setBackground(
                        ContextCompat.getDrawable(
                                getActivity(), R.drawable.error_light_background));
                iconRes = R.drawable.default_error;
                positiveButton = null;
            } else {
                positiveButton = getString(R.string.error_rejection_message);
                iconRes = R.drawable.default_claim;
            }
            decisionStatus = "REJECTED";
            status = 300;
        }

        // The checks run in order: device authentication first, then information rows, then
        // encrypted messages, then the plain confirmation dialog. For example, an information row
        // whose authenticated value is 1 goes to fingerprint or PIN, not to a direct submit.
        if (isSystemAuth) {
            if (ActivityUtils.isFingerprintAvailable(getActivity())) {
                showAuthPrompt();
            } else {
                DialogUtils.showPinEntryDialog(getActivity(),
                        status, isSignType, new ApprovalCallback() {
                    @Override
                    public void onCancelled() {
                        isSignType = false;
                        resumeRefresh();
                    }

                    @Override
                    public void onConfirmed() {
                        submitDecision();
                    }
                }, null);
            }
        } else if (isInfoType) {
            submitDecision();
        } else if (isEncrypted) {
            // This fragment is registered first so the helper's callbacks reach onSuccess and the
            // error methods.
            signHelper.setIamci2Listener(this);
            signHelper.decryptCryptoSMS(encodedData);
        } else {
            // The dialog reports back through this fragment's onPrimaryAction and
            // onSecondaryAction.
            alertDialog = DialogUtils.buildStatusDialog(getActivity(),
                    status, ContextCompat.getDrawable(getActivity(), iconRes),
                    positiveButton, title, message,
                    getString(R.string.confirmation_yes),
                    this);
        }
        ((IAmActivity) getActivity()).endItemAction();
    }

    /**
     * Collects the consumer's decision and submits it to the backend.
     */
    private void submitDecision() {
        // Checked before any work starts, so when offline currentAttempt is left unchanged.
        if (!ActivityUtils.isNetworkConnected(getActivity())) {
            ((IAmActivity) getActivity()).hideProgress();
            ((IAmActivity) getActivity()).showNetworkError();
            return;
        }
        ((IAmActivity) getActivity()).showSubmitProgress();
        // Signing and the request run on a new thread. Later UI changes go through runOnUiThread
        // in the callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WeApprovalAttemptData attemptData =
                            currentAttempt.getConsumerView();
                    // The consumer view is changed in place. The CSV is then built from
                    // currentAttempt with the same status, and the HMAC of that text becomes the
                    // signed data.
                    attemptData.setApprovalStatus(decisionStatus);
                    attemptData.setAcknowledgementStatus(
                            "ACTED_BY_CONSUMER");
                    String textToSign =
                            ApprovalAttemptCsv.csvFromWeAttempt(
                                    currentAttempt, decisionStatus);
                    String signedData = CryptoHelper.hmacSha256Hex(textToSign);
                    attemptData.setUserSignedData(signedData);
                    // A null type falls through to the plain request path.
                    if (attemptData.getApprovalAttemptType() != null
                            && attemptData.getApprovalAttemptType().equals
                            ("SIGN")) {
                        signHelper.setIamci2Listener(PendingAttemptListFragment.this);
                        // The signing call runs on yet another thread. Its outcome comes back
                        // through the helper's listener, which is set to this fragment just above.
                        signTransactionAsync(attemptData.getSignTransactionId(),
                                ApprovalKeys.buildKeyFromAttempt(currentAttempt));
                    } else {
                        submitAttemptAsync();
                    }
                } catch (GeneralSecurityException e) {
                    Log.e(TAG, getString(R.string.error_title_failed) + e);
                    // Hides the submit progress, re-enables the list and shows the error.
                    onError();
                }
            }
        }).start();
    }

    /**
     * Starts the helper call on its own thread and returns at once. Nothing here waits for it.
     */
    private void signTransactionAsync(final String transactionID, final String
            key) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                signHelper.signTransaction(key, transactionID);
            }
        }).start();
    }

    /**
     * Hands the current attempt over to the request handler.
     */
    private void submitAttemptAsync() {
        // submitDecision's worker thread can call this, so the offline UI update is posted to the
        // UI thread.
        if (!ActivityUtils.isNetworkConnected(getActivity())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((IAmActivity) getActivity()).hideProgress();
                    ((IAmActivity) getActivity()).showNetworkError();
                }
            });
        } else {
            // The handler receives this fragment as its callback listener.
            new HandlerFactory().create(getActivity(), currentAttempt,
                    1, this);
        }
    }

    private void showAuthPrompt() {
        // Built only once per fragment. Later taps reuse the same manager and keystore.
        if (authPrompt == null) {
            authPrompt = new FingerprintCipherManager
                    ((AppCompatActivity) getActivity(), this);
            authPrompt.initKeystore();
        }
        authPrompt.showDialog();
    }

    /**
     * Replays a refresh that checkNetworkAndLoad deferred while a sheet or SIGN flow was open.
     * Does nothing if no refresh was deferred.
     */
    private void resumeRefresh() {
        if (refreshPending) {
            refreshPending = false;
            onRefresh();
        }
    }

    /**
     * Posts the change to the current thread's looper, and only when the indicator is not already
     * showing.
     */
    private void showRefreshing() {
        if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }
    }

    /**
     * Also clears refreshRequested and re-enables interaction, so every caller ends the refresh
     * state that retryNetwork checks.
     */
    private void hideRefreshing() {
        refreshRequested = false;
        ActivityUtils.enableInteraction(getActivity());
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        loaderActive = true;
        switch (id) {
            // Loader 1 queries getPendingAuthAttempts, loader 2 queries the page-limited, filtered
            // getPendingAttempts, and loader 4 queries getPendingAuthResourceIds. Each returns
            // null while attemptDao is unset.
            case 1:
                return new CursorAdapter(getContext()) {
                    @Override
                    public Cursor loadInBackground() {
                        return attemptDao != null
                                ? attemptDao.getPendingAuthAttempts()
                                : null;
                    }
                };
            case 2:
                return new CursorAdapter(getContext()) {
                    @Override
                    public Cursor loadInBackground() {
                        return attemptDao != null
                                ? attemptDao.getPendingAttempts(pageSize,
                                        userFilter)
                                : null;
                    }
                };
            case 4:
                return new CursorAdapter(getContext()) {
                    @Override
                    public Cursor loadInBackground() {
                        return attemptDao != null
                                ? attemptDao.getPendingAuthResourceIds()
                                : null;
                    }
                };
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Every loader created here produces a cursor, so the result is cast and passed on.
        handleLoadResult(loader, (Cursor) data);
    }

    public void handleLoadResult(Loader<Object> loader, Cursor data) {
        int loaderId = loader.getId();
        // Cleared first, so the loads that the branches below restart are not dropped.
        loaderActive = false;
        hideEmptyViews();
        // Example: loader 4 with rows starts syncer 151. Loader 4 with zero rows starts syncer 150
        // and then loader 2.
        if (data != null && data.getCount() > 0) {
            // Rows from loader 4 set reloadPending, so the next mode-3 load picks loader 1.
            if (loaderId == 4) {
                reloadPending = true;
                startSyncer(151);
            } else if (loaderId == 1) {
                reloadPending = false;
                // When offline, the sheet is skipped and the local list is loaded instead.
                if (!ActivityUtils.isNetworkConnected(getActivity())) {
                    loadAttempts();
                    return;
                }
                ((IAmActivity) getActivity()).onListLoaded();
                final ArrayList<ApprovalAttempt> attempts =
                        ApprovalDataMapper.readApprovalAttempts(data, true);
                // If mapping yields no attempts, the code falls back to loader 2.
                if (attempts == null || attempts.size() <= 0) {
                    loadAttempts();
                    return;
                }
                // resultPending lets only one sheet be opened until onActivityResult clears it. An earlier sheet
                // instance is dealt with before the new one is added.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!resultPending) {
                            resultPending = true;
                            if (detailFragment != null && detailFragment.isAdded()) {
                                detailFragment.dismiss();
                            }
                            detailFragment =
                                    AttemptDetailFragment.newInstance(attempts);
                            detailFragment.setTargetFragment(PendingAttemptListFragment.this,
                                    3);
                            getParentFragmentManager().beginTransaction()
                                    .add(detailFragment, TAG).disallowAddToBackStack()
                                    .commit();
                        }
                    }
                });
                ((IAmActivity) getActivity()).showLoader();
                finishLoadingWithDelay();
                hideRefreshing();
            } else {
                ((IAmActivity) getActivity()).onListLoaded();
                // The old list cursor is closed before the new one is stored and handed to the
                // adapter, so the field and the adapter keep the same cursor.
                replaceCursor(data);
                attemptAdapter.swapCursor(data);
                int count = data.getCount();
                showResultCount(count);
                recyclerView.setVisibility(View.VISIBLE);
                finishLoadingWithDelay();
                hideRefreshing();
            }
        } else if (loaderId == 4
                || loaderId == 1) {
            reloadPending = false;
            startSyncer(150);
            loadAttempts();
        } else {
            ((IAmActivity) getActivity()).onListLoaded();
            // Reached when loader 2 returns no rows or null. The stored cursor is replaced,
            // possibly by null, and the empty state shows a count of 0.
            replaceCursor(data);
            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
            showEmptyState();
            showResultCount(0);
            ((IAmActivity) getActivity()).showLoader();
            finishLoadingWithDelay();
            hideRefreshing();
        }
    }

    private void replaceCursor(Cursor newCursor) {
        if (cursor != null) {
            cursor.close();
        }
        this.cursor = newCursor;
    }

    private void showResultCount(int count) {
        // The count both picks the plural form and fills the placeholder. For a count of 1, the
        // singular form is used.
        String formatted =
                getResources().getQuantityString(
                        R.plurals.result_count_label, count, count);
        countText.setVisibility(View.VISIBLE);
        countText.setText(formatted);
    }

    /**
     * While a detail sheet or sign flow is open, the sync is not started; refreshPending records
     * it for replay. The listener added here is removed in onDestroyView.
     */
    private void checkNetworkAndLoad() {
        if (resultPending || isSignType) {
            hideRefreshing();
            refreshPending = true;
            return;
        }
        // Cleared before the network check, so an offline attempt also drops the deferred refresh.
        refreshPending = false;
        if (!ActivityUtils.isNetworkConnected(getActivity())) {
            ((IAmActivity) getActivity()).showNetworkError();
            hideRefreshing();
            return;
        }
        // INVISIBLE rather than GONE keeps the list's layout space while the sync runs.
        recyclerView.setVisibility(View.INVISIBLE);
        hideEmptyViews();
        final ApprovalAttemptSync approvalAttemptSync =
                ApprovalAttemptSync.getInstance(getContext(), true);
        approvalAttemptSync.addListener(this);
        approvalAttemptSync.startSync();
    }

    private void hideEmptyViews() {
        emptyImage.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        scrollTopButton.setVisibility(View.GONE);
        emptyImage.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Example: mode 3 with reloadPending set restarts loader 1, and mode 3 without it restarts
     * loader 2. Mode 2 or any other value restarts loader 4, so onResult(1) from the save task
     * leads to loader 4.
     */
    private void loadForMode(int loadMode) {
        recyclerView.setEnabled(true);
        showRefreshing();
        if (loadMode == 2) {
            loadAuthResourceIds();
        } else if (loadMode == 3) {
            if (reloadPending) {
                loadPendingAuthAttempts();
            } else {
                loadAttempts();
            }
        } else {
            loadAuthResourceIds();
        }
    }

    private void loadAttempts() {
        // A request made while another loader is running is dropped, not queued. The result of the
        // active load decides what loads next.
        if (!loaderActive) {
            LoaderManager.getInstance(getActivity())
                    .restartLoader(2, null, this);
        }
    }

    private void loadPendingAuthAttempts() {
        if (!loaderActive) {
            LoaderManager.getInstance(getActivity())
                    .restartLoader(1, null, this);
        }
    }

    private void loadAuthResourceIds() {
        if (!loaderActive) {
            LoaderManager.getInstance(getActivity())
                    .restartLoader(4, null, this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        // Closes the list cursor and detaches the adapter from it, so the list no longer reads a
        // reset cursor.
        if (cursor != null) {
            cursor.close();
        }
        if (attemptAdapter != null) {
            attemptAdapter.swapCursor(null);
        }
    }

    @Override
    public void onError(final String errorMessage) {
        // Posted to the UI thread. Unlike onHttpError, it leaves the list's enabled state and the
        // refresh indicator unchanged.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isSignType = false;
                ((IAmActivity) getActivity()).hideProgress();
                DialogUtils.showDialogDefaultIcon(getActivity(),
                        getString(R.string.error_title_failed),
                        errorMessage, 1);
            }
        });
    }

    @Override
    public void onNetworkError(int taskId) {
        // The dialog's action retries the decision by calling submitDecision again.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isSignType = false;
                ((IAmActivity) getActivity()).hideProgress();
                DialogUtils.showErrorDialog(getActivity(),
                        getString(R.string.error_title_default),
                        getString(R.string.error_msg_network), 4,
                        new DialogCallback() {
                            @Override
                            public void onAction() {
                                submitDecision();
                            }
                        });
            }
        });
    }

    @Override
    public void onSuccess(int taskId, String result) {
        // Task 19 shows the result and feeds it back into decryption. Task 20 shows it in a
        // dialog. Any other task id hands currentAttempt to the request handler.
        if (taskId == 19) {
            Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
            signHelper.decryptCryptoSMS(result);
        } else if (taskId == 20) {
            // Only the primary action does anything. It marks the attempt approved, stores the
            // current time under last_message_time, stamps the modification time and saves the
            // attempt locally.
            alertDialog = DialogUtils.buildStatusDialog(getActivity(),
                    200, null, "Message",
                    result, "Ok", "", new ActionListener() {
                        @Override
                        public void onSecondaryAction() {
                        }

                        @Override
                        public void onPrimaryAction() {
                            WeApprovalAttemptData attemptData =
                                    currentAttempt.getConsumerView();
                            attemptData.setApprovalStatus("APPROVED");
                            attemptData.setAcknowledgementStatus(
                                    "ACTED_BY_CONSUMER");
                            UserRepository.getInstance()
                                    .save(ActivityUtils.buildUser("last_message_time",
                                            String.valueOf(Calendar.getInstance().getTimeInMillis())));
                            attemptData.setDateTimeModified(
                                    Calendar.getInstance().getTimeInMillis());
                            currentAttempt
                                    .setConsumerView(attemptData);
                            new ApprovalAttemptSaveTask(
                                    currentAttempt, new DoneCallback() {
                                @Override
                                public void done() {
                                    // When the save finishes, onResult(1) reloads through loader
                                    // 4, following loadForMode.
                                    PendingAttemptListFragment.this.onResult(1);
                                }
                            }).execute();
                        }
                    });
        } else {
            submitAttemptAsync();
        }
    }

    @Override
    public void onHttpError(final int taskId) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resets the SIGN flag, the indicator, the progress and the list lock before
                // reporting, and tells the activity that the request failed.
                isSignType = false;
                hideRefreshing();
                ((IAmActivity) getActivity()).hideProgress();
                ((IAmActivity) getActivity()).onRequestFailed();
                recyclerView.setEnabled(true);
                if (getActivity() != null) {
                    DialogUtils.showHttpErrorDialog(getActivity(), taskId);
                }
            }
        });
    }

    @Override
    public void onResult(int loadMode) {
        // Drops results that arrive after the fragment has detached, because the runnable needs
        // the activity.
        if (getActivity() == null) {
            return;
        }
        // The loadMode is carried into LoadCompleteRunnable, which either replays a deferred
        // refresh or passes the mode to loadForMode.
        getActivity().runOnUiThread(new LoadCompleteRunnable(this, loadMode));
    }

    /**
     * Loader 4 with rows uses type 151; an empty loader 1 or 4 uses 150. A new syncer
     * replaces the reference to any earlier one.
     */
    private void startSyncer(final int type) {
        syncer = new PendingAttemptSyncer(getActivity(), type);
        // The listener is attached before start, so callbacks from the moment the syncer starts
        // reach this fragment.
        syncer.setListener(this);
        syncer.start();
    }
}
