package app.approvals;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import callbacks.AuthResultListener;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.webentities.WeQuestionAnswer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter showing a list of security questions together with their answers.
 * Each row lets the user pick a question from a list of options, or type
 * an own question after choosing "Others", and enter the answer.
 *
 * @see #setAnswers
 * @see #setOptions
 * @see #bindQuestion
 * @see #showOptionsDialog
 */

public final class QuestionAdapter extends RecyclerView.Adapter {

    /**
     * Calling activity. Used by {@link #showOptionsDialog} and the view holders
     * to reach the input method service.
     */
    private Activity activity;

    /**
     * Notified when a question or answer changes and when the IME navigation
     * reaches its end.
     *
     * @see QuestionListener
     */
    private QuestionListener listener;


    /**
     * All question and answer fields of the created rows.
     *
     * @see #getEditTexts(QuestionAdapter)
     */
    private List editTexts;

    /**
     * Maps the position of a row to the index of the option selected
     * in its options dialog.
     *
     * @see #getSelections(QuestionAdapter)
     * @see #showOptionsDialog
     */
    private HashMap selections = new HashMap();

    /**
     * Option lists keyed by "question" followed by the 1-based row position.
     *
     * @see #getOptions(QuestionAdapter)
     */
    private HashMap options = new HashMap();

    /**
     * The list of {@link WeQuestionAnswer} objects shown in the rows.
     *
     * @see #getAnswers
     * @see #setAnswers
     */
    private ArrayList answers;

    /**
     * ViewHolder for a question row. It looks up the question field, the answer
     * field and the toggle button, and attaches the listeners that keep the
     * {@link #answers} list up to date.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {
        /**
         * Edittext field that the user types the answer in.
         */
        private EditText answerField;
        /**
         * Edittext field where the question is shown.
         * Disabled unless the user chooses to type an own question.
         */
        private EditText questionField;

        /**
         * ToggleButton that opens the options dialog when checked and
         * saves the typed question when unchecked.
         */
        private ToggleButton toggleButton;

        /**
         * Each new holder appends its question and answer fields to editTexts, so setAnswers must
         * run before any row is created, because editTexts is null until then.
         */
        QuestionViewHolder(View itemView) {
            super(itemView);
            questionField = itemView.findViewById(R.id.question_field);
            answerField = itemView.findViewById(R.id.answer_field);
            toggleButton = itemView.findViewById(R.id.toggleButton);
            answerField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answerField.requestFocus();
                }
            });

            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The key is "question" plus getAdapterPosition() + 1, so getAdapterPosition() of 0 reads "question1";
                        // setOptions must hold a list under the key of every row.
                        List allOptions = (List) options.get("question" + (getAdapterPosition() + 1));
                        // one extra slot is left for the "Others" entry
                        final String[] names = (String[]) allOptions.toArray(new String[allOptions.size() + 1]);
                        showOptionsDialog(questionField, names, getAdapterPosition());
                    } else {
                        // Unchecking commits the typed question, locks the field again and moves
                        // focus and the keyboard to the answer.
                        final String question = questionField.getText().toString().trim();
                        ((WeQuestionAnswer) answers.get(getAdapterPosition())).setQuestion(question);
                        questionField.setEnabled(false);
                        answerField.requestFocus();
                        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                        // getSystemService may return null, in which case the keyboard is simply
                        // not shown.
                        if (imm != null)
                            imm.showSoftInput(answerField, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });

            questionField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The trimmed text is stored, and an empty question disables the toggle, so an
                    // empty own question cannot be confirmed.
                    final String question = s.toString().trim();

                    ((WeQuestionAnswer) answers.get(getAdapterPosition())).setQuestion(question);
                    if (question.isEmpty()) {
                        toggleButton.setEnabled(false);
                    } else {
                        toggleButton.setEnabled(true);
                    }
                    listener.onChanged();
                }
            });

            // If focus reaches a locked question field, it is passed on to the answer field of the
            // same row.
            questionField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (!questionField.isEnabled()) answerField.requestFocus();
                    }
                }
            });

            answerField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only the trimmed answer is stored in the WeQuestionAnswer.
                    final String answer = s.toString().trim();
                    ((WeQuestionAnswer) answers.get(getAdapterPosition())).setAnswer(answer);
                    listener.onChanged();
                }
            });

            // The order is question then answer, row by row in creation order; the IME navigation
            // chain follows this order.
            editTexts.add(questionField);
            editTexts.add(answerField);
        }
    }

    /**
     * QuestionAdapter constructor
     *
     * @param act the calling activity
     * @param ql  custom listener interface object for {@link QuestionListener}
     */
    public QuestionAdapter(Activity act, QuestionListener ql) {
        activity = act;
        listener = ql;
    }

    /**
     * Shows a single choice dialog with the options for a question. The last
     * entry is replaced by "Others", which enables the field for typing an own
     * question. The selected index per row is kept in {@link #selections}.
     *
     * @param questionField field in which the question is to be shown
     * @param items   array used for storing the list of options
     * @param pos     position of the row, used as key for the selection state
     */
    void showOptionsDialog(EditText questionField, final String[] items, final int pos) {

        // toArray leaves the extra slot null, so it must be filled before the trim loop, or trim()
        // on that slot would throw.
        items[items.length - 1] = "Others";
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        // The stored selection is unboxed to int, so every pos needs an entry; setAnswers puts 0
        // for each row.
        builder.setSingleChoiceItems(items, (Integer) selections.get(pos),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The choice is stored before branching, so the dialog reopens with the
                        // last choice checked, including "Others".
                        selections.put(pos, which);
                        // "Others" enables the field with the cursor at its end, and
                        // setFreezesText keeps the typed text when view state is saved and
                        // restored.
                        if (which == items.length - 1) {
                            questionField.setFreezesText(true);
                            questionField.setEnabled(true);
                            questionField.setSelection(questionField.getText().length());
                            questionField.requestFocus();
                            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null)
                                imm.showSoftInput(questionField, InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            // Setting the text fires the question watcher, which stores the option
                            // in the answers list and notifies the listener.
                            questionField.setText(items[which]);
                        }
                    }
                });

        final androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * This method is used for binding the questions with the
     * QuestionViewHolder class in order to display a list of questions
     * for the user to answer. The data is bound according to the position
     * from the questions set via the
     * {@link QuestionAdapter#setAnswers} method.
     *
     * @param holder   The holder class
     * @param position The integer value representing the current position
     *                 of the recyclerview
     */
    public void bindQuestion(QuestionViewHolder holder, int position) {
        // setText fires both text watchers, so binding writes the trimmed values back and calls
        // listener.onChanged.
        final WeQuestionAnswer qa = (WeQuestionAnswer) answers.get(position);
        holder.questionField.setText(qa.getQuestion());
        holder.answerField.setText(qa.getAnswer());

        // The field is locked on every bind; only picking "Others" in the dialog enables it again.
        holder.questionField.setEnabled(false);

        // The background can be null; in that case there is no color filter to clear.
        if (holder.answerField.getBackground() != null) {
            holder.answerField.getBackground().clearColorFilter();
        }

        /**
         * Setup Navigation for all edittexts.
         */
        if (holder.getAdapterPosition() == answers.size() - 1) {
            ActivityUtils.setupImeNavigation(new AuthResultListener() {
                @Override
                public void onInputComplete() {
                    listener.onFinished();
                }
            }, (EditText[]) editTexts.toArray(new EditText[0]));
        }

    }

    /**
     * @param parent   ViewGroup the row view is inflated into
     * @param viewType an integer representing the viewtype
     * @return returns the instance of the QuestionViewHolder class
     */
    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.question_list_row, parent, false);

        return new QuestionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindQuestion((QuestionViewHolder) holder, position);
    }

    /**
     * Stores the answers in the {@link #answers} field and resets the
     * selected option of every row to the first one.
     *
     * @param answers ArrayList of {@link WeQuestionAnswer} objects
     */
    public void setAnswers(ArrayList answers) {
        // A new field list is started, so fields from an earlier list do not stay in the
        // navigation chain.
        this.answers = answers;
        if (answers != null) {
            editTexts = new ArrayList();
        }

        // answers must not be null here; each row's selection is reset to index 0.
        for (int i = 0; i < answers.size(); i++) {
            selections.put(i, 0);
        }
    }

    /**
     * Stores the possible options for the questions in the {@link #options} field.
     *
     * @param options HashMap
     */
    public void setOptions(HashMap options) {
        this.options = options;
    }

    /**
     * @return The size of the questions list for the Recycler view
     */
    @Override
    public int getItemCount() {
        // A null list gives no rows.
        if (answers != null)
            return answers.size();

        return 0;
    }

    /**
     * @return List of all edittexts stored in the recycler view
     */
    static List getEditTexts(QuestionAdapter adapter) {
        // These accessors return the adapter's own objects, so changes made through them affect
        // the adapter.
        return adapter.editTexts;
    }

    /**
     * @return HashMap of all the questions and their options
     */
    static HashMap getOptions(QuestionAdapter adapter) {
        return adapter.options;
    }

    /**
     * @return List of all the questions
     */
    static ArrayList getAnswers(QuestionAdapter adapter) {
        return adapter.answers;
    }

    /**
     * @return The calling activity.
     */
    static Activity getActivity(QuestionAdapter adapter) {
        return adapter.activity;
    }

    /**
     * @return the QuestionListener object
     */
    static QuestionListener getListener(QuestionAdapter adapter) {
        return adapter.listener;
    }

    /**
     * @return the hashmap mapping the position of each row to the index
     * of its selected option.
     */
    static HashMap getSelections(QuestionAdapter adapter) {
        return adapter.selections;
    }


    /**
     * Notifies the calling Activity about the state of the recycler view.
     */
    public interface QuestionListener {
        /**
         * Called when a question or an answer changes.
         */
        void onChanged();

        /**
         * Called when the IME navigation of the last row finishes.
         */
        void onFinished();
    }
}
