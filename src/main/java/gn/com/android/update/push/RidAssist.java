package gn.com.android.update.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 向推送服务申请推送ID(RID)
 * The push service answers with the com.gionee.cloud.intent.REGISTRATION broadcast that
 * PushReceiver handles.
 */
public class RidAssist {
    private static final String TAG = "RidAssist";
    public static final String REGISTER_ACTION = "com.gionee.cloud.intent.REGISTER";

    private Context mContext;

    public RidAssist(Context context) {
        mContext = context;
    }

    /**
     * Sends the request as a broadcast; the package name tells the push service whom to answer.
     */
    public void registerRid() {
        Intent intent = new Intent(REGISTER_ACTION);
        intent.putExtra("packageName", mContext.getPackageName());
        mContext.sendBroadcast(intent);
        Log.d(TAG, "registerRid() " + mContext.getPackageName());
    }
}
