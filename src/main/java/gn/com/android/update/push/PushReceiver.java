/*
 * Handles broadcasts from the push service. A registration broadcast carries a new registration
 * ID, a cancelled one or an error. New and cancelled IDs are saved with the pending action in
 * "receiver_notifier" and handed to an InfoSendThread, and each case is reported to
 * ReceiverNotifier. A message broadcast carries JSON whose content is compared with the local ROM
 * version, and a newer build shows an upgrade notification. EmptyService.keepApplication runs on
 * every broadcast; cancelKeep is called later, directly in several branches and by InfoSendThread
 * after its request.
 */
package gn.com.android.update.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.util.Log;

import gn.com.android.update.UpdateApp;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = "PushReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The cast requires the application object to be an UpdateApp; it is used only in the
		// message flow.
		UpdateApp app = (UpdateApp)context.getApplicationContext();
		String action = intent.getAction();
		// 获取SharedPreferences，用来存储有关推送信息
		SharedPreferences sharedPreferences = context.getSharedPreferences("receiver_notifier", Context.MODE_PRIVATE);
		// One editor is shared by the registration branches. Its pending changes, including the
		// state reset below, are written only by the commit in the register or unregister branch,
		// and other branches leave them uncommitted.
		SharedPreferences.Editor edit = sharedPreferences.edit();
		EmptyService.keepApplication(context); // 拉活上层进程
		if ("com.gionee.cloud.intent.REGISTRATION".equals(action)) { // 注册流程
			Log.d(TAG, "recevicer!!!---" + intent.getStringExtra("registration_id"));
			String rid = intent.getStringExtra("registration_id");
			edit.putBoolean("receiver_notifier_register_or_unregister_state", false);   //默认注册或注销还没成功，注册或注销成功后置为true
			// 收到此条信息表明成功请求获取到了RID
			if (null != rid && rid.length() != 0) {
				Log.d(TAG, "rid=" + rid);
				ReceiverNotifier.getInstance().notifyRidGot(rid); // 回调

				if (sharedPreferences.getBoolean("receiver_notifier_first_register", true)) {
					// 设置第一次注册标志为false, 以后均不是第一次注册
					edit.putBoolean("receiver_notifier_first_register", false);
				}

				//记录rid
				edit.putString("receiver_notifier_rid", rid);
				// Recording "register" before the thread starts lets any earlier unregister thread
				// see the change on its next attempt and stop.
				edit.putString("receiver_notifier_register_or_unregister", "register");
				edit.commit();
				// 将rid上传，并向服务端注册
				new InfoSendThread(context, rid, true).start();

			} else if (intent.getStringExtra("cancel_RID") != null) { // 取消RID
				String cancelRid = intent.getStringExtra("cancel_RID");
				edit.putBoolean("receiver_notifier_register_or_unregister_state", false);   //注销还没成功。
				ReceiverNotifier.getInstance().notifyRidCanceled(cancelRid); // 回调
				EmptyService.cancelKeep(context); // 关闭EmptyService

				// An unregister is sent only when some rid was recorded earlier, and the stored
				// rid is replaced by the cancelled one.
				if (sharedPreferences.getString("receiver_notifier_rid", null) != null) {  //rid存在，无论记录的是否正确，都需要去注销
					edit.putString("receiver_notifier_rid", cancelRid); // kept, so that an unconfirmed unregister can be sent again

					edit.putString("receiver_notifier_register_or_unregister", "unregister");
					edit.commit();
					new InfoSendThread(context, cancelRid, false).start(); // 交由线程处理rid
				}

			} else if (intent.getStringExtra("error") != null) { // 注册失败
				String error = intent.getStringExtra("error");
				Log.d(TAG, "erro=" + error);
				ReceiverNotifier.getInstance().notifyRidError(error); // 回调

				EmptyService.cancelKeep(context); // 关闭EmptyService
			}
		} else if ("com.gionee.cloud.intent.RECEIVE".equals(action)) { // 消息流程
			// 收到服务器推送的消息
			String message = intent.getStringExtra("message"); // 消息为json格式，格式错误将导致解析错误
			ReceiverNotifier.getInstance().notifyMessage(message); //通知上层
			Log.v("PushReceiver", "message = " + message);

            // If parsing fails, pushID stays -1 and vcTemp stays equal to the local version, so
            // the newer-version test fails and no notification is shown.
            int pushID = -1;
            String vcTemp = SystemProperties.get("ro.gn.gnznvernumber");
            String vc = vcTemp;

            /// vc为本地号;vcTemp为服务器号
            try {
                JSONObject jsonObj = new JSONObject(message);
                pushID = jsonObj.getInt("push_id"); // 所有消息均需要push_id
                vcTemp = jsonObj.getString("content"); // 取得响应协议内容
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }

            try {
                Log.d(TAG, "onReceive() vcTemp = " + vcTemp + ", pushID = " + pushID);
                // Version strings are split at the last "_T": the part after it is parsed as an
                // integer, and the parts before it must match. For example, local "ABC_T12" and
                // server "ABC_T13" give 13 > 12 with prefix "ABC" on both, so it counts as new. A
                // string without "_T" makes substring(0, -1) throw, which is caught below.
                Log.d(TAG, "" + Integer.parseInt(vcTemp.substring(vcTemp.lastIndexOf("_T") + 2)));
                Log.d(TAG, "" + vcTemp.substring(0,vcTemp.lastIndexOf("_T")));
                //vcTemp(服务器版本号)比vc大且前缀相同，表明是新版本
                if (Integer.parseInt(vcTemp.substring(vcTemp.lastIndexOf("_T") + 2)) > Integer.parseInt(vc.substring(vc.lastIndexOf("_T") + 2))
                    && vcTemp.substring(0,vcTemp.lastIndexOf("_T")).equals(vc.substring(0,vc.lastIndexOf("_T")))) {
                    // 保存此消息的push_id
                    Log.d(TAG, "onReceive() new version");

                    // The saved push_id lets a later successful unregister in InfoSendThread know
                    // there is one to remove.
                    sharedPreferences.edit().putInt("receiver_notifier_push_id", pushID).commit();
                    // The notification appears once per server version; a repeated push for the
                    // same version only updates the push_id.
                    if(!app.getNotifyVersion().equals(vcTemp)){                  //新版本之前已通知，则不再弹出提示
                    	app.setNotifyVersion(vcTemp);
                        app.notification(context, true);    //显示升级提示
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
            // Reached after both try blocks, whatever the outcome.
            EmptyService.cancelKeep(context); // 关闭EmptyService
		  }
	}

}
