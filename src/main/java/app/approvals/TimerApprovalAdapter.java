/*
 * Shows pending approvals from a cursor with approve, reject and sign controls. INFORMATION and
 * ENCRPYTED_MESSAGE rows also get a progress bar that counts down to their validity time.
 * onBindViewHolder moves the shared cursor to the row, hands the holder to setViewBinder and then
 * calls bindTransaction directly, since bindCursor is empty. bindTransaction uses
 * approval_attempt_type to choose the logo, the texts and which controls are visible, and for the
 * two countdown types it starts a CountDownTimer that updates the bar each second. When that timer
 * finishes it marks the reject button as expired. Taps on the approve button, the reject button or
 * the sign layout go to ClickListener with the adapter position.
 */
package app.approvals;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.custom.TextViewWithImages;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.CursorRecyclerAdapter;
import in.fortytwo42.iam.utils.CursorViewHolder;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class TimerApprovalAdapter extends CursorRecyclerAdapter {
    private static final String TAG = "k";
    private ClickListener listener;
    private Activity activity;
    /**
     * Holds the holder most recently passed to bindHolder; startCountDownTimer reads its
     * remainingTimes for logging.
     */
    private CountdownViewHolder boundHolder;

    public TimerApprovalAdapter(Activity activity, ClickListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        initCursorAdapter(null, 0, R.layout.approval_list_item_pending, false);
    }

    public void bindHolder(CountdownViewHolder holder, int position) {
        if (!cursorAdapter.getCursor().isClosed()) {
            cursorAdapter.getCursor().moveToPosition(position);
            setViewBinder(holder);
            boundHolder = holder;
            // Each bound holder is marked non-recyclable, so RecyclerView does not reuse its
            // views, which a running timer may still be updating, for another row.
            boundHolder.setIsRecyclable(false);
            boundHolder.bindTransaction(cursorAdapter.getCursor());
        }
    }

    @Override
    public CountdownViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CountdownViewHolder(cursorAdapter.newView(activity, cursorAdapter.getCursor(), parent));
    }

    @Override
    public int getItemCount() {
        // The item count comes straight from the wrapped cursor adapter.
        return cursorAdapter.getCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CountdownViewHolder) holder, position);
    }

    public interface ClickListener {
        void onItemClick(View v, int position);
    }

    public class CountdownViewHolder extends CursorViewHolder implements View.OnClickListener {
        TextView summaryText, dateText, timeText, detailsText, validityText;
        TextViewWithImages attachmentView;
        LinearLayout signLayout, contentLayout, footerLayout;
        ImageView logoView;
        Button approveButton, rejectButton;
        ProgressBar progressBar;
        /**
         * Replaced with a new timer each time a countdown row is bound.
         */
        private CountDownTimer countDownTimer;
        /**
         * Maps transaction_id to the remaining milliseconds last written by this holder's timer; a
         * rebind of the same transaction resumes from that value instead of recomputing it.
         */
        private HashMap<String, Long> remainingTimes = new HashMap<>();

        CountdownViewHolder(View itemView) {
            super(itemView);

            summaryText = itemView.findViewById(R.id.summary);
            dateText = itemView.findViewById(R.id.date);
            timeText = itemView.findViewById(R.id.time);
            logoView = itemView.findViewById(R.id.logo);
            detailsText = itemView.findViewById(R.id.status);
            validityText = itemView.findViewById(R.id.validity);
            attachmentView = itemView.findViewById(R.id.attachment);
            contentLayout = itemView.findViewById(R.id.content_layout);
            footerLayout = itemView.findViewById(R.id.footer_layout);
            approveButton = itemView.findViewById(R.id.approve);
            // The approve button, the reject button and the sign layout all use this holder as
            // their listener; onClick passes on which view was tapped.
            approveButton.setOnClickListener(this);
            rejectButton = itemView.findViewById(R.id.reject);
            rejectButton.setOnClickListener(this);
            signLayout = itemView.findViewById(R.id.sign_layout);
            signLayout.setOnClickListener(this);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }

        @Override
        public void bindCursor(Cursor cursor) {
            // Binding is done in bindTransaction
        }

        public void bindTransaction(final Cursor cursor) {
            footerLayout.setVisibility(View.VISIBLE);
            final String transactionId = cursor.getString(cursor.getColumnIndex("transaction_id"));
            byte[] logoBytes = cursor.getBlob(cursor.getColumnIndex("enterprise_logo"));
            // The attempt type is checked before the logo blob, so ENCRPYTED_MESSAGE rows always
            // show the chat icon.
            if (cursor.getString(cursor.getColumnIndex("approval_attempt_type")).equals("ENCRPYTED_MESSAGE")) {
                logoView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_green_chat));
            } else if (null == logoBytes) {
                logoView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_no_logo));
            } else {
                logoView.setImageBitmap(ActivityUtils.bytesToBitmap(logoBytes));
            }

            long validtill = cursor.getLong(cursor.getColumnIndex("validity"));
            String remainingTime = activity.getString(R.string.active_valid_till, ActivityUtils.formatDateMonthName(validtill), ActivityUtils.formatTimeAmPm(validtill));
            validityText.setText(remainingTime);

            long createdOn = cursor.getLong(cursor.getColumnIndex("created_on"));
            dateText.setText(ActivityUtils.formatTimeAmPm(cursor.getLong(cursor.getColumnIndex("created_on"))));
            timeText.setText(ActivityUtils.formatDateMonthName(cursor.getLong(cursor.getColumnIndex("created_on"))));
            detailsText.setText(cursor.getString(cursor.getColumnIndex("transaction_details")));
            summaryText.setText(cursor.getString(cursor.getColumnIndex("transaction_summary")));

            switch (cursor.getString(cursor.getColumnIndex("approval_attempt_type"))) {
                case "ENCRPYTED_MESSAGE":
                    // Encrypted messages show no validity and are otherwise bound like information
                    validityText.setText("");
                case "INFORMATION":
                    contentLayout.setVisibility(View.VISIBLE);
                    Log.e(TAG, "bindCursor: Binding for " + cursor.getPosition());
                    // Example: a row created at t and valid until t+120000 ms, bound at t+30000,
                    // gives totalTimeOut 120000 and totalRemainingTime 90000, so the bar's max is
                    // 120 seconds and it starts at 90. An already expired row gives a negative
                    // remaining time.
                    long totalRemainingTime = validtill - Calendar.getInstance().getTimeInMillis();
                    long totalTimeOut = validtill - createdOn;
                    Log.e(TAG, "bindCursor: TransactionId = " + transactionId);
                    progressBar.setVisibility(View.VISIBLE);
                    // Only the first bind of a transaction stores the freshly computed time; later
                    // binds start the timer from the value the last tick wrote, while the initial
                    // progress still uses the fresh value.
                    if (!remainingTimes.containsKey(transactionId))
                        remainingTimes.put(transactionId, totalRemainingTime);
                    long millisUntilFinished = remainingTimes.get(transactionId);
                    // Max and progress are both in whole seconds, so the bar shrinks by one step
                    // per one-second tick.
                    progressBar.setMax((int) TimeUnit.MILLISECONDS.toSeconds(totalTimeOut));
                    progressBar.setProgress((int) TimeUnit.MILLISECONDS.toSeconds(totalRemainingTime));
                    startCountDownTimer(transactionId, millisUntilFinished);
                    detailsText.setTextSize(18);
                    detailsText.setTypeface(null, Typeface.BOLD);
                    detailsText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    // Countdown rows offer reject only, with no approve button, sign layout or
                    // attachment.
                    approveButton.setVisibility(View.GONE);
                    rejectButton.setVisibility(View.VISIBLE);
                    signLayout.setVisibility(View.GONE);
                    attachmentView.setVisibility(View.GONE);
                    break;
                // SIGN rows show the attachment and the approve button with no progress bar; the
                // reject button and sign layout keep whatever visibility they already had.
                case "SIGN":
                    attachmentView.setVisibility(View.VISIBLE);
                    approveButton.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.VISIBLE);
                    detailsText.setTypeface(null, Typeface.NORMAL);
                    detailsText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    progressBar.setVisibility(View.GONE);
                    break;
                // Any other type offers approve only, with no progress bar and no attachment.
                default:
                    detailsText.setTypeface(null, Typeface.NORMAL);
                    detailsText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    rejectButton.setVisibility(View.GONE);
                    approveButton.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    attachmentView.setVisibility(View.GONE);
                    break;
            }
        }

        public void startCountDownTimer(final String transactionId, final long millisUntilFinished) {
            Log.e(TAG, "bindCursor: Binding for Time = " + millisUntilFinished);
            Log.e(TAG, "startCountDownTimer: HashMap = " + boundHolder.remainingTimes.toString());
            // A starting time of zero or less makes CountDownTimer.start call onFinish at once, so
            // expired rows show as expired right after binding.
            countDownTimer = new CountDownTimer(millisUntilFinished, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The cast applies before the division, so 89500 ms becomes 89 seconds of
                    // progress; each tick also saves the remaining time so that a rebind resumes
                    // from it.
                    progressBar.setProgress((int) millisUntilFinished / 1000);
                    remainingTimes.put(transactionId, millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    // When time runs out, reject is disabled and relabelled, and the progress bar
                    // is hidden.
                    rejectButton.setEnabled(false);
                    rejectButton.setText("EXPIRED");
                    rejectButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.expired_background));
                    progressBar.setVisibility(View.GONE);
                }
            }.start();
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed; the listener receives it unchanged along with the tapped view.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
