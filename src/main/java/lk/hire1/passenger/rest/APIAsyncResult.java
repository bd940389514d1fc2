/*
 * Callback that receives either a typed response or a Hire1Error, each with a status code.
 */
package lk.hire1.passenger.rest;

import lk.hire1.passenger.data.Hire1Error;

public interface APIAsyncResult<T> {

	void onSuccessfulResponse(int statusCode, T responseData);

	void onFailureResponse(int statusCode, Hire1Error error);

}
