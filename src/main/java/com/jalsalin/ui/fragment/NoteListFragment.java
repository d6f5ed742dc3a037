/*
 * Shows one customer's notes as a list, first from a per-customer cache and then from the server,
 * with a date header row before each run of notes that share the same MM:dd day. The user can also
 * add a note as typed text, a picked picture or a voice recording held down on a button and
 * transcribed by a speech recognizer. getServerData sends either a refresh or a page request, and
 * getNoteListHandler replaces or appends rows in the shared dataList, using loadType, currentDate
 * and isLoadingMore. A successful add, and any return from the edit or relate screens, triggers
 * another refresh. A recording runs startRecord, then a one-second timer capped at 50 seconds,
 * then stopRecord; the recognizer's last result converts the pcm capture to amr and calls addNote.
 */
package com.jalsalin.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.ui.activity.EditNoteActivity;
import com.jalsalin.ui.activity.ImagePickerActivity;
import com.jalsalin.ui.activity.NoteRelateToCustomerActivity;
import com.jalsalin.ui.adapter.NoteListAdapter;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.NetworkUtils;
import com.jalsalin.utils.PictureUtil;
import com.jalsalin.utils.StringUtils;
import com.jalsalin.utils.SystemUtils;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.VoiceJsonParser;
import com.jalsalin.utils.audio.WavConvertToAmr;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.db.DatabaseUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.GetNoteListHandler;
import com.jalsalin.utils.http.HttpResponseData.GetNoteListRes;
import com.jalsalin.utils.http.HttpResponseData.NoteData;
import com.jalsalin.utils.http.NoteOperateHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the click, text-change, touch and note-operation listener, so initView can hand
 * `this` to every input control and to the adapter.
 */
public class NoteListFragment extends Fragment implements View.OnClickListener, TextWatcher, View.OnTouchListener, NoteListAdapter.OnNoteOperatListener {

    /**
     * Request code for the picture picker; onActivityResult reads the chosen path and sends it as
     * a picture note.
     */
    private static final int SELECTE_PIC = 1;//选择照片
    /**
     * Request code shared by the edit and relate screens; any return with it refreshes the list.
     */
    private static final int NOTE_OPERATE = 2;//编辑记录
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String ARG_CID = "ARG_CID";
    public static final String ARG_CUSTOMER = "ARG_CUSTOMER";

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private NoteListAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;//下拉刷新控件

    private ImageView speech;//语音输入按钮
    private ImageView keyboard;//输入文字按钮
    private ImageView selectPic;//选取图片按钮
    private TextView addNote;//发送记录按钮
    private EditText etContent;//输入记录
    private TextView btnLongPress;//长按说话
    private ImageView ivRecordAnim;//录音动画
    private TextView tvRecordSecond;//录音时长
    private RelativeLayout recordAnimLayout;//录音动画布局
    private RelativeLayout layoutLoading;//请求进度布局
    private TextView tvLoading;//请求进度提示
    private TextView noData;//无记录

    private AnimationDrawable recordAnim;//话筒录音动画

    /**
     * Customer id sent with every list and add request; the add handler parses it as an int and
     * updates the local customer record only when it is above zero.
     */
    private String mCid = "0";//客户id
    private String mCustomerName = "";//客户姓名
    /**
     * May stay null when no customer was passed; the add handler then skips the local database
     * update.
     */
    private ContactsData customer = null;
    /**
     * Path of the picture for the next addNote; a non-null value alone is enough for addNote to
     * send a note, and both add replies reset it to null.
     */
    private String picPath = null;

    private View loadingView;
    private View loadFailView;

    // true while a list request, a refresh or a page, is pending: no load-more or pull-to-refresh
    // starts then, so loadType still holds the mode of the request in flight when its reply comes
    private boolean isLoadingMore = false;
    /**
     * Read by getNoteListHandler when the reply arrives: a refresh reply replaces dataList and is
     * cached, while a page reply is appended.
     */
    private int loadType = Constants.LOAD_TYPE_REFRESH;//0：下拉刷新；1：加载更多；
    /**
     * The same list object the adapter renders; it holds real notes and header rows with id -1024,
     * so positions from the adapter index straight into it.
     */
    private ArrayList<NoteData> dataList = new ArrayList<>();//客户记录数据列表
    private Activity mContext;
    /**
     * MM:dd key of the last header appended; "" forces the next note to get a header, which is why
     * it is reset before every refresh.
     */
    private String currentDate = "";
    /**
     * Text of the note being sent; the success handler copies it to the customer's lastNote.
     */
    private String addNoteContent = "";
    private DatabaseUtils dbUtils;
    private long startTime;

    /**
     * Created by startRecord for each recording and cancelled on stop, on error or on release
     * after a failed start.
     */
    private Timer timer;
    /**
     * Path of the amr file made from the recognizer's pcm capture; addNote sends it when the file
     * exists, and the success handler moves it.
     */
    private String audioName;
    /**
     * Path of the raw pcm capture the recognizer writes through asr_audio_path; both add replies
     * delete it.
     */
    private String xfAudioName;
    // 语音听写对象
    private SpeechRecognizer mIat;
    // 用HashMap存储听写结果
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    // 引擎类型
    private String mEngineType = "cloud";
    private int ret = 0; // 函数调用返回值
    /**
     * Concatenated recognised text, rebuilt by parseVoiceResult and sent with an audio note; both
     * add replies reset it.
     */
    private String voice2Text = "";
    /**
     * Seconds counted by SetRecordTimeTask since the press; sent with an audio note and capped at
     * 50 by stopRecord.
     */
    private int audioSecond = 0; // 录音时长（s）

    /**
     * Set when a press could not record (no network) or the recognizer failed, so the next
     * ACTION_UP does not call stopRecord; onTouch clears it after each release.
     */
    private boolean recordError = false;

    public NoteListFragment() {
    }

    /**
     * Passes the id and customer through the arguments Bundle so they are restored if the system
     * recreates the fragment.
     */
    public static NoteListFragment newInstance(String cid, ContactsData customer) {
        Bundle args = new Bundle();
        args.putString(ARG_CID, cid);
        args.putSerializable(ARG_CUSTOMER, customer);
        NoteListFragment fragment = new NoteListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the defaults "0", "" and null stay in place.
        if (getArguments() != null) {
            mCid = getArguments().getString(ARG_CID);
            customer = (ContactsData) getArguments().getSerializable(ARG_CUSTOMER);
            if (customer != null) {
                mCustomerName = customer.getName();

            }
        }
        // Kept for runOnUiThread in SetRecordTimeTask, which runs on the Timer thread.
        mContext = this.getActivity();
        dbUtils = DaqubaoApplication.getInstance().getDbUtil();
        //初始化识别对象
        mIat = SpeechRecognizer.createRecognizer(this.getActivity(), mInitListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_note_list, container, false);

        initView(view);
        return view;

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdapter.mediaPlayer != null && mAdapter.mediaPlayer.isPlaying()) {
            mAdapter.mediaPlayer.stop();
        }
    }

    /**
     * The adapter is built over dataList before getLocalData runs, so cached rows show at once;
     * getServerData then replaces them with the refresh reply.
     */
    private void initView(View view) {
        speech = (ImageView) view.findViewById(R.id.iv_speech);
        keyboard = (ImageView) view.findViewById(R.id.iv_keyboard);
        selectPic = (ImageView) view.findViewById(R.id.iv_select_pic);
        addNote = (TextView) view.findViewById(R.id.tv_add_note);
        etContent = (EditText) view.findViewById(R.id.et_note_content);
        btnLongPress = (TextView) view.findViewById(R.id.btn_note_long_press);
        ivRecordAnim = (ImageView) view.findViewById(R.id.iv_record_anim);
        tvRecordSecond = (TextView) view.findViewById(R.id.tv_record_second);
        recordAnimLayout = (RelativeLayout) view.findViewById(R.id.layout_record_anim);
        layoutLoading = (RelativeLayout) view.findViewById(R.id.layout_pb);
        tvLoading = (TextView) view.findViewById(R.id.tv_pb);
        noData = (TextView) view.findViewById(R.id.tv_no_data);

        // Frame animation shown in the recording overlay, started and stopped by startRecordAnim
        // and stopRecordAnim.
        recordAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_record);
        ivRecordAnim.setBackgroundDrawable(recordAnim);

        etContent.addTextChangedListener(this);
        addNote.setOnClickListener(this);
        selectPic.setOnClickListener(this);
        speech.setOnClickListener(this);
        btnLongPress.setOnTouchListener(this);
        keyboard.setOnClickListener(this);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.style_color_primary, R.color.style_color_accent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // a page is still loading: its reply must be read as a page
                if (isLoadingMore) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // The new list is built from scratch, so currentDate is cleared to give the first
                // note of the reply its own header.
                loadType = Constants.LOAD_TYPE_REFRESH;
                swipeRefreshLayout.setRefreshing(true);
                currentDate = "";
                getServerData();
            }
        });
        //recylerView展示下载数据
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recylerView);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        //状态视图
        loadingView = view.findViewById(R.id.view_status_loading);
        loadFailView = view.findViewById(R.id.view_status_loadfail);
        // The loading view stays up until the cache loads or a list reply arrives, and each of
        // those hides it.
        showLoadingView();
        //recylerView
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        loadType = Constants.LOAD_TYPE_REFRESH;
        // The adapter shares dataList, so every change below is followed by notifyDataSetChanged.
        mAdapter = new NoteListAdapter(getActivity(), dataList, mCid, this);
        mRecyclerView.setAdapter(mAdapter);
        //获取缓存数据并加载到ui
        getLocalData();
        //从服务器获取数据并加载到ui
        getServerData();
        //列表滚动监听
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                //获取最后一个可见的itemPosition
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                // Load more when the last row is showing and the list moves toward its end: with
                // 20 rows totalItem - 2 is 18, so only position 19 passes, and dy must be above 2.
                int totalItem = mLayoutManager.getItemCount();

                //判断当前滑动状态
                //RecylerView可以继续下拉且不是正在加载更多
                if (lastVisibleItem > (totalItem - 2) && dy > 2 && !isLoadingMore) {
                    //加载更多
                    isLoadingMore = true;
                    // The response handler reads loadType when the reply arrives, not when the
                    // request is sent. Changing loadType while a request is pending would change
                    // how that reply is merged, so none starts while isLoadingMore is set.
                    loadType = Constants.LOAD_TYPE_MORE;
                    // getServerData sees LOAD_TYPE_MORE and asks for the page after the last
                    // note's id.
                    getServerData();
                }
            }
        });

    }

    /**
     * Used once any data is on screen, whether from cache or server, including after a failed
     * request.
     */
    public void hideStatusView() {
        loadingView.setVisibility(View.GONE);
        loadFailView.setVisibility(View.GONE);
    }

    public void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
        loadFailView.setVisibility(View.GONE);
    }

    public void showLoadFailView() {
        loadingView.setVisibility(View.GONE);
        loadFailView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The voice and keyboard buttons swap the text box with the hold-to-talk button; only one
        // of each pair is visible at a time.
        switch (v.getId()) {
            case R.id.iv_speech://点击语音按钮
                //将输入框改为点击输入语音按钮
                etContent.setVisibility(View.GONE);
                btnLongPress.setVisibility(View.VISIBLE);
                speech.setVisibility(View.GONE);
                keyboard.setVisibility(View.VISIBLE);
                break;
            case R.id.iv_select_pic://选取图片
                Intent takephoto = new Intent(getActivity(), ImagePickerActivity.class);
                // A fresh timestamped file name in external storage is handed to the picker as
                // ImgPath; the path actually used is read back from the ImagePath extra.
                String path = Environment.getExternalStorageDirectory().toString() + "/" + System.currentTimeMillis() + ".jpg";
                takephoto.putExtra("ImgPath", path);
                takephoto.putExtra("type", 1);
                startActivityForResult(takephoto, SELECTE_PIC);
                break;
            case R.id.iv_keyboard://点击输入文字按钮
                //将输入语音改为点击输入文字按钮
                etContent.setVisibility(View.VISIBLE);
                btnLongPress.setVisibility(View.GONE);
                speech.setVisibility(View.VISIBLE);
                keyboard.setVisibility(View.GONE);
                break;
            case R.id.tv_add_note://发送记录
                addNote();
                break;
            default:
                break;
        }
    }


    /**
     * 处理intent返回数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a returned path that points to an existing file leads to a picture note.
        if (requestCode == SELECTE_PIC) {
            if (intent != null && intent.getExtras() != null) {
                picPath = intent.getExtras().getString("ImagePath");

                File file = null;
                if (picPath != null) {
                    file = new File(picPath);
                }
                if (file != null && file.exists()) {
                    //添加图片记录
                    File tempFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
                    PictureUtil.compressFile(file.getPath(), tempFile);
                    picPath = tempFile.getPath();
                    addNote();
                }
            }
        } else if (requestCode == NOTE_OPERATE) {
            // resultCode is not checked, so returning from edit or relate in any way reloads the
            // first page.
            currentDate = "";
            etContent.setText("");
            loadType = Constants.LOAD_TYPE_REFRESH;
            swipeRefreshLayout.setRefreshing(true);
            getServerData();
        }
    }

    /**
     * 获取本地缓存数据列表
     */
    private void getLocalData() {
        // The cache holds the raw JSON of the last refresh reply for this customer; an empty
        // string means none is stored.
        String noteListCache = DaqubaoApplication.getInstance().getCachePreference().getNoteListCache(mCid);
        if (!noteListCache.equals("")) {
            try {
                JsonFactory jsonFactory = new JsonFactory();
                GetNoteListRes localNoteList = new ObjectMapper().readValue(jsonFactory.createParser(noteListCache), GetNoteListRes.class);
                if (localNoteList.returnCode == 0 && localNoteList.data != null) {
                    // Pages hold at most 10 notes, so a shorter cached page means there is nothing
                    // more to load.
                    if (localNoteList.data.size() < 10) {
                        mAdapter.setLoadFinished();//最多10条数据
                    }
                    for (NoteData item : localNoteList.data) {
                        // A header row goes in whenever the day changes: notes from 03:05, 03:05
                        // and 03:04 give header, note, note, header, note.
                        if (currentDate.equals("") || !currentDate.equals(StringUtils.timestampToString(item.createTime, "MM:dd"))) {
                            currentDate = StringUtils.timestampToString(item.createTime, "MM:dd");
                            NoteData itemDateType = NoteData.newInstance(-1024, item.createTime, item.updataTime);
                            itemDateType.id = -1024;
                            dataList.add(itemDateType);
                        }
                        dataList.add(item);
                    }
                    // Cleared so the next server refresh starts its headers fresh.
                    currentDate = "";
                    mAdapter.notifyDataSetChanged();
                    hideStatusView();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取服务器数据列表
     */
    private void getServerData() {
        // Set for every request; the handler clears it on reply, and each catch below clears it if
        // the request could not be sent.
        isLoadingMore = true;
        if (loadType == Constants.LOAD_TYPE_MORE) {//加载更多
            // With zero or one row there is no note to page after, so the request becomes a
            // refresh from id "0".
            if (dataList.size() <= 1) {//防止刷新时触发上拉加载
                loadType = Constants.LOAD_TYPE_REFRESH;
                try {
                    APIClient.getNoteList(mCid, String.valueOf(loadType), "0", getNoteListHandler);
                } catch (Exception e) {
                    isLoadingMore = false;
                    swipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
            } else {
                try {
                    // The last row is always a note, because each header is added just before its
                    // note, so its id anchors the next page.
                    NoteData item = dataList.get(dataList.size() - 1);
                    APIClient.getNoteList(mCid, String.valueOf(loadType), String.valueOf(item.id), getNoteListHandler);
                } catch (Exception e) {
                    isLoadingMore = false;
                    swipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
            }
        } else {//下拉刷新
            try {
                APIClient.getNoteList(mCid, String.valueOf(loadType), "0", getNoteListHandler);
            } catch (Exception e) {
                isLoadingMore = false;
                swipeRefreshLayout.setRefreshing(false);
                e.printStackTrace();
            }
        }

    }

    //获取列表请求响应处理
    private GetNoteListHandler getNoteListHandler = new GetNoteListHandler() {
        // A failed request keeps the rows already shown and shows the no-data text only when the
        // list is empty.
        @Override
        public void onFailure(HttpException error, String strMsg) {
            super.onFailure(error, strMsg);
            mAdapter.setloading(false);
            layoutLoading.setVisibility(View.GONE);
            isLoadingMore = false;
            swipeRefreshLayout.setRefreshing(false);
            hideStatusView();
            if (dataList != null && dataList.size() < 1) {
                noData.setVisibility(View.VISIBLE);
            } else {
                noData.setVisibility(View.GONE);
            }
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            mAdapter.setloading(false);
            layoutLoading.setVisibility(View.GONE);
            isLoadingMore = false;
            swipeRefreshLayout.setRefreshing(false);
            hideStatusView();
            // Rows change only when the reply parses with error code 0; otherwise just the flags
            // and status views are reset.
            if (getErrorCode() == 0) {
                if (resObject != null) {
                    // Page replies continue from the current currentDate, so a page that begins on
                    // the same day as the last row adds no duplicate header.
                    if (loadType == Constants.LOAD_TYPE_MORE) {
                        if (resObject.data.size() < 10) {//最多10条数据
                            mAdapter.setLoadFinished();
                        }
                        for (NoteData item : resObject.data) {

                            if (currentDate.equals("") || !currentDate.equals(StringUtils.timestampToString(item.createTime, "MM:dd"))) {
                                currentDate = StringUtils.timestampToString(item.createTime, "MM:dd");
                                NoteData itemDateType = NoteData.newInstance(-1024, item.createTime, item.updataTime);
                                itemDateType.id = -1024;
                                dataList.add(itemDateType);
                            }
                            dataList.add(item);
                        }
                    } else {
                        if (resObject.data.size() < 10) {//最多10条数据
                            mAdapter.setLoadFinished();
                        }
                        // A refresh drops all rows, cached ones included, before rebuilding them
                        // with headers.
                        dataList.clear();
                        for (NoteData item : resObject.data) {
                            if (currentDate.equals("") || !currentDate.equals(StringUtils.timestampToString(item.createTime, "MM:dd"))) {
                                currentDate = StringUtils.timestampToString(item.createTime, "MM:dd");
                                NoteData itemDateType = NoteData.newInstance(-1024, item.createTime, item.updataTime);
                                itemDateType.id = -1024;
                                dataList.add(itemDateType);
                            }
                            dataList.add(item);
                        }
                        // Only refresh replies are cached, so the cache always holds the first
                        // page as the server sent it.
                        DaqubaoApplication.getInstance().getCachePreference().setNoteListCache(responseInfo.result, mCid);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
            // After either kind of reply the no-data text matches whether any row is left.
            if (dataList != null && dataList.size() < 1) {
                noData.setVisibility(View.VISIBLE);
            } else {
                noData.setVisibility(View.GONE);
            }
        }

    };

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty box shows the picture button and a non-empty one the send button, so the two
        // never show together.
        if (etContent.getText() == null || etContent.getText().toString().equals("")) {//输入框为空
            addNote.setVisibility(View.GONE);
            selectPic.setVisibility(View.VISIBLE);
        } else {//输入框有内容
            addNote.setVisibility(View.VISIBLE);
            selectPic.setVisibility(View.GONE);
        }
    }

    /**
     * 添加数据到服务器
     */
    private void addNote() {

        // Sends a note when there is typed text, a picked picture or an existing amr file; with
        // the audio file it also sends the recognised text and the length in seconds, otherwise
        // null audio and "0".
        File audioFile = null;
        if (audioName != null) {
            audioFile = new File(audioName);
        }
        try {
            addNoteContent = etContent.getText().toString();
            if ((addNoteContent != null && !etContent.getText().toString().equals("")) || picPath != null || audioFile.exists()) {
                if (audioFile != null && audioFile.exists()) {
                    APIClient.addNote(mCid, addNoteContent, picPath, audioName, voice2Text, "" + audioSecond, addNoteresponseHandler);
                } else {
                    APIClient.addNote(mCid, addNoteContent, picPath, null, null, "0", addNoteresponseHandler);
                }

                // The progress overlay stays up until either add reply hides it.
                tvLoading.setText("添加记录中...");
                layoutLoading.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private NoteOperateHandler addNoteresponseHandler = new NoteOperateHandler() {
        @Override
        public void onFailure(HttpException error, String strMsg) {
            super.onFailure(error, strMsg);
            ToastUtils.showToast("添加记录失败，请稍后重试！");
            layoutLoading.setVisibility(View.GONE);
            // On failure the picture and recognised text are dropped and both audio files deleted,
            // while typed text stays in the box for another try.
            picPath = null;

            File audioFile = null;
            voice2Text = "";
            if (audioName != null) {
                audioFile = new File(audioName);
            }
            if (audioFile != null && audioFile.exists()) {
                audioFile.delete();
            }

            File xfAudioFile = null;
            if (xfAudioName != null) {
                xfAudioFile = new File(xfAudioName);
            }
            if (xfAudioFile != null && xfAudioFile.exists()) {
                xfAudioFile.delete();
            }

        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            super.onSuccess(responseInfo);
            ToastUtils.showToast("添加记录成功！");
            layoutLoading.setVisibility(View.GONE);
            picPath = null;
            voice2Text = "";
            etContent.setText("");

            // Only text notes for a real customer (id above zero) update the customer's lastNote
            // in the local database.
            if (Integer.valueOf(mCid) > 0 && customer != null && !addNoteContent.equals("")) {
                customer.setLastNote(addNoteContent);
                dbUtils.update(customer);/**更新本地数据库数据**/
            }

            if (resObject != null && resObject.data != null) {
                NoteData note = resObject.data;
                File audioFile = null;
                if (audioName != null) {
                    audioFile = new File(audioName);
                }
                if (note != null && audioFile != null && audioFile.exists() && note.audioUrl != null) {
                    // The amr file is moved into the audio directory under the last path segment
                    // of the returned audioUrl, for example ".../x/123.amr" becomes dir/123.amr.
                    String[] path = note.audioUrl.split(File.separator);
                    String dest = SystemUtils.getAudioStorageDir(NoteListFragment.this.getActivity()).getPath() + File.separator + path[path.length - 1];
                    audioFile.renameTo(new File(dest));
                }

            }
            // The pcm capture is no longer needed once the note has been stored.
            File xfAudioFile = null;
            if (xfAudioName != null) {
                xfAudioFile = new File(xfAudioName);
            }
            if (xfAudioFile != null && xfAudioFile.exists()) {
                xfAudioFile.delete();
            }
            // Reload the first page so the new note appears with correct headers.
            currentDate = "";
            etContent.setText("");
            loadType = Constants.LOAD_TYPE_REFRESH;
            swipeRefreshLayout.setRefreshing(true);
            getServerData();
        }

    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Handles only the hold-to-talk button; pressing starts a recording only when a network is
        // available, because recognition runs with the cloud engine.
        if (v.getId() == R.id.btn_note_long_press) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //检测网络连接
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        startRecord();
                    } else {
                        ToastUtils.showToast("请检查您的网络连接，稍后重试");
                        recordError = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A normal release stops the recording; after a failed start only the timer is
                    // cancelled, so no progress overlay appears.
                    if (!recordError) {
                        stopRecord(null);
                    } else {//网络故障，网络差等不会弹出录音错误提示
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                    // Cleared on every release so the next press starts fresh.
                    recordError = false;

                    break;
                default:
                    return false;
            }
            return true;
        } else {
            return false;
        }
    }

    //************************************************************************************
    //初始化回调
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            // A non-zero code means the recognizer did not initialise; it is only logged.
            if (code != 0) {
                LogUtils.i("初始化失败，错误码：" + code);
            }
        }
    };
    // 识别回调
    private RecognizerListener mRecognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            LogUtils.i("onVolumeChanged", "返回音频数据：" + data.length);
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
            LogUtils.i("onEndOfSpeech()");
            // The recognizer ending speech on its own also stops the recording and timer, as a
            // release would.
            stopRecord(null);
        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isLast) {
            LogUtils.i("RecognizerResult", recognizerResult.getResultString());
            LogUtils.i("parseResult", parseVoiceResult(recognizerResult));
            parseVoiceResult(recognizerResult);
            if (isLast) {
                LogUtils.i("parseResult_isLast", parseVoiceResult(recognizerResult));
                parseVoiceResult(recognizerResult);

                String rootPath = SystemUtils.getAudioStorageDir(getActivity()).getPath();
                // A fixed file name, so each recording overwrites the previous amr.
                audioName = rootPath + "/compressed.amr";
                File pcmFile = null;
                if (xfAudioName != null && !xfAudioName.equals("")){
                    pcmFile = new File(xfAudioName);
                }

                // Conversion runs only when the pcm capture exists; addNote then sends an audio
                // note only if the amr file exists.
                if (pcmFile != null && pcmFile.exists()) {
                    WavConvertToAmr.pcm2Amr(xfAudioName, audioName);
                }

                addNote();
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            // Stops with "error" so no progress overlay shows, and sets recordError so the coming
            // release does not stop a second time.
            LogUtils.i("speech_error");
            speechError.printStackTrace();
            stopRecord("error");
            recordError = true;
            if (timer != null) {
                timer.cancel();
            }
            ToastUtils.showToast("录音失败，请稍后重试！");
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {

        }
    };

    /**
     * 参数设置
     */
    public void setParam() {

        // 清空参数
        mIat.setParameter("params", null);

        // 设置识别引擎
        mIat.setParameter("engine_type", mEngineType);
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");
        // lag is fixed to "mandarin", so the else branch always runs: language zh_cn with accent
        // mandarin.
        String lag = "mandarin";
        if (lag.equals("en_us")) {
            // 设置语言
            mIat.setParameter("language", "en_us");
        } else {
            // 设置语言
            mIat.setParameter("language", "zh_cn");
            //设置方言
            mIat.setParameter("accent", lag);

        }
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter("vad_bos", "50000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter("vad_eos", "50000");

        // 设置听写结果是否带标点，设置为"0"则不带标点，设置为"1"则带标点。
        mIat.setParameter("asr_ptt", "1");

        // 设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        mIat.setParameter("audio_format", "pcm");
        // Uses xfAudioName as it is when setParam runs, which is why startRecord sets the path
        // before calling setParam.
        mIat.setParameter("asr_audio_path", xfAudioName);
        mIat.setParameter("asr_dwa", "0");
        // 设置采样率
        mIat.setParameter("sample_rate", "8000");
    }


    /**
     * Results are stored by their sn field, so parsing the same result again overwrites one entry
     * and the joined text stays the same; if the JSON cannot be read, the entry is stored under a
     * null key.
     */
    private String parseVoiceResult(RecognizerResult results) {
        String text = VoiceJsonParser.parseIatResult(results.getResultString());

        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mIatResults.put(sn, text);

        // LinkedHashMap keeps insertion order, so the pieces join in the order the results
        // arrived.
        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }
        voice2Text = "";
        voice2Text = resultBuffer.toString();
        return resultBuffer.toString();
    }

    /**
     * The order matters: reset the counter and results, pick the pcm path, apply parameters, then
     * start listening and the timer.
     */
    private void startRecord() {
        startTime = System.currentTimeMillis();
        audioSecond = 0;
        // a new recording: the words recognised for an earlier one are not part of it
        mIatResults.clear();
        xfAudioName = SystemUtils.getAudioStorageDir(getActivity()) + "/iat.pcm";
        setParam();
        recordAnimLayout.setVisibility(View.VISIBLE);
        startRecordAnim();
        // The return code of startListening is kept in ret.
        ret = mIat.startListening(mRecognizerListener);
        tvRecordSecond.setText("0s");
        timer = new Timer();
        // First tick after one second, then every second; each tick adds one to audioSecond.
        timer.schedule(new SetRecordTimeTask(), 1000, 1 * 1000);
    }

    /**
     * msg "error" skips the progress overlay; otherwise the overlay shows only when a pcm capture
     * exists, covering the wait for the last result and the add request.
     */
    private void stopRecord(String msg) {
        stopRecordAnim();
        recordAnimLayout.setVisibility(View.GONE);
        mIat.stopListening();
        if (timer != null) {
            timer.cancel();
        }
        File xfAudioFile = null;
        if (xfAudioName != null) {
            xfAudioFile = new File(xfAudioName);
        }
        if (xfAudioFile != null && xfAudioFile.exists() && (msg == null || !msg.equals("error"))) {
            tvLoading.setText("添加记录中...");
            layoutLoading.setVisibility(View.VISIBLE);
        }
        // Keeps the length sent with the note at no more than 50 seconds.
        if (audioSecond > 50) {
            audioSecond = 50;
        }
    }

    /**
     * Runs on the Timer thread and posts each tick to the UI thread, where it updates the counter
     * and stops the recording at 50 seconds.
     */
    class SetRecordTimeTask extends TimerTask {
        @Override
        public void run() {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    audioSecond++;
                    tvRecordSecond.setText(audioSecond + "s");
                    if (audioSecond >= 50) {
                        stopRecord(null);
                        ToastUtils.showToast("录音已达最大时长！");
                    }
                }
            });
        }
    }

    /**
     * Starts the frame animation only if it is not already running.
     */
    private void startRecordAnim() {
        if (recordAnim != null) {
            if (!recordAnim.isRunning()) {
                recordAnim.start();
            }
        }
    }

    /**
     * Stops the frame animation only if it is running.
     */
    private void stopRecordAnim() {
        if (recordAnim != null) {
            if (recordAnim.isRunning()) {
                recordAnim.stop();
            }
        }
    }

    //************************************************************************************
    @Override
    public void onNoteOperate(String tag, int position) {
        // The adapter reports "edit" or "relate" with a position in dataList; any other tag is
        // ignored, and both screens return under NOTE_OPERATE to trigger a refresh.
        if (tag != null && tag.equals("edit")) {
            Intent intent = new Intent(getActivity(), EditNoteActivity.class);
            intent.putExtra("note", dataList.get(position));
            startActivityForResult(intent, NOTE_OPERATE);
        } else if (tag != null && tag.equals("relate")) {
            Intent intent = new Intent(getActivity(), NoteRelateToCustomerActivity.class);
            intent.putExtra("note", dataList.get(position));
            intent.putExtra("noteId", dataList.get(position).id);
            intent.putExtra("noteContent", dataList.get(position).content);
            startActivityForResult(intent, NOTE_OPERATE);
        }
    }
}
