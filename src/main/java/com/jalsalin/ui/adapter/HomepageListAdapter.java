/*
 * Feeds a home-screen RecyclerView with one header row, a run of article rows and, in some states,
 * a footer row. getItemCount and getItemViewType both work out the layout from the article list
 * size and the loadArticleFinished flag. onBindViewHolder repeats the same position tests so that
 * each cast to a holder class matches the type chosen for that row. The header shows the current
 * user's stats, a login or activity entry, the daily question and an article-loading spinner,
 * while article rows show counts, source, age and read state. Callers change the loading, question
 * and finished flags through the setters, each of which redraws the whole list, and article taps
 * go through ArticleClickListener.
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
import com.jalsalin.ui.activity.CertificateInputActivity;
import com.jalsalin.ui.activity.CertificateSuccessActivity;
import com.jalsalin.ui.activity.CertificateVerifyActivity;
import com.jalsalin.ui.activity.DailyQuestionActivity;
import com.jalsalin.ui.activity.LoginActivity;
import com.jalsalin.ui.activity.WebViewActivity;
import com.jalsalin.ui.views.CircleImageView;
import com.jalsalin.utils.DataPreference;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.http.HttpResponseData;

import java.util.ArrayList;

/**
 * Positions are laid out as the header at 0, articles at 1 to n mapping to list index position -
 * 1, and the footer, when present, at the last position.
 */
public class HomepageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Typeface fontIcon;
    /**
     * Starts true, so the header shows the article spinner until setloadingArticle(false) is
     * called.
     */
    private boolean isLoadingArticle = true;
    /**
     * Set by setLoadQuestionFail; while true the header hides the question block and shows the
     * status text, whatever mQuestionInfo holds.
     */
    private boolean loadQuestionFail = false;
    /**
     * While true the footer is always present and reads as finished; setloadingArticle clears it
     * again.
     */
    private boolean loadArticleFinished = false;
    private int count = 0;

    private ArticleChannelInfo mChannelInfo;
    /**
     * Held by reference, not copied: the caller's list and getArticleList are the same object, so
     * a caller can add articles to it and then trigger a redraw.
     */
    private ArrayList<Article> mArticleList;
    private Context mContext;
    private BitmapUtils bitmapUtils;
    private Question mQuestionInfo;
    /**
     * Read once at construction; header binding uses this instance, while the banner click
     * handlers fetch the current user again at tap time.
     */
    private User user;

    /**
     * Pulls the shared image loader and user from the application singleton; question may be null,
     * which the header shows as still loading.
     */
    public HomepageListAdapter(Context context, Question question, ArrayList<Article> articleList) {
        this.mContext = context;
        this.mArticleList = articleList;
        mQuestionInfo = question;
        bitmapUtils = DaqubaoApplication.getInstance().getBitmapUtil();
        user = DaqubaoApplication.getInstance().getUserObject();
    }


    // View types: 1 small picture, 2 without picture, 4 header, 5 load more
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any viewType not listed, but getItemViewType only yields these four
        // values because it folds every non-small-pic article into the no-pic type.
        RecyclerView.ViewHolder holer = null;
        View v;
        switch (viewType) {
            case Article.LAYOUT_TYPE_SMALL_PIC:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_small_pic, parent, false);
                holer = new SmallPicViewHoler(v);
                break;
            case Article.LAYOUT_TYPE_NO_PIC:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_without_pic, parent, false);
                holer = new NoPicViewHoler(v);
                break;
            case Article.LAYOUT_TYPE_LOADMORE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_loadmore, parent, false);
                holer = new LoadMoreViewHoler(v);
                break;
            case Article.LAYOUT_TYPE_HEADER:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.subview_homepage_header, parent, false);
                holer = new HeaderViewHoler(v);
                break;
        }
        return holer;
    }

    /**
     * The branches here must mirror getItemViewType exactly (position 0 header, then the two
     * footer tests, then articles), or the holder casts below throw ClassCastException.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        count++;
        if (position == 0) {
            HeaderViewHoler headerHolder = (HeaderViewHoler) holder;

            // Hidden first because holders are reused; only the branches below that have an entry
            // to show make it visible again.
            headerHolder.activityEntrance.setVisibility(View.GONE);

            if (user.isLogined()) {
                headerHolder.loginBtn.setVisibility(View.GONE);
                headerHolder.encourage.setVisibility(View.VISIBLE);
                headerHolder.avatar.setHttpBitmap(user.getHeadUrl());

                // The presence of the session key alone picks this path; while the per-user tip
                // has not been shown, the entry promotes real-name certification instead of the
                // activity banner.
                if (Session.getSession().hasKey("isNewestActivityValiable") ){
                    DataPreference sp = new DataPreference(mContext);
                    if (sp.getNewestActivityTipsHasShown(user.getUserId()) == false) {
                        headerHolder.activityEntrance.setVisibility(View.VISIBLE);
                        headerHolder.activityEntrance.setText("实名认证即可领取奖励啦 ＞");
                        headerHolder.activityEntrance.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent certificateIntent = null;
                                // Certification status routes the tap: 0 to the input screen and 2
                                // to the verify screen, both flagged fromSpecialEntrance; 1 to the
                                // success screen; 3 and any other value to the input screen
                                // without the flag.
                                switch (user.getCertifiedStatus()) {
                                    case 0:
                                        certificateIntent = new Intent(mContext, CertificateInputActivity.class);
                                        certificateIntent.putExtra("fromSpecialEntrance", true);
                                        break;
                                    case 1:
                                        certificateIntent = new Intent(mContext, CertificateSuccessActivity.class);
                                        break;
                                    case 2:
                                        certificateIntent = new Intent(mContext, CertificateVerifyActivity.class);
                                        certificateIntent.putExtra("fromSpecialEntrance", true);
                                        break;
                                    case 3:
                                        certificateIntent = new Intent(mContext, CertificateInputActivity.class);
                                        break;
                                    default:
                                        certificateIntent = new Intent(mContext, CertificateInputActivity.class);
                                        break;
                                }

                                mContext.startActivity(certificateIntent);
                            }
                        });
                    }
                    else {
                        // The banner shows only when the session entry, its banner, and the
                        // banner's title and url are all non-null; otherwise the entry stays
                        // hidden from the reset above.
                        final HttpResponseData.NewestActivityRes.Entrance activityEntranceInfo = (HttpResponseData.NewestActivityRes.Entrance)Session.getSession().get("activityEntrance");
                        if (activityEntranceInfo != null && activityEntranceInfo.banner != null
                                && activityEntranceInfo.banner.title != null && activityEntranceInfo.banner.url != null) {
                            headerHolder.activityEntrance.setVisibility(View.VISIBLE);
                            headerHolder.activityEntrance.setText(activityEntranceInfo.banner.title);
                            headerHolder.activityEntrance.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(mContext, WebViewActivity.class);

                                    String url = activityEntranceInfo.banner.url;
                                    // Looked up at click time rather than taken from the adapter's
                                    // field, so a login after binding is picked up.
                                    User user = DaqubaoApplication.getInstance().getUserObject();
                                    // The open id is appended only when the url already has a
                                    // query string, so a?b=1 becomes a?b=1&&id= followed by the
                                    // open id, while a url without ? opens unchanged.
                                    if (user.isLogined() && user.getOpenId() != null && url.contains("?")) {
                                        url = url + "&&id=" + user.getOpenId();
                                    }
                                    intent.putExtra("title", activityEntranceInfo.banner.title);
                                    intent.putExtra("url", url);
                                    mContext.startActivity(intent);
                                }
                            });
                        }
                    }
                }
                else {
                    // Same banner handling as above, used when the session has no activity key at
                    // all.
                    final HttpResponseData.NewestActivityRes.Entrance activityEntranceInfo = (HttpResponseData.NewestActivityRes.Entrance) Session.getSession().get("activityEntrance");
                    if (activityEntranceInfo != null && activityEntranceInfo.banner != null
                            && activityEntranceInfo.banner.title != null && activityEntranceInfo.banner.url != null) {
                        headerHolder.activityEntrance.setVisibility(View.VISIBLE);
                        headerHolder.activityEntrance.setText(activityEntranceInfo.banner.title);
                        headerHolder.activityEntrance.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(mContext, WebViewActivity.class);

                                String url = activityEntranceInfo.banner.url;
                                User user = DaqubaoApplication.getInstance().getUserObject();
                                if (user.isLogined() && user.getOpenId() != null && url.contains("?")) {
                                    url = url + "&&id=" + user.getOpenId();
                                }
                                intent.putExtra("title", activityEntranceInfo.banner.title);
                                intent.putExtra("url", url);
                                mContext.startActivity(intent);
                            }
                        });
                    }
                }
            }
            else {
                // Logged-out header: a login button in place of the encouragement text, and the
                // default avatar instead of the user's picture.
                headerHolder.loginBtn.setVisibility(View.VISIBLE);
                headerHolder.encourage.setVisibility(View.GONE);
                headerHolder.avatar.setImageResource(R.drawable.ic_default_avatar);
                headerHolder.loginBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent loginIntent = new Intent(mContext, LoginActivity.class);
                        mContext.startActivity(loginIntent);
                    }
                });
            }

            // Concatenating with an empty string makes the value a String, so a numeric count is
            // shown as text rather than passed to setText(int), which expects a resource id.
            headerHolder.forwardCounts.setText(user.getYesterdayForwardCounts() + "");
            headerHolder.viewCounts.setText(user.getYesterdayForwardViews() + "");
            headerHolder.encourage.setText(user.getEncourage());

            // Three question states, tested in order: the failure flag, or a loaded question with
            // a null or empty title, shows the status text; no question yet or id -1 shows the
            // spinner; anything else fills the question block. A null mQuestionInfo fails the
            // first test and lands in the spinner case.
            if (loadQuestionFail || (mQuestionInfo != null && (mQuestionInfo.title == null || mQuestionInfo.title.equals("")))) {
                headerHolder.questionInfoView.setVisibility(View.GONE);
                headerHolder.pbQuestionInfo.setVisibility(View.GONE);
                headerHolder.questionStatus.setVisibility(View.VISIBLE);
            }
            else if (mQuestionInfo == null || mQuestionInfo.id == -1) {
                headerHolder.questionInfoView.setVisibility(View.GONE);
                headerHolder.pbQuestionInfo.setVisibility(View.VISIBLE);
                headerHolder.questionStatus.setVisibility(View.GONE);
            }
            else {
                headerHolder.questionInfoView.setVisibility(View.VISIBLE);
                headerHolder.pbQuestionInfo.setVisibility(View.GONE);
                headerHolder.questionStatus.setVisibility(View.GONE);

                headerHolder.mQuestionTitle.setText(mQuestionInfo.title);
                headerHolder.mQuestionTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, DailyQuestionActivity.class);
                        mContext.startActivity(intent);
                    }
                });

                // Up to three linked article titles; each slot is filled only if the list is long
                // enough, so two articles fill slots 1 and 2 and leave slot 3 as it was.
                if (mQuestionInfo.articleList != null) {
                    if (mQuestionInfo.articleList.size() >= 1) {
                        headerHolder.mQuestionArticle1.setText(mQuestionInfo.articleList.get(0).title);
                        // Question articles carry the 圆桌智汇 channel label into the detail screen,
                        // while feed rows below use 大家热转.
                        headerHolder.mQuestionArticle1.setOnClickListener(new ArticleClickListener("圆桌智汇", mQuestionInfo.articleList.get(0)));
                    }
                    if (mQuestionInfo.articleList.size() >= 2) {
                        headerHolder.mQuestionArticle2.setText(mQuestionInfo.articleList.get(1).title);
                        headerHolder.mQuestionArticle2.setOnClickListener(new ArticleClickListener("圆桌智汇", mQuestionInfo.articleList.get(1)));
                    }
                    if (mQuestionInfo.articleList.size() >= 3) {
                        headerHolder.mQuestionArticle3.setText(mQuestionInfo.articleList.get(2).title);
                        headerHolder.mQuestionArticle3.setOnClickListener(new ArticleClickListener("圆桌智汇", mQuestionInfo.articleList.get(2)));
                    }
                }
            }

            // The spinner follows isLoadingArticle, which setloadingArticle sets.
            if (isLoadingArticle)
                headerHolder.pbArticleList.setVisibility(View.VISIBLE);
            else
                headerHolder.pbArticleList.setVisibility(View.GONE);

        } else if (loadArticleFinished && position == getItemCount() - 1) {
            // When loading has finished, the last position is the footer and always reads as fully
            // loaded.
            LoadMoreViewHoler loadmoreHolder = (LoadMoreViewHoler) holder;
            loadmoreHolder.loadTips.setText("已加载完成");
        } else if (getItemCount() >= 12 && position == getItemCount() - 1) {
            // Reached only while loading has not finished, since the branch above catches that
            // case, and only with at least 12 rows, that is, 10 or more articles.
            LoadMoreViewHoler loadmoreHolder = (LoadMoreViewHoler) holder;
            if (loadArticleFinished) {
                loadmoreHolder.loadTips.setText("已加载完成");
            }
            else {
                loadmoreHolder.loadTips.setText("正在加载...");
            }
        } else {
            NoPicViewHoler noPicHolder;
            SmallPicViewHoler smallPicHolder;
            // Articles start at position 1, so position 1 shows list index 0; a null entry gets no
            // binding and no click listener.
            final Article item = mArticleList.get(position - 1);
            if (item != null) {
                if (item.getLayoutType() == Article.LAYOUT_TYPE_SMALL_PIC) {
                    smallPicHolder = ((SmallPicViewHoler) holder);
                    // friendNumberView formats the forward count before the 次 suffix is appended.
                    String forwardCounts = StringUtils.friendNumberView(item.forwards) + " 次";
                    smallPicHolder.forward.setText(forwardCounts);
                    smallPicHolder.source.setText(item.sourceName);
                    smallPicHolder.time.setText(StringUtils.getTimeInterval(item.publishTime));
                    smallPicHolder.title.setText(item.title);
                    smallPicHolder.preview.setText(item.preview);
                    // Read ids are kept as one comma-delimited string, so wrapping the id in
                    // commas matches whole ids only: id 12 matches ,12, but not ,123,.
                    if (DaqubaoApplication.getInstance().getReadArticleIds().contains(("," + item.id + ","))) {
                        smallPicHolder.title.setTextColor(mContext.getResources().getColor(R.color.text_content));
                    } else {
                        smallPicHolder.title.setTextColor(mContext.getResources().getColor(R.color.text_title));
                    }
                    // Only absolute http(s) cover urls are loaded; others clear the cover view.
                    if (item.cover != null && item.cover.startsWith("http")) {
                        bitmapUtils.display(smallPicHolder.cover, item.cover);
                    } else {
                        // Cleared so that a recycled holder does not keep showing the previous
                        // article's cover.
                        smallPicHolder.cover.setImageDrawable(null);
                    }
                } else {
                    noPicHolder = ((NoPicViewHoler) holder);
                    String forwardCounts = StringUtils.friendNumberView(item.forwards) + " 次";
                    noPicHolder.forward.setText(forwardCounts);
                    noPicHolder.source.setText(item.sourceName);
                    noPicHolder.time.setText(StringUtils.getTimeInterval(item.publishTime));
                    noPicHolder.title.setText(item.title);
                    noPicHolder.preview.setText(item.preview);

                    if (DaqubaoApplication.getInstance().getReadArticleIds().contains(("," + item.id + ","))) {
                        noPicHolder.title.setTextColor(mContext.getResources().getColor(R.color.text_content));
                    } else {
                        noPicHolder.title.setTextColor(mContext.getResources().getColor(R.color.text_title));

                    }
                }
                // Set on the whole row, so a tap anywhere on it opens the detail screen and marks
                // the article as read.
                holder.itemView.setOnClickListener(new ArticleClickListener("大家热转", item));
            }
        }
    }

    /**
     * Row count: the header alone for a null or empty list; header plus articles plus footer once
     * finished or with at least 10 articles; otherwise header plus articles. For example, 10
     * unfinished articles give 12 rows and 9 give 10 rows with no footer.
     */
    @Override
    public int getItemCount() {
        if (mArticleList == null || mArticleList.size() == 0) {
            return 1;
        }
        else {
            if (loadArticleFinished) {
                return mArticleList.size() + 2;
            }
            else {
                if (mArticleList.size() >= 10) {
                    return mArticleList.size() + 2;
                }
                else {
                    return mArticleList.size() + 1;
                }
            }
        }
    }

    /**
     * The 12-row threshold matches getItemCount: without the finished flag it is reached only with
     * 10 or more articles, the only unfinished case that adds a footer, so the last position is
     * then the footer.
     */
    @Override
    public int getItemViewType(int position) {
        int type;
        if (position == 0) {
            type = Article.LAYOUT_TYPE_HEADER;
        } else if (loadArticleFinished && position == getItemCount() - 1) {
            type = Article.LAYOUT_TYPE_LOADMORE;
        } else if (getItemCount() >= 12 && position == getItemCount() - 1) {
            type = Article.LAYOUT_TYPE_LOADMORE;
        } else {
            Article item = mArticleList.get(position - 1);
            // A null entry and any layout type other than small-pic both map to no-pic, which
            // keeps onCreateViewHolder's switch covering every value returned.
            type = item == null ? Article.LAYOUT_TYPE_NO_PIC : item.getLayoutType();
            if (type != Article.LAYOUT_TYPE_SMALL_PIC) {
                type = Article.LAYOUT_TYPE_NO_PIC;
            }
        }
        return type;
    }

    /**
     * Returns the live list the adapter renders, not a copy.
     */
    public ArrayList<Article> getArticleList() {
        return mArticleList;
    }

    /**
     * Stores the channel info and rebinds every row.
     */
    public void setHeaderInfo(ArticleChannelInfo channelInfo) {
        this.mChannelInfo = channelInfo;
        notifyDataSetChanged();
    }


    public void showLoadMore() {

    }

    public void removeLoadMore() {

    }

    /**
     * Also clears the finished state, so the footer returns to the size-based rule in
     * getItemCount.
     */
    public void setloadingArticle(boolean isLoading) {
        isLoadingArticle = isLoading;
        loadArticleFinished = false;
        notifyDataSetChanged();
    }

    /**
     * On the next bind the header swaps the question block for the status text.
     */
    public void setLoadQuestionFail() {
        loadQuestionFail = true;
        notifyDataSetChanged();
    }

    /**
     * Clears the failure flag, so the question block depends on mQuestionInfo again.
     */
    public void setLoadQuestionSuccess() {
        loadQuestionFail = false;
        notifyDataSetChanged();
    }

    /**
     * Forces the footer to appear with the finished text, even when fewer than 10 articles are
     * loaded.
     */
    public void setLoadArticleFinished() {
        loadArticleFinished = true;
        notifyDataSetChanged();
    }

    /**
     * Looks up every header view once; onBindViewHolder reads the private fields directly because
     * it belongs to the enclosing class.
     */
    public class HeaderViewHoler extends RecyclerView.ViewHolder {
        private TextView forwardCounts;
        private TextView viewCounts;
        private TextView encourage;
        private TextView mQuestionTitle;
        private TextView mQuestionArticle1;
        private TextView mQuestionArticle2;
        private TextView mQuestionArticle3;
        private View pbQuestionInfo;
        private View pbArticleList;
        private View loginBtn;
        private View questionInfoView;
        private TextView questionStatus;
        private TextView activityEntrance;
        private CircleImageView avatar;

        public HeaderViewHoler(View view) {
            super(view);
            avatar = (CircleImageView) view.findViewById(R.id.iv_avatar);
            forwardCounts = (TextView) view.findViewById(R.id.tv_yestoday_forward);
            viewCounts = (TextView) view.findViewById(R.id.tv_yesterday_views);
            loginBtn = view.findViewById(R.id.btn_login);
            encourage = (TextView) view.findViewById(R.id.tv_encourage);
            mQuestionTitle = (TextView) view.findViewById(R.id.tv_question_title);
            mQuestionArticle1 = (TextView) view.findViewById(R.id.tv_question_article1);
            mQuestionArticle2 = (TextView) view.findViewById(R.id.tv_question_article2);
            mQuestionArticle3 = (TextView) view.findViewById(R.id.tv_question_article3);
            pbQuestionInfo = view.findViewById(R.id.pb_question_info);
            pbArticleList = view.findViewById(R.id.pb_hot_article);
            questionInfoView = view.findViewById(R.id.view_question_info);
            questionStatus = (TextView) view.findViewById(R.id.tv_question_status);
            activityEntrance = (TextView) view.findViewById(R.id.view_activity_entrance);
        }
    }

    /**
     * Holds the views of an article row without a cover, using the same view ids as
     * SmallPicViewHoler.
     */
    public class NoPicViewHoler extends RecyclerView.ViewHolder {
        public AppCompatTextView title;
        public ImageView mark;
        public AppCompatTextView source;
        public AppCompatTextView forward;
        public AppCompatTextView time;
        public AppCompatTextView preview;
        public View rootView;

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
     * Same views as NoPicViewHoler plus the cover image, which onBindViewHolder fills through
     * BitmapUtils.
     */
    public class SmallPicViewHoler extends RecyclerView.ViewHolder {
        public AppCompatTextView title;
        public ImageView mark;
        public AppCompatTextView source;
        public AppCompatTextView forward;
        public AppCompatTextView time;
        public ImageView cover;
        public AppCompatTextView preview;
        public View rootView;

        public SmallPicViewHoler(View view) {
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
     * Footer row, whose tip text switches between the loading and finished messages.
     */
    public class LoadMoreViewHoler extends RecyclerView.ViewHolder {
        public TextView loadTips;

        public LoadMoreViewHoler(View view) {
            super(view);
            loadTips = (TextView) view.findViewById(R.id.tv_load_tips);
        }
    }

    /**
     * Opens the detail screen for one article, passing along the channel label given at creation.
     */
    class ArticleClickListener implements View.OnClickListener {
        private Article mArticleItem;
        private String mChannel;

        public ArticleClickListener(String channel, Article articleItem) {
            this.mArticleItem = articleItem;
            this.mChannel = channel;
        }

        @Override
        public void onClick(View v) {
            // The article's fields travel as intent extras, together with the channel label.
            final Intent intent = new Intent(mContext, ArticleDetailActivity.class);
            intent.putExtra("aid", mArticleItem.id);
            intent.putExtra("title", mArticleItem.title);
            intent.putExtra("time", mArticleItem.publishTime);
            intent.putExtra("source", mArticleItem.sourceName);
            intent.putExtra("preview", mArticleItem.preview);
            intent.putExtra("forwards", mArticleItem.forwards);
            intent.putExtra("display_url", mArticleItem.displayUrl);
            intent.putExtra("forward_url", mArticleItem.forwardUrl);
            intent.putExtra("cover_url", mArticleItem.cover);
            intent.putExtra("channel", mChannel);
            // Recorded as read before the screen opens, so the next bind of this row uses the read
            // title colour.
            DaqubaoApplication.getInstance().addReadArticleIds(mArticleItem.id);
            mContext.startActivity(intent);
        }
    }
}
