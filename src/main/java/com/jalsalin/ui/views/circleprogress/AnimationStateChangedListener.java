/*
 * Single-method callback interface that receives an AnimationState value.
 */
package com.jalsalin.ui.views.circleprogress;

public interface AnimationStateChangedListener {
    void onAnimationStateChanged(AnimationState animationState);
}
