package app.approvals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.models.Application;

import java.util.List;

/**
 * Adapter showing a list of applications by their names.
 */

public final class ApplicationAdapter extends RecyclerView.Adapter {

    /**
     * Object used to store the applications
     * which will later be made rows in the list.
     */
    private List applications;


    /**
     * ApplicationViewHolder class looks up the views of a row:
     * the TextView for the name of the application and the
     * ImageView for its icon.
     */
    public class ApplicationViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder, then reused when the holder is rebound.
         */
        TextView nameView;
        ImageView iconView;

        ApplicationViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.approvals_app_name);
            iconView = itemView.findViewById(R.id.profile_pic);
        }
    }

    /**
     * Inflates the approval_list_row layout into the given view group.
     *
     * @param view     reference to the ViewGroup object
     * @param viewType reference to the ViewType object
     * @return returns the ApplicationViewHolder for the row view
     */
    @Override
    public ApplicationViewHolder onCreateViewHolder(ViewGroup view, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        View v = LayoutInflater.from(view.getContext()).inflate(R.layout.approval_list_row, view, false);
        return new ApplicationViewHolder(v);
    }

    /**
     * Method responsible for setting the data stored in the adapter to the views defined
     * in the layout file. Here, the data is set depending on the position in the list.
     *
     * @param h    RecyclerView object
     * @param pos position in the list
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
        // The cast holds because every holder comes from onCreateViewHolder.
        ApplicationViewHolder holder = (ApplicationViewHolder) h;
        bindApplication(holder, pos);
    }

    /**
     * Returns the size of the applications list.
     *
     * @return Count of applications, 0 if none are set
     */
    @Override
    public int getItemCount() {
        // A null list gives no rows.
        if (applications != null) {
            return applications.size();
        }
        return 0;
    }

    /**
     * Method used to set the Applications in the list.
     * @param applications List
     */
    public void setApplications(List applications) {
        // The caller's list is kept as is, and observers are not notified, so the change shows
        // only after the caller calls a notify method.
        this.applications = applications;
    }

    /**
     * Shows the name of the application at the given position.
     *
     * @param holder   A custom holder for the list.
     * @param position position in the list
     */

    public void bindApplication(ApplicationViewHolder holder, int position) {
        // Every element must be an Application, or this cast throws.
        Application app = (Application) applications.get(position);
        holder.nameView.setText(app.getApplicationName());
    }


}
