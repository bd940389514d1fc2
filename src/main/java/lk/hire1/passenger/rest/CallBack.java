/*
 * Success and failure callback pair that takes the raw Retrofit response or RetrofitError.
 */
package lk.hire1.passenger.rest;

import retrofit.RetrofitError;
import retrofit.client.Response;

public interface CallBack<T> {
	void success(T result, Response response);
	void failure(RetrofitError error);
}
