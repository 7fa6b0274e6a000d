/*
 * Lists pending approval attempts so the user can approve or reject several at once, then submits
 * them. A server sync starts when the view is created and on pull-to-refresh. When it reports a
 * result, a loader reads pending rows from the repository and updateList binds that cursor or
 * shows an empty state. An approve or reject click sets status and checks the affected rows for an
 * authenticated flag. It then goes through a fingerprint prompt, a PIN dialog or a confirmation
 * dialog, each of which ends in submitSelected. The processor answers through
 * onPartiallyProcessed, which reloads the list and shows a summary whose OK notifies the host
 * activity.
 */
package in.fortytwo42.iam.fragments;

import callbacks.ActionListener;
import callbacks.AttemptView;
import callbacks.ConfirmListener;
import callbacks.DialogCallback;
import callbacks.StatusListener;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.approvals.SelectableApprovalAdapter;
import app.dao.ApprovalAttemptDao;
import app.dao.ApprovalAttemptQuery;
import app.core.CursorAdapter;
import iam.tasks.ApprovalCursorProcessor;
import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.MultiSelectTransactionActivity;
import in.fortytwo42.iam.custom.TextViewWithImages;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.ApprovalAttemptSync;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.FingerprintCipherManager;

import java.util.List;

public final class MultiSelectionFragment
        extends BaseFragment
        implements View.OnClickListener, SelectableApprovalAdapter.SelectionListener, StatusListener, LoaderManager.LoaderCallbacks, AttemptView, ActionListener, FingerprintDialogFragment.FingerprintListener {

    private static final String TAG = "l";
    /**
     * Last cursor delivered by the loader; onClick and submitSelected read it, so both assume a
     * load has already finished.
     */
    private Cursor cursor;

    private FingerprintCipherManager authPrompt;
    /**
     * Set to "APPROVED" or "REJECTED" in onClick before any dialog opens; onPrimaryAction picks
     * its PIN dialog from it and onPartiallyProcessed names it in the summary.
     */
    private String status;
    /**
     * Read from the arguments in onCreate, then handed to the adapter and to the processor; the
     * value 5 changes how rows are counted and checked.
     */
    private int selectionType;

    private ApprovalAttemptQuery repository;
    private SelectableApprovalAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    private TransactionsCompleteListener completeListener;

    private TextView titleText;
    private Button rejectButton;
    private TextView emptyText;
    private ImageView emptyImage;
    private TextView footerText;
    private TextViewWithImages approveText;
    private AlertDialog dialog;
    private RelativeLayout contentLayout;

    /**
     * True from onCreateLoader until the end of updateList; while set, both initLoader and
     * fetchFromServer return at once, so overlapping refreshes are dropped rather than queued.
     */
    private boolean loading = false;

    /**
     * Stores the type under "selection_type", the key onCreate reads back, so the fragment expects
     * to be built through this method.
     */
    public static MultiSelectionFragment newInstance(int type) {
        MultiSelectionFragment multiFragment = new MultiSelectionFragment();
        Bundle args = new Bundle();
        args.putInt("selection_type", type);
        multiFragment.setArguments(args);
        return multiFragment;
    }

    /**
     * Runs after a sync result (onResult) and after a submission (onPartiallyProcessed); the
     * spinner it starts is stopped again by updateList.
     */
    private void initLoader() {
        if (!loading) {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }
            // Id 3 is on the activity's loader manager; restarting it queries the rows anew.
            getActivity().getSupportLoaderManager().
                    restartLoader(3, null,
                            this);
        }
    }

    /**
     * Uses the same loading guard as initLoader, so a pull-to-refresh during a pending load starts
     * no sync. The sync reports back through the StatusListener callbacks here, including
     * onResult.
     */
    private void fetchFromServer() {
        if (!loading) {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(true);
            }
            // onDestroy removes this listener again through the same getInstance call.
            ApprovalAttemptSync approvalAttemptSync = ApprovalAttemptSync.getInstance(getContext(), true);
            approvalAttemptSync.addListener(this);
            approvalAttemptSync.startSync();
        }
    }

    private void hideEmptyState() {
        emptyImage.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
    }

    /**
     * Reached after a PIN is confirmed, the fingerprint dialog is dismissed, or the user picks a
     * password instead. Offline, it only asks the activity to show its empty message and submits
     * nothing.
     */
    private void submitSelected() {
        if (!ActivityUtils.isNetworkConnected(getActivity())) {
            ((MultiSelectTransactionActivity) getActivity()).showEmptyMessage();
            return;
        }
        // The entries carry their own isSelected flag, which onClick reads, and the whole list is
        // passed on to the processor.
        List selectedItems = adapter.getItems();
        // selection type 5 works on every loaded row, so an empty selection is allowed
        if (selectionType == 5 || selectedItems.size() > 0) {
            ((MultiSelectTransactionActivity) getActivity()).hideContent();
            // Content stays hidden until onPartiallyProcessed calls showContent, so every path
            // through the processor must end in one of this fragment's callbacks.
            new ApprovalCursorProcessor().start(getActivity(), status, cursor,
                    selectedItems, selectionType, this);
        }
    }

    private void showEmptyState() {
        emptyImage.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the fingerprint manager lazily, running initKeystore once, and reuses it for later
     * prompts. Its outcome returns through the FingerprintListener methods below.
     */
    private void showAuthPrompt() {
        if (authPrompt == null) {
            authPrompt = new FingerprintCipherManager((AppCompatActivity) getActivity(), this);
            authPrompt.initKeystore();
        }
        authPrompt.showDialog();
    }

    private void hideRefreshIndicator() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Sets loading before the loader exists, so a refresh requested while the query runs is
     * ignored; the query runs in loadInBackground against the repository set in onCreate.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        loading = true;
        return new CursorAdapter(getContext()) {
            @Override
            public Cursor loadInBackground() {
                return repository.getPendingNormalAttempts();
            }
        };
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs selectionType from onCreate, because the adapter is built with it below.
        swipeRefresh = view.findViewById(R.id.swipe_to_refresh);
        recyclerView = view.findViewById(R.id.recycler_view);

        titleText = view.findViewById(R.id.title);
        approveText = view.findViewById(R.id.approve);
        rejectButton = view.findViewById(R.id.reject);
        emptyText = view.findViewById(R.id.empty_text);
        emptyImage = view.findViewById(R.id.empty_image);
        footerText = view.findViewById(R.id.footer);

        approveText.setOnClickListener(this);
        rejectButton.setOnClickListener(this);

        contentLayout = view.findViewById(R.id.approve_layout);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new SelectableApprovalAdapter(getActivity(), this, selectionType);
        recyclerView.setAdapter(adapter);

        // Pull-to-refresh and the first display both go to the server rather than straight to
        // local rows; rows appear only after the sync calls onResult.
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        fetchFromServer();
                    }
                }
        );
        fetchFromServer();
    }

    @Override
    String getScreenClass() {
        return "MultiSelectionFragment";
    }

    /**
     * Unbinds the adapter from the cursor the loader is dropping; the cursor field is left as it
     * is.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateList(loader, (Cursor) data);
    }

    /**
     * Example: three rows with type 5 give a plural title for 3, enabled buttons and visible
     * panels, then the list is bound 100 ms later. A null or empty cursor clears the list and
     * shows the empty image and text. If the views are not set up yet, the cursor is still stored
     * and only the spinner stops.
     */
    public void updateList(Loader loader, final Cursor cursor) {
        this.cursor = cursor;
        if (recyclerView != null && adapter != null) {
            if (cursor != null && cursor.getCount() > 0) {
                hideEmptyState();
                // Type 5 enables both buttons as soon as rows exist. Other types leave them as
                // onSelectionChanged last set them.
                if (selectionType == 5) {
                    String message =  getResources().
                            getQuantityString(R.plurals.transaction_requires_password,
                                    this.cursor.getCount(),
                                    this.cursor.getCount());
                    titleText.setText(message);
                    rejectButton.setEnabled(true);
                    approveText.setEnabled(true);
                } else {
                    String message = getString(R.string.select_approve);
                    titleText.setText(message);
                }
                contentLayout.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.VISIBLE);
                footerText.setVisibility(View.VISIBLE);
                // The delayed task reads the field, not the parameter, so a newer cursor stored
                // within the 100 ms is the one bound. The spinner stops only once binding is done.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setVisibility(View.VISIBLE);
                        adapter.swapCursor(MultiSelectionFragment.this.cursor);
                        hideRefreshIndicator();
                    }
                }, 100);
            } else {
                adapter.swapCursor(null);
                recyclerView.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
                contentLayout.setVisibility(View.GONE);
                footerText.setVisibility(View.GONE);
                showEmptyState();
                hideRefreshIndicator();
            }
        } else {
            hideRefreshIndicator();
        }
        // Cleared on every path, which lets the next refresh through.
        loading = false;
    }

    /**
     * May be called off the main thread, so the work is posted to it; the text shown is title and
     * message joined by ". ".
     */
    @Override
    public void showError(final String title, final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideRefreshIndicator();
                ((MultiSelectTransactionActivity) getActivity()).showMessage(title + ". " + message);
            }
        });
    }

    /**
     * The host must implement TransactionsCompleteListener or attaching fails with
     * ClassCastException; onDetach clears the reference again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TransactionsCompleteListener) {
            completeListener = (TransactionsCompleteListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement TransactionsCompleteListener");
        }
    }

    /**
     * Cancelling submits nothing and leaves the selection as it was.
     */
    @Override
    public void onFingerprintCancelled() {
    }

    @Override
    public void onSecondaryAction() {
    }

    /**
     * Fetches the DAO singleton used by the loader and reads the type stored by newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = ApprovalAttemptDao.getInstance();
        selectionType = getArguments().getInt("selection_type");
    }

    /**
     * Stops the spinner on the main thread and, if still attached, shows the activity's empty
     * message.
     */
    @Override
    public void onError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideRefreshIndicator();
                if (getActivity() != null)
                ((MultiSelectTransactionActivity) getActivity()).showEmptyMessage();
            }
        });
    }

    /**
     * Leads to the same submission as a dismissed fingerprint dialog.
     */
    @Override
    public void onUsePasswordInstead() {
        submitSelected();
    }

    @Override
    public void onFingerprintDismissed() {
        submitSelected();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_approve, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A sync still running reports to no screen that is gone.
        ApprovalAttemptSync.getInstance(getContext(), true).removeListener(this);
        // dialog holds the last confirmation dialog built in onClick.
        DialogUtils.dismissIfShowing(dialog);
    }

    /**
     * Called when the confirmation dialog from onClick is accepted. It opens a PIN dialog with 200
     * for "APPROVED" or 300 for "REJECTED", the same codes onClick uses; any other status does
     * nothing.
     */
    @Override
    public void onPrimaryAction() {
        if (status.equals("APPROVED")) {
            DialogUtils.showPinEntryDialog(getActivity(), 200, false, new ConfirmListener() {
                @Override
                public void onConfirmed() {
                    submitSelected();
                }
            }, null);
        } else if (status.equals("REJECTED")) {
            DialogUtils.showPinEntryDialog(getActivity(), 300, false, new ConfirmListener() {
                @Override
                public void onConfirmed() {
                    submitSelected();
                }
            }, null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        completeListener = null;
    }

    /**
     * Looks for at least one affected row whose authenticated column is 1, stopping at the first,
     * and uses that to choose between the fingerprint or PIN path and a plain confirmation.
     * Example: type other than 5, three rows, only the second selected with authenticated 1, so
     * requiresAuth becomes 1 and the fingerprint prompt opens if available, else the PIN dialog.
     * If isClickAllowed is false, nothing opens.
     */
    @Override
    public void onClick(View view) {
        // Selection is locked while the click is handled and unlocked by the task 200 ms later on
        // every path.
        adapter.setSelectable(false);
        List selectedItems = adapter.getItems();
        int requiresAuth = 0;
        for (int i = 0; i < cursor.getCount(); i++) {
            // selection type 5 checks every row, other types only the selected ones
            if (selectionType == 5) {
                cursor.moveToPosition(i);
                if (cursor.getInt(cursor.getColumnIndex("authenticated")) == 1) {
                    requiresAuth = 1;
                    break;
                }
            } else {

                // Assumes item i of the adapter list matches row i of the cursor.
                SelectableApprovalAdapter.SelectableItem item = (SelectableApprovalAdapter.SelectableItem) selectedItems.get(i);
                if (item.isSelected()) {
                    cursor.moveToPosition(i);
                    if (cursor.getInt(cursor.getColumnIndex("authenticated")) == 1) {
                        requiresAuth = 1;
                        break;
                    }
                }
            }
        }
        if (ActivityUtils.isClickAllowed()) {
            if (view.getId() == R.id.reject) {
                status = "REJECTED";
                if (requiresAuth != 0) {
                    if (ActivityUtils.isFingerprintAvailable(getActivity())) {
                        showAuthPrompt();
                    } else {
                        DialogUtils.showPinEntryDialog(getActivity(), 300, false, new ConfirmListener() {
                            @Override
                            public void onConfirmed() {
                                submitSelected();
                            }
                        }, null);
                    }
                } else {
                    // Passing this as the callback means confirming leads to onPrimaryAction,
                    // which asks for a PIN before submitting.
                    dialog = DialogUtils.buildStatusDialog(getActivity(), 300, ContextCompat.getDrawable(getActivity(), R.drawable.rejecth), getString(R.string.reject_transactions), getString(R.string.are_you_sure_reject), getString(R.string.yes_reject), getString(R.string.cancel), this);
                }
            } else if (view.getId() == R.id.approve) {
                status = "APPROVED";
                if (requiresAuth != 0) {
                    if (ActivityUtils.isFingerprintAvailable(getActivity())) {
                        showAuthPrompt();
                    } else {
                        DialogUtils.showPinEntryDialog(getActivity(), 200, false, new ConfirmListener() {
                            @Override
                            public void onConfirmed() {
                                submitSelected();
                            }
                        }, null);
                    }
                } else {
                    dialog = DialogUtils.buildStatusDialog(getActivity(), 200, ContextCompat.getDrawable(getActivity(), R.drawable.approveh), getString(R.string.approve_transactions), getString(R.string.are_you_sure_approve), getString(R.string.yes_approve), getString(R.string.cancel), this);
                }
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.setSelectable(true);
            }
        }, 200);
    }

    /**
     * Shows the message ActivityUtils maps the code to, on the main thread and only while
     * attached.
     */
    @Override
    public void onHttpError(final int errorCode) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideRefreshIndicator();
                if (getActivity() != null)
                ((MultiSelectTransactionActivity) getActivity()).showMessage(ActivityUtils.getErrorMessage(getContext(), errorCode));
            }
        });
    }

    /**
     * loadMode is not looked at; any sync result reloads rows from the local store.
     */
    @Override
    public void onResult(int loadMode) {
        initLoader();
    }

    /**
     * Example: count 0 shows the select_approve text and disables both buttons. Count 2 shows the
     * plural for 2 and enables them.
     */
    @Override
    public void onSelectionChanged(int count) {
        String message = count == 0 ?
                getString(R.string.select_approve)
                : getResources().getQuantityString(R.plurals.transaction_requires_password, count, count);
        this.titleText.setText(message);
        rejectButton.setEnabled(count > 0);
        approveText.setEnabled(count > 0);
    }

    /**
     * Example: with counter at 0 the first call raises it to 1 and shows nothing; a later call
     * with counter at 1 or more shows the cert_expired error. The counter is a static on
     * BaseApplication, so its value outlives this fragment.
     */
    @Override
    public void retryNetwork() {
        ActivityUtils.setSandboxCertificate();
        Log.e(TAG, "onSSLException: " + BaseApplication.counter);
        if (BaseApplication.counter < 1) {
            BaseApplication.counter++;
        } else {
            showError(getActivity().getString(R.string.cert_expired), getActivity().getString(R.string.error_message));
        }

    }

    /**
     * Shows the HTTP error dialog for 401; unlike onPartiallyProcessed, it neither reloads the
     * list nor calls showContent.
     */
    @Override
    public void onAllProcessed() {
        DialogUtils.showHttpErrorDialog(getActivity(), 401);
    }

    /**
     * Example: success 3, failed 1, status "APPROVED" gives the success plural for 3, then a bold
     * accent "approved", a line break, the other plural for 1 and a bold other_fail text. success
     * 0 uses approve_completion_none instead. Pressing OK calls
     * completeListener.onTransactionsComplete.
     */
    @Override
    public void onPartiallyProcessed(final int success, final int failed) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MultiSelectTransactionActivity) getActivity()).showContent();
                initLoader();
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                if (success == 0) {
                    String text = getString(R.string.approve_completion_none, success);
                    spannableStringBuilder.append(new SpannableString(text));
                } else {
                    String text = getResources().getQuantityString(R.plurals.approve_completion_success, success, success);
                    spannableStringBuilder.append(new SpannableString(text));
                }
                spannableStringBuilder.append(" ");
                if (status.equals("APPROVED")) {
                    spannableStringBuilder.append(ActivityUtils.createBoldColoredSpan(getActivity(), R.color.colorAccent, status.toLowerCase()));
                } else {
                    spannableStringBuilder.append(ActivityUtils.createBoldColoredSpan(getActivity(), R.color.red, status.toLowerCase()));
                }
                spannableStringBuilder.append("\n");
                if (failed > 0) {
                    String text = getResources().getQuantityString(R.plurals.approve_completion_other, failed, failed);
                    spannableStringBuilder.append(new SpannableString(text));
                    spannableStringBuilder.append(" ");
                    spannableStringBuilder.append(ActivityUtils.createBoldColoredSpan(getActivity(), R.color.primaryColorDark, getString(R.string.other_fail)));
                }
                DialogUtils.showRichDialog(getActivity(), getString(R.string.approve_completion), null, spannableStringBuilder, getString(R.string.ok), new DialogCallback() {
                    @Override
                    public void onAction() {
                        completeListener.onTransactionsComplete();
                    }
                });
            }
        });
    }

    @Override
    String getScreenName() {
        return "MultiSelectionFragment";
    }


    /**
     * Implemented by the hosting activity, as onAttach checks; it is notified once the summary
     * dialog is acknowledged.
     */
    public interface TransactionsCompleteListener {
        void onTransactionsComplete();
    }

}
