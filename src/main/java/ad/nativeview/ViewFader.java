/*
 * Fades views in and out with one-second alpha animations and keeps at most one animator per view
 * in a map. A new animation, show or cancelAll therefore stops the old animator before it can act.
 * Each animator carries a FadeListener that reports its start to the registered VisibilityListener
 * and sets the view GONE after a fade-out. setListener has to be called before any animation
 * starts, because FadeListener reads the listener at that point.
 */
package ad.nativeview;

import android.animation.ObjectAnimator;
import android.view.View;

import java.util.HashMap;

/**
 * Tracks one animator per view, keyed by the view itself: its toString() changes as it is laid out
 * and drawn.
 */
public class ViewFader {

    public interface VisibilityListener {
        void onVisibilityChange(View target, boolean startHidden);
    }

    private HashMap<View, ObjectAnimator> animators = new HashMap<>();

    VisibilityListener listener;

    public void fadeIn(int delay, View target, boolean startHidden) {
        fadeInResetFirst(delay, target, startHidden, true);
    }

    public void fadeInResetFirst(int delay, View target, boolean startHidden, boolean reset) {
        // With reset false the view is first set to alpha 0 and GONE before the fade begins.
        if (!reset) {
            applyAlpha(target, true);
        }
        animate(delay, target, 0F, 1F, startHidden);
    }

    public void fadeOut(int delay, View target) {
        animate(delay, target, 1F, 0F, false);
    }

    public void show(View target) {
        ObjectAnimator anim = animators.get(target);
        if (anim != null) {
            // cancelAnimator removes the listeners first, so the cancelled fade cannot set the
            // view GONE.
            cancelAnimator(anim);
        }
        applyAlpha(target, false);
        target.setVisibility(View.VISIBLE);
    }

    public void cancelAll() {
        if (!animators.isEmpty()) {
            for (ObjectAnimator anim : animators.values()) {
                cancelAnimator(anim);
            }
            animators.clear();
        }
    }

    private void cancelAnimator(ObjectAnimator anim) {
        // Listeners are removed before cancel because cancel() still delivers onAnimationEnd,
        // which would hide the view after a fade-out.
        anim.removeAllListeners();
        if (anim.isStarted() || anim.isRunning()) {
            anim.cancel();
        }
    }

    public void applyAlpha(View target, boolean isHidden) {
        if (isHidden) {
            target.setAlpha(0F);
            target.setVisibility(View.GONE);
        } else {
            target.setAlpha(1F);
        }
    }

    private void animate(int delay, final View target, float start, float end, final boolean startHidden) {
        boolean fadeIn = start < end;
        ObjectAnimator anim = ObjectAnimator.ofFloat(target, "alpha", start, end);
        anim.setDuration(1000L);
        // The delay is given in seconds: a delay of 2 becomes a 2000 ms start delay.
        anim.setStartDelay(delay * 1000);
        anim.addListener(new FadeListener(this, target, startHidden, fadeIn));
        // Replaces any earlier animator for the view and cancels it, so its end cannot hide the view.
        ObjectAnimator previous = animators.put(target, anim);
        if (previous != null) {
            cancelAnimator(previous);
        }
        // A fade-in makes the view VISIBLE at once, even during the start delay, while a fade-out
        // leaves visibility to FadeListener's end callback.
        if (fadeIn) {
            target.setVisibility(View.VISIBLE);
        }
        anim.start();
    }

    public void setListener(VisibilityListener listener) {
        this.listener = listener;
    }
}
