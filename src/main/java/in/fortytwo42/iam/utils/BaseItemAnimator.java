package in.fortytwo42.iam.utils;

import android.view.View;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the list's item animators: a row that appears is reset and then animated in by
 * animateAdd, a row that disappears is animated out by animateRemove, and each ends when its view
 * animation ends. Moves and changes end at once.
 */
public abstract class BaseItemAnimator extends RecyclerView.ItemAnimator {
    protected Interpolator interpolator;

    private final List<RecyclerView.ViewHolder> running = new ArrayList<>();

    protected abstract void animateAdd(RecyclerView.ViewHolder holder);

    protected abstract void animateRemove(RecyclerView.ViewHolder holder);

    protected abstract void resetView(RecyclerView.ViewHolder holder);

    /** Rows further down start later, so that they come in one after another. */
    protected long getAddDelay(RecyclerView.ViewHolder holder) {
        return Math.abs(holder.getLayoutPosition() * getAddDuration() / 4);
    }

    protected long getRemoveDelay(RecyclerView.ViewHolder holder) {
        return Math.abs(holder.getOldPosition() * getRemoveDuration() / 4);
    }

    @Override
    public boolean animateAppearance(@NonNull RecyclerView.ViewHolder holder, ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        resetView(holder);
        running.add(holder);
        animateAdd(holder);
        return false;
    }

    @Override
    public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder holder, @NonNull ItemHolderInfo preLayoutInfo, ItemHolderInfo postLayoutInfo) {
        running.add(holder);
        animateRemove(holder);
        return false;
    }

    @Override
    public boolean animatePersistence(@NonNull RecyclerView.ViewHolder holder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(holder);
        return false;
    }

    @Override
    public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
        dispatchAnimationFinished(oldHolder);
        if (newHolder != oldHolder) {
            dispatchAnimationFinished(newHolder);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
        // Animations start as soon as they are asked for.
    }

    @Override
    public void endAnimation(@NonNull RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).cancel();
        if (running.contains(holder)) {
            end(holder);
        }
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder holder : new ArrayList<>(running)) {
            endAnimation(holder);
        }
    }

    @Override
    public boolean isRunning() {
        return !running.isEmpty();
    }

    private void end(RecyclerView.ViewHolder holder) {
        running.remove(holder);
        dispatchAnimationFinished(holder);
    }

    protected class AddAnimationListener extends ViewPropertyAnimatorListenerAdapter {
        private final RecyclerView.ViewHolder holder;

        public AddAnimationListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationCancel(View view) {
            view.setTranslationX(0);
        }

        @Override
        public void onAnimationEnd(View view) {
            end(holder);
        }
    }

    protected class RemoveAnimationListener extends AddAnimationListener {
        public RemoveAnimationListener(RecyclerView.ViewHolder holder) {
            super(holder);
        }

        @Override
        public void onAnimationEnd(View view) {
            // The row's view goes back to the pool as it was.
            view.setTranslationX(0);
            view.setAlpha(1);
            super.onAnimationEnd(view);
        }
    }
}
