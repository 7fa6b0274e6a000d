/*
 * Binds a list of ApprovalAttempt objects into rows built from approval_attempt_list_item.
 * setAttempts stores the list and getItemCount reports its size. onCreateViewHolder inflates a
 * row, and AttemptViewHolder looks up that row's views once. onBindViewHolder then fills those
 * views from the attempt at the given position: a logo, a validity line, the creation date and
 * time, the details and the summary.
 */
package app.approvals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.models.ApprovalAttempt;
import in.fortytwo42.iam.utils.ActivityUtils;

import java.util.List;

public final class ApprovalAttemptListAdapter extends RecyclerView.Adapter {

    /**
     * Stays null until setAttempts is called; getItemCount then reports zero, so onBindViewHolder
     * never reads a null list.
     */
    private List<ApprovalAttempt> attempts;
    private Context context;

    public ApprovalAttemptListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached to a RecyclerView before any
        // data arrives.
        if (null != attempts) return attempts.size();
        else return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates AttemptViewHolder, so this check always passes for rows
        // made by this adapter.
        if (holder instanceof AttemptViewHolder) {
            final AttemptViewHolder h = (AttemptViewHolder) holder;
            ApprovalAttempt approvalAttempt = attempts.get(position);
            String logoBase64 = approvalAttempt.getLogo();

            // A missing logo string falls back to the ic_no_logo drawable; otherwise the Base64
            // text is turned into a bitmap.
            if (null == logoBase64) {
                h.logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_no_logo));
            } else {
                h.logoView.setImageBitmap(ActivityUtils.base64ToBitmap(logoBase64));
            }

            long validtill = approvalAttempt.getValidtill();
            // Both format arguments come from the same validtill timestamp: first its date with
            // the month name, then its time with AM/PM.
            String remainingTime = context.getString(R.string.active_valid_till, ActivityUtils.formatDateMonthName(validtill), ActivityUtils.formatTimeAmPm(validtill));
            h.validityText.setText(remainingTime);

            h.dateText.setText(ActivityUtils.formatTimeAmPm(approvalAttempt.getDateTimeCreated()));
            h.timeText.setText(ActivityUtils.formatDateMonthName(approvalAttempt.getDateTimeCreated()));
            h.detailsText.setText(approvalAttempt.getTransactionDetails());
            h.summaryText.setText(approvalAttempt.getTransactionSummary());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.approval_attempt_list_item, parent, false);
        return new AttemptViewHolder(view);
    }

    /**
     * Keeps the caller's list by reference and does not notify the RecyclerView, so the caller
     * must trigger a refresh for visible rows to change.
     */
    public void setAttempts(List<ApprovalAttempt> attempts) {
        this.attempts = attempts;
    }

    private class AttemptViewHolder extends RecyclerView.ViewHolder {
        TextView summaryText, dateText, timeText, detailsText, validityText;
        LinearLayout footerLayout;
        ImageView logoView;

        AttemptViewHolder(View itemView) {
            super(itemView);

            summaryText = itemView.findViewById(R.id.summary);
            dateText = itemView.findViewById(R.id.date);
            timeText = itemView.findViewById(R.id.time);
            logoView = itemView.findViewById(R.id.logo);
            detailsText = itemView.findViewById(R.id.status);
            validityText = itemView.findViewById(R.id.validity);
            footerLayout = itemView.findViewById(R.id.footer_layout);
        }
    }
}
