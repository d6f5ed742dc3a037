/*
 * Supplies a two-page login pager: page 0 is password login and page 1 is verification-code login,
 * each with a matching Chinese tab title.
 */
package com.jalsalin.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jalsalin.ui.fragment.PasswordLoginFragment;
import com.jalsalin.ui.fragment.VcodeLoginFragment;

public class LoginFragmentAdapter extends FragmentPagerAdapter {

	public LoginFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		
		// Any position other than 0 yields the verification-code page, and each call builds a new
		// fragment.
		if (position == 0) {
			return new PasswordLoginFragment();
		} else {
			return new VcodeLoginFragment();
		}
	}

	@Override
	public int getCount() {
		return 2;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		
		if (position == 0) {
			return "密码登录";
		} else {
			return "验证码登录";
		}
	}
}
