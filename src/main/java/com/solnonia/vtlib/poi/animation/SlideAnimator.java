/*
 * Slides a view vertically by its own height over 200 ms, in from below or out downwards, with the
 * motion's end position kept once it finishes, through one shared instance.
 */
package com.solnonia.vtlib.poi.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import kotlin.jvm.internal.Intrinsics;

public final class SlideAnimator {

   /**
    * Only instance, since the constructor is private. Callers go through this field.
    */
   public static final SlideAnimator instance = new SlideAnimator();

   private SlideAnimator() {
   }

   // Passes a null listener when bit 2 of the mask is set.
   public static void slideInDefault(SlideAnimator animator, View view, Animation.AnimationListener listener, int mask, Object unused) {
      animator.slideIn(view, (mask & 2) != 0 ? null : listener);
   }

   /**
    * Starts at a Y offset of 1.0 times the view's own height, so the view begins one full height
    * lower, and moves it up to 0. A null listener means no callbacks.
    */
   public final void slideIn(View view, Animation.AnimationListener listener) {
      Intrinsics.checkParameterIsNotNull(view, "view");
      TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 1.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
      animation.setDuration(200L);
      animation.setFillAfter(true);
      animation.setFillEnabled(true);
      view.startAnimation(animation);
      animation.setAnimationListener(listener);
   }

   /**
    * Runs the opposite way to slideIn, from offset 0 down to one view height. Fill-after keeps the
    * view drawn there once it ends.
    */
   public final void slideOut(View view, Animation.AnimationListener listener) {
      Intrinsics.checkParameterIsNotNull(view, "view");
      TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 1.0F);
      animation.setDuration(200L);
      animation.setFillAfter(true);
      animation.setFillEnabled(true);
      view.startAnimation(animation);
      animation.setAnimationListener(listener);
   }
}
