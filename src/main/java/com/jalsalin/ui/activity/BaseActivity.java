/*
 * Base for screens that share a title bar. onCreate creates the DataPreference that subclasses
 * read through sp. Each time a content view is set, onContentChanged wires the back icon to
 * onBackPressed and the action text to onActionClick. Layouts without those views get no
 * listeners.
 */
package com.jalsalin.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.jalsalin.R;
import com.jalsalin.utils.DataPreference;

/**
 * 界面基类：共用的标题栏（返回、标题、右侧操作）和偏好设置
 */
public class BaseActivity extends FragmentActivity {

	protected DataPreference sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = new DataPreference(this);
	}

	@Override
	public void onContentChanged() {
		// Runs after every setContentView, so the listeners are attached only once the layout
		// exists; a subclass must call setContentView before setTitle or setAction, or those will
		// find no views.
		super.onContentChanged();
		View back = findViewById(R.id.iv_title_back);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
		View action = findViewById(R.id.tv_title_action);
		if (action != null) {
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onActionClick();
				}
			});
		}
	}

	protected void setTitle(String title) {
		super.setTitle(title);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		if (tvTitle != null) {
			tvTitle.setText(title);
		}
	}

	/**
	 * 显示标题栏右侧的操作文字
	 */
	protected void setAction(String text) {
		TextView tvAction = (TextView) findViewById(R.id.tv_title_action);
		if (tvAction != null) {
			tvAction.setText(text);
			tvAction.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 标题栏右侧操作被点击
	 */
	protected void onActionClick() {
	}
}
