/*
 * A base for FAQ screens that holds the download state and helper dialogs. onStart resets the
 * error flag, records the device locale, sets mLang to the US language code and uses
 * needShowDialog to decide whether the no-connection alert is needed. DownloadContentAsyncTaskBase
 * shows a progress dialog, probes the given URLs with HTTP GET, reads the first one that does not
 * answer 404 into a byte buffer, and flags errors. No onPostExecute is defined here, and
 * dismissProgressDialog runs here only from onCancelled. All dialogs live in the child fragment
 * manager under fixed tags that the dismiss helpers reuse.
 */
package com.cyrobex.tdlink.ws.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.util.GuiUtils;
import com.cyrobex.tdlink.ws.util.InternetUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * 系统帮助FAQ页面的父类 <BR>
 * 主要实现了ＦＡＱ内容的后台下载
 * 
 */
public class FAQFragmentBase extends Fragment {


	/**
	 * 当下载出现异常时，设置为true
	 */
	protected boolean mDownloadContentError;

	/**
	 * 保存系统设备上的区域信息
	 */
	protected Locale mLocale;

	/**
	 * 保存下载的语言编码
	 */
	protected String mLang;

	/**
	 * 当有网络问题时，需要显示错误对话框
	 */
	protected boolean mShowInternetDialog;

	@Override
	public void onStart() {
		super.onStart();

		
		// Cleared on every start, so a failure from an earlier visit does not by itself bring up
		// the alert.
		mDownloadContentError = false;
		mLocale = getResources().getConfiguration().locale;

		// mLang starts at the US code, which is "en", and the download task sets it back to that
		// code whenever a probed URL answers 404.
		mLang = Locale.US.getLanguage();
		// Computed after the flag is cleared, so at this point it reflects connectivity only.
		mShowInternetDialog = needShowDialog();

	}


	/**
	 * 根据当前的网络链接情况，判断是否显示网络配置对话框
	 * 
	 * @return true 显示网络配置对话框
	 */
	public boolean needShowDialog() {
		// True when offline or when the last download failed. Being online with
		// mDownloadContentError set still returns true.
		return !InternetUtils.isOnLine(getActivity()) || mDownloadContentError;
	}

	/**
	 * 当网络恢复正常时，清除提示对话框
	 */
	protected void dismissNoConnectionAlerDialog() {
		GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
	}

	/**
	 * 根据指定语言对象返回其对应的语言编码
	 * 
	 * @param locale 语言对象，可能为空，当为空时返回默认语言编码
	 * @return 语言编码字符串
	 */
	protected String getWebSiteLanguageCode(Locale locale) {

		// Chinese keeps the full locale string and other languages keep only the language. For
		// example, zh_TW gives "zh_TW", fr_FR gives "fr" and a null locale gives "en".
		String langCode = Locale.US.getLanguage();

		if (locale != null) {
			if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {

				langCode = locale.toString();
			} else {
				langCode = locale.getLanguage();
			}
		}

		return langCode;
	}

	/**
	 * 显示ＦＡＱ页面
	 * 
	 * @param url ＦＡＱ页面地址
	 */
	protected void showFAQDialog(String url) {
		// Shown in this fragment's child manager, so the dialog belongs to this fragment and not
		// directly to the activity.
		DialogFragment dialogFragment = FAQDialogFragmet.newInstance(url);
		dialogFragment.show(getChildFragmentManager(), "FRAGMENT_FAQ_DIALOG");
	}


	/**
	 * 显示网络配置错误对话框
	 */
	protected void showNoConnectionAlertDialog() {
		AlertDialogFragment dailogFragment = AlertDialogFragment.newInstance();

		dailogFragment.setOnDialogFragmentResult(new AlertDialogFragment.OnDialogFragmentResult() {

			@Override
			public void onResult(Dialog dialog) {

				// Pressing OK pops the parent's child back stack to leave the FAQ screen. This
				// needs a parent fragment, because getParentFragment is null otherwise.
				getParentFragment().getChildFragmentManager().popBackStack();
			}
		});

		// This tag must match the one in dismissNoConnectionAlerDialog so that method can find
		// this dialog.
		dailogFragment.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
	}

	/**
	 * 虚拟返回按钮触发退出ＦＡＱ界面事件
	 */
	protected void softBackButtonToPopBackStack() {
		getParentFragment().getChildFragmentManager().popBackStack();
	}

	/**
	 * ＦＡＱ内容为网络下载,当下载网络异常时，提示用户链接对话框
	 */
	public static class AlertDialogFragment extends DialogFragment {

		/**
		 * 当存在其他操作时，此回调对象包装接口包装具体的操作
		 */
		OnDialogFragmentResult mResult;

		/**
		 * 设置回调处理对象
		 * 
		 * @param result 回调处理对象接口
		 */
		public void setOnDialogFragmentResult(OnDialogFragmentResult result) {
			this.mResult = result;
		}

		/**
		 * Alertdialog的回调处理通用接口
		 */
		public interface OnDialogFragmentResult {
			/**
			 * 回调处理虚函数
			 */
			void onResult(Dialog dialog);
		}

		/**
		 * 生产提示用户链接网络的对话框对象
		 * 
		 * @return 返回对话框对象
		 */
		static AlertDialogFragment newInstance() {

			return new AlertDialogFragment();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.confirm)
					.setMessage(R.string.connet_to_internet)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// With no callback set, OK only closes the dialog. mResult is a plain
							// field, so after the framework recreates this fragment it is null
							// again.
							if (mResult != null) {
								mResult.onResult(getDialog());
							}
						}
					});

			// Create the AlertDialog object and return it
			return builder.create();
		}
	}


	/**
	 * 下载ＦＡＱ的异步任务执行器
	 */
	protected class DownloadContentAsyncTaskBase extends AsyncTask<URL, Integer, ByteArrayBuffer> {
		/**
		 * 下载成功的url
		 */
		protected URL mDownloadedUrl;


		/**
		 * 取消后关闭进度对话框
		 */

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancelling is the one path in this class that removes the progress dialog.
			dismissProgressDialog();
		}

		/**
		 * 异步任务启动前显示进度对话框
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// 显示进度对话框
			DialogFragment downloadProgress = ProcessDialogFragment.newInstance();
			// The tag is shared with dismissProgressDialog. The progress fragment is not
			// cancelable, so the user cannot close it.
			downloadProgress.show(getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");

		}

		/**
		 * 在后台依次尝试下载各个地址的内容
		 * 
		 * @param urls 待下载的地址
		 * @return 下载的内容，失败或取消时为null
		 */
		@Override
		protected ByteArrayBuffer doInBackground(URL... urls) {
			ByteArrayBuffer baf = null;
			BufferedInputStream bis = null;
			try {

				// Cleared at the start, so the flag reports only this run. If the task is already
				// cancelled, the whole block is skipped and the method returns null.
				mDownloadContentError = false;

				if (!isCancelled()) {

					// URLs are tried in the given order. A 404 moves on to the next one, while any
					// other status, including 500, is treated as usable and read.
					for (URL url : urls) {
						// 先通过HttpGet获取响应码，如404 500等，再判断是什么语言，这样可以判断网络是否连通
						HttpGet httpRequest = new HttpGet(url.toURI());
						HttpClient httpclient = new DefaultHttpClient();
						// A failed request throws IOException, which the catch below turns into
						// the error flag.
						HttpResponse response = httpclient.execute(httpRequest);
						// Only the status is used; the client and its connection are released.
						httpclient.getConnectionManager().shutdown();
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {//该语言的faq不存在，转而加载另一个语言的faq
							mLang = Locale.US.getLanguage();
							continue;
						} else {

							// Set before the stream opens, so if opening then throws, this still
							// names the URL whose read failed.
							mDownloadedUrl = url;

							// This is a second, separate connection with 15-second connect and
							// read timeouts; the probe above sets no timeouts in this code.
							URLConnection ucon = url.openConnection();
							ucon.setConnectTimeout(15000);
							ucon.setReadTimeout(15000);
							InputStream is = ucon.getInputStream();
							bis = new BufferedInputStream(is);

							// Returning here still closes the stream in the finally block.
							if (isCancelled()) {
								return null;
							}

							if (bis != null) {
								break;
							}
						}
					}

					// bis is null when urls is empty or every URL answered 404. The method then
					// returns null without setting the error flag.
					if (bis == null) {

						return null;
					}

					// 5000 is only the starting capacity, because ByteArrayBuffer grows as bytes
					// are appended.
					baf = new ByteArrayBuffer(5000);
					int current = 0;
					int word;
					// Each pass makes one blocking single-byte read and then drains whatever
					// available() reports in chunks. End of stream is detected only by this read
					// returning -1.
					while ((word = bis.read()) != -1) {

						baf.append((byte) word);

						if (isCancelled()) {
							// Cancelling mid-read returns the partial buffer, not null.
							return baf;
						}

						// 读取当前可用的全部数据，直到无可用数据或任务被取消
						do {
							int len = bis.available();

							// An available() of 0 means nothing is buffered right now, not end of
							// stream. Control goes back to the blocking read above.
							if (len <= 0) {
								break;
							}

							byte[] buffer = new byte[len];

							len = bis.read(buffer, 0, len);

							// current stays 0, so each chunk is appended from the start of its own
							// buffer, and len is the number of bytes actually read.
							baf.append(buffer, current, len);
						} while (!isCancelled());
					}
				}
			} catch (IOException e) {
				// Any I/O failure in the probe, connect or read discards partial data and sets the
				// flag, so needShowDialog returns true afterwards.
				mDownloadContentError = true;
				baf = null;
				Log.e(DownloadContentAsyncTaskBase.class.getName(), "get faq content error", e);
			} catch (URISyntaxException e) {
				// Raised by toURI when a URL has characters that a URI does not allow, such as a
				// space; it is handled like a network failure.
				mDownloadContentError = true;
				baf = null;
				Log.e(DownloadContentAsyncTaskBase.class.getName(), "get faq content error", e);
			} finally {
				// Errors on close are ignored, because the result is already decided by this
				// point.
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
					}
				}
			}

			return baf;
		}

		/**
		 * 关闭进度对话框
		 */
		public void dismissProgressDialog() {
			GuiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
		}

	}

	/**
	 * 下载ＦＡＱ过程中显示下载进度的DialogFragment对象
	 */
	public static class ProcessDialogFragment extends NoFrameDialogFragmetBase {

		/**
		 * 创建实例对象
		 * 
		 * @return 显示进度的DialogFragment对象
		 */
		public static ProcessDialogFragment newInstance() {
			return new ProcessDialogFragment();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Not cancelable, so back presses and outside touches leave the dialog open until it
			// is dismissed explicitly.
			setCancelable(false);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.process_dialog, container, false);
			ProgressBar pb = (ProgressBar) view.findViewById(R.id.progress_bar);
			// Both the progress and the indeterminate drawables use R.anim.progress, so the bar
			// looks the same in either mode.
			pb.setIndeterminate(false);
			pb.setProgressDrawable(getResources().getDrawable(R.anim.progress));
			pb.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress));
			pb.setMinimumHeight(20);
			return view;
		}

	}

}
