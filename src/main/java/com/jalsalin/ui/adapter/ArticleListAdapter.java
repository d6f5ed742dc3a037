/*
 * Feeds a RecyclerView with a date-and-count header, one row per article and, once the list holds
 * ten or more articles, a trailing load-more row. Adapter position 0 is the header and position p
 * shows article p-1, so getItemCount, getItemViewType and onBindViewHolder must agree on that
 * offset and on the load-more test. getItemViewType chooses the layout, onCreateViewHolder
 * inflates the matching holder, and onBindViewHolder fills it. Tapping an article opens
 * ArticleDetailActivity with the article's fields and records its id as read, which switches the
 * title to the hint color on small-picture and no-picture rows.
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
import com.jalsalin.ui.activity.ArticleDetailActivity;
import com.jalsalin.ui.views.RoundedImageView;
import com.jalsalin.utils.StringUtils;

import java.util.ArrayList;

public class ArticleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	
	/**
	 * Used to start the detail screen and to resolve the title colors.
	 */
	private Context mContext;
	/**
	 * Kept by reference, not copied; getArticleList returns this same list, so a caller can append
	 * articles and then notify the adapter.
	 */
	private ArrayList<Article> mArticleList;
	/**
	 * Supplies the header's update count and the channel name sent to the detail screen;
	 * setHeaderInfo replaces it.
	 */
	private ArticleChannelInfo mChannelInfo;
	private Typeface fontIcon;
	/**
	 * Image loader shared through the application; it fills cover views from their URLs.
	 */
	private BitmapUtils bitmapUtils;
	
	public ArticleListAdapter(Context ctx, ArrayList<Article> articleList, ArticleChannelInfo channelInfo) {
		mContext = ctx;
		mArticleList = articleList;
		mChannelInfo = channelInfo;
		bitmapUtils = DaqubaoApplication.getInstance().getBitmapUtil();
		fontIcon = Typeface.createFromAsset(ctx.getAssets(), "fontawesome-webfont.ttf");
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = null;
		RecyclerView.ViewHolder holer = null;
		
		// 0: large picture, 1: small picture, 2: without picture, 4: header, 5: load more
		switch(viewType) {
			case Article.LAYOUT_TYPE_LARGE_PIC:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_large_pic, parent, false);
				holer = new LargePicViewHoler(v);
				break;
			case Article.LAYOUT_TYPE_SMALL_PIC:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_small_pic, parent, false);
				holer = new SmallPicViewHoler(v);
				break;
			case Article.LAYOUT_TYPE_NO_PIC:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_without_pic, parent, false);
				holer = new NoPicViewHoler(v);
				break;
			case Article.LAYOUT_TYPE_HEADER:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_header, parent, false);
				holer = new HeaderViewHoler(v);
				break;
			case Article.LAYOUT_TYPE_LOADMORE:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_loadmore, parent, false);
				holer = new LoadMoreViewHoler(v);
				break;
				
			// Any type not listed gets a no-picture holder over item_article_no_pic, a different
			// layout from the NO_PIC case; onBindViewHolder's default branch leaves such rows as
			// inflated.
			default:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_no_pic, parent, false);
				holer = new NoPicViewHoler(v);
				break;
		}
		
		return holer;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Position 0 is always the header; it has no article behind it and shows today's date and
		// the channel's count.
		if(position == 0){
			HeaderViewHoler headerHolder = (HeaderViewHoler)holder;
			headerHolder.date.setText(StringUtils.nowToString("yyyy-MM-dd"));
			headerHolder.number.setText("今日更新："+mChannelInfo.counts);
			return;
		}
		
		// Same test as getItemViewType: the count reaches 12 only with at least ten articles (10 +
		// 2), so with 10 articles position 11 is the load-more row and is left as inflated.
		if(getItemCount() >= 12 && (position+1) == getItemCount()){
			LoadMoreViewHoler holer = (LoadMoreViewHoler)holder;
			return;
		}
		
		// Shift past the header: position 1 binds mArticleList.get(0), and position 10 binds
		// get(9).
		final int dataPosition = position - 1;
		Article item = mArticleList.get(dataPosition);
		if(item != null){
			String forwardCounts = "";
			// The holder was built by onCreateViewHolder for the type getItemViewType gives this
			// same position, so each cast below matches it.
			switch(getItemViewType(position)) {
				case Article.LAYOUT_TYPE_LARGE_PIC:
					LargePicViewHoler largePicHolder = (LargePicViewHoler)holder;
					forwardCounts = StringUtils.friendNumberView(item.forwards) + " 次";
					largePicHolder.forward.setText(forwardCounts);
					largePicHolder.source.setText(item.sourceName);
					largePicHolder.time.setText(StringUtils.getTimeInterval(item.publishTime));
					largePicHolder.title.setText(item.title);
					
					// Only cover URLs starting with "http" go to the loader. Any other value
					// clears the image view, so a recycled row drops the last bound picture.
					if(item.cover != null && item.cover.startsWith("http")) {
						bitmapUtils.display(largePicHolder.cover, item.cover);
					} else {
						largePicHolder.cover.setImageDrawable(null);
					}
					
					// A new listener on each bind ties the row to the article now shown, so a
					// recycled view never opens the article it showed before.
					largePicHolder.itemView.setOnClickListener(new  ArticleClickListener(item));
					break;
					
				case Article.LAYOUT_TYPE_SMALL_PIC:
					SmallPicViewHoler smallPicHolder = (SmallPicViewHoler)holder;
					forwardCounts = StringUtils.friendNumberView(item.forwards) + " 次";
					smallPicHolder.forward.setText(forwardCounts);
					smallPicHolder.source.setText(item.sourceName);
					smallPicHolder.time.setText(StringUtils.getTimeInterval(item.publishTime));
					smallPicHolder.title.setText(item.title);
					smallPicHolder.preview.setText(item.preview);
					
					if(item.cover != null && item.cover.startsWith("http")) {
						bitmapUtils.display(smallPicHolder.cover, item.cover);
					} else {
						smallPicHolder.cover.setImageDrawable(null);
					}
					
					smallPicHolder.itemView.setOnClickListener(new  ArticleClickListener(item));
					
					// The id is wrapped in commas before the lookup, so only a whole comma-bounded
					// entry matches and id 12 does not match inside 112. Both branches set a color
					// because a recycled holder may still carry the other one.
					if( DaqubaoApplication.getInstance().getReadArticleIds().contains(","+item.id+",") ){
						smallPicHolder.title.setTextColor( mContext.getResources().getColor(R.color.text_hint) );
					} else {
						smallPicHolder.title.setTextColor( mContext.getResources().getColor(R.color.text_content) );
					}
					break;
					
				case Article.LAYOUT_TYPE_NO_PIC:
					NoPicViewHoler noPicHolder = (NoPicViewHoler)holder;
					forwardCounts = StringUtils.friendNumberView(item.forwards) + " 次";
					noPicHolder.forward.setText( forwardCounts );
					noPicHolder.source.setText(item.sourceName);
					noPicHolder.time.setText(StringUtils.getTimeInterval(item.publishTime));
					noPicHolder.title.setText(item.title);
					noPicHolder.preview.setText(item.preview);
					noPicHolder.itemView.setOnClickListener(new ArticleClickListener(item));
					
					// Same read check as the small-picture row; the large-picture branch sets no
					// title color at all.
					if( DaqubaoApplication.getInstance().getReadArticleIds().contains(","+item.id+",") ){
						noPicHolder.title.setTextColor( mContext.getResources().getColor(R.color.text_hint) );
					} else {
						noPicHolder.title.setTextColor( mContext.getResources().getColor(R.color.text_content) );
					}
					break;
					
				// Reached only when an article's own layout type is the header type, since
				// position 0 returned earlier; it repeats the header's date and count.
				case Article.LAYOUT_TYPE_HEADER:
					HeaderViewHoler headHolder = (HeaderViewHoler)holder;
					headHolder.date.setText(StringUtils.nowToString("yyyy-MM-dd"));
					headHolder.number.setText("今日更新："+mChannelInfo.counts);
					break;
					
				// Other types, such as an article whose layout type is load-more, bind nothing.
				default:
					break;
			}
		}
	}
	
	@Override
	public int getItemCount() {
		// Ten or more articles add a load-more row after the header: 10 articles give 12 rows, 9
		// give 10. getItemViewType and onBindViewHolder find that last row by testing for a count
		// of at least 12.
		if(mArticleList.size() >= 10){
			return mArticleList.size() + 2;	
		}
		return mArticleList.size() + 1;
	}
	
	@Override
	public int getItemViewType(int innerPosition) {
		int viewType = -1;
		// The order of tests matters: header first, then position 1 is always the large-picture
		// layout whatever the article's own type, then the load-more row, and only otherwise the
		// article's getLayoutType.
		if(innerPosition == 0){
			viewType = Article.LAYOUT_TYPE_HEADER;
		} else if(innerPosition == 1){
			viewType = Article.LAYOUT_TYPE_LARGE_PIC;
		} else if(getItemCount() >= 12 && (innerPosition+1) == getItemCount()){
			viewType = Article.LAYOUT_TYPE_LOADMORE;
		}  else {
			final int dataPosition = innerPosition - 1;
			Article item = mArticleList.get(dataPosition);
			viewType = item.getLayoutType();
		}
		return viewType;
	}
	
	/**
	 * Inner class so it can reach mContext and mChannelInfo; it holds the article captured at bind
	 * time.
	 */
	class ArticleClickListener implements View.OnClickListener{
		
		private Article mArticleItem;
		
		public ArticleClickListener(Article articleItem){
			this.mArticleItem = articleItem;
		}

		@Override
		public void onClick(View v) {
			// Every extra comes from the captured article except channel, which is read from
			// mChannelInfo as it stands when the row is tapped.
			Intent intent = new Intent(mContext, ArticleDetailActivity.class);
			intent.putExtra("aid", mArticleItem.id);
			intent.putExtra("title", mArticleItem.title);
			intent.putExtra("time", mArticleItem.publishTime);
			intent.putExtra("source", mArticleItem.sourceName);
			intent.putExtra("preview", mArticleItem.preview);
			intent.putExtra("forwards", mArticleItem.forwards);
			intent.putExtra("display_url", mArticleItem.displayUrl);
			intent.putExtra("forward_url", mArticleItem.forwardUrl);
			intent.putExtra("cover_url", mArticleItem.cover);
			intent.putExtra("channel", mChannelInfo.name);
			
			// The id is recorded before the activity starts; the title color only changes when the
			// row is bound again.
			DaqubaoApplication.getInstance().addReadArticleIds(mArticleItem.id);
			
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Returns the live list, not a copy; after changing it, call a notify method so counts and
	 * view types are recomputed.
	 */
	public ArrayList<Article> getArticleList(){
		return mArticleList;
	}
	
	/**
	 * Replaces the header source and rebinds every row, since notifyDataSetChanged does not single
	 * out the header.
	 */
	public void setHeaderInfo(ArticleChannelInfo channelInfo){
		mChannelInfo = channelInfo;
		notifyDataSetChanged();
	}
	
	public void showLoadMore(){
		
	}
	
	public void removeLoadMore(){
		
	}

	/**
	 * Looks up each child view once when the holder is created so binding only sets values;
	 * preview and mark are found here but the large-picture bind does not fill them.
	 */
	public class LargePicViewHoler extends RecyclerView.ViewHolder {  
	    public  View rootView;
	    public  ImageView cover;  
	    public  ImageView mark;  
	    public  AppCompatTextView title;  
	    public  AppCompatTextView source;  
	    public  AppCompatTextView forward;  
	    public  AppCompatTextView time;
	    public  AppCompatTextView preview;
	    
	    public LargePicViewHoler(View view) {  
	        super(view);  
	        rootView = view.findViewById(R.id.root_view);
            title = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_title);
            mark = (ImageView) view.findViewById(R.id.iv_artivlelist_tag);
            source = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_source);
			forward = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_forward);
			time = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_time);
			cover = (ImageView) view.findViewById(R.id.iv_articlelist_cover);
			preview = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_preview);

	    }  
	} 
	
	/**
	 * Cover is cast to RoundedImageView, so iv_articlelist_cover in item_article_small_pic must be
	 * that type or construction throws ClassCastException.
	 */
	public class SmallPicViewHoler extends RecyclerView.ViewHolder {  
	    public  View rootView;
        public  AppCompatTextView title;
        public  ImageView mark;
        public  AppCompatTextView source;
        public  AppCompatTextView forward;
        public  AppCompatTextView time;
		public  RoundedImageView cover;
		public  AppCompatTextView preview;

	    public SmallPicViewHoler(View view) {  
	        super(view);
	        rootView = view.findViewById(R.id.root_view);
	        title = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_title);
            mark = (ImageView) view.findViewById(R.id.iv_artivlelist_tag);
            source = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_source);
			forward = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_forward);
			time = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_time);
			cover = (RoundedImageView) view.findViewById(R.id.iv_articlelist_cover);
			preview = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_preview);
	    }  
	} 
	
	/**
	 * Built over item_article_without_pic for the NO_PIC type and over item_article_no_pic for
	 * unknown types; only NO_PIC rows are filled by onBindViewHolder.
	 */
	public class NoPicViewHoler extends RecyclerView.ViewHolder {  
	    public  View rootView;
        public  AppCompatTextView title;
        public  ImageView mark;
        public  AppCompatTextView source;
        public  AppCompatTextView forward;
        public  AppCompatTextView time;
		public  AppCompatTextView preview;

	    public NoPicViewHoler(View view) {  
	        super(view);
	        rootView = view.findViewById(R.id.root_view);
	        title = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_title);
            mark = (ImageView) view.findViewById(R.id.iv_artivlelist_tag);
            source = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_source);
            forward = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_forward);
            time = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_time);
            preview = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_preview);
	    }  
	} 
	
	/**
	 * Holds no child references; the load-more row is shown as inflated and never bound.
	 */
	public class LoadMoreViewHoler extends RecyclerView.ViewHolder {  
		 
	    public LoadMoreViewHoler(View view) {  
	        super(view);
	    }  
	} 
	
	/**
	 * Date and count are cast to AppCompatTextView but stored as TextView, which is all
	 * onBindViewHolder needs.
	 */
	public class HeaderViewHoler extends RecyclerView.ViewHolder {  
	    public  View rootView;
        public  TextView date;
        public  TextView number;
        public HeaderViewHoler(View view) {  
	        super(view);
	        rootView = view.findViewById(R.id.root_view);
            date = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_date);
            number = (AppCompatTextView) view.findViewById(R.id.tv_articlelist_count);
	    }  
	} 
	
}
