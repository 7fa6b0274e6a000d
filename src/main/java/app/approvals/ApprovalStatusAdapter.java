/*
 * Shows finished approvals from a database cursor in rows built from approval_list_item_status.
 * Rows are created through the wrapped cursorAdapter's newView. onBindViewHolder moves the shared
 * cursor to the row and hands the holder to setViewBinder before bindView runs.
 * StatusViewHolder.bindCursor reads the row's columns to set the status label with its colour and
 * icon, the modification time, the summary, the details and the logo. A tap on a row goes to the
 * ItemClickListener together with the row's adapter position.
 */
package app.approvals;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.CursorRecyclerAdapter;
import in.fortytwo42.iam.utils.CursorViewHolder;

public final class ApprovalStatusAdapter extends CursorRecyclerAdapter {
    private Context context;
    private ItemClickListener listener;

    public ApprovalStatusAdapter(Context context, ItemClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        initCursorAdapter(null, 0, R.layout.approval_list_item_status, false);
    }

    public void bindItem(StatusViewHolder holder, int position) {
        // A closed cursor leaves the holder's views untouched, so a reused row keeps showing what
        // it was last bound to.
        if (!cursorAdapter.getCursor().isClosed()) {
            // All rows share one cursor, so it must be moved to this row first; the holder is then
            // passed to setViewBinder before bindView runs on that positioned cursor.
            cursorAdapter.getCursor().moveToPosition(position);
            setViewBinder(holder);
            cursorAdapter.bindView(null, context, cursorAdapter.getCursor());
        }
    }

    @Override
    public StatusViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = cursorAdapter.newView(context, cursorAdapter.getCursor(), parent);
        return new StatusViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns StatusViewHolder.
        bindItem((StatusViewHolder) holder, position);
    }

    /**
     * Receives the tapped row view and its adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public class StatusViewHolder extends CursorViewHolder implements View.OnClickListener {

        TextView summaryText, dateText, timeText, statusText, detailsText;
        ImageView logoView, statusIcon, attachmentIcon;

        StatusViewHolder(View itemView) {
            super(itemView);

            summaryText = itemView.findViewById(R.id.summary);
            dateText = itemView.findViewById(R.id.date);
            timeText = itemView.findViewById(R.id.time);
            statusText = itemView.findViewById(R.id.approval_status);
            statusIcon = itemView.findViewById(R.id.status_Icon);
            logoView = itemView.findViewById(R.id.logo);
            attachmentIcon = itemView.findViewById(R.id.attachment_icon);
            detailsText = itemView.findViewById(R.id.status);


            itemView.setOnClickListener(this);
        }

        @Override
        public void bindCursor(Cursor cursor) {
            // Both approval_status and approval_attempt_type must be non-null, since a switch on a
            // null String throws NullPointerException. A status other than the four handled values
            // keeps the raw text and whatever colour and icon the reused row last had.
            String status = cursor.getString(cursor.getColumnIndex("approval_status"));
            statusText.setText(status);

            String attemptType = cursor.getString(cursor.getColumnIndex("approval_attempt_type"));
            // For SIGN attempts the text label is hidden and only a purple-background icon is
            // shown; for other types the label stays visible in green or red beside the plain
            // icon. Example: APPROVED with type SIGN hides statusText and shows
            // tick_with_bg_purple.
            switch (status) {
                case "APPROVED":
                    switch (attemptType) {
                        case "SIGN":
                            statusText.setVisibility(View.GONE);
                            statusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tick_with_bg_purple));
                            break;
                        default:
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setTextColor(ContextCompat.getColor(context, R.color.lightGreen));
                            statusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tick));
                            break;
                    }
                    break;
                case "REJECTED":
                    switch (attemptType) {
                        case "SIGN":
                            statusText.setVisibility(View.GONE);
                            statusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.cross_with_purple_bg));
                            break;
                        default:
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setTextColor(ContextCompat.getColor(context, R.color.red));
                            statusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_reject));
                            break;
                    }
                    break;
                // Both timeout values look the same whatever the attempt type: the raw status is
                // replaced by the upper-cased expired string, shown in yellow with the timeout
                // icon.
                case "TIMEOUT":
                case "FORCED_TIMEOUT":
                    statusText.setText(context.getString(R.string.expired).toUpperCase());
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setTextColor(ContextCompat.getColor(context, R.color.yellow_lite));
                    statusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_timeout));
                    break;
            }
            // Both views read dateTimeModified: dateText gets the time with AM/PM and timeText the
            // date with the month name.
            dateText.setText(ActivityUtils.formatTimeAmPm(cursor.getLong(cursor.getColumnIndex("dateTimeModified"))));
            timeText.setText(ActivityUtils.formatDateMonthName(cursor.getLong(cursor.getColumnIndex("dateTimeModified"))));
            summaryText.setText(cursor.getString(cursor.getColumnIndex("transaction_summary")));
            detailsText.setText(cursor.getString(cursor.getColumnIndex("transaction_details")));
            byte[] logoBytes = cursor.getBlob(cursor.getColumnIndex("enterprise_logo"));
            // ENCRPYTED_MESSAGE rows always show the green chat icon and ignore the stored logo;
            // other types use the logo blob, or ic_no_logo when the column is null.
            switch (attemptType) {
                case "ENCRPYTED_MESSAGE": {
                    logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_green_chat));
                }
                break;
                default: {
                    if (null == logoBytes) {
                        logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_no_logo));
                    } else {
                        logoView.setImageBitmap(ActivityUtils.bytesToBitmap(logoBytes));
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed; the listener receives that value unchanged.
            listener.onItemClick(v, getAdapterPosition());
        }
    }
}
