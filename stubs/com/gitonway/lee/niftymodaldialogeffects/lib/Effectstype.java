// Small working replacement for NiftyDialogEffects (no registry here serves it): the effect the app uses.
package com.gitonway.lee.niftymodaldialogeffects.lib;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public enum Effectstype {
    /** The dialog falls from twice its size onto the screen while it fades in. */
    Fall;

    Animation animation(int duration) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(2f, 1f, 2f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new AlphaAnimation(0f, 1f));
        set.setDuration(duration);
        return set;
    }
}
