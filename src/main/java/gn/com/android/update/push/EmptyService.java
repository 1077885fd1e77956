package gn.com.android.update.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 空服务: a started service that keeps the process up while push work (registration, messages)
 * runs. It does nothing itself.
 */
public class EmptyService extends Service {

    public static void keepApplication(Context context) {
        context.startService(new Intent(context, EmptyService.class));
    }

    public static void cancelKeep(Context context) {
        context.stopService(new Intent(context, EmptyService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
