/*
 * Routes system and app broadcasts to the UpdateApp instance. An auto-check request and the first
 * Wi-Fi connection of each calendar day both ask the app for request 102. A try-to-download
 * broadcast and a theme change call their matching app methods. Any connection also resends a push
 * registration that has not yet been confirmed. When the launcher reports this package starting,
 * the receiver clears the app's notification and broadcasts whether the stored version is newer
 * than the system's.
 */
package gn.com.android.update;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.util.Log;

import gn.com.android.update.push.InfoSendThread;

public class AutoRunBootReceiver extends BroadcastReceiver {
  private static final String  TAG = "AutoRunBootReceiver";
  private static final String BOOTACTION = "android.intent.action.BOOT_COMPLETED";
  private static final String THEME_CHANGED_ACTION = "android.intent.action.THEME_CHANGED";
  private static final String LAUNCHER_START_ACTION = "com.gionee.intent.action.APPSTART";
  private static final String DATEFORMATE = "yyyy-MM-dd";
  private static final long ONEDAY = 24*60*60*1000;
  
  public void onReceive(Context context, Intent intent) {
    UpdateApp app = (UpdateApp)context.getApplicationContext();
    Log.d(TAG, "onReceive this" + this  + "  context:" +context + " app " + app);
   
    String action = intent.getAction();     
    // A boot-completed broadcast matches none of the branches below, so this method does nothing
    // for it apart from logging.
    if (!BOOTACTION.equals(action)) {
  	if ("gionee.intent.action.updateAutoCheck".equals(action)) {
        	Log.d(TAG, "onReceive"+ "gionee.intent.action.updateAutoCheck");
        	   app.request(MSG.REQ_ALARM_CHECK_UPDATE);
        } else if ("gionee.intent.action.tryToDownload".equals(action)) {
        	app.checkTryToDown();
        } else if (THEME_CHANGED_ACTION.equals(action)) {
        	app.themeChanged();  
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {  // 网络变化监听
        	SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "receiver_notifier", Context.MODE_PRIVATE);
            
        	NetworkInfo networkInfo = (NetworkInfo) intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);// 当前网络状态信息,类
        	// Only connected networks are handled; a disconnect or a broadcast without network
        	// info is ignored.
        	if (networkInfo != null && networkInfo.isConnected()) {
        		 ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                 NetworkInfo.State wifiState=conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        		// This compares NetworkInfo.State values, so the branch runs whenever the Wi-Fi
        		// network's state equals the state of the network in the broadcast.
        		if(networkInfo.getState() == wifiState){
        			String lastDate = app.getWifiConnectDate();
        			String date = DateFormat.format(DATEFORMATE, System.currentTimeMillis()).toString(); 
        			// The date is in yyyy-MM-dd form, so two connections on the same day give
        			// equal strings and only the first one triggers the request.
        			if(!date.equals(lastDate)){//today first connect wifi
        				app.setWifiConnectDate(date); //save date
        				Log.d(TAG, "date = " + date.toString());
	        			app.request(MSG.REQ_ALARM_CHECK_UPDATE);
       			
        			}
		   }
        		 // A stored rid means a push registration exists. The state flag below is false
        		 // until that register or unregister has been confirmed.
        		 String rid = sharedPreferences.getString("receiver_notifier_rid", null);
                 if (rid != null) {
                	if(!sharedPreferences.getBoolean("receiver_notifier_register_or_unregister_state", false)){
                		// An empty or missing value falls to the else branch and sends with true;
                		// only the exact string "unregister" sends with false.
                		String registerOrUnregister = sharedPreferences.getString("receiver_notifier_register_or_unregister", "");
                		
                		if (registerOrUnregister.equals("unregister")) {
                			new InfoSendThread(context, rid, false).start();  
                			Log.d(TAG, "REGISTER");
                		} else {
                			new InfoSendThread(context, rid, true).start();
                			Log.d(TAG, "UNREGISTER");
                		}
                	}
                 }
        	}
         }else if (LAUNCHER_START_ACTION.equals(action)) {
        	 String appName = intent.getStringExtra("appname");
        	 if (context.getPackageName().equals(appName)) {
        		 int notificationId = app.getNotificationId();
        		 NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
     			 // Opening the app through the launcher removes the pending update notification.
     			 nm.cancel(notificationId);
        		 
        		 String sysVersion = HttpCommunicator.getInterior();
        		 String newVersion = UpgradeEntity.getInstance(context.getApplicationContext()).getInteranlVersion();
        		 Intent i = new Intent("com.gionee.intent.action.NEWVERSION");
        		 
        		 i.putExtra("className", "gn.com.android.update.SettingUpdate");
        		 i.putExtra("packageName", context.getPackageName());
        		 // The versions are compared as plain strings, so the order is lexicographic. For
        		 // example, system "A1" against stored "A2" gives -1, so newVersion is 1.
        		 i.putExtra("newVersion", ((sysVersion.compareTo(newVersion) < 0) ? 1 : 0));
        		 context.sendBroadcast(i);
        	 }
         }
    }
  }
}
