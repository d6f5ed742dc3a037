/*
 * Public enum of six states, running from IDLE through the spinning states to ANIMATING.
 */
package com.jalsalin.ui.views.circleprogress;

public enum AnimationState {
    IDLE,
    SPINNING,
    END_SPINNING,
    END_SPINNING_START_ANIMATING,
    START_ANIMATING_AFTER_SPINNING,
    ANIMATING
}
