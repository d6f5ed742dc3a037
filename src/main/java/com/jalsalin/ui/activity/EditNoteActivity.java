/*
 * Edits an existing note passed in the launching intent: it shows the note's text, voice-clip bar
 * and picture, and lets the user pick one new picture and record one voice clip by holding a
 * button. Recording runs through the speech SDK's SpeechRecognizer, which saves raw PCM audio to
 * the path given in setParam and streams recognition chunks that parseVoiceResult joins into
 * voice2Text. The final chunk converts the PCM file to AMR at audioName. A Timer counts seconds on
 * the UI thread and stops recording at 50. Saving sends everything through APIClient.updateNote,
 * and the success handler cleans up local audio files, updates the contact's cached last note and
 * finishes with RESULT_OK.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.NetworkUtils;
import com.jalsalin.utils.PictureUtil;
import com.jalsalin.utils.SystemUtils;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.VoiceJsonParser;
import com.jalsalin.utils.audio.WavConvertToAmr;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.db.DatabaseUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.HttpResponseData;
import com.jalsalin.utils.http.NoteOperateHandler;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EditNoteActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Request code passed to startActivityForResult for the image picker and matched again in
	 * onActivityResult.
	 */
	private static final int SELECTE_PIC = 1;

	private FrameLayout notePic;

	private FrameLayout noteVoice;
	private TextView save;
	private ImageView ivPic;
	private ImageView selectPic;
	private ImageView addAudio;
	private TextView longPress;
	private TextView tvSecond;
	private ImageView ivRecordAnim;
	private TextView tvRecordSecond;
	private RelativeLayout recordAnimLayout;

	private ImageView deleteAudio;
	private ImageView deletePic;
	private EditText noteContent;

	private AnimationDrawable recordAnim;

	private RelativeLayout layoutLoading;

	private BitmapUtils mBitmapUtils = DaqubaoApplication.getInstance().getBitmapUtil();

	/**
	 * Empty means no new picture. It is set to the compressed copy's path after picking and reset
	 * to empty when the picture is deleted.
	 */
	private String picPath = "";
	/**
	 * Stays "0" unless the user deletes the picture, which sets it to the note's imgId1 so the
	 * update call can name the image to drop.
	 */
	private String deleteImgId = "0";
	/**
	 * Stays "0" unless the user deletes the voice clip, which sets it to the note's audioId.
	 */
	private String deleteAudioId = "0";
	private String addNoteContent = "";

	private TextView tvLoading;

	private HttpResponseData.NoteData noteData;
	private DatabaseUtils dbUtils;
	// 语音听写对象
	private SpeechRecognizer mIat;
	// 用HashMap存储听写结果
	private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();

	// 引擎类型
	private String mEngineType = "cloud";
	private int ret = 0; // 函数调用返回值
	/**
	 * Path of the clip to upload. The speech button sets it to the PCM path, and the final
	 * recognition result changes it to the AMR path. Delete sets it back to null.
	 */
	private String audioName;
	private MediaRecorder mediaRecorder;
	private String voice2Text = ""; // 讯飞返回的语音转文字内容
	/**
	 * Whole seconds counted by SetRecordTimeTask, capped at 50, and sent to the server as the clip
	 * length.
	 */
	private int audioSecond = 0;
	private long startTime;
	/**
	 * A fresh Timer is made for each recording and cancelled in stopRecord.
	 */
	private Timer timer;
	/**
	 * Set when a press is refused or the SDK reports an error, so the matching ACTION_UP skips
	 * stopRecord. Every ACTION_UP clears it.
	 */
	private boolean recordError = false;

	/**
	 * A non-empty value blocks another recording until the clip is deleted or an SDK error clears
	 * it.
	 */
	private String xfAudioName; // 科大讯飞返回的语音文件名

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_note);

		setTitle("记录");

		initView();
		dbUtils = DaqubaoApplication.getInstance().getDbUtil();

		// noteData is assigned inside initView, so initView has to run before this check.
		if (noteData.content != null && !noteData.content.equals("")) {
			noteContent.requestFocus();
			SystemUtils.showSoftKeyboard(noteContent, this);
		}
		// 初始化识别无UI识别对象
		// 使用SpeechRecognizer对象，可根据回调消息自定义界面；
		mIat = SpeechRecognizer.createRecognizer(this, mInitListener);

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Only the picker result is handled. Any other request code is ignored.
		switch (requestCode) {
		case SELECTE_PIC:
			if (intent != null) {
				if (intent.getExtras() != null) {
					picPath = intent.getExtras().getString("ImagePath");

					File file = null;
					if (picPath != null) {
						file = new File(picPath);
					}

					// The picked file is compressed into a fixed temp.jpg on external storage,
					// replacing any earlier copy, and picPath then points at that copy rather than
					// the original.
					if (file != null && file.exists()) {
						File tempFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
						PictureUtil.compressFile(file.getPath(), tempFile);
						picPath = tempFile.getPath();
						mBitmapUtils.display(ivPic, picPath);
						notePic.setVisibility(View.VISIBLE);
					}
				}
			}

			break;
		default:
			break;
		}
	}

	private void initView() {
		deleteAudio = (ImageView) findViewById(R.id.iv_note_delete_audio);
		deletePic = (ImageView) findViewById(R.id.iv_note_delete_pic);
		noteContent = (EditText) findViewById(R.id.et_note_content);

		notePic = (FrameLayout) findViewById(R.id.layout_note_pic);
		noteVoice = (FrameLayout) findViewById(R.id.layout_note_voice);
		save = (TextView) findViewById(R.id.tv_save);
		ivPic = (ImageView) findViewById(R.id.iv_note_pic);
		selectPic = (ImageView) findViewById(R.id.iv_select_pic);
		addAudio = (ImageView) findViewById(R.id.iv_speech);
		longPress = (TextView) findViewById(R.id.tv_long_press);
		tvSecond = (TextView) findViewById(R.id.tv_note_audio_second);
		ivRecordAnim = (ImageView) findViewById(R.id.iv_record_anim);
		tvRecordSecond = (TextView) findViewById(R.id.tv_record_second);
		recordAnimLayout = (RelativeLayout) findViewById(R.id.layout_record_anim);

		layoutLoading = (RelativeLayout) findViewById(R.id.layout_pb);
		tvLoading = (TextView) findViewById(R.id.tv_pb);
		recordAnim = (AnimationDrawable)getResources().getDrawable(R.drawable.anim_record);
		ivRecordAnim.setBackgroundDrawable(recordAnim);

		save.setOnClickListener(this);
		deleteAudio.setOnClickListener(this);
		deletePic.setOnClickListener(this);
		selectPic.setOnClickListener(this);
		addAudio.setOnClickListener(this);
		longPress.setOnTouchListener(this);

		// The listeners are already attached at this point, but noteData is only read from the
		// "note" extra here, so no click can reach a handler that needs it before it is set.
		noteData = (HttpResponseData.NoteData) getIntent().getSerializableExtra("note");

		if (noteData != null) {
			if (noteData.content != null && !noteData.content.equals("")) {
				noteContent.setText(noteData.content);
				noteContent.setSelection(noteData.content.length());
			}
			if (noteData.audioUrl != null && !noteData.audioUrl.equals("")) {
				noteVoice.setVisibility(View.VISIBLE);
				if (noteData.recordSecond > 0) {
					tvSecond.setText(noteData.recordSecond + "s");
				}

				// Integer math. On a 1080 px wide screen, (1080 - 100) / 100 is 9, so a 10 s clip
				// adds 90 px to the 80 dp base width.
				int width = SystemUtils.dip2px(this, 80) + (SystemUtils.getScreenWidth(this) - 100) / 100 * noteData.recordSecond;
				noteVoice.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			if (noteData.imgThumb1 != null && !noteData.imgThumb1.equals("")) {
				notePic.setVisibility(View.VISIBLE);
				mBitmapUtils.display(ivPic, noteData.imgThumb1);
			}
		}
	}

	private void updateNote() {
		File audioFile = null;
		if (audioName != null) {
			audioFile = new File(audioName);
		}
		String content = noteContent.getText().toString();
		try {
			// Because && binds tighter than ||, this reads as (text condition) or picPath not null
			// or (audio file exists).
			if (addNoteContent != null && !content.equals("") || picPath != null || audioFile != null && audioFile.exists()) {
				// With a recorded file on disk, the AMR path, the recognized text and the seconds
				// are sent. Otherwise the audio fields go as null, null and "0".
				if ((audioFile != null && audioFile.exists())) {
					APIClient.updateNote(String.valueOf(noteData.id), noteData.cid + "", noteContent.getText().toString(), picPath, audioName, voice2Text, audioSecond
							+ "", deleteImgId, deleteAudioId, responseHandler);
				} else {
					APIClient.updateNote(String.valueOf(noteData.id), noteData.cid + "", noteContent.getText().toString(), picPath, null, null, "0", deleteImgId, deleteAudioId, responseHandler);
				}
				// The overlay is hidden again by both responseHandler callbacks. If updateNote
				// throws JSONException first, it is never shown.
				layoutLoading.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_save:
			updateNote();
			break;
		case R.id.iv_note_delete_audio:
			noteVoice.setVisibility(View.GONE);
			// Clearing both names lets the speech button and the hold-to-talk press accept a new
			// clip.
			audioName = null;
			xfAudioName = null;
			voice2Text = null;

			deleteAudioId = noteData.audioId + "";

			break;
		case R.id.iv_note_delete_pic:
			notePic.setVisibility(View.GONE);
			picPath = "";

			deleteImgId = noteData.imgId1 + "";
			break;
		case R.id.iv_speech:
			if (audioName != null && !audioName.equals("")) {
				ToastUtils.showToast("只能添加一段语音");
				return;
			}
			// audioName is set before any recording starts, so tapping the speech button again
			// shows the one-clip toast until the clip is deleted.
			audioName = SystemUtils.getAudioStorageDir(this) + "/" + "iat" + ".pcm";
			if(longPress.getVisibility()== View.GONE){
				longPress.setVisibility(View.VISIBLE);
				
				// 隐藏键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
			break;
		case R.id.iv_select_pic:
			if (picPath != null && !picPath.equals("")) {
				ToastUtils.showToast("只能添加一张图片");
				return;
			}
			Intent takephoto = new Intent(EditNoteActivity.this, ImagePickerActivity.class);
			// The suggested output path goes to the picker as "ImgPath", while the result is read
			// back under "ImagePath" in onActivityResult.
			String path = Environment.getExternalStorageDirectory().toString() + "/" + System.currentTimeMillis() + ".jpg";
			takephoto.putExtra("ImgPath", path);
			takephoto.putExtra("type", ImagePickerActivity.TYPE_SELECT_ONLY);
			startActivityForResult(takephoto, SELECTE_PIC);

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.tv_long_press:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				// Recognition uses the cloud engine, so a press without network is refused and
				// flagged so its ACTION_UP does nothing.
				if (NetworkUtils.isNetworkAvailable(this)) {

					if (xfAudioName != null && !xfAudioName.equals("")) {
						recordError = true;
						ToastUtils.showToast("只能添加一段语音");
						return true;
					}
					// setParam reads this field as the SDK's audio save path, so it has to be
					// assigned before startRecord.
					xfAudioName = SystemUtils.getAudioStorageDir(this) + "/" + "iat" + ".pcm";
					
					// 隐藏键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					startRecord();
					
				} else {
					recordError = true;
					ToastUtils.showToast("请检查您的网络连接，稍后重试");
					return true;
				}

				return true;
			case MotionEvent.ACTION_UP:
				if (!recordError) {
					stopRecord(null);
				}
				recordError = false;
				return true;
			}
			// Other actions, such as move, are not consumed.
			return false;

		default:

			return false;

		}
	}
	
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Only a fresh press is checked. super is still called, so the touched view receives the
		// event even when the keyboard is hidden.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();

			if (isShouldHideInput(v, ev)) {

				hideSoftInput(v);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isShouldHideInput(View v, MotionEvent event) {
		// Returns true only when the focused view is an EditText and the touch falls outside its
		// window bounds. A touch exactly on an edge counts as outside.
		if (v != null && (v instanceof EditText)) {
			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	private void hideSoftInput(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * 初始化监听器。
	 */
	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
			// A non-zero code is only logged. mIat is still used afterwards.
			if (code != 0) {
				LogUtils.i("初始化失败，错误码：" + code);
			}
		}
	};

	/**
	 * 听写监听器。
	 */
	private RecognizerListener mRecognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {
			// 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
		}

		@Override
		public void onError(SpeechError error) {
			LogUtils.i("error");
			error.printStackTrace();
			// Passing "error" resets audioSecond and keeps the clip bar hidden. Clearing
			// xfAudioName lets the user try again.
			stopRecord("error");
			recordError = true;
			xfAudioName = null;
			ToastUtils.showToast("录音失败，请稍后重试！");

		}

		@Override
		public void onEndOfSpeech() {
			// 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
			stopRecord(null);

		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			LogUtils.i("RecognizerResult", results.getResultString());
			// Each call stores the chunk under its sn key, so calling it again for the same result
			// overwrites the entry instead of adding the text twice.
			LogUtils.i("parseResult", parseVoiceResult(results));
			parseVoiceResult(results);
			if (isLast) {
				LogUtils.i("parseResult_IsLast", parseVoiceResult(results));
				parseVoiceResult(results);

				// Only the last chunk triggers conversion: the PCM file the SDK saved is encoded
				// to compressed.amr, and audioName switches to that path.
				String rootPath = SystemUtils.getAudioStorageDir(EditNoteActivity.this).getPath();
				audioName = rootPath + "/" + "compressed" + ".amr";

				File pcmFile = null;
				if (xfAudioName != null && !xfAudioName.equals("")) {
					pcmFile = new File(xfAudioName);
				}

				// If the SDK saved no PCM file, no conversion runs, and audioName still points at
				// an AMR file that may not exist, so updateNote's exists check falls back to
				// sending no audio.
				if (pcmFile != null && pcmFile.exists()) {
					WavConvertToAmr.pcm2Amr(xfAudioName, audioName);
				}
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			LogUtils.i("onVolumeChanged", "返回音频数据：" + data.length);
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	/**
	 * 设置参数
	 */
	public void setParam() {
		// 清空参数
		mIat.setParameter("params", null);

		// 设置听写引擎
		mIat.setParameter("engine_type", mEngineType);
		// 设置返回结果格式
		mIat.setParameter("result_type", "json");

		// Fixed to "mandarin", so the else branch runs: the language is zh_cn with the mandarin
		// accent.
		String language = "mandarin";

		if (language.equals("en_us")) {
			// 设置语言
			mIat.setParameter("language", "en_us");
		} else {
			// 设置语言
			mIat.setParameter("language", "zh_cn");
			// 设置语言区域
			mIat.setParameter("accent", language);
		}

		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		mIat.setParameter("vad_bos", "50000");

		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
		// 自动停止录音
		mIat.setParameter("vad_eos", "50000");

		// 设置标点符号
		mIat.setParameter("asr_ptt", "1");

		// 设置音频保存路径
		mIat.setParameter("audio_format", "pcm");
		// Makes the SDK write the recorded PCM audio to xfAudioName, which onResult later
		// converts.
		mIat.setParameter("asr_audio_path", xfAudioName);

		mIat.setParameter("asr_dwa", "0");

		mIat.setParameter("sample_rate", "8000");

	}

	/**
	 * 解析语音返回结果
	 * @param results
	 * @return
	 */
	private String parseVoiceResult(RecognizerResult results) {
		// results.getResultString() is parsed twice: once by the parser to get the text, and once
		// here to read the sn sequence field.
		String text = VoiceJsonParser.parseIatResult(results.getResultString());

		String sn = null;
		// 读取json结果中的sn字段
		try {
			JSONObject resultJson = new JSONObject(results.getResultString());
			sn = resultJson.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The LinkedHashMap keeps arrival order. Chunks sn 1 "hello" and sn 2 "world" join to
		// "helloworld". If the JSON fails to parse, the text is stored under a null key.
		mIatResults.put(sn, text);

		StringBuffer resultBuffer = new StringBuffer();
		for (String key : mIatResults.keySet()) {
			resultBuffer.append(mIatResults.get(key));
		}
		voice2Text = resultBuffer.toString();
		return resultBuffer.toString();

	}

	/**
	 * Parameters must be set before startListening, because the save path and format are read when
	 * listening begins.
	 */
	private void startRecord() {
		startTime = System.currentTimeMillis();
		audioSecond = 0;

		setParam();
		recordAnimLayout.setVisibility(View.VISIBLE);
		startRecordAnim();
		ret = mIat.startListening(mRecognizerListener);
		tvRecordSecond.setText("0s");

		// The first tick comes after one second, then one each second, so the counter matches the
		// elapsed whole seconds.
		timer = new Timer();
		timer.schedule(new SetRecordTimeTask(), 1000L, 1000L);
	}

	/**
	 * @param error
	 *            录音失败标记，若为error则录音失败
	 */
	private void stopRecord(String error) {
		stopRecordAnim();
		recordAnimLayout.setVisibility(View.GONE);
		mIat.stopListening();

		if (timer != null) {
			timer.cancel();
		}

		// On error the clip bar is left as it was, and the length is zeroed so a later save does
		// not send a stale duration.
		if ((error != null && error.equals("error"))) {
			audioSecond = 0;
		} else {
			if (audioSecond > 50) {
				audioSecond = 50;
			}
			noteVoice.setVisibility(View.VISIBLE);
			tvSecond.setText(audioSecond + "s");
			// The base here is 60 dp, not the 80 dp used in initView. On a 720 px screen, (720 -
			// 100) / 100 is 6, so a 20 s clip adds 120 px.
			int width = SystemUtils.dip2px(this, 60) + (SystemUtils.getScreenWidth(this) - 100) / 100 * audioSecond;
			noteVoice.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

	}

	private void startRecordAnim(){
		if(recordAnim!=null&&!recordAnim.isRunning()){
			recordAnim.start();	
		}
	}
	
	private void stopRecordAnim(){
		if(recordAnim!=null&&recordAnim.isRunning()){
			recordAnim.stop();	
		}
	}
	
	class SetRecordTimeTask extends TimerTask {

		@Override
		public void run() {
			// TimerTask runs on a background thread, so the counter increment and view updates are
			// posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					audioSecond++;
					tvRecordSecond.setText(audioSecond + "s");
					// At 50 s, stopRecord cancels this timer and stops listening, ending the
					// recording automatically.
					if(audioSecond>=50){
						stopRecord(null);
						ToastUtils.showToast("录音已达最大时长！");
					}
				}
			});
		}
	}

	private NoteOperateHandler responseHandler = new NoteOperateHandler() {
		@Override
		public void onFailure(HttpException error, String content) {
			super.onFailure(error, content);
			ToastUtils.showToast("修改失败，请稍后重试");
			layoutLoading.setVisibility(View.GONE);
			// The local audio files are kept, so saving again still sends the recording.
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			super.onSuccess(responseInfo);
			// A refused save keeps the recording, as a failed one does.
			if (getErrorCode() != 0) {
				ToastUtils.showToast(getErrorCode() + ": " + getMessage());
				layoutLoading.setVisibility(View.GONE);
				return;
			}
			ToastUtils.showToast("保存成功！");
			layoutLoading.setVisibility(View.GONE);

			// After a successful save, the raw PCM recording is no longer needed and is removed.
			File xfAudiofile = null;
			if (xfAudioName != null) {
				xfAudiofile = new File(xfAudioName);
			}
			if (xfAudiofile != null && xfAudiofile.exists()) {
				xfAudiofile.delete();
			}

			File audioFile = null;
			if (audioName != null) {
				audioFile = new File(audioName);
			}
			if (audioFile != null && audioFile.exists()) {
				// The AMR file is renamed to the last path segment of the server's audioUrl in the
				// audio directory, so a URL ending in clip.amr becomes audioDir/clip.amr.
				String[] segments = resObject.data.audioUrl.split(File.separator);
				String audioPath = SystemUtils.getAudioStorageDir(EditNoteActivity.this).getPath() + File.separator + segments[segments.length - 1];

				audioFile.renameTo(new File(audioPath));
			}

			String content = noteContent.getText().toString();
			// The contact row is found by the note's cid so its cached last-note text can match
			// the saved content.
			ContactsData contactItem = dbUtils.findFirst(Selector.from(ContactsData.class).where(
					WhereBuilder.b("cid", "=", noteData.cid)));

			// An empty note text leaves the contact's stored last note unchanged.
			if (contactItem != null && !noteContent.getText().toString().equals("")) {
				contactItem.setLastNote(content);
				dbUtils.update(contactItem);
			}
			Intent intent = new Intent();
			// RESULT_OK tells the caller the note changed on the server.
			setResult(RESULT_OK, intent);
			finish();
		}
	};

}
