/*
 * Builds the list with an empty adapter as soon as the view exists, then starts
 * ApplicationListTask. Its callback fills the adapter, switches between the list and the empty
 * text, and then re-enables interaction on the ViewSubscriptionsActivity host and hides its
 * loading indicator.
 */
package in.fortytwo42.iam.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.approvals.ApplicationAdapter;
import callbacks.ListCallback;
import iam.tasks.ApplicationListTask;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.ViewSubscriptionsActivity;
import in.fortytwo42.iam.utils.ActivityUtils;

import java.util.List;

/**
 * Lists the subscribed applications loaded by ApplicationListTask, or shows the empty text when there
 * are none.
 */
public final class ViewSubscribedApplicationsFragment extends BaseFragment {

    private TextView emptyView;
    private ApplicationAdapter adapter;
    private RecyclerView recyclerView;

    public ViewSubscribedApplicationsFragment() {
        // Required empty public constructor
    }

    @Override
    String getScreenClass() {
        return "ViewSubscribedApplicationsFragment";
    }

    @Override
    String getScreenName() {
        return "ViewSubscribedApplicationsFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_view_subscribed_application, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.emptyViewText);
        recyclerView = view.findViewById(R.id.applicationRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ApplicationAdapter();
        recyclerView.setAdapter(adapter);
        // A new task starts each time the view is created, so recreating the view reloads the
        // list.
        new ApplicationListTask(new ListCallback() {
            @Override
            public void onResult(List applications) {
                // A null result and an empty list are treated alike and both show the empty text.
                if (applications != null && applications.size() > 0) {
                    adapter.setApplications(applications);
                    // The whole list is redrawn, since the adapter's data is replaced wholesale.
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                // getActivity returns null if the fragment was detached before the result arrived,
                // in which case the host is left untouched.
                ViewSubscriptionsActivity activity = (ViewSubscriptionsActivity) getActivity();
                if (activity != null) {
                    ActivityUtils.enableInteraction(activity);
                    activity.hideLoadingIndicator();
                }
            }
        }).execute();
    }

}
