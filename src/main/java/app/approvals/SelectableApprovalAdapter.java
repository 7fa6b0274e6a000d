/*
 * Lists pending approvals from a cursor and lets the user tick rows. A parallel list of
 * SelectableItem entries holds one selected flag per cursor row, each keyed by that row's
 * resource_id. bindCursor fills this list or brings it in line with the cursor, swapCursor empties
 * it, and row clicks toggle entries while selectable is true. After each bind and each toggle, the
 * number of selected entries goes to the SelectionListener. The mode given at construction decides
 * whether new entries start out selected.
 */
package app.approvals;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.custom.TextViewWithImages;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.CursorRecyclerAdapter;
import in.fortytwo42.iam.utils.CursorViewHolder;

import java.util.ArrayList;
import java.util.List;

public final class SelectableApprovalAdapter extends CursorRecyclerAdapter {
    private Context context;
    private SelectionListener listener;
    /**
     * Index i holds the selection for cursor row i; getItems hands out this same list, so callers
     * see later changes.
     */
    private List<SelectableItem> items = new ArrayList<>();
    /**
     * While false, row clicks leave the selection and the listener untouched.
     */
    private boolean selectable = true;
    /**
     * Only the value 5 changes behaviour: new entries then start out selected.
     */
    private int mode;
    /**
     * Recounted from zero on every bind over all entries, not only the bound row's entry.
     */
    private int selectedCount = 0;

    public SelectableApprovalAdapter(Context context, SelectionListener listener, int mode) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.mode = mode;
        initCursorAdapter(null, 0, R.layout.approval_list_item_pending, false);
    }

    /** A new cursor may hold other rows in other positions: the selection starts afresh with it. */
    @Override
    public void swapCursor(Cursor cursor) {
        items.clear();
        super.swapCursor(cursor);
    }

    public List<SelectableItem> getItems() {
        return items;
    }

    public void bindItem(SelectableViewHolder selectableViewHolder, int position) {
        // A closed cursor leaves the row unbound; otherwise the shared cursor is moved to this row
        // before the holder goes to setViewBinder and bindView.
        if (!cursorAdapter.getCursor().isClosed()) {
            cursorAdapter.getCursor().moveToPosition(position);
            setViewBinder(selectableViewHolder);
            cursorAdapter.bindView(null, context, cursorAdapter.getCursor());
        }
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = cursorAdapter.newView(context, cursorAdapter.getCursor(), parent);
        return new SelectableViewHolder(view);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns SelectableViewHolder.
        bindItem((SelectableViewHolder) holder, position);
    }

    public interface SelectionListener {
        void onSelectionChanged(int selectedCount);
    }

    public class SelectableViewHolder extends CursorViewHolder implements View.OnClickListener {
        TextView summaryText, dateText, timeText, statusText, validityText;
        TextViewWithImages attachmentView;
        LinearLayout footerLayout;
        ImageView logoView, checkIcon;

        SelectableViewHolder(View itemView) {
            super(itemView);

            summaryText = itemView.findViewById(R.id.summary);
            dateText = itemView.findViewById(R.id.date);
            timeText = itemView.findViewById(R.id.time);
            logoView = itemView.findViewById(R.id.logo);
            checkIcon = itemView.findViewById(R.id.action_check);
            statusText = itemView.findViewById(R.id.status);
            footerLayout = itemView.findViewById(R.id.content_layout);
            validityText = itemView.findViewById(R.id.validity);
            attachmentView = itemView.findViewById(R.id.attachment);

            // These rows use the pending-item layout with the check mark shown and content_layout
            // hidden.
            checkIcon.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void bindCursor(Cursor cursor) {
            selectedCount = 0;
            byte[] logoBytes = cursor.getBlob(cursor.getColumnIndex("enterprise_logo"));
            if (null == logoBytes) {
                logoView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_no_logo));
            } else {
                logoView.setImageBitmap(ActivityUtils.bytesToBitmap(logoBytes));
            }
            long validtill = cursor.getLong(cursor.getColumnIndex("validity"));
            String remainingTime = context.getString(R.string.active_valid_till, ActivityUtils.formatDateMonthName(validtill), ActivityUtils.formatTimeAmPm(validtill));
            validityText.setText(remainingTime);
            dateText.setText(ActivityUtils.formatTimeAmPm(cursor.getLong(cursor.getColumnIndex("created_on"))));
            timeText.setText(ActivityUtils.formatDateMonthName(cursor.getLong(cursor.getColumnIndex("created_on"))));
            statusText.setText(cursor.getString(cursor.getColumnIndex("transaction_details")));
            summaryText.setText(cursor.getString(cursor.getColumnIndex("transaction_summary")));

            // In mode 5 every newly added item starts out selected. Each entry takes the id of its
            // own row, and the cursor goes back to the bound row afterwards.
            int position = cursor.getPosition();
            // An empty list (first bind, or after swapCursor) is filled with one entry per row in
            // a single pass, so a bind of any row finds its entry; for example, three rows in mode
            // 5 give three selected entries. When the list size already equals the row count, the
            // entries are kept without comparing ids.
            if (items.size() == 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    if (mode == 5) {
                        items.add(i, new SelectableItem(cursor.getString(cursorAdapter.getCursor().getColumnIndex("resource_id")), true));
                    } else {
                        items.add(i, new SelectableItem(cursor.getString(cursorAdapter.getCursor().getColumnIndex("resource_id")), false));
                    }
                }
            } else {
                // When the row count changes, every row is matched with the entry at its index:
                // while there are more entries than rows, a mismatched entry is a row the cursor
                // no longer holds and is dropped; otherwise the row gets a new entry there.
                // Entries past the last row are dropped.
                if (items.size() != cursor.getCount()) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        String id = cursor.getString(cursor.getColumnIndex("resource_id"));
                        // Example: entries A,B,C,D and rows A,C,D; at i=1, entry B differs from C
                        // while 4 > 3, so B is removed, and C and D then match. With entries A,B
                        // and rows A,X,B there is no removal, because 2 > 3 fails, so X is
                        // inserted before B, giving A,X,B.
                        while (items.size() > cursor.getCount() && i < items.size() && !items.get(i).transactionId.equals(id)) {
                            items.remove(i);
                        }
                        if (i >= items.size() || !items.get(i).transactionId.equals(id)) {
                            if (mode == 5) {
                                items.add(i, new SelectableItem(id, true));
                            } else {
                                items.add(i, new SelectableItem(id, false));
                            }
                        }
                    }
                    // Drops any entries left past the last row, for example when rows were only
                    // removed from the end.
                    items.subList(cursor.getCount(), items.size()).clear();
                }
            }
            // The loops above moved the cursor, so it is put back on the bound row before the
            // columns below are read.
            cursor.moveToPosition(position);
            // The adapter position indexes items, which relies on it matching the cursor row being
            // bound.
            checkIcon.setSelected(items.get(getAdapterPosition()).isSelected());
            for (SelectableItem item : items) {
                if (item.isSelected()) selectedCount++;
            }

            switch (cursor.getString(cursor.getColumnIndex("approval_attempt_type"))) {
                case "SIGN":
                    attachmentView.setVisibility(View.VISIBLE);
                    break;
                default:
                    attachmentView.setVisibility(View.GONE);
                    break;
            }
            // Fires once per bound row, each time with the total over all entries.
            listener.onSelectionChanged(selectedCount);
        }

        @Override
        public void onClick(View v) {
            if (selectable) {
                getAdapterPosition();
                // Toggles this row's entry; notifyDataSetChanged makes visible rows rebind later,
                // and those binds report the count again.
                items.get(getAdapterPosition()).toggle();
                notifyDataSetChanged();
                int count = 0;
                // Loops to the cursor's row count, so items must hold at least that many entries.
                for (int i = 0; i < cursorAdapter.getCursor().getCount(); i++) {
                    if (mode == 5) {
                        if (items.get(i).isSelected()) {
                            count++;
                        }
                    } else {
                        if (items.get(i).isSelected()) {
                            count++;
                        }
                    }
                }
                listener.onSelectionChanged(count);
            }
        }
    }

    /**
     * One row's selection state: the resource_id of its cursor row and whether it is ticked.
     */
    public class SelectableItem {
        String transactionId;
        boolean selected;

        public SelectableItem(String transactionId, boolean selected) {
            this.transactionId = transactionId;
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        public void toggle() {
            selected = !selected;
        }
    }
}
