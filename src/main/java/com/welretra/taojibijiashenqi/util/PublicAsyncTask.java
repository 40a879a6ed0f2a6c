/*
 * Runs one HTTP request through HttpHelper under the given action name and reports the outcome to
 * a Handler as a Message. On success the message carries the caller's what code and the raw
 * response string. On an HTTP failure, or an exception while starting the request, it carries what
 * 0 and no object, so callers should not pick 0 as their own code. cancel passes the same action
 * string to HttpHelper.cancel.
 */
package com.welretra.taojibijiashenqi.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.http.HttpHelper;

/**
 * 公用 异步任务, 结果通过Handler发送
 */
public class PublicAsyncTask {

	public Context context;
	public String action;
	/**
	 * Used only for the success message; both failure paths send 0 instead.
	 */
	public int what;
	public Handler handler;
	RequestParams requestParams;

	public PublicAsyncTask(Context context, Handler handler, String action,
			int what, RequestParams requestParams) {
		this.context = context;
		this.handler = handler;
		this.action = action;
		this.what = what;
		this.requestParams = requestParams;
	}

	public void execute() {
		try {
			System.out.println("execute.........");

			HttpHelper.loadHttpData(action, requestParams,
					new BaseResponseHandler() {

						@Override
						public void onFailure(int statusCode,
								String responseString) {
							super.onFailure(statusCode, responseString);
							System.out.println("onFailure.........code="
									+ statusCode);
							System.out
									.println("onFailure.........responseString="
											+ responseString);
							// The Handler is told first, then HttpHelper.httpFailure receives the
							// status code and body.
							sendMessage(0, null);
							HttpHelper.httpFailure(context, statusCode,
									responseString);
						}

						@Override
						public void onSuccess(int statusCode,
								String responseString) {
							System.out.println("onSuccess.........code="
									+ statusCode);
							System.out
									.println("onSuccess.........responseString="
											+ responseString);
							sendMessage(what, responseString);
						}

					});
		} catch (Exception e) {
			sendMessage(0, null);
		}
	}

	public void sendMessage(int what, Object result) {
		System.out.println("sendMessage what=" + what);
		// arg1 and arg2 are always 0; handler must be set, or this throws.
		Message msg = handler.obtainMessage(what, 0, 0,
				result);
		handler.sendMessage(msg);
	}

	public void cancel() {
		HttpHelper.cancel(action);
	}
}
