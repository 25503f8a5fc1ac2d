/*
 * Reacts to a ViewFader animation. At the start it tells the owner's visibility listener which
 * view began and whether it started hidden, and at the end it sets the view GONE unless
 * keepVisible is set, which animate sets only for fade-ins.
 */
package ad.nativeview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class FadeListener extends AnimatorListenerAdapter {
    final View view;
    final boolean startHidden;
    final boolean keepVisible;
    final ViewFader owner;

    FadeListener(ViewFader owner, View view, boolean startHidden, boolean keepVisible) {
        this.owner = owner;
        this.view = view;
        this.startHidden = startHidden;
        this.keepVisible = keepVisible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!keepVisible) {
            view.setVisibility(View.GONE);
        }
        super.onAnimationEnd(animation);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        owner.listener.onVisibilityChange(view, startHidden);
        super.onAnimationStart(animation);
    }
}
