/*
 * Turns every Retrofit failure into one Hire1Error for subclasses, which implement
 * failure(Hire1Error) in place of Retrofit's failure method. It first tries the server's error
 * body and takes the first error listed there. If the body is missing or its error list is absent
 * or empty, it maps the RetrofitError by status or kind instead.
 */
package lk.hire1.passenger.rest;

import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.rest.models.Hire1Response;

import retrofit.Callback;
import retrofit.RetrofitError;

/*
throws the correct Hire1Error event
PLEASE NOTE: ALWAYS EXTEND FROM THIS AND NEVER DIRECTLY FROM Callback<..>
 */
public abstract class Hire1CallBack<T> implements Callback<T> {

	@Override
	public  void failure(RetrofitError error) {

		// The body is parsed as Hire1Response even when the request failed. If the first listed
		// error is null, neither branch reaches failure(Hire1Error).
		Hire1Response hire1Response = (Hire1Response) error.getBodyAs(Hire1Response.class);
		if(hire1Response!=null) {
			if(hire1Response.getErrors()!=null) {
				if (hire1Response.getErrors().size() > 0) {
					Hire1Error hire1Error = hire1Response.getErrors().get(0);
					if (hire1Error != null) {
						failure(hire1Error);
					}
				} else {
					graceRetrofitErrors(error);
				}
			}else{
				graceRetrofitErrors(error);
			}
		}else{
			graceRetrofitErrors(error);
		}
	}

	/**
	 * A 401 response is checked before the error kind, so it yields "Authentication Error" with
	 * code 401 rather than "Server Error". The other kinds map to fixed messages, except
	 * UNEXPECTED, which keeps Retrofit's own message.
	 */
	private void graceRetrofitErrors(RetrofitError error){
		if(error != null
				&& error.getResponse() != null
				&& error.getResponse().getStatus() == 401) {
			failure(new Hire1Error("Authentication Error", 401));
		}else if(error.getKind() == RetrofitError.Kind.NETWORK) {
			failure(new Hire1Error("Sorry, No Connection"));
		}else if(error.getKind() == RetrofitError.Kind.CONVERSION) {
			failure(new Hire1Error("Bad Response"));
		}else if(error.getKind() == RetrofitError.Kind.HTTP) {
			failure(new Hire1Error("Server Error"));
		}else if (error.getKind() == RetrofitError.Kind.UNEXPECTED) {
			failure(new Hire1Error(error.getMessage()));
		}
	}

	public abstract void failure(Hire1Error error);
}
