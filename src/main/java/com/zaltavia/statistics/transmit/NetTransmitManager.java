/*
 * Performs the statistics module's two HTTP requests, uploading prepared data and fetching the
 * server config, each as a GnCommand on the single-thread service. Each reports its outcome to the
 * injected Handler as a Message whose what holds the result and whose arg1 holds the request type.
 * Uploads are guarded by mSendStatus, which is set to uploading when a send begins. This class
 * clears it only when there is no data or an exception occurs, so otherwise the caller must reset
 * it through setUploadStatus. A marker file on external storage switches both requests to the test
 * endpoints.
 */
package com.zaltavia.statistics.transmit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.zaltavia.statistics.Constants;
import com.zaltavia.statistics.business.DataManager;
import com.zaltavia.statistics.service.GnCommand;
import com.zaltavia.statistics.service.GnSingleThreadService;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NetTransmitManager {
	public static final String TAG = "NetTransmitManager";
	/**
	 * Static, so every instance shares one lock for upload sends.
	 */
	static Object sSyncObject = new Object();

	// 该文件存在时使用测试服务器
	private static final String OPEN_FILE_PATH = Environment
			.getExternalStorageDirectory() + File.separator + "gse";

	private Context mContext = null;
	private Handler mHandler = null;
	// 0: 空闲, 1: 正在上传
	private int mSendStatus = Constants.STATUS_WAIT_UPLOAD;

	public NetTransmitManager(Context context, Handler handler) {
		LogUtils.log(TAG, Utils.getFunctionName());
		mContext = context;
		mHandler = handler;
	}

	public void sendStatisticsInfos(final DataManager manager) {

		// Cheap early exit that avoids queuing; the status is checked again inside the task
		// because several tasks can be queued before the first one sets it.
		if (mSendStatus == Constants.STATUS_UPLOADING) {
			LogUtils.logd(TAG, "uploading, return");
			return;
		}

		final GnCommand sendTask = new GnCommand() {

			@Override
			public void run() {
				synchronized (sSyncObject) {
					if (mSendStatus == Constants.STATUS_UPLOADING) {
						return;
					}

					// Set under the lock before any work, so a later queued task that reaches the
					// check above returns without sending.
					mSendStatus = Constants.STATUS_UPLOADING;// 已经开始发送数据
					ByteArrayInputStream bodyStream = null;
					Message msg = Message.obtain();
					try {
						// 准备数据
						byte[] byteArray = manager.prepareData();
						// With nothing to send, the status is released and the task returns before
						// sendMessage, so the handler gets no message.
						if (byteArray == null) {
							mSendStatus = Constants.STATUS_WAIT_UPLOAD;
							return;
						}
						String urlPath = "http://stats.vendor.example/stats/uploadData";
						// Checked on every send, so creating or removing the marker file takes
						// effect on the next request.
						if (isFileExist()) {
							urlPath = "http://test1.vendor.example/stats/uploadData?vno=2";
						}
						LogUtils.logd(TAG, urlPath + " sendStatisticsInfos, length "
								+ byteArray.length);

						HttpPost httpRequest = new HttpPost(urlPath);
						// Failure is the default, kept for any status code outside the cases
						// below; an exception thrown before this point leaves what at the value
						// Message.obtain returned.
						msg.what = Constants.Message.TRANSMIT_FAIL;
						bodyStream = new ByteArrayInputStream(byteArray);
						HttpEntity he = new InputStreamEntity(bodyStream,
								byteArray.length);
						httpRequest.setEntity(he);

						HttpClient client = new DefaultHttpClient();
						HttpResponse httpResponse = client.execute(httpRequest);

						int code = httpResponse.getStatusLine().getStatusCode();
						LogUtils.log(TAG, " status code = " + code);
						// 200 and CODE_HAS_NOT_UPDATE both map to TRANSMIT_OK_NO_UPDATE; the body
						// is read only for logging.
						switch (code) {
						case Constants.HttpStatusCode.CODE_OK:// 200 信息上传成功
						case Constants.HttpStatusCode.CODE_HAS_NOT_UPDATE:
							String strResult = EntityUtils.toString(
									httpResponse.getEntity(), "utf-8");
							msg.what = Constants.Message.TRANSMIT_OK_NO_UPDATE;
							LogUtils.log(TAG, Utils.getFunctionName() + " " + strResult);
							break;
						case Constants.HttpStatusCode.CODE_BAD_REQUEST:// 400 错误请求
						case Constants.HttpStatusCode.CODE_NOT_ALLOWED:// 405 错误请求方式
						case Constants.HttpStatusCode.CODE_SERVER_ERROR:// 500 服务器内部错误
						case Constants.HttpStatusCode.CODE_GATE_WAY_ERROR:// 502 网关错误
						case Constants.HttpStatusCode.CODE_DATA_ERROR:
						case Constants.HttpStatusCode.CODE_APP_KEY_INVALID:
							msg.what = Constants.Message.TRANSMIT_FAIL;
							LogUtils.log(TAG, Utils.getFunctionName()
									+ " Error Response"
									+ httpResponse.getStatusLine().toString());
							break;
						case Constants.HttpStatusCode.CODE_HAS_UPDATE:
							strResult = EntityUtils.toString(
									httpResponse.getEntity(), "utf-8");
							msg.what = Constants.Message.TRANSMIT_OK_HAS_UPDATE;
							LogUtils.log(TAG, Utils.getFunctionName() + " " + strResult);
							break;
						default:
							break;
						}
						// Skipped when an exception is thrown, so the handler then sees arg1 as
						// Message.obtain left it.
						msg.arg1 = Constants.HttpRequestType.TYPE_TRANSMIT_STATISTICS_DATA;
					} catch (Exception e) {
						// The only path besides empty data where this class releases the upload
						// status.
						mSendStatus = Constants.STATUS_WAIT_UPLOAD;
						e.printStackTrace();
					} finally {
						Utils.closeIOStream(bodyStream);
					}
					mHandler.sendMessage(msg);
				}
			}

		};
		// 提交任务
		GnSingleThreadService.getInStance().add(sendTask, "sendStatisticsInfos");
	}

	/**
	 * 请求后台配置规则信息
	 */
	public void requestSyncCfg() {
		// 记录请求本次请求的时间
		setSyncTime();

		// The sync time is stored before the task is queued, so it records the attempt even if the
		// request later fails.
		LogUtils.log(TAG, Utils.getFunctionName());

		// 执行任务
		GnCommand sendTask = new GnCommand() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				try {
					String urlPath = "http://stats.vendor.example/stats/sysncfg";
					if (isFileExist()) {
						urlPath = "http://test1.vendor.example/stats/sysncfg";
					}
					// The query carries the stored version from getCfgVerNum; for example, a
					// stored 3 gives ?v=3&vno=2.
					urlPath += "?" + "v=" + getCfgVerNum() + "&vno=2";
					LogUtils.logd(TAG, "request Sync Cfg url: " + urlPath);

					HttpPost httpRequest = new HttpPost(urlPath);

					HttpClient client = new DefaultHttpClient();
					HttpResponse httpResponse = client.execute(httpRequest);

					InputStream is = null;
					int code = httpResponse.getStatusLine().getStatusCode();
					LogUtils.log(TAG, Utils.getFunctionName() + "requestSyncCfg(): code = "
							+ code);
					switch (code) {
					case Constants.HttpStatusCode.CODE_OK:// 200 规则下发成功
						HttpEntity entity = httpResponse.getEntity();
						is = entity.getContent();
						msg.what = Constants.Message.TRANSMIT_OK_SYNC_CFG;
						// The response content stream is passed to the handler unread and
						// unclosed, leaving the reading to whoever handles TRANSMIT_OK_SYNC_CFG.
						msg.obj = is;
						LogUtils.log(TAG, Utils.getFunctionName() + "exit => ");
						break;
					case Constants.HttpStatusCode.CODE_BAD_REQUEST:// 400 错误请求
					case Constants.HttpStatusCode.CODE_NOT_ALLOWED:// 405 错误请求方式
					case Constants.HttpStatusCode.CODE_SERVER_ERROR:// 500 服务器内部错误
						msg.what = Constants.Message.TRANSMIT_FAIL;
						LogUtils.log(TAG, Utils.getFunctionName()
								+ "  Error Response"
								+ httpResponse.getStatusLine().toString());
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Set after the catch, so unlike the upload task this message always carries its
				// request type, even after an exception.
				msg.arg1 = Constants.HttpRequestType.TYPE_REQUEST_SYNC_CFG;
				mHandler.sendMessage(msg);
			}
		};
		// 提交任务
		GnSingleThreadService.getInStance()
				.add(sendTask, "requestSyncCfg");
	}

	/**
	 * 记录请求本次请求的时间
	 */
	private void setSyncTime() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putLong("time_previous_sync_cfg",
				System.currentTimeMillis());
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * 获取版本码，这个版本码是自己定义的私有码
	 */
	public int getCfgVerNum() {

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);

		// Falls back to the default version constant when cfg_ver_num has never been stored.
		return sharedPrefs.getInt(
				"cfg_ver_num", Constants.DefaultConfigParameters.CFG_VERSION_NUMBER);
	}
	
	private boolean isFileExist() {
		File f = new File(OPEN_FILE_PATH);
		return f.exists();
	}
	
	/**
	 * ScheduleManager calls this with STATUS_WAIT_UPLOAD after handling either upload result,
	 * which re-enables sendStatisticsInfos.
	 */
	public void setUploadStatus(int status) {
		mSendStatus = status;
	}
	
}
