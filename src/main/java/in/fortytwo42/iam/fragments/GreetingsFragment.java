/*
 * Shows the greetings screen and passes a tap on its proceed button to the host through
 * ProceedListener. onAttach makes implementing that interface a requirement, so the click handler
 * calls it without a null check.
 */
package in.fortytwo42.iam.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.fortytwo42.iam.R;

public final class GreetingsFragment extends BaseFragment {


    private ProceedListener proceedListener;

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        view.findViewById(R.id.b_proceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedListener.onProceed();
            }
        });
    }



    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.greetings_screen, viewGroup, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement ProceedListener makes attach fail with ClassCastException.
        if (context instanceof ProceedListener) {
            this.proceedListener = (ProceedListener) context;
            return;
        }
        throw new ClassCastException(context.toString() + " must implement GreetingsFragment.ProceedListener");
    }

    @Override
    String getScreenClass() {
        return "GreetingsFragment";
    }

    @Override
    String getScreenName() {
        return "GreetingsFragment";
    }

    public interface ProceedListener {
        void onProceed();
    }
}
