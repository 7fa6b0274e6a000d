/*
 * Builds a question-and-answer form with one row per WeData item from setItems. Each row has a
 * disabled label showing the item's key and an input whose trimmed text is written back into that
 * item's value. The caller therefore reads the answers from the same list through getItems. Rows
 * are built in onActivityCreated, which then tells the ViewReadyListener from setCallback that the
 * screen is ready, so the items and the callback must both be set before then. showHints marks
 * every row with an error hint, and editing a row clears its hint.
 */
package in.fortytwo42.iam.fragments;

import callbacks.AuthResultListener;
import callbacks.ViewReadyListener;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.challenge.DataFormHandler;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.webentities.WeData;

import java.util.List;

public final class AuthenticateQaFragment extends BaseFragment implements AuthResultListener {

    private Button submitButton;
    private List<WeData> items;
    private View rootView;
    private ViewReadyListener callback;
    private LinearLayout questionLayout;

    // Submit is enabled only while every answer is filled in.
    private void onFieldChanged() {
        // With an empty list the loop never runs, isEmpty stays false and submit is enabled.
        boolean isEmpty = false;
        for (WeData item : this.items) {
            if (item.getValue() == null || item.getValue().isEmpty()) {
                isEmpty = true;
                break;
            }
        }
        this.submitButton.setEnabled(!isEmpty);
    }

    private void populateFields() {
        // Keeps the inputs in row order so setupImeNavigation can move focus through them in that
        // order.
        EditText[] fields = new EditText[this.items.size()];
        for (int i = 0; i < this.items.size(); i++) {
            WeData item = this.items.get(i);
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching and added at the end of each pass, so child index i of
            // questionLayout matches item index i, which showHints relies on.
            View row = inflater.inflate(R.layout.item_period, this.questionLayout, false);
            EditText labelView = row.findViewById(R.id.tv_period);
            TextView hint = row.findViewById(R.id.tv_hint);
            // The label is an EditText made to look like plain text by removing its background and
            // disabling it.
            labelView.setBackground(null);
            EditText field = row.findViewById(R.id.ed_value);
            ToggleButton visibility = row.findViewById(R.id.tg_visibility);
            visibility.setVisibility(View.GONE);
            labelView.setText(item.getKey());
            labelView.setEnabled(false);
            // Set before the watcher is attached, so this does not fire it; the item keeps any
            // earlier value until the user first types.
            field.setText("");
            fields[i] = field;

            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit first clears any error state that showHints put on this row.
                    ActivityUtils.resetEditTextState(getActivity(), field, hint);
                    // Stored trimmed, so an answer of only spaces counts as empty in
                    // onFieldChanged.
                    item.setValue(s.toString().trim());
                    onFieldChanged();
                }
            });
            this.questionLayout.addView(row);
        }
        // The fields array is complete only after every row exists.
        ActivityUtils.setupImeNavigation(this, fields);
    }

    private void initViews() {
        this.submitButton = this.rootView.findViewById(R.id.btn_submit);
        this.questionLayout = this.rootView.findViewById(R.id.qLayout);
        populateFields();
        // Called after the rows and submitButton exist, so the listener can now call
        // setOnSubmitListener; callback must already be set or this throws.
        this.callback.onViewReady();
        ActivityUtils.hideKeyboard(getActivity());
    }

    public List getItems() {
        return this.items;
    }

    public void setItems(List list) {
        this.items = list;
    }

    public void showHints() {
        for (int i = 0; i < this.items.size(); i++) {
            // Assumes questionLayout holds exactly the rows from populateFields, one per item and
            // in the same order.
            View row = this.questionLayout.getChildAt(i);
            EditText field = row.findViewById(R.id.ed_value);
            TextView hint = row.findViewById(R.id.tv_hint);
            ActivityUtils.setFieldError(getActivity(), field, hint, getString(R.string.fw_reason_qa));
            // Only the first row takes focus, so the user starts at the top.
            if (i == 0) {
                field.requestFocus();
            }
        }
    }

    public void setCallback(ViewReadyListener callback) {
        this.callback = callback;
    }

    /**
     * submitButton is assigned only in initViews, so this must be called after the views are built.
     */
    public void setOnSubmitListener(DataFormHandler l) {
        this.submitButton.setOnClickListener(l);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onCreateView has already run by now, so rootView is set when initViews looks up its
        // views.
        initViews();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onInputComplete() {
        // Only hides the keyboard; finishing input does not submit.
        ActivityUtils.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_qa, container, false);
        return this.rootView;
    }

    @Override
    String getScreenClass() {
        return "AuthenticateQaFragment";
    }

    @Override
    String getScreenName() {
        return "AuthenticateQaFragment";
    }
}
