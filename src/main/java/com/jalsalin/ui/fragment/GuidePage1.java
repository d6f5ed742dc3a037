/*
 * Shows a guide screen: onCreateView inflates a fixed layout with no logic of its own, for use as
 * one page of a guide sequence.
 */
package com.jalsalin.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsalin.R;

public class GuidePage1 extends Fragment {
	public GuidePage1() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_guidepage_1,
				container, false);
	}
}
