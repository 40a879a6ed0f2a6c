package com.zenrario.okhttp;

/**
 * Callbacks of one AsyncOkHttp request, all run on the main thread: onStart before the request,
 * then onSuccess or onFailure, then onFinish.
 */
public abstract class BaseResponseHandler
{
	public void onStart()
	{}

	public abstract void onSuccess(int statusCode, String responseString);

	/**
	 * statusCode is 0 when no HTTP answer came (timeout, no connection).
	 */
	public void onFailure(int statusCode, String responseString)
	{}

	public void onFinish()
	{}
}
