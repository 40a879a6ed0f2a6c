/*
 * A single process-wide instance shares one OkHttpClient with a 15 s connect timeout and a 30 s
 * read timeout. post turns RequestParams into a form body, tags the request with its URL, calls
 * onStart on the calling thread and enqueues the call. The OkHttp callback passes the outcome to
 * deliver, which posts onSuccess or onFailure and then onFinish to the main looper. cancel finds
 * queued and running calls by that URL tag.
 */
package com.zenrario.okhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asynchronous form POSTs over OkHttp, with the handler's callbacks posted to the main thread.
 */
public class AsyncOkHttp
{
	private static AsyncOkHttp instance;

	private final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(15, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.build();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized AsyncOkHttp getInstance()
	{
		if (instance == null) {
			instance = new AsyncOkHttp();
		}
		return instance;
	}

	public void post(String url, RequestParams params, final BaseResponseHandler handler)
	{
		FormBody.Builder body = new FormBody.Builder();
		for (Map.Entry<String, String> e : params.getParams().entrySet()) {
			body.add(e.getKey(), e.getValue());
		}
		// The URL is used as the tag so cancel can find the call; every request to the same URL
		// shares that tag.
		Request request = new Request.Builder().url(url).tag(url).post(body.build()).build();
		handler.onStart();
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e)
			{
				// A cancelled call gets no callbacks at all, not even onFinish.
				if (call.isCanceled()) {
					return;
				}
				// A network failure is reported as code 0 with the body "unknown".
				deliver(handler, false, 0, "unknown");
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				// The body is read on OkHttp's thread before posting. Non-2xx answers go to
				// onFailure with their real code and body.
				String body = response.body().string();
				deliver(handler, response.isSuccessful(), response.code(), body);
			}
		});
	}

	private void deliver(final BaseResponseHandler handler, final boolean success, final int code,
			final String body)
	{
		mainHandler.post(new Runnable() {

			@Override
			public void run()
			{
				try {
					if (success) {
						handler.onSuccess(code, body);
					} else {
						handler.onFailure(code, body);
					}
				} finally {
					handler.onFinish();
				}
			}
		});
	}

	public void cancel(String url)
	{
		// Both lists are searched because a call may still be waiting or may already be running.
		for (Call call : client.dispatcher().queuedCalls()) {
			if (url.equals(call.request().tag())) {
				call.cancel();
			}
		}
		for (Call call : client.dispatcher().runningCalls()) {
			if (url.equals(call.request().tag())) {
				call.cancel();
			}
		}
	}
}
