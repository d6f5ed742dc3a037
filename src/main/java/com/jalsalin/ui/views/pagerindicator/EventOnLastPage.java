/*
 * Supplies a blank fragment and an indexed, counted set of help fragments.
 */
package com.jalsalin.ui.views.pagerindicator;

import android.support.v4.app.Fragment;

public interface EventOnLastPage {
    public Fragment getBlankPage();

    public Fragment getHelpItem(int pos);
    
    public int getHelpCount();
}
