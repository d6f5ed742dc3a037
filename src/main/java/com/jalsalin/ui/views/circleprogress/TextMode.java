/*
 * Public enum of three modes: TEXT, PERCENT and VALUE.
 */
package com.jalsalin.ui.views.circleprogress;

public enum TextMode {
    TEXT,
    PERCENT,
    VALUE
}
