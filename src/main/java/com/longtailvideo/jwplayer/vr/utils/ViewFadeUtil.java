/*
 * Fades views in and out with ViewPropertyAnimator, keeping the latest animator for each view in a
 * static map. Each new fade, and cancelAnimation, cancels and forgets the view's previous animator
 * first, so two fades never run on the same view at once. Weak keys let a discarded view be
 * garbage collected even with an entry left in the map.
 */
package com.longtailvideo.jwplayer.vr.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import java.util.WeakHashMap;

public class ViewFadeUtil {

    private static WeakHashMap<View, ViewPropertyAnimator> animators = new WeakHashMap<>();

    public static void fadeOut(final View view, int duration) {
        // Cancels any running fade on this view so the new animation starts from the current
        // alpha.
        cancelPendingAnimation(view);

        ViewPropertyAnimator viewPropertyAnimator = view.animate().alpha(0.0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is hidden only after it reaches alpha 0, not when the fade is cancelled.
                // fadeIn makes it visible again and animates alpha back to 1.
                if (view.getAlpha() == 0.0f) {
                    view.setVisibility(View.GONE);
                }
                animators.remove(view);
            }
        });

        animators.put(view, viewPropertyAnimator);
    }

    public static void fadeIn(final View view, int duration) {
        cancelPendingAnimation(view);

        // Made visible before animating, because a view that fadeOut left GONE at alpha 0 would
        // otherwise fade in unseen.
        view.setVisibility(View.VISIBLE);

        ViewPropertyAnimator viewPropertyAnimator = view.animate().alpha(1.0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animators.remove(view);
            }
        });

        animators.put(view, viewPropertyAnimator);
    }

    public static void cancelAnimation(View view) {
        cancelPendingAnimation(view);
    }

    /**
     * Cancels the tracked animator and removes its entry; a view with no entry is left untouched.
     */
    private static void cancelPendingAnimation(View view) {
        if (animators.containsKey(view)) {
            animators.get(view).cancel();
            animators.remove(view);
        }
    }
}
