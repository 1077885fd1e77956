/*
 * Sends a push registration ID to a remote server on a background thread, either registering it
 * together with the IMEI, model, OS release and ROM version, or unregistering it. run calls
 * sendInfoToAps and then EmptyService.cancelKeep, but only while the Context is still reachable.
 * The request carries every value in the URL query string and is posted up to three times. It
 * coordinates with PushReceiver through the "receiver_notifier" SharedPreferences: the stored
 * action decides whether a retry may continue, and on success the stored push_id and result flag
 * are updated.
 */
package gn.com.android.update.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.Log;

import gn.com.android.update.CommonHelper;
import gn.com.android.update.Config;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 推送ID注册/注销线程
 */
public class InfoSendThread extends Thread {
    private static final String TAG = "InfoSendThread";
    /**
     * Held weakly so the thread does not keep the Context alive; if it has been collected when run
     * starts, nothing is sent and cancelKeep is not called.
     */
    private WeakReference<Context> mContextRef;
    private String mRid;
    /**
     * true registers mRid, false unregisters it; also compared against the stored action before
     * each attempt.
     */
    private boolean mIsRegister;

    public InfoSendThread(Context context, String rid, boolean register) {
        mContextRef = new WeakReference<Context>(context);
        mRid = rid;
        mIsRegister = register;
    }

    @Override
    public void run() {
        Context context = mContextRef.get();
        if (context != null) {
            sendInfoToAps(context, mRid, mIsRegister);
            EmptyService.cancelKeep(context);   //关闭EmptyService
        }
    }

    /**
     * 注册流程：将注册成功的推送ID和设备IMEI，设备型号，操作系统版本号和ROM版本号，发送给服务器
     * 注销流程：将推送ID发送给服务器
     *
     * @param context
     * @param rid      推送ID
     * @param register true为注册，false为注销
     */
    private void sendInfoToAps(Context context, String rid, boolean register) {
        // 创建一个NameValuePair列表用于存储欲传送的参数
        List<NameValuePair> postParam = new ArrayList<NameValuePair>(2);

        // 请求地址
        StringBuilder apsServer = new StringBuilder();

        int connectType = CommonHelper.getConnectType(context);
        // A negative environment value selects the test host, and zero or positive selects the
        // production host.
        if (CommonHelper.getEnvironment() < 0) {
            // 测试环境
            apsServer.append("http://test1.vendor.example");
        } else {
            // 正式环境
            apsServer.append("http://apsota.vendor.example");
        }

        if (register) {

            // 请求服务器路径
            apsServer.append("/apsota/reg.do?");
            // 手机IMEI
            String imei = CommonHelper.getImei(context);
            // The IMEI is added only when available; the rid and the URL-encoded model, release
            // and ROM version properties are appended regardless.
            if (imei != null) {
                apsServer.append("at=" + imei);
            }
            apsServer.append("&rid=" + rid);
            // 机型
            apsServer.append("&mod=" + Uri.encode(SystemProperties.get("ro.product.model")));
            // 系统版本号
            apsServer.append("&ver=" + Uri.encode(SystemProperties.get("ro.build.version.release")));
            // ROM版本
            apsServer.append("&vc=" + Uri.encode(SystemProperties.get("ro.gn.gnznvernumber")));
        } else {
            // 请求服务器路径
            apsServer.append("/apsota/logout.do?");
            apsServer.append("&rid=" + rid);
        }

        Log.d(TAG, "sendInfoToAps() apsServer = " + apsServer.toString());

        // 使用默认的HttpClient
        HttpClient httpClient = new DefaultHttpClient();
        // Over a CMWAP connection the request goes through the fixed mobile proxy from Config;
        // other connection types connect directly.
        if (connectType == Config.CONNECTION_TYPE_CMWAP) {
            // 如果是cmwap，则需要设置proxy
            HttpHost proxy = new HttpHost(Config.CONNECTION_MOBILE_DEFAULT_HOST, Config.CONNECTION_MOBILE_DEFAULT_PORT);
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

        // HttpPost与服务器建立连接
        HttpPost httpPost = new HttpPost(apsServer.toString());
        try {
            // 将参数传入post方法中
            HttpEntity httpEntity = new UrlEncodedFormEntity(postParam, HTTP.UTF_8);
            // The form entity is built from an empty list, so the body is empty and the server
            // sees only the query string.
            httpPost.setEntity(httpEntity);
            // PushReceiver writes the same preferences file, so both sides see the latest
            // requested action and the stored push_id.
            SharedPreferences sp = context.getSharedPreferences("receiver_notifier", Context.MODE_PRIVATE);
            //执行httppost，最多尝试3次，每次间隔5秒
            for (int i = 0; i < 3; i++) {
                // Re-read before each attempt. If PushReceiver has since recorded the opposite
                // action, for example an unregister arriving while a register is still retrying,
                // this thread stops so the older request cannot follow the newer one. A missing
                // value counts as "register".
                String action = sp.getString("receiver_notifier_register_or_unregister", "register");
                if (action.equals("register") != register) {
                    Log.d(TAG, "sendInfoToAps() action = " + action);
                    return;
                }

                HttpResponse response;
                try {
                    response = httpClient.execute(httpPost);  // 关键语句----以执行请求
                } catch (IOException e) {
                    e.printStackTrace();
                    // A network error counts as a failed attempt. After the pause the loop tries
                    // again, giving at most three attempts and about 15 seconds of waiting in
                    // total.
                    Thread.sleep(5000);
                    continue;
                }
                // 判断请求是否成功
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // 接收返回的结果
                    String result = EntityUtils.toString(response.getEntity());

                    Log.d(TAG, "sendInfoToAps() result = " + result);

                    // Success requires HTTP 200 and a body containing "success"; any other 200
                    // body is retried after the pause.
                    if (result != null && result.contains("success")) {
                        // 注册或者解绑成功
                        if (register || sp.getInt("receiver_notifier_push_id", -100) == -100) {
                            // 注册，或者没有记录push_id，无须清除
                        } else {
                            // 注销，清除记录的push_id
                            sp.edit().remove("receiver_notifier_push_id").commit();
                        }
                        // 记录注册和注销结果
                        sp.edit().putBoolean("receiver_notifier_register_or_unregister_state", true).commit();
                        // By now an unregister has also removed any saved push_id, with -100
                        // meaning none was saved. The state flag that PushReceiver reset to false
                        // is now true.
                        Log.d(TAG, "sendInfoToAps() register or unregister ok");
                        return;
                    } else {
                        // 没有从服务器得到正确的返回结果
                        Thread.sleep(5000);
                    }
                } else {
                    Log.d(TAG, "sendInfoToAps() getStatusCode() = " +
                            response.getStatusLine().getStatusCode());
                    response.getEntity().consumeContent(); // frees the connection for the next try
                    Thread.sleep(5000);
                }
            }
        } catch (Exception e) {
            // An InterruptedException from a pause, or an error building the entity or reading a
            // response, lands here and ends all attempts without setting the success flag.
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early returns, and releases the client's
            // connections.
            httpClient.getConnectionManager().shutdown();
        }
    }
}
