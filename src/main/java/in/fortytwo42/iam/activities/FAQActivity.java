/*
 * Shows the FAQ list grouped by type, with a spinner to choose the type. initScreen sets up the
 * views and calls fetchFaqs, which checks the network, shows loading and requests the FAQ models.
 * On success the models replace faqModels, and populateSpinner fills the spinner with each model's
 * type. Picking a position shows that model's questions and answers in the RecyclerView. Offline
 * state and failures show dialogs whose action runs fetchFaqs again.
 */
package in.fortytwo42.iam.activities;

import callbacks.DialogCallback;

import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.FaqAdapter;
import api.ApiClient;
import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.models.FAQModel;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FAQActivity extends BaseActivity {

     private static final String TAG = FAQActivity.class.getSimpleName();
     private ArrayAdapter adapter;
     private Spinner spinner;
     private RecyclerView recyclerView;
     private RelativeLayout loadingLayout;
     private ImageView loadingImage;
     /**
      * faqModels and faqTypes are filled in the same order, so a spinner position also indexes the
      * matching model.
      */
     private List faqModels = new ArrayList<>();
     /**
      * initScreen replaces this adapter with a new one, which it sets on the RecyclerView;
      * selection updates whichever adapter the field holds.
      */
     private FaqAdapter faqAdapter = new FaqAdapter();
     private List faqTypes = new ArrayList<>();



                @Override
                String getScreenClass() {
                    return getClass().getSimpleName();
                }

                       @Override
                       String getScreenName() { return getClass().getSimpleName(); }

                @Override
                public void initScreen() {
                    setContentView(2131427361);
                    BaseApplication.setInitialized(false);
                    loadingLayout = findViewById(R.id.parent);
                    loadingImage = findViewById(R.id.loading);
                    spinner = findViewById(R.id.spinner);
                    recyclerView = findViewById(R.id.recyclerview);
                    Toolbar toolbar = findViewById(R.id.toolbar);
                    setSupportActionBar(toolbar);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    faqAdapter = new FaqAdapter();
                    recyclerView.setAdapter(faqAdapter);
                    fetchFaqs();
                }

     /**
      * Appends each model's type to faqTypes and returns that same list object. Types are added
      * once per model with no merging, so two models of the same type give two spinner entries.
      */
     private List collectFaqTypes() {
         for (FAQModel faqModel : (List<FAQModel>) faqModels) {
             faqTypes.add((faqModel.getType()));
         }
         return faqTypes;
     }

     private void fetchFaqs() {
         if (!ActivityUtils.isNetworkConnected(this)) {
             // When offline nothing is requested. The dialog's action calls fetchFaqs, which
             // checks the network again.
             DialogUtils.showErrorDialog(this, getString(2131820655), getString(2131820713),
                     3, new DialogCallback() {
                         @Override
                         public void onAction() {
                             fetchFaqs();
                         }
                     });
         } else {
             showLoading();
             ApiClient.getService().getFaqs().enqueue(new Callback() {
                 @Override
                 public void onFailure(Call call, final Throwable t) {
                     // Loading is hidden first on both outcomes, before anything is logged or any
                     // dialog appears.
                     hideLoading();
                     ActivityUtils.writeLog(FAQActivity.this,
                             TAG + getString(2131820966, t.getMessage(), call.request().toString()));
                     DialogUtils.handleError(FAQActivity.this, t, new DialogCallback() {
                         @Override
                         public void onAction() {
                             fetchFaqs();
                         }
                     });
                 }

                 @Override
                 public void onResponse(Call call, Response response) {
                     hideLoading();
                     // A null body counts as an error even with a successful status. Success
                     // clears faqModels before adding, so a retried fetch replaces the list
                     // instead of extending it.
                     if (response.body() != null && response.isSuccessful()) {
                         faqModels.clear();
                         faqModels.addAll((Collection) response.body());
                         populateSpinner();
                     } else {
                         ActivityUtils.writeLog(FAQActivity.this, TAG + getString(2131820967, call.request().toString(),
                                 String.valueOf(response.errorBody())));
                         DialogUtils.showHttpErrorDialog(FAQActivity.this, response.code());
                     }
                 }
             });
         }
     }

     private void hideLoading() {
         ActivityUtils.hideLoadingAnimation(loadingLayout, loadingImage);
         ActivityUtils.enableInteraction(this);
     }

     private void populateSpinner() {
         faqTypes = collectFaqTypes();
         // The adapter wraps faqTypes directly, so the spinner lists the types in the order the
         // models arrived.
         adapter = new ArrayAdapter<>(this,
                 2131427539, faqTypes);
         spinner.setAdapter(adapter);
         spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
             @Override
             public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                 // Using pos to index faqModels works because faqTypes was built from faqModels in
                 // the same order. That model's questions and answers go to the adapter, which is
                 // then redrawn.
                 faqAdapter.setQuestionAnswers(((FAQModel) faqModels.get(pos)).getQuestionAnswers());
                 faqAdapter.notifyDataSetChanged();
             }

             @Override
             public void onNothingSelected(AdapterView<?> parent) {

             }
         });
     }

     /**
      * Unlike hideLoading this is public. It applies ActivityUtils' secure window setting, then
      * starts the animation on the views found in initScreen.
      */
     public void showLoading() {
         ActivityUtils.setSecureWindow(this);
         ActivityUtils.showLoadingAnimation(loadingLayout, loadingImage);
     }

     @Override
     public void onBackPressed() {
         // Back always finishes with RESULT_OK, and the toolbar's home button takes the same path.
         setResult(RESULT_OK);
         finish();
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         int id = item.getItemId();
         switch (id) {
             case android.R.id.home:
                 onBackPressed();
                 return true;
             default:
                 return super.onOptionsItemSelected(item);
         }
     }
 }
