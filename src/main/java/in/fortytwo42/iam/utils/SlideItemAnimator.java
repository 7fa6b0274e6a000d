package in.fortytwo42.iam.utils;

import android.view.animation.Interpolator;

import androidx.core.view.V_2;
import androidx.recyclerview.widget.RecyclerView;

public final class SlideItemAnimator extends BaseItemAnimator {
    public SlideItemAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    protected void animateAdd(RecyclerView.ViewHolder holder) {
        // Added items start from the off-screen position set in resetView.
        V_2.e(holder.itemView)
                .m(0)
                .f(l())
                .g(interpolator)
                .h(new BaseItemAnimator.AddAnimationListener(holder))
                .j(getAddDelay(holder))
                .l();
    }

    @Override
    protected void animateRemove(RecyclerView.ViewHolder holder) {
        V_2.e(holder.itemView)
                .m(200+holder.itemView.getRootView().getWidth())
                .b(0)
                .f(o())
                .g(interpolator)
                .h(new BaseItemAnimator.RemoveAnimationListener(holder))
                .j(getRemoveDelay(holder))
                .l();
    }

    @Override
    protected void resetView(RecyclerView.ViewHolder holder) {
        // Places the item one root width to the right, for example translationX 1080 for a root
        // 1080 pixels wide.
        holder.itemView.setTranslationX(holder.itemView.getRootView().getWidth());
    }
}
