/*
 * Sends the over-the-air update check and prepares related HTTP connections, choosing hosts,
 * headers and proxying by the connection type that CommonHelper reports. getClientUpgradeInfo
 * picks a base URL and passes it to getJSONStringFromURLGET. That method appends device, version,
 * push, network-type and identity parameters, issues a GET and returns the body, following a
 * gateway XML redirect page by calling itself. getHttpConnection and getHttpPostConnection only
 * configure connections; on CMWAP they route through the mobile gateway and carry the real host in
 * X-Online-Host. sendDownloadStartRequest posts a download-start signal for the package named at
 * the end of a download URL.
 */
package gn.com.android.update;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class HttpCommunicator {

    private static final String TAG = "HttpCommunicator";

	private static final String HOST = "update.ota-vendor.example";
	private static final String GIONEE_HTTP_CHECK = "/ota/check.do";
		
	public static String getClientUpgradeInfo(Context context,
			String currver, boolean isAutoCheck) {
		Log.v("getClientUpgradeInfo", "getClientUpgradeInfo++++++++++");
		
		StringBuffer res = new StringBuffer();
		int conType = CommonHelper.getConnectType(context);
		
		// Any connection type other than WIFI or CMNET, such as CMWAP, uses the mobile gateway
		// host as the base instead of a vendor host.
		if ((conType != Config.CONNECTION_TYPE_WIFI) && (conType != Config.CONNECTION_TYPE_CMNET)) {
			res.append("http://").append(CommonHelper.getConnectMobileHost());
		} else {
			// A negative environment selects the test host; zero or positive selects the
			// production host.
			if (CommonHelper.getEnvironment() < 0) {
				   res.append("http://test1.ota-vendor.example");
			   } else {
				   res.append("http://update.ota-vendor.example");
			   }
		}
		res.append(GIONEE_HTTP_CHECK);
		return getJSONStringFromURLGET(context, res.toString(), conType,
				isAutoCheck);

	}
	
	public static String getUrlStringByXML(String result) {
		
		int start = result.indexOf("<go href=\"");
		start = start + "<go href=\"".length();
		int end = result.indexOf("\"></go>", start);
		return result.substring(start,end);
	}
	
	/**
	 * Returns the response body, or "resultcode:1" when the server reports zero content length.
	 * Returns null on a non-200 code, on any exception, or on a body without "extPkg".
	 */
	public static String getJSONStringFromURLGET(Context context, String url,
			int conType, boolean isAutoCheck) {
		HttpURLConnection http = null;
		try {
			
			StringBuffer checkurl = new StringBuffer(url);
			// pkg is "COM.GIONEE." plus Build.MODEL, and vc is the ro.gn.gnznvernumber system
			// property.
			checkurl.append("?pkg=" + "COM.GIONEE." + getProduct() + "&vc="
					+ getInterior());
			
			int env = CommonHelper.getEnvironment();
			// Only the two test-version environments add state=3.
			if ((env == Config.TEST_ENVIRONMENT_TEST_VERSION) || (env == Config.NORMAL_ENVIRONMENT_TEST_VERSION)) {
				checkurl.append("&state=" + 3);
			}

			// A stored push id is sent once and then removed, so later checks send -1 for
			// automatic checks or -2 for user-started ones.
			int push_id = context.getSharedPreferences("receiver_notifier", Context.MODE_PRIVATE).getInt("receiver_notifier_push_id", -1);
			if (push_id != -1) {
				checkurl.append("&pid=" + push_id);
				context.getSharedPreferences("receiver_notifier", Context.MODE_PRIVATE).edit().remove("receiver_notifier_push_id").commit();
			} else {
				if (isAutoCheck) {
					checkurl.append("&pid=" + -1);
				} else {
					checkurl.append("&pid=" + -2);
				}
			}
			
	        checkurl.append("&vi=1");
	        // The query already holds '?', so this appends "&nt=" and the network type.
	        getNetworkTypeUrl(checkurl, context); // 添加网络类型
	        // 添加标志位
	        checkurl.append("&imei=" + CommonHelper.getDecodeImei(CommonHelper.getImei(context)));
	        
	        Log.v(TAG, "getJSONStringFromURLGET() :checkurl="+checkurl);
			URL downUrl = new URL(checkurl.toString());
			
			http = (HttpURLConnection) downUrl.openConnection();
			String uaString = CommonHelper.getUaString(CommonHelper.getImei(context));
			http.setRequestProperty("User-Agent", uaString);
			http.setConnectTimeout(30 * 1000);
			// On CMWAP the Host header names the gateway, while X-Online-Host names the real
			// server for the gateway to forward to.
			if (conType == Config.CONNECTION_TYPE_CMWAP) {
				http.setReadTimeout(30 * 1000);
				http.setRequestProperty("Host", CommonHelper.getConnectMobileHost());
				// Only a positive environment picks the production host here; zero and negative
				// pick the test host.
				if (CommonHelper.getEnvironment() > 0) {
					http.setRequestProperty("X-Online-Host", "update.ota-vendor.example");
				} else {
					http.setRequestProperty("X-Online-Host", "test1.ota-vendor.example");
				}
			} else {
				http.setReadTimeout(30 * 1000);
			}
			http.connect();

			int code = http.getResponseCode();
			Log.d(TAG, "getJSONStringFromURLGET() getResponseCode="+code);

			if (code == 200) {
				int size = http.getContentLength();

				// getContentLength returns -1 when the length is unknown, and that case still
				// falls through to reading the body.
				if (size == 0) {
					http.disconnect();

					return "resultcode:1";
				}
				Log.d(TAG, "getJSONStringFromURLGET() size="+size);
				InputStream inStream = http.getInputStream();

				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				byte[] data = readInputStream(outputStream, inStream);

				String result = new String(data, "UTF-8");

				inStream.close();
				http.disconnect();

				// A gateway page with a go link is followed with the same connection type and
				// check flag, and the query parameters are appended again to the new URL.
				if ((result.indexOf("<?xml version=\"1.0\"?>") != -1)
						&& (result.indexOf("<go href=") != -1)) {

					String nurl = getUrlStringByXML(result);
					Log.d(TAG,
							"HttpCommunicator.getJSONStringFromURL() by getUrlStringByXML() url:"
									+ nurl);
					result = getJSONStringFromURLGET(context, nurl, conType,
							isAutoCheck);
				} else {
					Log.d(TAG,"getJSONStringFromURL() result "+result);
					// A body lacking "extPkg" is treated as carrying no update information.
					if (result.indexOf("extPkg") == -1) {
						result = null;
					}
				}
				
				return result;

			}
			Log.d(TAG, "HttpCommunicator.getJSONStringFromURL() result "+code);

		} catch (Exception e) {
			
			Log.d(TAG, "HttpCommunicator.getJSONStringFromURL() Exception " +e.toString());
		} finally {
			// Runs on every exit path, including after the explicit disconnects above.
			if (http != null) {
				http.disconnect();
			}
		}
		return null;
	}
	
	public static HttpURLConnection getHttpConnection(Context context, String url) throws Exception{
		
		String newUrl = url;
        String hostName = getHostNameByUrl(url);
        int conType = CommonHelper.getConnectType(context);

        if (conType == Config.CONNECTION_TYPE_CMWAP) {
            newUrl = url.replaceFirst(hostName, CommonHelper.getConnectMobileHost() + ":"+ CommonHelper.getConnectMobilePort());
        }
        URL downUrl = new URL(newUrl);
        HttpURLConnection http = (HttpURLConnection) downUrl.openConnection();
        
        http.setConnectTimeout(30 * 1000);
	    http.setRequestMethod("GET");
	    if (conType == Config.CONNECTION_TYPE_CMWAP) {
	    	http.setReadTimeout(30 * 1000);
	    	http.setRequestProperty("X-Online-Host", hostName);
	    } else {
	    	http.setReadTimeout(30 * 1000);
	    }
	    http.setRequestProperty("Accept", "*/*");
	    http.setRequestProperty("Accept-Language", "zh-CN");
	    http.setRequestProperty("Charset", "UTF-8");
	    http.setRequestProperty("Connection", "Keep-Alive");
	    
	    return http;
	}
	
	private static String getHostNameByUrl(String url) {

        String tmpStr = url.toLowerCase();
        int hostStart = tmpStr.indexOf("http://");
        if (-1 != hostStart) {
	        hostStart = hostStart + "http://".length();
	        int hostEnd = tmpStr.indexOf("/", hostStart);
	        if (-1 != hostEnd) {
	            return tmpStr.substring(hostStart, hostEnd);
	        }
        }
        return null;
	}
	public static String getProduct() {
		return Build.MODEL;
	}

	public static String getInterior() {
		return SystemProperties.get("ro.gn.gnznvernumber");
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes the input. The
	 * returned array also holds anything written to outStream earlier.
	 */
	private static byte[] readInputStream(ByteArrayOutputStream outStream, InputStream inStream) throws Exception {
        byte[] buffer = new byte[1024];
        int len = 0;
        while( (len=inStream.read(buffer)) !=-1 ) {
            outStream.write(buffer, 0, len);   
        }
        inStream.close(); 
        
        return outStream.toByteArray();
	}
	
	/**
	 * Routes the same way as getHttpConnection but sets no request method or Accept headers,
	 * leaving those to the caller.
	 */
	public static HttpURLConnection getHttpPostConnection(Context context, String url) throws Exception {
		
		String newUrl = url;
        String hostName = getHostNameByUrl(url);
        int conType = CommonHelper.getConnectType(context);

        if (conType == Config.CONNECTION_TYPE_CMWAP) {
            newUrl = url.replaceFirst(hostName, CommonHelper.getConnectMobileHost() + ":"+ CommonHelper.getConnectMobilePort());
        }
        
	    Log.d(TAG, "getHttpPostConnection() newUrl = " + newUrl);
	    
	    URL downUrl = new URL(newUrl);
		HttpURLConnection http = (HttpURLConnection) downUrl.openConnection();
		http.setConnectTimeout(30 * 1000);
		
		if (conType == Config.CONNECTION_TYPE_CMWAP) {
			http.setReadTimeout(30 * 1000);
			http.setRequestProperty("X-Online-Host", hostName);
		} else {
			http.setReadTimeout(30 * 1000);
		}
			
		return http;
	}
	
	/**
	 * Appends "?" or "&" as needed, then "nt=" with WF, 4G, 3G or 2G, tested in that order. "&wap"
	 * is added only for 2G on CMWAP. The application context must be an UpdateApp.
	 */
	public static void getNetworkTypeUrl(StringBuffer url, Context context) {
        // 获取网络连接类型
        UpdateApp app = (UpdateApp) context.getApplicationContext();

        // StringBuffer.indexOf finds '?' anywhere in the buffer built so far.
        if (url.indexOf("?") != -1) {
            url.append("&");
        } else {
            url.append("?");
        }
        url.append("nt=");

        if (app.isWIFIConnection()) {
            url.append("WF");
        } else if (app.is4G()) {
            url.append("4G");
        } else if (app.is3G()) {
            url.append("3G");
        } else {
            url.append("2G");
            if (CommonHelper.getConnectType(context) == Config.CONNECTION_TYPE_CMWAP) {
                url.append("&wap");
            }
        }
	}

	/**
	 * 发送下载开始信号
	 * 
	 * @param downloadUrl
	 */
	
	public static void sendDownloadStartRequest(Context context, String downloadUrl){
		StringBuffer urlString = new StringBuffer();
        // The package name is everything after the last '/', or the whole URL when it has no
        // slash.
        String packageName = downloadUrl.substring(downloadUrl.lastIndexOf("/")+1);
        if (CommonHelper.getEnvironment() < 0) {
            urlString.append("http://test1.ota-vendor.example");
        } else {
            urlString.append("http://red.ota-vendor.example");
        }
        urlString.append("/cllt/ota/12100/" + packageName);
        //添加标志位
        urlString.append("&imei=" + CommonHelper.getDecodeImei(CommonHelper.getImei(context)));
        
        Log.d(TAG, "sendDownloadStartRequest() urlString = "+urlString);
		HttpURLConnection httpURLConnection = null;
		try{
			URL url = new URL(urlString.toString());
			// On CMWAP this request goes through an explicit HTTP proxy at Config's default
			// gateway address instead of rewriting the host.
			if (CommonHelper.getConnectType(context) == Config.CONNECTION_TYPE_CMWAP) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Config.CONNECTION_MOBILE_DEFAULT_HOST, Config.CONNECTION_MOBILE_DEFAULT_PORT));;
				httpURLConnection = (HttpURLConnection) url.openConnection(proxy);
			} else {
				httpURLConnection = (HttpURLConnection) url.openConnection();
			}

			httpURLConnection.setConnectTimeout(10000);
			// POST is sent with no request body; the signal is carried by the URL alone.
			httpURLConnection.setRequestMethod("POST");
			
			String ua = CommonHelper.getUaString(CommonHelper.getImei(context));
			httpURLConnection.setRequestProperty("User-Agent", ua);
			
			httpURLConnection.connect();
			
			int code = httpURLConnection.getResponseCode();
			Log.d(TAG, "sendDownloadStartRequest () code = "+code);
			
			if (code == 200){
				// The body is read only on CMWAP. If the gateway returns its XML go page instead,
				// the whole request is repeated with the same arguments.
				if (CommonHelper.getConnectType(context) == Config.CONNECTION_TYPE_CMWAP){
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					InputStream inStream = null;
					try {
						inStream = httpURLConnection.getInputStream();
						readInputStream(outputStream, inStream);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (inStream != null) {
							inStream.close();
						}
					}
					byte[] readByte = outputStream.toByteArray();
					
		            String result = new String(readByte, "UTF-8");
			        
		            Log.e(TAG, "sendDownloadStartRequest() result = "+result);
			        if ((result.indexOf("<?xml version=\"1.0\"?>") != -1)
			                && (result.indexOf("<go href=") != -1)) {
			            sendDownloadStartRequest(context, downloadUrl);					
					}
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			httpURLConnection.disconnect();
		}
	}
	
}
