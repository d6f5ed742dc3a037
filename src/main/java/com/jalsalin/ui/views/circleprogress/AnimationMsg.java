/*
 * Enumerates five package-private message kinds, START_SPINNING through TICK.
 */
package com.jalsalin.ui.views.circleprogress;

enum AnimationMsg {
    START_SPINNING,
    STOP_SPINNING,
    SET_VALUE,
    SET_VALUE_ANIMATED,
    TICK
}
