/*
 * Starts a download of the upgrade package only when free space allows. update() returns early
 * while the shared DownloadTask is running. It then checks free space on the storage the target
 * path names, with a 1,000,000-byte margin. On shortage it notifies the app's observers with 204
 * and stops; otherwise it starts the task on a new thread.
 */
package gn.com.android.update;

import android.content.Context;
import android.util.Log;

public class ClientUpdate {

    private UpgradeEntity mUpgradeEntity = null;

	private Context mContext;
    private DownloadTask mDownloadTask;

	private static final String TAG = "ClientUpdate:";

	public ClientUpdate(Context context, UpgradeEntity upgradeEntity){
		mUpgradeEntity = upgradeEntity;
		mContext = context;
		mDownloadTask = DownloadTask.getInstance(context, upgradeEntity);
	}

    public synchronized void cancel() {
        Log.d(TAG, "cancel");
        mDownloadTask.cancel();
    }

    public synchronized void update() {
        if (mDownloadTask.isRunning()) {
            return;
        }
        // For example, a total of 50,000,000 with 20,000,000 downloaded needs 30,000,000. The
        // checks below then require at least 31,000,000 bytes available.
        int needSize = mUpgradeEntity.getTotleSize()
                - mUpgradeEntity.getDownloadedSize();
        // 判断两个sd;
        if (mUpgradeEntity.getLocalFileName().indexOf(
                "sdcard2") != -1) {
            if (needSize + 1000000 > CommonHelper
                    .getEmmcAvailableSpace(mContext)) {
                Log.d(TAG,
                        "needSize > EmmcAvailableSpace()!");
                NotifyToObserver(MSG.NOTIFY_DISK_NOSPACE, 0);
                return;
            }
        } else {
            if (needSize + 1000000 > CommonHelper
                    .getSDCardAvailableSpace()) {
                Log.d(TAG,
                        "needSize > SDCardAvailableSpace()!");
                NotifyToObserver(MSG.NOTIFY_DISK_NOSPACE, 0);
                return;
            }
        }

        // The task runs on its own thread so update() returns at once while still holding the lock
        // only briefly.
        new Thread(new Runnable() {
            public void run() {
                mDownloadTask.start();
            }
        }).start();
        Log.d(TAG, "ClientUpdate.update(UpgradeEntity) Entry! --");
    }

	private void NotifyToObserver(int msgid, int arg1){

        	Log.d(TAG, "NotifyToObserver(" + msgid + ", " + arg1 + ") !");
		// The cast requires that this object was built with an UpdateService as its context; any
		// other context throws ClassCastException.
		UpdateApp app = (UpdateApp)((UpdateService)mContext).getApplication();
		app.NotifyToObserver(msgid, arg1);
	}
}
