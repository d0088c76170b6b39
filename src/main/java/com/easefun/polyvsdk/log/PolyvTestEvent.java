/*
 * Turns the first entry of an exception list into a GET request that carries pid, vid and the
 * URL-encoded text, and sends it on one background thread.
 */
package com.easefun.polyvsdk.log;

import android.util.Log;

import com.easefun.polyvsdk.PolyvSDKUtil;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * 视频Log的上传工具类
 */
public class PolyvTestEvent {
	
	public static final String TAG = PolyvTestEvent.class.getSimpleName();
	private static final String testEventUrl = "http://events.example/test_event";
	private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
	
	/*
	 * 通过pid和vid及日志内容拼接url并发送http请求给服务器
	 */
	public static void sendExceptionListToTestEvent(String pid, String vid, List<String> exceptionList) {
		// Null or empty lists send nothing, and entries after index 0 are never sent.
		if (exceptionList == null || exceptionList.size() <= 0) {
			return;
		}
		String message;
		try {
			message = URLEncoder.encode(exceptionList.get(0), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The request still goes out, with this fixed text in place of the real message.
			message = "url encoder error";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(testEventUrl)
			.append("?pid=").append(pid)
			.append("&vid=").append(vid)
			.append("&desc=").append(message);
		sendHttpRequest(sb.toString());
	}
	/*
	 * 发送日志给测试服urlStr
	 */
	private static void sendHttpRequest(final String urlStr) {
		// Requests run one at a time in order; only the response code is logged, and a failure is
		// logged without any retry.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(urlStr);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					// Both timeouts are 10 seconds, in milliseconds.
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(10 * 1000);
					conn.setRequestMethod("GET");
					conn.addRequestProperty("User-Agent", "polyv-android-sdk2.0.3-20170718");
					conn.connect();
					int responseCode = conn.getResponseCode();
					Log.d(TAG, urlStr + " responseCode = " + responseCode);
				} catch (Exception e) {
					Log.e(TAG, PolyvSDKUtil.getExceptionFullMessage(e, -1));
				}
			}
		});
	}
}
