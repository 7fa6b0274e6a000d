/*
 * Shows a list of TermsAndConditions entries as RecyclerView rows. onCreateViewHolder inflates
 * item_terms into a TermsViewHolder holding the header and paragraph views, and onBindViewHolder
 * casts the holder and passes it to bindTerm, which fills both texts for the position.
 */
package app.approvals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.fortytwo42.iam.R;
import in.fortytwo42.iam.models.TermsAndConditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter showing the header and paragraph of each TermsAndConditions object.
 *
 * @see TermsAndConditions
 */
public class TermsAdapter extends RecyclerView.Adapter {
    private List terms;

    /**
     * Creates the adapter for the given list of TermsAndConditions objects,
     * whose headers and paragraphs are shown in the rows.
     */
    public TermsAdapter(List items) {
        terms = new ArrayList();
        // This replaces the empty list made above, so terms is the passed list itself and
        // getItemCount follows its size.
        terms = items;
    }

    @Override
    public int getItemCount() {
        return terms.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TermsViewHolder th = (TermsViewHolder) holder;
        bindTerm(th, position);
    }

    public void bindTerm(TermsViewHolder th, int position) {
        // hide the header when it is empty

        if (((TermsAndConditions) terms.get(position)).getHeader().equals("")) {
            // GONE rather than INVISIBLE, so an empty header takes no space in the row.
            th.headerView.setVisibility(View.GONE);
        } else {
            th.headerView.setVisibility(View.VISIBLE);
        }
        th.headerView.setText(((TermsAndConditions) terms.get(position)).getHeader());
        th.paragraphView.setText(((TermsAndConditions) terms.get(position)).getParagraph());
        // Marks the holder as not recyclable, so RecyclerView does not reuse it for another
        // position.
        th.setIsRecyclable(false);
    }

    @Override
    public TermsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the row's root layout parameters are not taken from the
        // RecyclerView.
        View view = View.inflate(parent.getContext(), R.layout.item_terms, null);
        return new TermsViewHolder(view);
    }

    class TermsViewHolder extends RecyclerView.ViewHolder {
        TextView headerView;
        TextView paragraphView;

        public TermsViewHolder(View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.header);
            paragraphView = itemView.findViewById(R.id.paragraph);
        }
    }
}
