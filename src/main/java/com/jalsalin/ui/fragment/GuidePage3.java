package com.jalsalin.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsalin.R;
import com.jalsalin.interfaces.MyInterface;

/**
 * Guide page whose image forwards its tap to the callback passed to the constructor, or, when the
 * system recreates the page, to the host activity.
 */
public class GuidePage3 extends Fragment implements View.OnClickListener{

	private MyInterface.OnJumpClickListener mCallback;


	/**
	 * The empty public constructor lets the system recreate this fragment.
	 */
	public GuidePage3() {
	}

	public GuidePage3(MyInterface.OnJumpClickListener callback){
		mCallback = callback;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (mCallback == null && context instanceof MyInterface.OnJumpClickListener) {
			mCallback = (MyInterface.OnJumpClickListener) context;
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_guidepage_3, container, false);
		v.findViewById(R.id.imageView1).setOnClickListener(this);
		return v;
	}


	@Override
	public void onClick(View v) {
		// The callback must be non-null here, or every tap on the image throws.
		mCallback.onJumpClick();
	}


}
