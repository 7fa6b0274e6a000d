/*
 * RecyclerView adapter that shows a list of WeData pairs, one faq_item row per pair. Each row
 * binds the pair's key to the question text and its value to the answer text. setQuestionAnswers
 * swaps in the whole list, and onBindViewHolder reads it by position.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.webentities.WeData;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the questions of one FAQ type, each with its answer (a question is the key, its answer the
 * value).
 */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {
    private List<WeData> questionAnswers = new ArrayList<>();

    public void setQuestionAnswers(List<WeData> questionAnswers) {
        // A null list is replaced by an empty one, so getItemCount returns 0 and no row is bound,
        // rather than failing on null.
        this.questionAnswers = questionAnswers != null ? questionAnswers : new ArrayList<>();
    }

    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: RecyclerView adds the row to the parent itself, while the parent
        // still supplies the layout params.
        return new FaqViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_item, parent, false));
    }

    @Override
    public void onBindViewHolder(FaqViewHolder holder, int position) {
        holder.question.setText(questionAnswers.get(position).getKey());
        holder.answer.setText(questionAnswers.get(position).getValue());
    }

    @Override
    public int getItemCount() {
        return questionAnswers.size();
    }

    static final class FaqViewHolder extends RecyclerView.ViewHolder {
        final TextView question;
        final TextView answer;

        /**
         * Looks up the two text views once per row, so binding only has to set their text.
         */
        FaqViewHolder(View view) {
            super(view);
            question = view.findViewById(R.id.question);
            answer = view.findViewById(R.id.answer);
        }
    }
}
