/*
 * Downloads an upgrade package over HTTP into a local file, resuming from the bytes already on
 * disk, while holding a partial wake lock. A single shared instance is obtained through
 * getInstance, and start runs the whole transfer on the caller's thread. start calls downloadwork
 * repeatedly for as long as it returns CONTINUE_DOWNLOAD, then checks the file and reports the
 * outcome through the application's NotifyToObserver. cancel only sets the volatile mPause flag,
 * which the download loop polls between reads, so a pause takes effect after the current read
 * returns.
 */
package gn.com.android.update;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;

public class DownloadTask {
    private final static String TAG = "KDownloadTask";
    /* 单次请求最大支持512k * 2 */
    private static final int MAX_REQ_LENGTH = 1024 * 1024;
    /**
     * Internal result codes; start and downloadwork use them to loop or stop, and they are never
     * passed to observers.
     */
    private static final int CONTINUE_DOWNLOAD = 1000001;
    private static final int DOWNLOAD_PAUSE = 1000002;
    private Context mContext;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Written by cancel from another thread and read by the download loop, so it is volatile;
     * start clears it at the beginning of each run.
     */
    private volatile boolean mPause = false;
    private boolean mIsRunning = false;
    private UpgradeEntity mUpgradeEntity = null;
    private String mUrl;
    private String mSavefile;
    /**
     * Process-wide instance, created lazily with double-checked locking; volatile makes the
     * double-checked read see a fully built object.
     */
    private volatile static DownloadTask mDownloadTask = null;
    /**
     * Id of the thread that last entered downloadwork, kept only for log messages.
     */
    private long mThreadId = 0;

    private DownloadTask(Context context, UpgradeEntity upgrade) {
        mContext = context;
        mUpgradeEntity = upgrade;
    }

    /**
     * Only the first call's context and entity are stored; later calls return the existing
     * instance and ignore their arguments.
     */
    public static DownloadTask getInstance(Context context, UpgradeEntity upgrade) {
        if(mDownloadTask == null) {
            synchronized (DownloadTask.class) {
                if(mDownloadTask == null) {
                    mDownloadTask = new DownloadTask(context, upgrade);
                }
            }
        }
        return mDownloadTask;
    }

    /**
     * Blocks until the download ends, pauses or fails; it must run off the UI thread because it
     * performs network I/O directly.
     */
    public void start() {
        Log.d(TAG, "Thread " + Thread.currentThread().getId() + "start! mPause =" + mPause);
        mIsRunning = true;
        int err;
        try {
            PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; the finally block
            // releases it on every exit path.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + Thread.currentThread().getId());
            mWakeLock.acquire();
            synchronized (this) {
                mPause = false;
                mUrl = mUpgradeEntity.getDownloadurl();
                mSavefile = mUpgradeEntity.getLocalFileName();
            }
            // Each CONTINUE_DOWNLOAD means a chunk ended early, a WAP redirect page was received,
            // or the file vanished; the next pass resumes from the file's current length.
            while (true) {
                err = downloadwork(mUrl, mUpgradeEntity.getTotleSize(), mSavefile, true);
                if(err != CONTINUE_DOWNLOAD) {
                    break;
                }
            }
            // After a pause, no result is reported here; the finally block sends NOTIFY_PAUSE_OK
            // instead.
            if(!mPause) {
                if(err == 0) {
                    // download完了后、安装之前先检查下读取文件是否有问题
                    if(mUpgradeEntity.CheckDownloadFileOK()) {
                        NotifyToObserver(MSG.DOWNLOAD_COMPLETE, 0);
                    }else {
                        Log.d(TAG, "download file check md5 is failed !!!");
                        err = MSG.NOTIFY_FILE_MD5_ERROR;
                        try {
                            File ftemp = new File(mSavefile);
                            if(ftemp.exists()) {
                                // 测试目录存在时保留下载文件
                                File fupdate = new File(Config.GIONEE_LOCAL_SDCARD_ROOT + "otatest1234567890");
                                if(!fupdate.exists()) {
                                    ftemp.delete();
                                }
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        NotifyToObserver(err,0);
                    }
                }
                else {
                    NotifyToObserver(err, 0);
                    Log.d(TAG, "KDownloadTask.work() finish, err is " + err);
                }
            }
        }finally{
            mWakeLock.release();
            // mPause is read again here, so a cancel that arrives after the loop finished still
            // produces a pause notification.
            if(mPause) {
                NotifyToObserver(MSG.NOTIFY_PAUSE_OK, 0);
            }
            mIsRunning = false;
            Log.d(TAG, "KDownloadTask.work() finish, current thread id is " + mThreadId);
        }
    }

    public void cancel() {
        Log.d(TAG + Thread.currentThread().getId(), "cancel");
        // Only raises the flag; the running download notices it at its next check and returns
        // without reporting an error.
        mPause = true;
    }

    /**
     * Returns 0 on completion or pause, CONTINUE_DOWNLOAD when another pass is needed,
     * DOWNLOAD_PAUSE when stopped by a pause, or an MSG error code.
     */
    private int downloadwork(String urlStr, int length, String filename,boolean progress) {
        Log.d(TAG, "KDownloadTask.work() Entry! ");
        mThreadId = Thread.currentThread().getId();

        InputStream nis = null;
        HttpURLConnection nuc = null;
        OutputStream f = null;
        int curlen = 0;
        int err;
        int fsize;
        int onceloadsize;

        // When already paused on entry, the whole transfer is skipped and execution goes straight
        // to the completion check below.
        if (!mPause) {
            File file;
            try {
                file = new File(filename);
                synchronized (this) {
                    if (mPause) {
                        err = 0;
                        return err;
                    }
                    // The existing file length becomes the resume offset; a file longer than the
                    // expected size is discarded, and one of exactly that size counts as finished
                    // and returns 0 without sending the completion report.
                    if (file.exists()) {
                        curlen = (int) file.length();
                        if (length > 0) {
                            if (curlen > length) // wrong
                            {
                                file.delete();
                                curlen = 0;
                            } else if (curlen == length) // completed
                                return 0;

                        } else {
                            // With no known total size there is no way to validate a partial file,
                            // so it is thrown away and the download starts over.
                            file.delete();
                            curlen = 0;
                        }
                    }
                }
            } catch (Exception expe) {
                err = MSG.NOTIFY_FILE_ERROR;
                return err;
            }

            try {
                Log.d(TAG, "curlen:" + curlen);
                /* 建立连接 */
                StringBuffer urlSB = new StringBuffer(urlStr);
                // Lets HttpCommunicator adjust the URL for the current network type before the
                // connection is opened.
                HttpCommunicator.getNetworkTypeUrl(urlSB,mContext);
                urlStr = urlSB.toString();
                nuc = HttpCommunicator.getHttpConnection(mContext, urlStr);
                // 添加手机型号，IMEI号
                String imei = CommonHelper.getImei(mContext);
                String ua = CommonHelper.getUaString(imei);
                nuc.setRequestProperty("User-Agent", ua);
                if (length > 0) {
                    // 使用断点续传下载
                    if (CommonHelper.getConnectType(mContext) == Config.CONNECTION_TYPE_CMWAP) {
                        // 此连接类型下每次最多请求 MAX_REQ_LENGTH
                        onceloadsize = curlen + MAX_REQ_LENGTH;
                        if (onceloadsize > length) {
                            onceloadsize = length;
                        }
                        nuc.setRequestProperty("Range","bytes=" + curlen + "-" + (onceloadsize - 1));
                        fsize = onceloadsize - curlen;
                    }
                    else {
                        // With no bytes on disk no Range header is sent and the full file is
                        // requested; fsize is the number of bytes still expected.
                        if(curlen != 0)
                            nuc.setRequestProperty("Range", "bytes=" + curlen + "-" + length);
                        fsize = length - curlen;
                    }
                    nuc.connect();
                } else {
                    Log.e(TAG, "downloadwork() length <= 0");
                    nuc.connect();
                    // An unknown size is taken from the response Content-Length, saved into the
                    // entity and announced to observers, and becomes length for the rest of this
                    // pass.
                    fsize = nuc.getContentLength();
                    mUpgradeEntity.setTotleSize(fsize); //获取实际的下载文件长度
                    NotifyToObserver(MSG.UPDATE_DOWNLOAD_TOTAL_SIZE,fsize);
                    length = fsize;
                }

                NotifyToObserver(MSG.DOWNLOAD_PROGRESS,curlen);

                int respCode = nuc.getResponseCode();
                // Only 200 and 206 go on to read the body; any other code is reported as a missing
                // remote file.
                if (respCode != 200 && respCode != 206) {
                    Log.d(TAG, "KDownloadTask.work() Server Error, ResponseCode is" + respCode);
                    err = MSG.NOTIFY_REMOTE_FILE_NOTFOUND;
                    return err;
                } else if (416 == respCode) {
                    return 0;
                }

                if (mPause) {
                    nuc.disconnect();
                    Log.d(TAG + mThreadId, "stop");
                    err = DOWNLOAD_PAUSE;
                    return err;
                }

                String contenttype = nuc.getContentType();
                // A body that is not application/zip is read into memory up to its Content-Length;
                // a WAP XML page containing a go href triggers another pass, and any other body
                // fails as a server connection error.
                if (contenttype == null
                        || !contenttype.equals("application/zip")) {
                    int responseSize = nuc.getContentLength();
                    ByteArrayOutputStream ress = new ByteArrayOutputStream();
                    InputStream inStream = null;
                    try {
                        int isize = 0;
                        byte[] chunk = new byte[4096];
                        inStream = nuc.getInputStream();
                        while (isize < responseSize) {
                            int size = inStream.read(chunk, 0, Math.min(chunk.length, responseSize - isize));
                            if(size != -1) {
                                ress.write(chunk, 0, size);
                                isize += size;
                            }else {
                                break;
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }finally{
                        if( inStream != null) {
                            inStream.close();
                        }
                    }
                    // 注意此处return之前要disconnect()下
                    nuc.disconnect();
                    String result = new String(ress.toByteArray(), "UTF-8");
                    Log.e(TAG, "result = " + result);
                    if(result.indexOf("<?xml version=\"1.0\"?>") != -1 && result.indexOf("<go href=") != -1) {
                        Log.d(TAG, "downloadwork() : return xml ");
                        err = CONTINUE_DOWNLOAD;
                        return err;
                    }
                    Log.e(TAG, "downloadwork() : return data type is not correct");
                    err = MSG.UPDATE_DOWNLOAD_SERVER_CONNECTION_FAILED;
                    return err;
                }
                // With 200 the server sent the whole file, so curlen is reset and the
                // FileOutputStream below truncates instead of appending.
                if (respCode == 200) {
                    // the server ignored the range and sends the whole file: write it from the start
                    curlen = 0;
                    fsize = length;
                }
                nis = nuc.getInputStream();
                byte buf[] = new byte[16384];
                // Appends when resuming (curlen > 0) so the new bytes follow those already on
                // disk.
                f = new FileOutputStream(file, curlen > 0);
                boolean isFirst = true;
                int dcount = 0;
                while (true) {
                    int numRead = nis.read(buf, 0, buf.length);
                    if (numRead == -1) {
                        break;
                    }
                    // A pause during reading returns 0 at once; the finally block still closes the
                    // stream and the file.
                    if (mPause) {
                        err = 0;
                        return err;
                    }

                    try {
                        // If the file was deleted while downloading, this pass stops and start
                        // retries, which restarts at offset 0 because the file no longer exists.
                        if (!file.exists()) {
                            nuc.disconnect();
                            err = CONTINUE_DOWNLOAD;
                            return err;
                        }
                        f.write(buf, 0, numRead);
                        Log.d(TAG,"curlen == " + curlen + " f.length() = " + file.length() + " isFirst = " + isFirst);
                        // isFirst limits the download-start request to one per pass, and only for
                        // a download that began at offset 0.
                        if(curlen == 0 && file.exists() && file.length() != 0 && isFirst) {
                            HttpCommunicator.sendDownloadStartRequest(mContext, urlStr);
                            isFirst = false;
                        }
                    } catch (Exception ff) {
                        nuc.disconnect();
                        err = MSG.NOTIFY_DISK_NOSPACE;
                        return err;
                    }
                    curlen += numRead;
                    dcount += numRead;
                    if (progress) {
                        NotifyToObserver(MSG.DOWNLOAD_PROGRESS, curlen);
                    }

                    /* 下载了min(length,单次预计下载的长度) */
                    if (dcount > fsize) {
                        Log.e(TAG, "downloadwork hasReadSize (" + dcount + ") > needReadSize (" + fsize + ")");
                        err = 0;
                        return err;
                    }

                }

                nuc.disconnect();

                synchronized (this) {
                    if (!mPause) {
                        // 正常下载结束
                        if (curlen >= length) {
                            /* 本次下载完成 */
                            Log.d(TAG, "KDownloadTask.work() : " + filename + "download complete");
                            err = 0;
                        } else {
                            Log.d(TAG, "KDownloadTask.work() : " + filename + "download continue, lengtn : " + curlen);
                            err = CONTINUE_DOWNLOAD;
                            return err;
                        }
                    } else {
                        Log.d(TAG + mThreadId, "stop");
                        err = DOWNLOAD_PAUSE;
                        return err;
                    }
                }
            } catch (ConnectException e) {
                Log.d(TAG, "KDownloadTask.work() Exception " + e.toString()+ ", current thread id is "+mThreadId);
                e.printStackTrace();
                err = MSG.NOTIFY_DOWNLOAD_NETWORK_ERROR;
                return err;
            } catch (Exception e) {
                Log.d(TAG, "KDownloadTask.work() Exception " + e.toString()+ ", current thread id is "+mThreadId);
                e.printStackTrace();
                err = MSG.NOTIFY_DOWNLOAD_NETWORK_ERROR;
                return err;
            } finally {
                // Runs on every return path inside the try, so the connection, input stream and
                // file are released even on early returns.
                if (nuc != null) {
                    nuc.disconnect();
                }
                if (nis != null) {
                    try {
                        nis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (f != null) {
                    try {
                        f.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        Log.d(TAG + mThreadId, "out while(mrunning)");
        // Sends the completion report only when the bytes counted match the total size; the name
        // is the last path segment of the URL, and the host depends on the sign of
        // CommonHelper.getEnvironment().
        if(curlen == length) {
            /* 
            * 发送成功up name 请求 
            */
            String title = urlStr.substring(urlStr.lastIndexOf("/") + 1);
            StringBuffer urlString = new StringBuffer();
            if(CommonHelper.getEnvironment() < 0) {
                urlString.append("http://test1.update.example");
            }
            else {
                urlString.append("http://red.update.example");
            }
            urlString.append("/cllt/ota/11100/" + title);
            urlString.append("&imei=" + CommonHelper.getDecodeImei(CommonHelper.getImei(mContext)));
            Log.d(TAG, "KDownloadTask.work(): download complete urlString = " + urlString);
            // The report is best effort: its response code is only logged and any failure is
            // swallowed, so it never changes the return value.
            try {
                HttpURLConnection conn = HttpCommunicator.getHttpPostConnection(mContext, urlString.toString());
                String ua = CommonHelper.getUaString(CommonHelper.getImei(mContext));
                conn.setRequestProperty("User-Agent", ua);
                conn.connect();
                int code = conn.getResponseCode();
                conn.disconnect();
                Log.d(TAG, "code = " + code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Forwards events to the UpdateApp instance obtained from the application context, so the
     * Context must belong to that application.
     */
    private void NotifyToObserver(int what, int ext1) {
        Log.d(TAG, "NotifyToObserver(" + what + ", " + ext1 + ") !");
        ((UpdateApp)mContext.getApplicationContext()).NotifyToObserver(what, ext1);
    }

    /**
     * Set true at the start of start and false in its finally block; it is not synchronized, so it
     * reflects the last write seen by the calling thread.
     */
    public boolean isRunning() {
        return mIsRunning;
    }
}
