/*
 * Shows a list of notes in a RecyclerView, where rows whose id is -1024 are date headers and all
 * other rows are note cards with text, a thumbnail, a voice clip and an operations menu. Binding
 * fills each card and wires its clicks. The thumbnail opens ImageBrowserActivity. The voice bar
 * plays a clip through the one shared MediaPlayer, downloading it to local audio storage first
 * when no local copy exists. The menu reports edit and relate to the listener, converts audio to
 * text through updateNote, or deletes through APIClient. The fields playingPosition, playAnim and
 * deletedPostion link the click handlers to the playback helpers and to the delete response
 * handler, which removes the note, and its header too when it was the only note under it.
 */
package com.jalsalin.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.ui.activity.ImageBrowserActivity;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.SystemUtils;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.HttpResponseData.NoteData;
import com.jalsalin.utils.http.NoteOperateHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Date header rows are placed before the notes they head; the delete handler relies on this when
 * it looks at the row above a deleted note.
 */
public class NoteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * The caller's list object itself is stored, so removals and content edits made here change
     * the caller's list as well.
     */
    private ArrayList<NoteData> dataList;
    private boolean loadFinished = false;
    private String currentDate = "";
    /**
     * Index of the note whose delete request was sent, or -1 when none; the delete success handler
     * reads it to choose which rows to remove.
     */
    private int deletedPostion = -1;
    /**
     * Index of the row whose clip is playing, or -1. Binding compares it with the row position to
     * choose the animation or the static icon, and the voice click uses it to tell a tap on the
     * playing row from a tap on another row.
     */
    private int playingPosition = -1;
    private String mCid = "0";
    /**
     * One player serves the whole list, so at most one clip plays at a time; it is reset after
     * stop, completion or a failed play so setDataSource can be called on it again.
     */
    public MediaPlayer mediaPlayer = new MediaPlayer();
    private OnNoteOperatListener onNoteOperatListener;
    private BitmapUtils mBitmapUtils;
    /**
     * Replaced on every bind of a note row, so it holds the animation of the row bound last, not
     * necessarily the row that is playing.
     */
    private AnimationDrawable playAnim;

    // item类型
    private static final int VIEW_TYPE_NORMAL = 0;
    /**
     * Rows whose id is -1024 get this type.
     */
    private static final int VIEW_TYPE_DATE = 1;
    private static final int VIEW_TYPE_LOAD_MORE = 2;

    /**
     * @param cid      在联系人详情查看时，cid不等于默认值0
     */
    public NoteListAdapter(Context context, ArrayList<NoteData> dataList,
                           String cid, OnNoteOperatListener onNoteOperatListener) {
        this.mContext = context;
        this.dataList = dataList;
        this.mCid = cid;
        this.onNoteOperatListener = onNoteOperatListener;
        this.mBitmapUtils = DaqubaoApplication.getInstance().getBitmapUtil();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder = null;
        // The view type comes from getItemViewType; a type not listed here leaves viewHolder null.
        switch (viewType) {
            case VIEW_TYPE_NORMAL:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_note_normal, parent, false);
                viewHolder = new NormalViewHolder(view);
                break;
            case VIEW_TYPE_DATE:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_note_date, parent, false);
                viewHolder = new DateViewHolder(view);
                break;
            case VIEW_TYPE_LOAD_MORE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_loadmore, parent, false);
                viewHolder = new LoadMoreViewHoler(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // An empty list binds nothing, and a null entry leaves the recycled holder showing
        // whatever it held before.
        if (dataList.size() > 0) {
            final NoteData noteItem = dataList.get(position);

            if (noteItem != null) {
                // getItemViewType uses the same -1024 test, so this cast matches the holder that
                // was created for the row.
                if (noteItem.id == -1024) {
                    // For example, a timestamp on March 5 shows 03月05日 here, with the weekday name
                    // set below it.
                    currentDate = StringUtils.timestampToString(noteItem.createTime, "MM月dd日");
                    final DateViewHolder viewHolder = (DateViewHolder) holder;
                    viewHolder.date.setText(currentDate);
                    viewHolder.week.setText(StringUtils.timestampToString(noteItem.createTime, "EEEE"));
                    // The top connector line is hidden only on the first row, so the list does not
                    // open with a line leading into nothing.
                    if (position == 0) {
                        viewHolder.lineTop.setVisibility(View.GONE);
                    } else {
                        viewHolder.lineTop.setVisibility(View.VISIBLE);
                    }
                } else {
                    final NormalViewHolder viewHolder = (NormalViewHolder) holder;

                    // Null and empty content both hide the text view, so a recycled holder never
                    // shows the previous note's text.
                    if (!(noteItem.content == null || noteItem.content.equals(""))) {
                        viewHolder.content.setText(noteItem.content);
                        viewHolder.content.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.content.setVisibility(View.GONE);
                    }

                    // Only the thumbnail URL decides visibility; the click passes the full image
                    // URL imgUrl1 as a one-element list.
                    if (!(noteItem.imgThumb1 == null || noteItem.imgThumb1.equals(""))) {
                        viewHolder.pic.setVisibility(View.VISIBLE);
                        mBitmapUtils.display(viewHolder.pic, noteItem.imgThumb1);
                        viewHolder.pic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 点击查看图片
                                ArrayList<String> imageUrlList = new ArrayList<>();
                                imageUrlList.add(noteItem.imgUrl1);
                                Intent intent = new Intent(mContext, ImageBrowserActivity.class);
                                intent.putExtra("image_urls", imageUrlList);
                                mContext.startActivity(intent);
                            }
                        });
                    } else {
                        viewHolder.pic.setVisibility(View.GONE);
                    }
                    // 语音播放动画
                    viewHolder.voiceAnim.setBackgroundResource(R.drawable.anim_audio_play);
                    playAnim = (AnimationDrawable) viewHolder.voiceAnim.getBackground();

                    if (!(noteItem.audioUrl == null || noteItem.audioUrl.equals(""))) {
                        // A length of zero or less leaves the text from the previous note in a
                        // recycled view.
                        if (noteItem.recordSecond > 0) {
                            viewHolder.voiceSecond.setText(noteItem.recordSecond + "s");
                        }
                        // Only the row whose position equals playingPosition shows the moving
                        // animation, and only while the player is really playing.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()
                                && playingPosition == position) {
                            viewHolder.voiceAnim.setVisibility(View.VISIBLE);
                            viewHolder.voiceImg.setVisibility(View.GONE);
                        } else {
                            viewHolder.voiceAnim.setVisibility(View.GONE);
                            viewHolder.voiceImg.setVisibility(View.VISIBLE);
                        }
                        viewHolder.voice.setVisibility(View.VISIBLE);
                        // The bar grows with clip length, and integer division truncates first. On
                        // a 1080 px wide screen (1080 - 100) / 100 is 9, so a 5 s clip gives 45 px
                        // plus 80 dp converted to pixels.
                        int showWidth = (SystemUtils.getScreenWidth(mContext) - 100) / 100 * noteItem.recordSecond + SystemUtils.dip2px(mContext, 80);
                        viewHolder.voice.setLayoutParams(new LinearLayout.LayoutParams(showWidth,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        // Three cases: a tap on the playing row stops it; a tap while another row
                        // plays stops that clip and plays this one; a tap with nothing playing
                        // just plays this one.
                        viewHolder.voice.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //点击暂停
                                if (mediaPlayer != null && mediaPlayer.isPlaying()
                                        && playingPosition == position) {
                                    // Stop followed by reset returns the player to its idle state,
                                    // which the next setDataSource needs.
                                    mediaPlayer.stop();
                                    mediaPlayer.reset();
                                    stopPlayingAnim();
                                    viewHolder.voiceAnim.setVisibility(View.GONE);
                                    viewHolder.voiceImg.setVisibility(View.VISIBLE);
                                } else {
                                    //暂停或者切换播放其他语音
                                    if (mediaPlayer != null && mediaPlayer.isPlaying()
                                            && playingPosition != position) {
                                        mediaPlayer.stop();
                                        mediaPlayer.reset();
                                        stopPlayingAnim();
                                        viewHolder.voiceAnim.setVisibility(View.GONE);
                                        viewHolder.voiceImg.setVisibility(View.VISIBLE);
                                    }
                                    //判断本地文件是否存在
                                    String[] local_paths = noteItem.audioUrl.split(File.separator);
                                    String path = SystemUtils.getAudioStorageDir(mContext).getPath() + File.separator
                                            + local_paths[local_paths.length - 1];
                                    File voiceFile = new File(path);

                                    if (voiceFile.exists()) {
                                        // 如果文件存在，播放本地文件
                                        try {
                                            // On any exception the player is reset and the
                                            // animation stopped, so the next tap starts from idle.
                                            playAudio(path, position);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            mediaPlayer.reset();
                                            stopPlayingAnim();
                                        }
                                    } else {
                                        // 下载语音文件
                                        downloadFile(noteItem.audioUrl, path, position);
                                    }
                                }
                            }
                        });
                    } else {
                        viewHolder.voice.setVisibility(View.GONE);
                    }
                    viewHolder.time.setText(StringUtils.timestampToString(noteItem.createTime, "HH:mm"));
                    if (!(noteItem.customerName == null || noteItem.customerName.equals(""))) {
                        viewHolder.contactName.setText(noteItem.customerName);
                        viewHolder.contactName.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.contactName.setVisibility(View.GONE);
                    }
                    // Copied into a final local so the confirm dialog's callback can send it.
                    final int noteId = noteItem.id;
                    viewHolder.ivEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popup = new PopupMenu(mContext, v);
                            popup.getMenuInflater().inflate(R.menu.menu_note_operation, popup.getMenu());
                            // Items are hidden by index, so the item order in menu_note_operation
                            // must stay in step with indexes 0 and 1 used here.
                            if (noteItem.audioUrl == null || noteItem.audioUrl.equals("")) {
                                popup.getMenu().getItem(1).setVisible(false);
                            }
                            // 在客户详情查看记事时隐藏第一个菜单项
                            if (mCid != null && !mCid.equals("0")) {
                                popup.getMenu().getItem(0).setVisible(false);
                            }
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Returning true marks the click as handled; an item id not
                                    // listed returns false.
                                    boolean result = false;
                                    switch (item.getItemId()) {
                                        case R.id.menu_edit:
                                            onNoteOperatListener.onNoteOperate("edit", position);
                                            result = true;
                                            break;

                                        case R.id.menu_relate_customer:
                                            onNoteOperatListener.onNoteOperate("relate", position);
                                            result = true;
                                            break;

                                        case R.id.menu_convert_to_context:
                                            // The [转文字] prefix marks text that was already
                                            // converted, so a second conversion only shows a
                                            // toast.
                                            if (noteItem.content != null && noteItem.content.startsWith("[转文字]")) {
                                                ToastUtils.showToast("已转文字！");
                                            } else {
                                                // Example: content "meeting" and audioText "hi"
                                                // become "[转文字]hi\r\nmeeting"; empty content gives
                                                // just "[转文字]hi". The view, the server request and
                                                // the list entry all get the same string, and the
                                                // list entry changes right away whatever the server
                                                // replies.
                                                if (noteItem.content == null || noteItem.content.equals("")) {
                                                    viewHolder.content.setText("[转文字]" + noteItem.audioText);
                                                    updateNote(noteItem, "[转文字]" + noteItem.audioText);
                                                    dataList.get(position).content = "[转文字]" + noteItem.audioText;
                                                } else {
                                                    viewHolder.content.setText("[转文字]" + noteItem.audioText + "\r\n" + noteItem.content);
                                                    updateNote(noteItem, "[转文字]" + noteItem.audioText + "\r\n" + noteItem.content);
                                                    dataList.get(position).content = "[转文字]" + noteItem.audioText + "\r\n" + noteItem.content;
                                                }
                                                viewHolder.content.setVisibility(View.VISIBLE);
                                            }
                                            result = true;
                                            break;

                                        // Deletion needs confirmation, and the list changes only
                                        // when deleteNoteResponseHandler reports success.
                                        case R.id.menu_delete:
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                                            alertDialogBuilder.setMessage("确定删除吗？");
                                            alertDialogBuilder.setPositiveButton("确定",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            try {
                                                                APIClient.deleteNote(String.valueOf(noteId), deleteNoteResponseHandler);
                                                                // Tells the response handler which row the request
                                                                // was for; it is set only when building the request
                                                                // did not throw.
                                                                deletedPostion = position;
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            alertDialogBuilder.setNegativeButton("取消",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            alertDialogBuilder.create();
                                            alertDialogBuilder.show();
                                            result = true;
                                            break;
                                    }
                                    return result;
                                }
                            });
                            // The operate icon shows its active image while the popup is open and
                            // goes back to normal on dismiss.
                            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                                @Override
                                public void onDismiss(PopupMenu menu) {
                                    viewHolder.ivEdit.setImageResource(R.drawable.ic_note_operate_normal);
                                }
                            });
                            popup.show();
                            viewHolder.ivEdit.setImageResource(R.drawable.ic_note_operate);
                        }
                    });
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Date headers count as rows, so this is the number of notes plus the number of headers.
        return dataList.size();
    }

    /**
     * Holds the views of one note card; the adapter reads these fields directly while binding.
     */
    public class NormalViewHolder extends RecyclerView.ViewHolder {
        private TextView time;
        private TextView contactName;
        private ImageView ivEdit;
        private TextView content;
        private RelativeLayout voice;
        private ImageView voiceImg;
        private ImageView voiceAnim;
        private TextView voiceSecond;
        private ImageView pic;

        public NormalViewHolder(View view) {
            super(view);
            this.time = (TextView) itemView.findViewById(R.id.tv_time);
            this.contactName = (TextView) itemView.findViewById(R.id.tv_contact_name);
            this.ivEdit = (ImageView) itemView.findViewById(R.id.iv_edit_note);
            this.content = (TextView) itemView.findViewById(R.id.tv_note_content);
            this.voice = (RelativeLayout) itemView.findViewById(R.id.layout_note_voice);
            this.voiceImg = (ImageView) itemView.findViewById(R.id.iv_note_voice);
            this.voiceAnim = (ImageView) itemView.findViewById(R.id.voice_anim);
            this.voiceSecond = (TextView) itemView.findViewById(R.id.tv_audio_second);
            this.pic = (ImageView) itemView.findViewById(R.id.iv_note_pic);
        }
    }

    public class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView date;
        private TextView week;
        private View lineTop;

        public DateViewHolder(View view) {
            super(view);

            this.date = (TextView) itemView.findViewById(R.id.tv_date);
            this.week = (TextView) itemView.findViewById(R.id.tv_weekday);
            this.lineTop = itemView.findViewById(R.id.view_line_top);
        }
    }

    /**
     * Holder for the load-more row; its tip text starts out empty.
     */
    public class LoadMoreViewHoler extends RecyclerView.ViewHolder {
        public TextView loadTips;

        public LoadMoreViewHoler(View view) {
            super(view);

            loadTips = (TextView) view.findViewById(R.id.tv_load_tips);
            loadTips.setText("");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry gets the normal type even though binding then leaves it untouched.
        NoteData noteData = dataList.get(position);
        int type = VIEW_TYPE_NORMAL;
        if (noteData != null && noteData.id == -1024) {
            type = VIEW_TYPE_DATE;
        }
        return type;
    }

    public void setloading(boolean loading) {
        this.loadFinished = false;
        notifyDataSetChanged();
    }

    public void setLoadFinished() {
        this.loadFinished = true;
        notifyDataSetChanged();
    }


    /**
     * Depends on deletedPostion still holding the index set by the dialog that sent this request.
     */
    private NoteOperateHandler deleteNoteResponseHandler = new NoteOperateHandler() {
        public void onFailure(HttpException error, String msg) {
            super.onFailure(error, msg);
            ToastUtils.showToast("删除失败");
        }

        public void onSuccess(ResponseInfo<String> response) {
            super.onSuccess(response);
            ToastUtils.showToast("删除成功");

            // 如果语音文件存在，删除语音文件
            String audioUrl = dataList.get(deletedPostion).audioUrl;
            if (audioUrl != null && !audioUrl.equals("")) {
                // Uses the same naming rule as the voice click does when it caches the file.
                String[] path_pieces = audioUrl.split(File.separator);
                String path = SystemUtils.getAudioStorageDir(mContext).getPath() + File.separator + path_pieces[path_pieces.length - 1];
                File audioFile = new File(path);
                if (audioFile != null && audioFile.exists()) {
                    audioFile.delete();
                }
            }

            // When the row above is a date header and the next row is a header or there is none,
            // the note is alone under its header. In that case both rows go. Removing index
            // deletedPostion - 1 twice drops the header first, then the note, which has shifted
            // into that index.
            if (deletedPostion > -1) {
                // Example: with [header, note A, header, note B], deleting A at 1 finds a header
                // at 0 and at 2, so index 0 is removed twice, leaving [header, note B]. Deleting B
                // at 3 finds 3 + 1 equal to the size 4, so rows 2 and 3 go.
                if (dataList.get(deletedPostion - 1).id == -1024
                        && ((deletedPostion + 1) == dataList.size()
                        || dataList.get(deletedPostion + 1).id == -1024)) {
                    dataList.remove(deletedPostion - 1);
                    dataList.remove(deletedPostion - 1);
                } else {
                    dataList.remove(deletedPostion);
                }
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Runs only the base handler behavior; the list and the view were already changed before the
     * request went out.
     */
    private NoteOperateHandler updateNoteResponseHandler = new NoteOperateHandler() {
        public void onFailure(HttpException error, String msg) {
            super.onFailure(error, msg);
        }

        public void onSuccess(ResponseInfo<String> response) {
            super.onSuccess(response);

        }
    };

    /**
     * Sends the note's id, cid, new text, audio text and clip length, with the remaining fixed
     * arguments as null or "0". A JSONException is only printed.
     */
    private void updateNote(NoteData noteItem, String content) {
        try {
            APIClient.updateNote(String.valueOf(noteItem.id), noteItem.cid + "", content, null, null,
                    noteItem.audioText, noteItem.recordSecond + "", "0", "0",
                    updateNoteResponseHandler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the clip at path, then plays it once the download succeeds; position is the row index
     * captured when the voice bar was tapped.
     */
    private void downloadFile(String url, final String path, final int position) {
        HttpUtils http = new HttpUtils();
        http.download(url, path, true, true, new RequestCallBack<File>() {

            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                try {
                    // The file now sits at the path the voice click checks, so later taps on this
                    // note play it locally.
                    playAudio(path, position);
                } catch (IOException e) {
                    e.printStackTrace();
                    mediaPlayer.reset();
                    stopPlayingAnim();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // No player or animation state needs undoing here, because nothing was started
                // before the download.
                ToastUtils.showToast("加载失败，请稍后重试");
            }
        });
    }

    /**
     * Marks the row and starts its animation before loading the clip; the caller resets the player
     * and the animation when an IOException is thrown.
     */
    private void playAudio(String path, int position) throws IOException {
        this.playingPosition = position;
        startPlayingAnim();
        Uri myUri = Uri.parse(path);
        // A null player is replaced by a new one before use.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setDataSource(mContext, myUri);
        // prepare() runs synchronously and throws IOException when the file cannot be read. In
        // that case start() is never reached, and the caller resets the player and the animation.
        mediaPlayer.prepare();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player is reset for the next clip, and playingPosition is cleared before
                // stopPlayingAnim, so that call rebinds every row instead of one.
                mediaPlayer.reset();
                playingPosition = -1;
                stopPlayingAnim();
            }
        });
        mediaPlayer.start();
    }

    private void startPlayingAnim() {
        // With no animation bound yet, a full rebind lets binding assign playAnim.
        if (playAnim == null) {
            notifyDataSetChanged();
        } else {
            if (playAnim.isRunning()) {
                stopPlayingAnim();
                LogUtils.i("stop");
            }
            playAnim.start();
            LogUtils.i("start");
            // Rebinding the playing row lets the bind check switch that row from the static icon
            // to the animation.
            if (playingPosition > -1) {
                notifyItemChanged(playingPosition);
            } else {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing when no animation was ever bound. Otherwise it rebinds the playing row so it
     * shows the static icon again, or every row when none is set, and then clears playingPosition.
     */
    private void stopPlayingAnim() {
        if (playAnim != null) {
            if (playAnim.isRunning()) {
                playAnim.stop();
            }
            if (playingPosition > -1) {
                notifyItemChanged(playingPosition);
            } else {
                notifyDataSetChanged();
            }
            playingPosition = -1;
        }
    }

    /**
     * Receives "edit" or "relate" with the row index from the popup menu; the implementer carries
     * out the action.
     */
    public interface OnNoteOperatListener {
        public void onNoteOperate(String operate, int position);
    }
}
