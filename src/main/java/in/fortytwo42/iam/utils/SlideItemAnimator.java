/*
 * Animates RecyclerView items sideways. resetView sets an item's translation to one root-view
 * width. animateAdd slides the item back to x 0, and animateRemove slides it off to the right
 * while fading it out. Durations, delays and completion listeners come from BaseItemAnimator, and
 * the interpolator comes from the constructor.
 */
package in.fortytwo42.iam.utils;

import android.view.animation.Interpolator;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

public final class SlideItemAnimator extends BaseItemAnimator {
    public SlideItemAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    protected void animateAdd(RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView)
                .translationX(0)
                .setDuration(getAddDuration())
                .setInterpolator(interpolator)
                .setListener(new BaseItemAnimator.AddAnimationListener(holder))
                .setStartDelay(getAddDelay(holder))
                .start();
    }

    @Override
    protected void animateRemove(RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView)
                .translationX(200+holder.itemView.getRootView().getWidth())
                .alpha(0)
                .setDuration(getRemoveDuration())
                .setInterpolator(interpolator)
                .setListener(new BaseItemAnimator.RemoveAnimationListener(holder))
                .setStartDelay(getRemoveDelay(holder))
                .start();
    }

    @Override
    protected void resetView(RecyclerView.ViewHolder holder) {
        holder.itemView.setTranslationX(holder.itemView.getRootView().getWidth());
    }
}
