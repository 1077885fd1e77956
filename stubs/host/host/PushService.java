/*
 * Stand-in for the phone's push service, another program. It answers an app's
 * com.gionee.cloud.intent.REGISTER broadcast (extra packageName) with
 * com.gionee.cloud.intent.REGISTRATION and a new registration_id, and the ids it hands out are the
 * ones that the push-registration server (PushRegServer) knows. A run makes it send what it sends
 * on its own (Start's step push:...): register (a new id), cancel (cancel_RID of the app's id),
 * error:CODE, and message:PUSH_ID:VERSION (com.gionee.cloud.intent.RECEIVE with the message
 * {"push_id":PUSH_ID,"content":"VERSION"}); server:off|on takes the registration server down or up.
 */
package host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public final class PushService {
    public static final String REGISTRATION = "com.gionee.cloud.intent.REGISTRATION";
    public static final String RECEIVE = "com.gionee.cloud.intent.RECEIVE";
    /** The id that each app holds now. */
    private static final Map<String, String> RIDS = new HashMap<>();
    private static int sIssued;

    private PushService() {
    }

    /** Starts the push service on the phone: it listens for registration requests. */
    public static void install() {
        RIDS.clear();
        sIssued = 0;
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                register(intent.getStringExtra("packageName"));
            }
        }, new IntentFilter("com.gionee.cloud.intent.REGISTER"));
    }

    /** Hands the app a new id. */
    public static String register(String packageName) {
        String rid = "rid" + (++sIssued);
        RIDS.put(packageName, rid);
        PushRegServer.issued(rid);
        send(packageName, REGISTRATION, "registration_id", rid);
        return rid;
    }

    public static void step(String arg) {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        String[] a = arg.split(":");
        switch (a[0]) {
        case "register":
            register(app);
            break;
        case "cancel":
            send(app, REGISTRATION, "cancel_RID", RIDS.remove(app));
            break;
        case "error":
            send(app, REGISTRATION, "error", a.length > 1 ? a[1] : "SERVICE_NOT_AVAILABLE");
            break;
        case "message":
            send(app, RECEIVE, "message", "{\"push_id\":" + a[1] + ",\"content\":\"" + a[2] + "\"}");
            break;
        case "server":
            PushRegServer.setUp("on".equals(a[1]));
            break;
        default:
            throw new IllegalArgumentException("unknown push step " + arg);
        }
    }

    public static void send(String packageName, String action, String key, String value) {
        System.out.println("-- push service: " + action + " " + key + "=" + value);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).setPackage(packageName)
                .addCategory(packageName).putExtra(key, value));
    }
}
