/*
 * Lists push messages followed by one footer row that reports loading state, and opens a screen
 * chosen by a message's type when it is tapped. getItemCount is the list size plus one, and
 * getItemViewType marks the last position as the footer. onBindViewHolder's own last-position test
 * therefore always meets a LoadMoreViewHoler there. setloading and setLoadFinished switch the
 * footer text and redraw. For most types, customContent is a JSON string that Jackson parses into
 * the model the target screen needs.
 */
package com.jalsalin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.BitmapUtils;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.PushMsgKeyInfo;
import com.jalsalin.ui.activity.ArticleDetailActivity;
import com.jalsalin.ui.activity.AskerInfoActivity;
import com.jalsalin.ui.activity.TabHostActivity;
import com.jalsalin.ui.activity.WebViewActivity;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.http.HttpResponseData;

import java.util.ArrayList;

public class PushMsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context mContext;
	private BitmapUtils mBitmapUtils;
	/**
	 * Binding checks only for page 1, where rows get the launcher icon and the message content;
	 * other values leave those two views untouched.
	 */
	private int mPage;
	/**
	 * Chooses which of the two footer texts is shown.
	 */
	private boolean loadFinished = false;
	private static final int VIEW_TYPE_NORMAL = 0;
	private static final int VIEW_TYPE_LOAD_MORE = 1;

	private ArrayList<PushMsgKeyInfo> dataList;

	public PushMsgAdapter(Context context, ArrayList<PushMsgKeyInfo> dataList, int page) {
		mContext = context;
		this.dataList = dataList;
		mBitmapUtils = DaqubaoApplication.getInstance().getBitmapUtil();
		mPage = page;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		// getItemViewType yields only these two values, so the holder returned is never null.
		switch (viewType) {
		case VIEW_TYPE_NORMAL:
			// Type 0 and type 1 inflate with different contexts, both with the list as parent.
			View view = LayoutInflater.from(mContext).inflate(R.layout.item_push_msg, parent, false);
			holder = new PushMsgListViewHolder(view);
			break;
		case VIEW_TYPE_LOAD_MORE:
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_loadmore, parent, false);
			holder = new LoadMoreViewHoler(view);
			break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// Example: with 3 messages the count is 4, so position 3 is the footer; with an empty
		// list, position 0 is the footer.
		if (position + 1 == getItemCount()) {
			LoadMoreViewHoler loadmoreHolder = (LoadMoreViewHoler) holder;
			if (loadFinished) {
				loadmoreHolder.loadTips.setText("\u5df2\u52a0\u8f7d\u5b8c\u6210");
			} else {
				loadmoreHolder.loadTips.setText("\u6b63\u5728\u52a0\u8f7d...");
			}
		} else if (dataList.size() > 0) {
			PushMsgKeyInfo item = dataList.get(position);
			// A null entry leaves the row's views as they were last bound.
			if (item != null) {
				PushMsgListViewHolder viewHolder = (PushMsgListViewHolder) holder;
				viewHolder.title.setText(item.title);
				viewHolder.time.setText(StringUtils.getTimeInterval(item.time));
				if(mPage==1){
					viewHolder.avatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_launcher));
					viewHolder.content.setText(item.content);
				}
				// Both branches set visibility, since a recycled holder keeps the last row's
				// state.
				if (item.isContacted == 1) {
					viewHolder.isContacted.setVisibility(View.VISIBLE);
				} else {
					viewHolder.isContacted.setVisibility(View.GONE);
				}
				// A new listener on each bind holds the item now at this position.
				viewHolder.itemView.setOnClickListener(new PushMsgClickListener(item));
			}
		}
	}

	@Override
	public int getItemCount() {
		return dataList.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType;
		if (position + 1 == getItemCount()) {
			viewType = VIEW_TYPE_LOAD_MORE;
		} else {
			viewType = VIEW_TYPE_NORMAL;
		}
		return viewType;
	}

	/**
	 * Each call clears loadFinished whatever isLoading holds, then redraws so the footer shows the
	 * loading text.
	 */
	public void setloading(boolean isLoading) {
		loadFinished = false;
		notifyDataSetChanged();

	}

	public void setLoadFinished(){
		loadFinished=true;
		notifyDataSetChanged();
	}
	
	public class LoadMoreViewHoler extends RecyclerView.ViewHolder {
		public TextView loadTips;

		public LoadMoreViewHoler(View view) {
			super(view);
			this.loadTips = (TextView) view.findViewById(R.id.tv_load_tips);
		}
	}

	public class PushMsgListViewHolder extends RecyclerView.ViewHolder {

		private ImageView avatar;
		private TextView title;
		private TextView content;
		private TextView time;
		private TextView isContacted;

		public PushMsgListViewHolder(View view) {
			super(view);
			avatar = (ImageView) view.findViewById(R.id.iv_avatar);
			title = (TextView) view.findViewById(R.id.tv_push_msg_title);
			content = (TextView) view.findViewById(R.id.tv_push_msg_content);
			time = (TextView) view.findViewById(R.id.tv_push_msg_time);
			isContacted = (TextView) view.findViewById(R.id.tv_push_msg_is_contact);
		}

	}

	public class PushMsgClickListener implements View.OnClickListener {

		private PushMsgKeyInfo pushItem;

		public PushMsgClickListener(PushMsgKeyInfo pushItem) {
			super();
			this.pushItem = pushItem;
		}

		@Override
		public void onClick(View v) {
			// Types 2, 3, 4 and 1001 open a screen; any other type makes the tap do nothing.
			int type = Integer.valueOf(pushItem.type);
			switch (type) {
			case 2:
				switchToModule(pushItem);
				break;
			case 3:
				switchToArticle(pushItem);
				break;
			case 4:
				switchToHtml5(pushItem);
				break;
			case 1001:
				switchToAsker(pushItem);
				break;
			default:
				break;
			}
		}
	}

	private void switchToModule(PushMsgKeyInfo pushMsgKeyInfo) {
		try {
			// A failed cast or JSON parse lands in the catch below, which prints the trace and
			// opens nothing.
			String customString = (String) pushMsgKeyInfo.customContent;
			HttpResponseData.NoticeDataModule noticeData = new ObjectMapper().readValue(new JsonFactory().createParser(customString),
					HttpResponseData.NoticeDataModule.class);
			String channelId = noticeData.channelId;

			Intent intent = new Intent(mContext, TabHostActivity.class);
			intent.putExtra("channelId", channelId);
			intent.putExtra("isFromPushList", true);
			// The channel id is also kept in the Session under pushOpenChannelId, besides the
			// intent extra.
			Session.getSession().put("pushOpenChannelId", channelId);
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void switchToArticle(PushMsgKeyInfo pushMsgKeyInfo) {
		try {
			String customString = (String) pushMsgKeyInfo.customContent;
			HttpResponseData.ArticleItem articleItem = new ObjectMapper().readValue(new JsonFactory().createParser(customString),
					HttpResponseData.ArticleItem.class);
			// A JSON null parses to null, and then no screen opens.
			if (articleItem != null) {
				Intent intent = new Intent(mContext, ArticleDetailActivity.class);
				intent.putExtra("aid", articleItem.id);
				intent.putExtra("title", articleItem.title);
				intent.putExtra("preview", articleItem.preview);
				intent.putExtra("source", articleItem.sourceName);
				intent.putExtra("forwards", articleItem.forwards);
				intent.putExtra("time", articleItem.publishTime);
				intent.putExtra("display_url", articleItem.display_url);
				intent.putExtra("forward_url", articleItem.forward_url);
				intent.putExtra("cover_url", articleItem.cover);
				mContext.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void switchToHtml5(PushMsgKeyInfo pushMsgKeyInfo) {
		try {
			String customString = (String) pushMsgKeyInfo.customContent;
			HttpResponseData.NoticeDataHtml5 noticeData = new ObjectMapper().readValue(new JsonFactory().createParser(customString),
					HttpResponseData.NoticeDataHtml5.class);
			String html5Url = noticeData.html5Url;
			Intent intent = new Intent(mContext, WebViewActivity.class);
			intent.putExtra("url", html5Url);
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void switchToAsker(PushMsgKeyInfo pushMsgKeyInfo) {
		try {
			// Unlike the other targets, customContent here already holds an Asker object rather
			// than JSON. Any other type there throws ClassCastException, which the catch absorbs.
			HttpResponseData.AskerListRes.Asker asker = (HttpResponseData.AskerListRes.Asker) pushMsgKeyInfo.customContent;
			Intent intent = new Intent(mContext, AskerInfoActivity.class);
			intent.putExtra("asker", asker);
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
