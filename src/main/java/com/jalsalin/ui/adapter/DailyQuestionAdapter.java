/*
 * Feeds a RecyclerView with a question header at position 0, then one row per article, then a
 * trailing load-more row once there are at least ten articles. getItemCount and getItemViewType
 * decide which kind sits at a position, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder repeats the same position test to cast and fill it. Callers change the footer
 * text through setLoadArticleFinished, and the article list is the same object as
 * questionInfo.articleList, so it changes whenever that list does.
 */
package com.jalsalin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Article;
import com.jalsalin.module.ArticleChannelInfo;
import com.jalsalin.module.Question;
import com.jalsalin.module.User;
import com.jalsalin.ui.activity.ArticleDetailActivity;
import com.jalsalin.ui.views.TagGroup;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.http.HttpResponseData;

import java.util.ArrayList;

/**
 * 每日答题
 */
public class DailyQuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * View-type ids returned by getItemViewType and switched on in onCreateViewHolder.
	 */
	private final static int SMALL_PIC = 1;
	private final static int LOAD_MORE = 5;
	private final static int HEADER = 4;
	private Context mContext;
	private ArrayList<Article> mArticleList;
	private BitmapUtils bitmapUtils;
	private User user;
	private Typeface fontIcon;

	private boolean isLoadingArticle = true;
	/**
	 * One-way flag: once set, the footer reads as finished instead of loading.
	 */
	private boolean loadArticleFinished = false;

	private Question mQuestionInfo;

	private ArticleChannelInfo mChannelInfo;

	/**
	 * questionInfo must be non-null because its article list is read here.
	 */
	public DailyQuestionAdapter(Context context, Question questionInfo) {
		mContext = context;
		mArticleList = questionInfo.articleList;
		mQuestionInfo = questionInfo;
		bitmapUtils = DaqubaoApplication.getInstance().getBitmapUtil();
		user = DaqubaoApplication.getInstance().getUserObject();
	}

	public class HeaderViewHoler extends RecyclerView.ViewHolder {

		private TextView mQuestionTitle;
		private TextView mQuestionTags;
		private TagGroup mTagGroup;

		public HeaderViewHoler(View view) {
			super(view);
			mQuestionTitle = (TextView) view
					.findViewById(R.id.tv_question_title);
			mQuestionTags = (TextView) view.findViewById(R.id.tv_question_tags);
			mTagGroup = (TagGroup) view.findViewById(R.id.tag_group_question_tags);
		}
	}

	public class SmallPicViewHoler extends RecyclerView.ViewHolder {
		public AppCompatTextView title;
		public ImageView mark;
		public AppCompatTextView source;
		public AppCompatTextView time;
		public AppCompatTextView forward;
		public ImageView cover;
		public AppCompatTextView preview;
		public View rootView;

		public SmallPicViewHoler(View view) {
			super(view);
			rootView = view.findViewById(R.id.root_view);
			title = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_title);
			mark = (ImageView) view.findViewById(R.id.iv_artivlelist_tag);
			source = (AppCompatTextView) view
					.findViewById(R.id.tv_articlelist_source);
			forward = (AppCompatTextView) view
					.findViewById(R.id.tv_articlelist_forward);
			time = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_time);
			cover = (ImageView) view.findViewById(R.id.iv_articlelist_cover);
			preview = (AppCompatTextView) view
					.findViewById(R.id.tv_articlelist_preview);
		}
	}

	public class LoadMoreViewHoler extends RecyclerView.ViewHolder {
		public TextView loadTips;

		public LoadMoreViewHoler(View view) {
			super(view);
			loadTips = (TextView) view.findViewById(R.id.tv_load_tips);
		}
	}

	/**
	 * getItemViewType yields only these three types, so the null fallback is not reached by them.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holer = null;
		switch (viewType) {
		case HEADER:
			View headerView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_daily_question_header, parent, false);
			holer = new HeaderViewHoler(headerView);
			break;
		case SMALL_PIC:
			View shortView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_article_small_pic, parent, false);
			holer = new SmallPicViewHoler(shortView);
			break;
		case LOAD_MORE:
			View loadMoreView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_article_loadmore, parent, false);
			holer = new LoadMoreViewHoler(loadMoreView);
			break;
		}
		return holer;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

		// Position 0 is always the header, so article rows sit one place later and use position -
		// 1 as their list index.
		if (position == 0) {
			HeaderViewHoler headerHolder = (HeaderViewHoler) holder;
            if (mQuestionInfo != null) {
                headerHolder.mQuestionTitle.setText(mQuestionInfo.title);
                // Tag names are joined with four spaces each for the text view and also passed as
                // a list to the TagGroup; with no tags the text is set to an empty string.
                String tag = "";
                if (mQuestionInfo.tagList != null
                        && mQuestionInfo.tagList.size() > 0) {
                    ArrayList<String> tags = new ArrayList<>();
                    for (HttpResponseData.TagInfo item : mQuestionInfo.tagList) {
                        tag += item.name + "    ";
                        tags.add(item.name);
                    }
                    headerHolder.mTagGroup.setTags(tags);
                }
                headerHolder.mQuestionTags.setText(tag);
            }
		} else if (getItemCount() >= 12 && position + 1 == getItemCount()) {
			LoadMoreViewHoler loadmoreHolder = (LoadMoreViewHoler) holder;
			if (loadArticleFinished) {
				loadmoreHolder.loadTips.setText("已加载完成");
			} else {
				loadmoreHolder.loadTips.setText("正在加载...");
			}

		} else {
			int dataPosition = position - 1;
			final Article item = mArticleList.get(dataPosition);
			if (item != null) {
				SmallPicViewHoler smallPicHolder = (SmallPicViewHoler) holder;
				String forwardCounts = StringUtils
						.friendNumberView(item.forwards) + " 次";
				smallPicHolder.forward.setText(forwardCounts);
				smallPicHolder.source.setText(item.sourceName);
				smallPicHolder.time.setText(StringUtils
						.getTimeInterval(item.publishTime));
				smallPicHolder.title.setText(item.title);

				// 已阅读文章
				if (DaqubaoApplication.getInstance().getReadArticleIds()
						.contains("," + item.id + ",")) {
					smallPicHolder.title.setTextColor(mContext.getResources()
							.getColor(R.color.text_hint));
				} else {
					smallPicHolder.title.setTextColor(mContext.getResources()
							.getColor(R.color.text_content));
				}

				smallPicHolder.preview.setText(item.preview);
				// The click copies the article's fields into the intent so the detail screen can
				// show them, and records the id as read before opening it.
				smallPicHolder.rootView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								ArticleDetailActivity.class);
						intent.putExtra("aid", item.id);
						intent.putExtra("title", item.title);
						intent.putExtra("time", item.publishTime);
						intent.putExtra("source", item.sourceName);
						intent.putExtra("preview", item.preview);
						intent.putExtra("forwards", item.forwards);
						intent.putExtra("display_url", item.displayUrl);
						intent.putExtra("forward_url", item.forwardUrl);
						intent.putExtra("channel", "圆桌智汇");
						intent.putExtra("cover_url", item.cover);

						// 添加到已读文章
						DaqubaoApplication.getInstance().addReadArticleIds(
								item.id);
						mContext.startActivity(intent);
					}
				});
				// Only http or https addresses are passed to BitmapUtils. Other covers clear the
				// image view, so a recycled row drops the previous article's picture.
				if (item.cover != null && item.cover.startsWith("http")) {
					bitmapUtils.display(smallPicHolder.cover,
							item.cover);
				} else {
					smallPicHolder.cover.setImageDrawable(null);
				}
			}
		}
	}

	/**
	 * With no list only the header row exists; a full page of ten or more adds the footer row
	 * after the articles.
	 */
	@Override
	public int getItemCount() {
		if (mArticleList == null) {
			return 1;
		} else {
			if (mArticleList.size() >= 10) {
				return mArticleList.size() + 2;
			} else {
				// 不满一页不显示“加载更多”
				return mArticleList.size() + 1;
			}
		}
	}

	/**
	 * Mirrors the position test in onBindViewHolder; the two must change together or the casts
	 * there fail.
	 */
	@Override
	public int getItemViewType(int innerPosition) {
		int viewType;
		if (innerPosition == 0) {
			viewType = HEADER;
		} else if (getItemCount() >= 12 && innerPosition + 1 == getItemCount()) {
			viewType = LOAD_MORE;
		} else {
			viewType = SMALL_PIC;
		}
		return viewType;
	}

	/**
	 * Returns the live list, so callers that add articles must notify the adapter themselves.
	 */
	public ArrayList<Article> getArticleList() {
		return mArticleList;
	}

    public void setHeaderInfo(ArticleChannelInfo ci) {
        mChannelInfo = ci;
        notifyDataSetChanged();
    }

    public void showLoadMore() {

    }

    public void removeLoadMore() {

    }

    public void setLoadingQuestion() {

    }

	/**
	 * Stores the flag and redraws every row.
	 */
	public void setloadingArticle(boolean isLoading) {
		this.isLoadingArticle = isLoading;
		notifyDataSetChanged();
	}

    /**
     * Redraws every row so a bound footer picks up the finished text.
     */
    public void setLoadArticleFinished() {
        loadArticleFinished = true;
        notifyDataSetChanged();
    }

}
