package in.fortytwo42.iam.utils;

import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An abstract class which is used to bind the cursor to the viewholder.
 */

public abstract class CursorViewHolder extends RecyclerView.ViewHolder {

    /**
     * Subclasses pass the item view here. Each cursor row is bound later through bindCursor.
     */
    protected CursorViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Abstract method that should be overridden to handle binding to the viewHolder
     */

    public abstract void bindCursor(Cursor cursor);
}
