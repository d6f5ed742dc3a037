/*
 * Shows all of the user's notes by hosting a NoteListFragment with "0" as the customer id.
 */
package com.jalsalin.ui.activity;

import android.os.Bundle;

import com.jalsalin.R;
import com.jalsalin.ui.fragment.NoteListFragment;

/**
 * 我的全部笔记（不限客户，cid 为 "0"）
 */
public class NoteListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note_list);
		setTitle("我的笔记");
		// Added only on first creation; after recreation the fragment manager restores the
		// existing fragment, and adding again would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_note_list, NoteListFragment.newInstance("0", null)).commit();
		}
	}
}
