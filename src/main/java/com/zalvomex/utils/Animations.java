/*
 * Plays a view animation loaded from a resource and sets the view's final visibility in the same
 * call, without waiting for the animation to end. Both public methods go through animate and hand
 * the loaded Animation back to the caller.
 */
package com.zalvomex.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Starts a view animation and sets the final visibility at once; a view set to GONE still plays
 * its slide-out.
 */
public class Animations {

    public static Animation showView(Context context, View view, int animRes) {
        return animate(context, view, animRes, View.VISIBLE);
    }

    public static Animation hideView(Context context, View view, int animRes) {
        return animate(context, view, animRes, View.GONE);
    }

    private static Animation animate(Context context, View view, int animRes, int visibility) {
        // A new Animation is loaded on every call, so two views never share one.
        Animation animation = AnimationUtils.loadAnimation(context, animRes);
        view.startAnimation(animation);
        view.setVisibility(visibility);
        return animation;
    }
}
