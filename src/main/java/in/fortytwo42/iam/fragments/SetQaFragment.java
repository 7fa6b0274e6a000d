/*
 * Shows one row per security question in a RecyclerView, where the user picks a question from each
 * row's options and types an answer; the filled list goes to the host through SecQAListener. The
 * question map arrives through newInstance's arguments. The answers list is created once per
 * retained instance, so both survive view recreation. QuestionAdapter reports edits through
 * onChanged, which enables the next button only when every row has a question and an answer.
 */
package in.fortytwo42.iam.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.approvals.QuestionAdapter;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.webentities.WeQuestionAnswer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SetQaFragment extends BaseFragment implements View.OnClickListener, QuestionAdapter.QuestionListener {

    private SecQAListener listener;
    /**
     * Maps keys "question1" onward to lists of question strings; read from the fragment arguments
     * in onCreate.
     */
    private HashMap questions;
    /**
     * The same list object goes to the adapter for display and to the listener on submit.
     */
    private ArrayList answers;
    private Button nextButton;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.qasRecyclerView);
        nextButton = view.findViewById(R.id.submitButton);
        nextButton.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        QuestionAdapter adapter = new QuestionAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
        // One row is built per key "question1", "question2" and so on, up to the map size. Each
        // row starts with the first entry of that key's list. Rows the retained answers already
        // hold (a view recreated on a configuration change) are kept, not added again.
        for (int i = answers.size() + 1; i <= questions.size(); i++) {
            WeQuestionAnswer questionAnswer = new WeQuestionAnswer();
            questionAnswer.setQuestion(((List<String>) questions.get("question" + (i))).get(0));
            answers.add(questionAnswer);
        }

        adapter.setAnswers(answers);
        adapter.setOptions(questions);
        adapter.notifyDataSetChanged();
    }

    /**
     * Keys must run from "question1" with no gaps, since onViewCreated looks each one up by number
     * up to the map size.
     */
    public static SetQaFragment newInstance(HashMap questions) {

        Bundle args = new Bundle();
        args.putSerializable("questions", questions);
        SetQaFragment fragment = new SetQaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SecQAListener) {
            listener = (SecQAListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement SetQaFragment.SecQAListener");
        }
    }

    @Override
    public void onFinished() {

        ActivityUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onChanged() {
        updateNextButton();
    }

    /**
     * Stops at the first row missing an answer or a question. For example, if the second row has
     * no answer, the check ends there and submit is disabled. An empty list leaves submit enabled.
     */
    private void updateNextButton() {

        boolean answersGiven = true;
        boolean allOptionSelected = true;
        boolean allQuestionsTyped = true;

        for (WeQuestionAnswer answer : (ArrayList<WeQuestionAnswer>) answers) {

            String ans = answer.getAnswer();
            String question = answer.getQuestion();
            if (ans == null || ans.isEmpty()) {
                answersGiven = false;
                break;
            } else if (question == null || question.isEmpty()) {
                allQuestionsTyped = false;
                break;
            }
        }
        nextButton.setEnabled(answersGiven && allOptionSelected && allQuestionsTyped);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        questions = (HashMap) getArguments().getSerializable("questions");

        answers = new ArrayList<WeQuestionAnswer>();
        // Retaining the instance keeps questions and answers across configuration changes, which
        // is why onViewCreated only adds rows beyond answers.size().
        setRetainInstance(true);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_qa, container, false);
    }

    @Override
    public void onClick(View v) {

        // Before the list is handed over, the three per-row flags on each row are reset to null.
        if(listener != null){
            for (WeQuestionAnswer answer : (ArrayList<WeQuestionAnswer>) answers) {
                answer.setAnswerEmpty(null);
                answer.setQuestionEmpty(null);
                answer.setToggleButtonEnabled(null);
            }
            listener.onAnswersSubmitted(answers);
        }

    }

    public interface SecQAListener
    {
        /**
         * Receives the answers list as a raw List whose elements are WeQuestionAnswer rows.
         */
        public void onAnswersSubmitted(List answers);
    }

    @Override
    String getScreenClass() {
        return SetQaFragment.class.getSimpleName();
    }

    @Override
    String getScreenName() {
        return SetQaFragment.class.getSimpleName();
    }
}
