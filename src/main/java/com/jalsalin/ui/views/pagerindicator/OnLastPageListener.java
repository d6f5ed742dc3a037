/*
 * Single no-argument callback, registered through PageIndicator's setOnLastPageListener.
 */
package com.jalsalin.ui.views.pagerindicator;

public interface  OnLastPageListener {
	public void onLastPage();
}
