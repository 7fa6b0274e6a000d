/*
 * Wraps an androidx CursorAdapter inside a RecyclerView adapter. The item count comes from the
 * wrapped adapter, and swapCursor replaces its cursor and refreshes the list. cursorAdapter starts
 * null, so a subclass must call initCursorAdapter before getItemCount or swapCursor runs. It must
 * also call setViewBinder before any row is bound.
 */
package in.fortytwo42.iam.utils;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter {

    protected final Context context;

    private CursorViewHolder viewBinder;

    protected CursorAdapter cursorAdapter;

    protected CursorRecyclerAdapter(Context context) {
        this.context = context;
    }

    public void swapCursor(Cursor cursor) {
        cursorAdapter.swapCursor(cursor);
        // After a swap every row is marked changed, because the new cursor carries no per-row
        // change information.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursorAdapter.getCount();
    }

    protected void setViewBinder(CursorViewHolder viewBinder) {
        this.viewBinder = viewBinder;
    }

    /**
     * newView inflates layoutId into the parent using the given attachToRoot flag. bindView
     * ignores the view and context and passes the cursor, already moved to the row by
     * CursorAdapter, to the view binder.
     */
    protected void initCursorAdapter(Cursor cursor, int flags, final int layoutId, final boolean attachToRoot) {
        cursorAdapter = new CursorAdapter(context, cursor, flags) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(layoutId, parent, attachToRoot);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                viewBinder.bindCursor(cursor);
            }
        };
    }
}
