/*
 * Checks the server for a newer app version, asks the user, downloads the package and hands it to
 * the system installer. checkUpdates sends the request, and httpCallback parses the reply into
 * parseUpdateInfo, which compares version codes and calls pushUpdateWindow, whose update button
 * calls downFile. downFile shows a progress dialog and a status-bar notification, then streams the
 * file on a worker thread. That thread posts progress, done and failure messages to handler, which
 * updates both views on the thread that created this object, with progressPercent and
 * isDownLoading shared between them. The finished file goes to the installer only if
 * isSignedLikeThisApp finds the same package name and signatures as the running app.
 */
package com.jalsalin.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.BaseHttpResponseHandler;
import com.jalsalin.utils.http.HttpConstants;
import com.jalsalin.utils.http.HttpResponseData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 
 * 检查App更新
 */

public class UpdateManger {

	/**
	 * Used for dialogs, resources, notifications, package checks and starting the installer.
	 */
	private Context context;
	
	//检查更新时的等待对话框
	private ProgressDialog dialog;
	//auto update or proactive update
	private boolean background;
	/**
	 * Created once by showAlertDialog and reused, so a later download shows the same dialog;
	 * handler cancels it on failure.
	 */
	private AlertDialog downloadDialog = null; 
	private ProgressBar progressBar;
    private TextView progressValue;
	private NotificationManager manager;
	private Notification progressNotification;
	/**
	 * Written by the download thread and read by handler message 0; cancelNotify resets it to 0.
	 */
	private int progressPercent;//progress percent
	/**
	 * The same id is used to post, update and cancel, so only one progress notification exists at
	 * a time.
	 */
	private final int PROGRESS_NOTIFY_ID = 1;
	/**
	 * Set when the progress notification is posted and cleared by cancelNotify; showProgressNotify
	 * returns early while it is true.
	 */
	boolean isDownLoading = false;
	
	public NotifyReceiver notifyReceiver = null;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Progress reads the shared progressPercent rather than msg.obj, and needs both
			// showAlertDialog and showProgressNotify to have run.
			case 0:
				setProgressPercent(progressPercent);
				progressNotification.contentView.setProgressBar(R.id.download_progress_bar, 100, progressPercent, false);
				manager.notify(PROGRESS_NOTIFY_ID, progressNotification);//显示通知
				break;
			// Download finished: the notification is removed while the progress dialog stays open.
			case 1:
				cancelNotify();//隐藏通知
				break;
			case 2:
				// 下载失败：隐藏通知，关闭进度框并提示
				cancelNotify();
				downloadDialog.cancel();
				ToastUtils.showToast(R.string.download_fail);
				break;
			default:
				break;
			}
		};
	};
	public void showAlertDialog(){
		 AlertDialog.Builder   builder = new AlertDialog.Builder (context);   
		 if (downloadDialog == null) {   
			 downloadDialog = builder.create();   
		    }  
		 // Back presses and outside taps do not close the dialog; only the cancel button does, and
		 // that leaves the download thread running.
		 downloadDialog.setCancelable(false); 
		 if(!downloadDialog.isShowing()){   
		        downloadDialog.show();   
		            // The layout is set after show(), because AlertDialog installs its own content
		            // when first shown and would replace it.
		            downloadDialog.getWindow().setContentView(R.layout.dialog_download_progress);
		            progressBar = (ProgressBar)downloadDialog.getWindow().findViewById(R.id.download_progress_bar);
		            progressValue = (TextView)downloadDialog.getWindow().findViewById(R.id.tv_pb_value);
		            progressBar.setMax(100);
		            downloadDialog.getWindow().findViewById(R.id.tv_dialog_cancel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(downloadDialog.isShowing()){
								downloadDialog.cancel();  
							}
						}
						
					});
		        }
	}
	/**
	 * 关闭通知和清空进度
	 */
	private void cancelNotify(){
		// Clearing both fields lets a later download post a fresh notification and count progress
		// from zero.
		isDownLoading = false;
		progressPercent = 0;
		manager.cancel(PROGRESS_NOTIFY_ID);
	}
	public void registerListener() {
		notifyReceiver = new NotifyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("num");
	}
	private void showProgressNotify() {
		// Returns early while a progress notification is already up, so a repeated downFile call
		// does not rebuild it.
		if(isDownLoading)return ;
		// 因为点击通知去执行intent的时候需要包一层pendingIntent，所以需要先定义一个intent
		Intent intent = new Intent(context, this.getClass());
		// PendingIntent
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
				0);

		// 定义notification
		progressNotification = new Notification();
		// 设置通知在状态栏显示的图标
		progressNotification.icon = R.drawable.ic_launcher;
		// 设置通知时间
		progressNotification.when = System.currentTimeMillis();
		// 两个参数分别为包名，xml名
		progressNotification.contentView = new RemoteViews(context
					.getPackageName(), R.layout.download_progress);
		progressNotification.contentIntent = pIntent;
		// 通知不可被清除
		progressNotification.flags = Notification.FLAG_NO_CLEAR;

		manager.notify(PROGRESS_NOTIFY_ID, progressNotification);// 显示通知
		isDownLoading = true;
	}

	public class NotifyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	}
	public void setProgressPercent(int progress){
		// progressBar is only set by showAlertDialog, so that must have run first. The view is
		// only touched when the value changes.
		int oldProgress = progressBar.getProgress();
		if(progress != oldProgress){
			progressBar.setProgress(progress);
			progressValue.setText(progress+"%");
		}
	}
	public UpdateManger(Context context){
		this.context = context;
		// manager must be set before any handler message or cancelNotify runs.
		manager = (NotificationManager) context
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		registerListener();//创建通知栏广播接收器
	}
	
	/**
	 * @param background	是后台检查还是主动检查
	 */
	public void checkUpdates(boolean background) throws Exception {
		
		// Stored for httpCallback and parseUpdateInfo, which read it to decide whether to dismiss
		// the wait dialog and show toasts.
		this.background = background;

		// Only a user-started check shows the wait dialog; httpCallback dismisses it.
		if(!this.background) {
			dialog = new ProgressDialog(context);
			dialog.setTitle(R.string.please_wait);
			dialog.setMessage(context.getResources().getString(R.string.checking));
			dialog.show();
		}
		APIClient.getNewestVersion(httpCallback);
	}

	/**
	 * Http get VersionInfo callback
	 */
	private BaseHttpResponseHandler httpCallback = new BaseHttpResponseHandler() {
		
		public HttpResponseData.UpdateInfoRes resObject = null;
		
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			super.onSuccess(responseInfo);
			if (!background) {
				dialog.dismiss();
			}
			// Error code 0 means the request succeeded; any other code is shown as a toast, even
			// for a background check.
			if (getErrorCode() == 0) {// 如果网络请求没有错误
				String response = responseInfo.result;
				try {
					// Jackson reads the reply as a sequence of UpdateInfoRes values and only the
					// first is used; a reply without data shows nothing.
					resObject = new ObjectMapper().readValues(new JsonFactory()
							.createParser(response),
							HttpResponseData.UpdateInfoRes.class).next();
					if (resObject != null && resObject.data != null) {
						parseUpdateInfo(resObject.data);
					}
				} catch (Exception e) {
					// A parse failure records the format error on this handler and, for a
					// user-started check, shows the failure toast.
					resObject = null;
					setMessage(HttpConstants.ERROR_MSG_RESPONSE_FORMAT_WRONG);
					setErrorCode(HttpConstants.ERROR_CODE_RESPONSE_FORMAT_WRONG);
					e.printStackTrace();
					if (!background) {
						dialog.dismiss();
						ToastUtils.showToast(R.string.get_update_fail);
					}
				}
			} else {
				ToastUtils.showToast(getErrorCode() + " " + getMessage());
			}
		}

		@Override
		public void onFailure(HttpException e, String s) {
			if (!background) {
				dialog.dismiss();
				ToastUtils.showToast(R.string.get_update_fail);
			}
		}
	};
	
	protected void parseUpdateInfo(
			HttpResponseData.UpdateInfoRes.VersionInfo versionInfo) {
		int num = versionInfo.version_code;
		String name = versionInfo.name;
		String desc = versionInfo.version_desc;
		String url = versionInfo.url;
		// A missing download address counts as a failed check.
		if (url == null || url.equals("")) {
			if(!background)Toast.makeText(context, R.string.get_update_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		int versionCode = Constants.getVerCode(context);
		// Only a strictly higher server code prompts: server 12 against installed 11 prompts, and
		// 11 against 11 reports the app is current.
		if (num > versionCode) {
			// A null name or description becomes empty, so the message never reads "null".
			if (name == null) {
				name = "";
			}
			if (desc == null) {
				desc = "";
			}
			pushUpdateWindow(name, desc, url);
		} else {
			if (!background) {
				Toast.makeText(context, R.string.is_newest, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	protected void pushUpdateWindow(String versionName, String desc,
			final String newUrl) {
		String hasUpdateText = context.getResources().getString(R.string.has_update);
		String updateNowQuestion = context.getResources().getString(R.string.is_rightnow);
		String laterText = context.getResources().getString(R.string.not_update);
		String updateNowText = context.getResources().getString(R.string.now_update);
		// The message is the version line, a blank line, the description, a blank line and the
		// question. The later button only closes the dialog; the update button starts the
		// download.
		new AlertDialog.Builder(context)
				.setMessage(hasUpdateText + " " + versionName + "\n\n" + desc + "\n\n"
						+ updateNowQuestion)
				.setNegativeButton(laterText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton(updateNowText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downFile(newUrl);
					}
				}).show();
	}
	
	
	
	/**
	 * 根据地址下载新版本
	 */
	public void downFile(final String url) {
		// The saved file is named after the last path segment of the URL, so ".../app-release.apk"
		// gives "app-release.apk". split drops trailing empty strings, so a URL ending in a slash
		// yields the segment before it.
		String[] subArray=url.split("/");
		int segmentCount=subArray.length;
		final String filename=subArray[segmentCount-1];
		//1创建文件
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// A probe file with a fixed name is created and closed to test that the public Downloads
		// folder is writable before any UI appears; on failure a toast is shown and nothing else
		// happens.
		File file = new File(path,"DADFLIJNG13402.LOG");
		try{
			FileOutputStream testfileOutputStream = new FileOutputStream(file);
			testfileOutputStream.flush();
			if (testfileOutputStream != null) {
				testfileOutputStream.close();
			}
			// The probe file is only removed when the process exits.
			file.deleteOnExit();
		}catch(Exception e1){
			ToastUtils.showToast(R.string.create_file_fail);
			return ;
		}
		//2弹出对话框
		showAlertDialog();
		//3启动通知栏
		showProgressNotify();
		//下载新版本安装包
		new Thread() {
			public void run() {
				
				// The request and all file writes run on this worker thread; UI changes go through
				// handler.
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				
				File file = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS), filename);
				
				try {
					
					HttpResponse response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						try{
							fileOutputStream = new FileOutputStream(file);	
						}catch(Exception e){
							// If the target file cannot be opened, the failure message hides the
							// notification and the dialog.
							handler.sendEmptyMessage(2);
							return ;
						}
						
						byte[] buf = new byte[2048];
						int read = -1;
						int count = 0;
						while ((read = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, read);
							count += read;
							// The long multiply keeps count * 100 from overflowing int past about
							// 21 MB; 51200 of 102400 bytes gives 50.
							int percentValue = (int) (((count * 100L) / length));
							// A message is sent only when the whole percent changes, so handler
							// gets about one message per percent rather than one per 2048-byte
							// read.
							if (percentValue != progressPercent) {
								Message msg = new Message();
								msg.what = 0;
								progressPercent = percentValue;
								msg.obj = progressPercent;
								handler.sendMessage(msg);
							}
						}
					}
					fileOutputStream.flush();
					// Message 1 hides the notification before the stream is closed and the package
					// is checked.
					handler.sendEmptyMessage(1);
					if (fileOutputStream != null) {
						fileOutputStream.close();						
					}
					//下载完成后，自动安装
					installNewVersion(file);
				} catch (Exception e) {
					e.printStackTrace();
					// Any network or I/O error ends the download with message 2.
					handler.sendEmptyMessage(2);
				}
			};
		}.start();
		
	}
	
	/*
	 * 安装新版本
	 */
	private void installNewVersion(File file) {
		// A package whose name or signatures differ from this app's is deleted and the installer
		// is never opened, with no message to the user.
		if (!isSignedLikeThisApp(file)) {
			file.delete();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets startActivity work from a non-activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The installer gets a file URI to the downloaded package with the package-archive MIME
		// type.
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	/*
	 * 校验安装包的包名和签名与当前应用一致
	 */
	private boolean isSignedLikeThisApp(File file) {
		try {
			PackageManager pm = context.getPackageManager();
			// getPackageArchiveInfo parses the downloaded file; null means it is not a readable
			// package.
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature lists element by element and in order, so the
			// package must carry the same signer set as the installed app.
			return installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, such as failing to read the installed package, counts as a mismatch.
			return false;
		}
	}
}
