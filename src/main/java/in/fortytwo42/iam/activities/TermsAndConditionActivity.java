/*
 * Shows the terms and conditions as a list: loadTerms fetches them with getTnc and refills the
 * items list that TermsAdapter displays. When there is no network, or the request fails, a dialog
 * offers a retry that calls loadTerms again. Leaving through back or through the toolbar home
 * button sets RESULT_OK.
 */
package in.fortytwo42.iam.activities;

import callbacks.DialogCallback;

import api.ApiClient;

import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.approvals.TermsAdapter;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TermsAndConditionActivity extends BaseActivity {

    private static final String TAG = TermsAndConditionActivity.class.getSimpleName();

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * The adapter is built on this list. Responses clear and refill this same instance rather than
     * replacing it, so the adapter shows the new rows after notifyDataSetChanged.
     */
    private List items = new ArrayList<>();
    private TermsAdapter adapter;
    private RelativeLayout loadingLayout;
    private ImageView loadingIcon;

    @Override
    public void initScreen() {
        setContentView(R.layout.activity_terms_and_conditions);
        loadingLayout = findViewById(R.id.loadingContainer);
        loadingIcon = findViewById(R.id.loadingIcon);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // loadTerms starts before the adapter exists. Retrofit delivers its callback later on the
        // main thread, and by then the adapter has been set below.
        loadTerms();
        adapter = new TermsAdapter(items);
        recyclerView.setAdapter(adapter);
    }

    @Override
    String getScreenClass() {
        return getClass().getSimpleName();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives RESULT_OK.
        setResult(RESULT_OK);
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    String getScreenName() {
        return TermsAndConditionActivity.this.getClass().getSimpleName();
    }

    void loadTerms() {
        // When offline, no request is sent; the dialog's action calls loadTerms again, which
        // checks the network once more.
        if (!ActivityUtils.isNetworkConnected(this)) {
            DialogUtils.showErrorDialog(this, getString(R.string.title_no_network), getString(R.string.text_check_network), 3, new DialogCallback() {
                @Override
                public void onAction() {
                    loadTerms();
                }
            });
        } else {
            showLoading();
            ApiClient.getService().getTnc().enqueue(new Callback() {
                @Override
                public void onFailure(Call call, Throwable t) {
                    hideLoading();
                    ActivityUtils.writeLog(TermsAndConditionActivity.this, TAG + getString(R.string.logs_failure, t.getMessage(), call.request().toString()));
                    DialogUtils.handleError(TermsAndConditionActivity.this, t, new DialogCallback() {
                        @Override
                        public void onAction() {
                            loadTerms();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The overlay is removed first, so it goes away on both success and error.
                    hideLoading();
                    // A successful response with a null body also takes the error branch.
                    if (response.body() != null && response.isSuccessful()) {
                        Log.i(TAG, "onResponse: response = " + ((List) response.body()).toString());
                        items.clear();
                        items.addAll((Collection) response.body());
                        adapter.notifyDataSetChanged();
                    } else {
                        ActivityUtils.writeLog(TermsAndConditionActivity.this, TAG + getString(R.string.logs_error_response, call.request().toString(), String.valueOf(response.errorBody())));
                        DialogUtils.showHttpErrorDialog(TermsAndConditionActivity.this, response.code());
                    }
                }
            });
        }
    }

    /**
     * Removes the loading overlay and re-enables interaction with the window.
     */
    private void hideLoading() {
        ActivityUtils.hideLoadingAnimation(loadingLayout, loadingIcon);
        ActivityUtils.enableInteraction(this);
    }

    public void showLoading() {
        // Sets the secure window flag and shows the loading overlay.
        ActivityUtils.setSecureWindow(this);
        ActivityUtils.showLoadingAnimation(loadingLayout, loadingIcon);
    }
}
