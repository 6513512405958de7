/*
 * Runs the startup sequence that comes before the Cocos2dx game: a fade-in splash, then a chain of
 * handler messages. The chain checks the SD card and its free space, compares the installed, SD
 * and server versions, unpacks bundled resources and finally calls initCreate. Each UpdateHandler
 * step ends in one of two ways: it posts the next message code, or it shows a dialog whose buttons
 * post the next code, CLOSE_CLIENT or DOWN_CLIENT. The handler's version fields and mFileCount are
 * shared between steps. Resource unpacking runs on a worker thread that reports back only through
 * handler messages, so dialogs and the status text are changed on the main thread.
 */
package com.lanbera.xianmoyao.Downjoy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvitro.Downjoy.XmyPayActivity;
import com.downjoy.Downjoy;
import com.lanbera.phoneinfo.PhoneInfomation;
import com.lanbera.update.Config;
import com.lanbera.update.Updater;
import com.lanbera.update.utils.BaseResUtill;
import com.lanbera.update.utils.UnZipListener;
import com.lanbera.update.utils.UpdateHttpConnection;
import com.lanbera.update.utils.ZipUtil;
import com.lanbera.update.version.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.ccxwebview.CCXWebview;

public class XianMoYaoActivity extends Cocos2dxActivity {

	private static final String TITLE_TEXT = "提示";
	
	private static final String NO_SDCARD_MESSAGE = "未发现SDCard, 请安装好以后重新启动程序.";
	private static final String NO_SPACE_MESSAGE = "SDCard存储空间不够, 请释放存储空间以后重新启动程序.";
	private static final String NETWORK_ERROR_MESSAGE = "网络异常!";
	private static final String VERSION_OLD_MESSAGE = "客户端版本过低！请更新.";
	 
	private static final String CHECK_VERSION_MESSAGE = "版本检测...";
	private static final String RES_INIT_MESSAGE = "首次运行,正在初始化资源， 请稍等...";
	 
	private static final String INIT_RES_TEXT = "初始化资源";
	private static final String OK_BUTTON_TEXT = "确定";
	private static final String CANCEL_BUTTON_TEXT = "取消";
	private static final String INSTALL_ERROR_MESSAGE = "安装版本异常!";
	private static final String UNZIP_ERROR_MESSAGE = "初始化资源失败!";
	/**
	 * Message codes read by UpdateHandler.handleMessage; each must stay distinct because it alone
	 * selects the switch case.
	 */
	private static final int CHECK_SDCARD = 0;
	private static final int CHECK_SDCARD_MEM = 1;
	private static final int CHECK_VERSION = 2;
	private static final int DOWN_CLIENT = 3;
	private static final int CLOSE_CLIENT = 4;
	private static final int COPY_RES_TO_SDCARD = 5;
	private static final int CLOSE_PROGRESS = 6;	
	private static final int RUN_CLIENT = 7;	
	private static final int UPDATE_PROGRESS = 8;
	
	private ImageView mLoading;
	private AlphaAnimation mLoadingAnim;

	static {
		// Loads the native library "xianmoyao" once, when the class is first loaded and before any
		// activity instance exists.
		System.loadLibrary("xianmoyao");
	}

	/**
	 * Full-screen status text that each handler step overwrites with its current stage.
	 */
	public TextView mText = null;
	/**
	 * Stays null until initActivity runs after the splash, so every listener that posts to it
	 * depends on the splash having finished.
	 */
	public UpdateHandler mUpdateHandler = null;
	/**
	 * Reset to null after every dismiss, so later steps can test whether a dialog is still on
	 * screen.
	 */
	private ProgressDialog mProgressDialog = null;

	private void initActivity()
	{
		/**
		 * 初始化HttpConnection
		 */
		UpdateHttpConnection.InitHttpConnection(this);
		/**初始化java代码块提供调用的类*/
		CCXWebview.setJavaActivity(this);
		
		/**初始化java代码块提供调用的类*/
		PhoneInfomation.setActivityInstance(this);
		
		/**保持屏幕常亮*/
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The overlay is sized to the display's pixel width and height rather than to its parent.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ViewGroup.LayoutParams lb = new ViewGroup.LayoutParams(dm.widthPixels, dm.heightPixels);
		
		mText = new TextView(this);
		mText.setTextSize(20);
		this.getWindow().addContentView(mText, lb);  
 
		// Created on the thread that runs the animation callback, so handleMessage runs there too.
		if (mUpdateHandler == null)
		{
			mUpdateHandler = new UpdateHandler();
		}
		mUpdateHandler.sendEmptyMessage(CHECK_SDCARD);
	}
	
	/**
	 * Builds a splash image that fades from alpha 0.1 to 1.0 over 2000 ms and plays once; its
	 * listener starts the real startup work.
	 */
	private void initAnimation() {
		mLoading = new ImageView(this);
		this.mLoading.setBackgroundResource(R.drawable.downjoybackground);
		this.mLoadingAnim = new AlphaAnimation(0.1f, 1.0f);
		this.mLoadingAnim.setRepeatCount(0);
		this.mLoadingAnim.setDuration(2000);
		this.mLoadingAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// The startup chain begins only once the fade has ended; the window then turns
				// black and the splash is hidden.
				initActivity();
				Drawable drawable = getResources().getDrawable(
						R.color.dcn_black);
				getWindow().setBackgroundDrawable(drawable);
				mLoading.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				// White background during the fade, shown through the splash while its alpha is
				// low.
				Drawable drawable = getResources().getDrawable(
						R.color.dcn_white);
				getWindow().setBackgroundDrawable(drawable);
			}
		});
		mLoading.setAnimation(mLoadingAnim);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ViewGroup.LayoutParams lb = new ViewGroup.LayoutParams(dm.widthPixels,
				dm.heightPixels);
		this.getWindow().addContentView(mLoading, lb);
	}
	 
	/**
	 * Non-cancelable alert, so the user must press a button: Cancel always posts CLOSE_CLIENT, and
	 * the neutral OK button runs the caller's listener.
	 */
	private void showAlertDialog(String msg, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(XianMoYaoActivity.this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(TITLE_TEXT).setMessage(msg);
		builder.setCancelable(false);
		builder.setNegativeButton(CANCEL_BUTTON_TEXT, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				mUpdateHandler.sendEmptyMessage(CLOSE_CLIENT);
			}
		});
		builder.setNeutralButton(OK_BUTTON_TEXT, listener);
		builder.show();
	}

	public class UpdateHandler extends Handler
	{
		/**
		 * Set in COPY_RES_TO_SDCARD before CHECK_VERSION reads it; CHECK_VERSION is only posted
		 * after that assignment succeeds.
		 */
		Version mServerVersion = null;
		Version mInstallVersion = null;
		/**
		 * Written by the unzip thread and read by UPDATE_PROGRESS as the progress dialog's
		 * maximum.
		 */
		int mFileCount = 0;

		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case CHECK_SDCARD:
				Log.d("CHECK_SDCARD", "start check");
				mText.setText("正在检测内存卡是否存在, 请稍等...");
				
				/**
				 * 检测SDCARD是否存在
				 */
				if (BaseResUtill.isSdPresent() == false)
				{
					/**
					 * 弹出对话框提示用户退出
					 */
					new AlertDialog.Builder(XianMoYaoActivity.this).setMessage(NO_SDCARD_MESSAGE)
					.setPositiveButton(OK_BUTTON_TEXT,new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which)
						{
							/**
							 * 关闭应用程序
							 */
							mUpdateHandler.sendEmptyMessage(CLOSE_CLIENT);
						}
					}).create().show();
				}
				else
				{
					// The message is queued, so the space check runs after this case returns.
					mUpdateHandler.sendEmptyMessage(CHECK_SDCARD_MEM);
				}
				Log.d("CHECK_SDCARD", "end check");
				break;
			case CHECK_SDCARD_MEM:
				Log.d("CHECK_MEM", "start check");
				mText.setText("正在检测内存卡存储空间, 请稍等...");
				// Too little space offers only an exit; otherwise the chain goes straight to
				// COPY_RES_TO_SDCARD, which later posts CHECK_VERSION.
				if (BaseResUtill.isSpaceSufficient() == false)
				{
					/**
					 * 弹出对话框提示用户退出
					 */
					new AlertDialog.Builder(XianMoYaoActivity.this)
					.setMessage(NO_SPACE_MESSAGE)
					.setPositiveButton(OK_BUTTON_TEXT,new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							/**
							 * 关闭应用程序
							 */
							mUpdateHandler.sendEmptyMessage(CLOSE_CLIENT);
						}
					}).create().show();
				}
				else
				{
					mUpdateHandler.sendEmptyMessage(COPY_RES_TO_SDCARD);
				}
				Log.d("CHECK_MEM", "end check");
				break;
			case CHECK_VERSION:
				Log.d("CHECK_VERSION", "start check");
				mText.setText("正在检测版本号...");
				// A newer server main version, or a compareSub result above 10, offers the full
				// package 0.apk.
				if (mServerVersion.compareMain(mInstallVersion) > 0 ||
					mServerVersion.compareSub(mInstallVersion) > 10)
				{
					/**
					 * 取消进度条
					 */
					if (mProgressDialog != null)
					{
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					/**
					 * 提示用户下载更新
					 */
					showAlertDialog(VERSION_OLD_MESSAGE,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									Message msg = new Message();
									msg.what = DOWN_CLIENT;
									Bundle data = new Bundle();
									data.putString("APK_URL", Config.SERVER_VERSION + "/0.apk");
									msg.setData(data);
									mUpdateHandler.sendMessage(msg);
								
								}
							});

				}
				else if (mServerVersion.compareSub(mInstallVersion) > 0) {
					/**
					 * 取消进度条
					 */
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					// A smaller sub-version lead offers the package for the next sub-version
					// instead.
					showAlertDialog(VERSION_OLD_MESSAGE,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									Message msg = new Message();
									msg.what = DOWN_CLIENT;
									Bundle data = new Bundle();
									// Example: installed sub-version 4 builds a URL ending in
									// "/5.apk".
									data.putString("APK_URL", Config.SERVER_VERSION + "/" + (mInstallVersion.getSubVersion() + 1) + ".apk");
									msg.setData(data);
									mUpdateHandler.sendMessage(msg);
								
								}
							});
				}
				else
				{
					/**
					 * 进入游戏，关闭进度条
					 */
					mUpdateHandler.sendEmptyMessage(CLOSE_PROGRESS);
				}
				break;
			case DOWN_CLIENT:
				// Hands the APK URL to whichever app handles ACTION_VIEW, then closes this
				// activity.
				Bundle data = msg.getData();
				Uri uri = Uri.parse(data.getString("APK_URL"));
				Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
				XianMoYaoActivity.this.startActivity(downloadIntent);
				finish();
				break;
				
			// killProcess ends the whole process, not just this activity, so the next launch
			// starts from a new process.
			case CLOSE_CLIENT:
				mText.setText("处理完成...");
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				break; 
				
			case COPY_RES_TO_SDCARD:

				/**
				 * 检测服务器端版本信息
				 */
				mText.setText("正在请求服务器版本号，请稍等...");
				
		
				// Stays true when reading the SD version throws.
				boolean isFirstInstall = true;
				try {
					isFirstInstall = Updater.getSdAppVersion() == Version.BASE;
				} catch (Exception e3) {

				}

				try {
					// If this throws, mInstallVersion keeps whatever value it held before.
					mInstallVersion = Updater.getInstallVersion();
				} catch (IOException e2) {
					e2.printStackTrace();
				}

				Log.d("check full version isFirst", ""+isFirstInstall);
				boolean isAllVersion = true;
				
				try{
					// Only whether opening the asset "all.version" throws matters; the stream is
					// closed at once.
					XianMoYaoActivity.this.getAssets().open("all.version").close();
				}catch(IOException e){
					isAllVersion = false;
					e.printStackTrace();
				}
				Log.d("check full version isAllVersion", ""+isAllVersion);
				
				// With no all.version asset on a first install, the user is offered 0.apk and the
				// chain stops here.
				if (isAllVersion==false && isFirstInstall==true) {
					Log.d("check full version", "version checked");

					showAlertDialog(VERSION_OLD_MESSAGE,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									Message msg = new Message();
									msg.what = DOWN_CLIENT;
									Bundle data = new Bundle();
									data.putString("APK_URL", Config.SERVER_VERSION + "/0.apk");
									msg.setData(data);
									mUpdateHandler.sendMessage(msg);
								
								}
							});
					break;
				}
				/**
				 * 显示进度条，防止操作
				 */
				mProgressDialog = ProgressDialog.show(XianMoYaoActivity.this,
						null, CHECK_VERSION_MESSAGE);
				// The server request runs inside this handler while the spinner shows; on failure,
				// OK reposts COPY_RES_TO_SDCARD and repeats every check in this case.
				try {
					mServerVersion = Updater.getServerVersion();
				} catch (Exception e1) {
					/**
					 * 取消进度条
					 */
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					/**
					 * 弹出网络错误提示消息
					 */
					try {
						// Shows the server's own error text; if fetching that also throws, the
						// generic network message is shown instead.
						showAlertDialog(Updater.getServerError(),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										mUpdateHandler
												.sendEmptyMessage(COPY_RES_TO_SDCARD);
									}
								});
					} catch (Exception e2) {
						showAlertDialog(NETWORK_ERROR_MESSAGE,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										mUpdateHandler
												.sendEmptyMessage(COPY_RES_TO_SDCARD);
									}
								});							
					}
					break;
				}
				Log.d("COPY_RES_TO_SDCARD", "start copy");
				mText.setText("正在拷贝资源, 请稍等...");
				
				// Resources are unpacked only when the installed version differs from the SD
				// version; when they are equal, the chain skips to CHECK_VERSION.
				if (mInstallVersion.compareTo(Updater.getSdAppVersion()) != 0) {
					/**
					 * 取消进度条
					 */
					if (mProgressDialog != null) {
						// With the spinner gone, the first UPDATE_PROGRESS creates a horizontal
						// progress dialog.
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					/**
					 * 解压资源
					 */
					new Thread() {
						@Override
						public void run() {
							boolean isUnzip = true;
							try {
								AssetManager assManager = XianMoYaoActivity.this
										.getAssets();

								InputStream is = assManager.open(Config.assetResFilePath);
								XianMoYaoUnZipListener listener = new XianMoYaoUnZipListener();
								// First pass over the archive only counts files to set the
								// progress maximum; the asset is opened again for unzipping
								// because this stream has been read.
								mFileCount = ZipUtil.getFileCount(is,
										Config.sSdcardPath
												+ File.separator + Config.SD_APP_ROOT, listener);
								InputStream is_2 = assManager.open(Config.assetResFilePath);
								isUnzip = ZipUtil.unzip(is_2,
										Config.sSdcardPath
												+ File.separator + Config.SD_APP_ROOT, listener);

								is.close();
								is_2.close();
							} catch (IOException e) {
								isUnzip = false;
								e.printStackTrace();
							}

							// The game version is saved only after a successful unzip; in either
							// case the chain continues to CHECK_VERSION.
							if (isUnzip)
								Updater.saveGameVersion();
							mUpdateHandler.sendEmptyMessage(CHECK_VERSION);
						}
					}.start();
				} else
					mUpdateHandler.sendEmptyMessage(CHECK_VERSION);
				break;
			// When no dialog exists, this message only creates one and its progress values are
			// dropped; later messages set the maximum, position and file text.
			case UPDATE_PROGRESS:
				/** 更新解压进度 */
				mText.setText("资源解压中....");
				if (mProgressDialog != null)
				{
					mProgressDialog.setMax(mFileCount);
					mProgressDialog.setProgress(msg.getData().getInt("PROGRESS_CURRENT_INDEX"));
					mProgressDialog.setMessage(msg.getData().getString("PROGRESS_CONTENT"));
				}
				else
				{
					mProgressDialog = new ProgressDialog(XianMoYaoActivity.this);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setTitle("资源解压中....");
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.setCancelable(false);
				
					mProgressDialog.show();
				}
				break;
		
			case CLOSE_PROGRESS:
				/**
				 * 版本检测完成下载资源，关闭进度条
				 */
				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// falls through to start the game
			case RUN_CLIENT:
				mText.setText("开始游戏。。。");
				
				// The activity is registered with the pay class before initCreate starts the game.
				XmyPayActivity.setJavaActivity(XianMoYaoActivity.this);
				initCreate();
				break;
			default:
				break;
			}
		}
	}	
	
	/**
	 * Of its three methods, only unZipFile does anything; it is called on the unzip thread and
	 * forwards each file to the handler as UPDATE_PROGRESS.
	 */
	class XianMoYaoUnZipListener implements UnZipListener
	{

		public void unZipEnd() {
			
		}

		public void unZipFile(String fileName, float fileLen, float currentProgress) {
			Message msg = new Message();
			msg.what = UPDATE_PROGRESS;
			Bundle data = new Bundle();
			data.putString("PROGRESS_CONTENT", INIT_RES_TEXT + fileName);
			// The cast truncates, so a progress of 12.7 becomes 12.
			data.putInt("PROGRESS_CURRENT_INDEX", (int)currentProgress);
			msg.setData(data);
			mUpdateHandler.sendMessage(msg);
		}

		public void unZipFileCount(int count) {
			
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the request and result codes; no result is acted on.
		Log.d("yoyo","XianMoYaoActivity onActivityResult:"+requestCode+", resultCode:"+resultCode);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only the splash starts here; the rest of the startup waits for the animation to end.
		initAnimation();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each lifecycle call is forwarded to the Downjoy singleton only when getInstance returns
		// one.
		Downjoy downjoy = Downjoy.getInstance();
		if (downjoy != null)
			downjoy.destroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Downjoy downjoy = Downjoy.getInstance();
		// Pause is forwarded only when a Downjoy instance exists.
		if (downjoy != null)
			downjoy.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Downjoy downjoy = Downjoy.getInstance();
		// Resume passes this activity to the Downjoy instance when one exists.
		if (downjoy != null)
			downjoy.resume(this);
	}

}
