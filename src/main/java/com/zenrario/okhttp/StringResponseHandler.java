/*
 * Response handler that ignores string success callbacks; it handles nothing.
 */
package com.zenrario.okhttp;

public class StringResponseHandler extends BaseResponseHandler
{
	@Override
	public void onSuccess(int statusCode, String responseString)
	{}
	
}
