package com.raltelin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.w3c.dom.Element;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelin.R;
import com.raltelin.application.Constans;
import com.raltelin.view.vo.SoftwareModle;

/**
 * 软件更新: 读取Constans.url_version, 有新版本时提示下载并安装
 */
public class UpdateManager {

	private static final int CHECK_NEW = 1;
	private static final int CHECK_NONE = 2;
	private static final int CHECK_FAIL = 3;
	private static final int DOWNLOAD = 4;
	private static final int DOWNLOAD_FINISH = 5;
	private static final int DOWNLOAD_FAIL = 6;

	private Context mContext;
	private SoftwareModle mSoftware;
	private boolean isAuto;
	private File apkFile;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	private int progress;
	private volatile boolean cancelUpdate;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_NEW:
				showNoticeDialog();
				break;
			case CHECK_NONE:
				if (!isAuto) {
					Utility.showToast(mContext, mContext.getString(R.string.soft_update_no), Toast.LENGTH_SHORT);
				}
				break;
			case CHECK_FAIL:
				if (!isAuto) {
					Utility.showToast(mContext, "检查更新失败, 请稍候再试！", Toast.LENGTH_SHORT);
				}
				break;
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAIL:
				mDownloadDialog.dismiss();
				Utility.showToast(mContext, "下载失败, 请稍候再试！", Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		// Tab里的Activity不能直接弹出对话框, 使用其父Activity
		if (context instanceof Activity && ((Activity) context).getParent() != null) {
			context = ((Activity) context).getParent();
		}
		this.mContext = context;
	}

	/**
	 * 当前软件版本名称
	 */
	public String getSoftwareVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 检查更新; isAuto为true时是启动时的自动检查, 没有新版本不提示
	 */
	public void checkUpdate(boolean isAuto) {
		this.isAuto = isAuto;
		new Thread() {
			public void run() {
				int what = CHECK_FAIL;
				try {
					XMLParser parser = new XMLParser();
					Element root = parser.getDomElement(XMLParser.getXmlFromUrl(Constans.url_version)).getDocumentElement();
					SoftwareModle software = new SoftwareModle();
					software.name = parser.getValue(root, "name");
					software.publish_apk = parser.getValue(root, "publish_apk").trim();
					software.publish_version = parser.getValue(root, "publish_version");
					software.publish_date = parser.getValue(root, "publish_date");
					software.publish_lastVersionCode = parser.getValue(root, "publish_lastVersionCode").trim();
					software.publish_lastVersioinfo = parser.getValue(root, "publish_lastVersioinfo");
					software.publish_mustupdate = parser.getValue(root, "publish_mustupdate").trim();
					mSoftware = software;

					int lastVersionCode = Integer.parseInt(software.publish_lastVersionCode);
					if (lastVersionCode > Utility.getVersionCode(mContext)) {
						what = CHECK_NEW;
					} else {
						what = CHECK_NONE;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(what);
			}
		}.start();
	}

	private boolean isMustUpdate() {
		return "true".equalsIgnoreCase(mSoftware.publish_mustupdate) || "1".equals(mSoftware.publish_mustupdate);
	}

	/**
	 * 提示有新版本
	 */
	private void showNoticeDialog() {
		final Dialog dialog = new Dialog(mContext, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_normal_layout);
		((TextView) dialog.findViewById(R.id.title)).setText(R.string.soft_update_title);
		String info = mContext.getString(R.string.soft_update_info) + "\n版本: " + mSoftware.publish_version;
		if (mSoftware.publish_lastVersioinfo.length() > 0) {
			info = info + "\n" + mSoftware.publish_lastVersioinfo;
		}
		((TextView) dialog.findViewById(R.id.message)).setText(info);
		Button positiveButton = (Button) dialog.findViewById(R.id.positiveButton);
		Button negativeButton = (Button) dialog.findViewById(R.id.negativeButton);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		if (isMustUpdate()) {
			// 必须更新: 没有"以后再说"
			negativeButton.setVisibility(View.GONE);
			dialog.setCancelable(false);
		} else {
			negativeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}

	/**
	 * 下载进度
	 */
	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.soft_updating);
		builder.setView(v);
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelUpdate = true;
			}
		});
		builder.setCancelable(false);
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		downloadApk();
	}

	private void downloadApk() {
		cancelUpdate = false;
		progress = 0;
		new Thread() {
			public void run() {
				try {
					String url = mSoftware.publish_apk;
					File dir = new File(Environment.getExternalStorageDirectory(), "download");
					dir.mkdirs();
					apkFile = new File(dir, url.substring(url.lastIndexOf('/') + 1));
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(apkFile);
					try {
						int count = 0;
						byte[] buf = new byte[4096];
						int numread;
						while (!cancelUpdate && (numread = is.read(buf)) != -1) {
							fos.write(buf, 0, numread);
							count += numread;
							if (length > 0 && (int) (count * 100L / length) != progress) {
								progress = (int) (count * 100L / length);
								mHandler.sendEmptyMessage(DOWNLOAD);
							}
						}
					} finally {
						fos.close();
						is.close();
						conn.disconnect();
					}
					if (cancelUpdate) {
						apkFile.delete();
					} else {
						mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (!cancelUpdate) {
						mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
					}
				}
			}
		}.start();
	}

	/**
	 * 交给系统安装
	 */
	private void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}

}
