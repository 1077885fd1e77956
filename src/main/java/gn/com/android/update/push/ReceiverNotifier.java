package gn.com.android.update.push;

import android.util.Log;

/**
 * Tells the app's upper layer of push events from PushReceiver. PushReceiver does the work for
 * each event itself and no other part of the app listens, so the events are logged.
 */
public class ReceiverNotifier {
    private static final String TAG = "ReceiverNotifier";
    private static ReceiverNotifier sInstance = null;

    private ReceiverNotifier() {
    }

    public static synchronized ReceiverNotifier getInstance() {
        if (sInstance == null) {
            sInstance = new ReceiverNotifier();
        }
        return sInstance;
    }

    public void notifyRidGot(String rid) {
        Log.d(TAG, "notifyRidGot() rid = " + rid);
    }

    public void notifyRidCanceled(String rid) {
        Log.d(TAG, "notifyRidCanceled() rid = " + rid);
    }

    public void notifyRidError(String error) {
        Log.d(TAG, "notifyRidError() error = " + error);
    }

    public void notifyMessage(String message) {
        Log.d(TAG, "notifyMessage() message = " + message);
    }
}
