/*
 * Exposes the passenger app's REST calls as asynchronous methods on one lazily created instance.
 * Each method builds the request path, asks Hire1App for a Retrofit adapter and creates the
 * endpoint interface from it. It then issues the call with a Hire1CallBack that forwards results
 * to the caller's APIAsyncResult. A success passes the HTTP status and the parsed body. A failure
 * passes the Hire1Error and its code, after Hire1CallBack has reduced the RetrofitError to that
 * one error. The methods return at once and deliver their results only through the callback.
 */
package lk.hire1.passenger.rest;

import com.google.android.gms.maps.model.LatLng;

import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.api.CourierEndPoints;
import lk.hire1.passenger.api.PassengerEndPointsV19;
import lk.hire1.passenger.data.CancelRideResponse;
import lk.hire1.passenger.data.FairEstimateBody;
import lk.hire1.passenger.data.FairEstimationResponse;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.JobProgressResponse;
import lk.hire1.passenger.data.JobStatusResponse;
import lk.hire1.passenger.data.JobSummaryResponse;
import lk.hire1.passenger.data.RateRideRequestBody;
import lk.hire1.passenger.data.RateRideResponse;
import lk.hire1.passenger.data.RideCancelRequestBody;
import lk.hire1.passenger.data.ShopFareEstimateResponse;
import lk.hire1.passenger.data.ShopRequestBody;
import lk.hire1.passenger.data.ShopRequestResponse;
import lk.hire1.passenger.data.ShowNearByResponse;
import lk.hire1.passenger.types.RideType;
import lk.hire1.passenger.types.VehicleType;

import retrofit.client.Response;

public class Hire1BaseOperation {

	// Unique instance of Hire1BaseOperations class
	private static Hire1BaseOperation instance = null;

	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private Hire1BaseOperation() {
	}

	public static Hire1BaseOperation getInstance() {
		if (instance == null)
			instance = new Hire1BaseOperation();
		return instance;
	}

	public void getShopEstimateFare(double sLat, double sLng, double dLat, double dLng, final APIAsyncResult<ShopFareEstimateResponse> callback){
		String endPoint = String.format("/customer/shop/estimate/fare", sLat, sLng, dLat, dLng);
		PassengerEndPointsV19 service = Hire1App.getHire1App().getRetrofitClient("", "GET", endPoint).create(PassengerEndPointsV19.class);
		// Coordinates are sent as "lat,lng" strings built by string concatenation; for example
		// sLat 6.9 and sLng 79.8 give "6.9,79.8".
		service.getShopFareEstimate(sLat+","+sLng, dLat+","+dLng, new Hire1CallBack<ShopFareEstimateResponse>() {
			@Override
			public void success(ShopFareEstimateResponse shopFareEstimateResponse, Response response) {
				callback.onSuccessfulResponse(response.getStatus(), shopFareEstimateResponse);
			}

			@Override
			public void failure(Hire1Error error) {
				callback.onFailureResponse(error.getCode(), error);
			}
		});
	}

	public void showNearByVehicles(VehicleType vehicleType, LatLng currentLatLng, RideType jobType,
								   final APIAsyncResult<ShowNearByResponse> callback) {

		Hire1App app = Hire1App.getHire1App();
		// The path is built from the same passenger id, jobType text and vehicleType name that are
		// passed to the service call below. The current position appears only as the latitude and
		// longitude arguments, not in the path.
		String endPoint = String.format("/passenger/show-nearby-vehicles/%s/%s/%s", app.getPassenger().getId(),
				jobType, vehicleType.name());

		PassengerEndPointsV19 api = app.getRetrofitClient("", "GET", endPoint)
				.create(PassengerEndPointsV19.class);
		api.showNearByVehicles(app.getPassenger().getId(), jobType.toString(), vehicleType.name(),
				currentLatLng.latitude, currentLatLng.longitude,
				new Hire1CallBack<ShowNearByResponse>() {
					@Override
					public void success(ShowNearByResponse showNearByResponse, Response response) {
						// Unlike the other operations, success reports status 0 instead of
						// response.getStatus(), so callers cannot read the real HTTP status from
						// this call.
						callback.onSuccessfulResponse(0, showNearByResponse);
					}

					@Override
					public void failure(Hire1Error error) {
						callback.onFailureResponse(error.getCode(), error);
					}
				});
	}

	public void getFairEstimates(FairEstimateBody body, final APIAsyncResult<FairEstimationResponse> callBack) {
		Hire1App app = Hire1App.getHire1App();
		// Fare estimates go through CourierEndPoints, not PassengerEndPointsV19. The package type
		// is used both in the path and as the first argument, and the pickup and drop latitude and
		// longitude are read from the body.
		CourierEndPoints api = app.getRetrofitClient("", "GET", String.format("/passenger/courier/fare-estimate/%s", body.getPackageType())).create(CourierEndPoints.class);
		api.getFairEstimates(body.getPackageType(), body.getPickupLocation().getLatitude(),
                body.getPickupLocation().getLongitude(), body.getDropLocation().getLatitude(), body.getDropLocation().getLongitude(), new Hire1CallBack<FairEstimationResponse>() {
					@Override
					public void success(FairEstimationResponse fairEstimationResponse, Response response) {
						callBack.onSuccessfulResponse(response.getStatus(), fairEstimationResponse);
					}

					@Override
					public void failure(Hire1Error error) {
						callBack.onFailureResponse(error.getCode(), error);
					}
				});
	}

	public void rateRide(RateRideRequestBody body, String pID, String jID, final APIAsyncResult<RateRideResponse> callBack ) {
		Hire1App app = Hire1App.getHire1App();
		// POST operations pass the request body itself as the first argument to getRetrofitClient,
		// while GET operations pass an empty string. The path carries the passenger id and then
		// the job id, in the same order as the call's arguments.
		PassengerEndPointsV19 api = app.getRetrofitClient(body, "POST", String.format("/passenger/job/feedback/%s/%s", pID, jID)).create(PassengerEndPointsV19.class);
		api.rateRide(body, pID, jID, new Hire1CallBack<RateRideResponse>() {
			@Override
			public void success(RateRideResponse rateRideResponse, Response response) {
				callBack.onSuccessfulResponse(response.getStatus(), rateRideResponse);
			}

			@Override
			public void failure(Hire1Error error) {
				callBack.onFailureResponse(error.getCode(), error);
			}
		});

	}

	public void checkJobStatus(String passengerId, String jobId, final APIAsyncResult<JobStatusResponse> callBack ) {
		Hire1App app = Hire1App.getHire1App();
		// Polls a single job's status; the path embeds the passenger id and then the job id, and
		// the same pair goes to checkJobStatus.
		PassengerEndPointsV19 api = app.getRetrofitClient("", "GET", String.format("/passenger/job-status/%s/%s", passengerId, jobId)).create(PassengerEndPointsV19.class);
		api.checkJobStatus(passengerId, jobId, new Hire1CallBack<JobStatusResponse>() {
			@Override
			public void success(JobStatusResponse jobStatusResponse, Response response) {
				callBack.onSuccessfulResponse(response.getStatus(), jobStatusResponse);
			}

			@Override
			public void failure(Hire1Error error) {
				callBack.onFailureResponse(error.getCode(), error);
			}
		});
	}

	public void checkJobProgress(String passengerId, String jobId, final APIAsyncResult<JobProgressResponse> callBack) {
		Hire1App app = Hire1App.getHire1App();
		// Uses the same passenger id and job id pair as checkJobStatus, against the job-progress
		// path.
		PassengerEndPointsV19 api = app.getRetrofitClient("", "GET", String.format("/passenger/job-progress/%s/%s", passengerId, jobId)).create(PassengerEndPointsV19.class);
		api.checkJobProgress(passengerId, jobId, new Hire1CallBack<JobProgressResponse>() {
			@Override
			public void success(JobProgressResponse jobProgressResponse, Response response) {
				callBack.onSuccessfulResponse(response.getStatus(), jobProgressResponse);
			}

			@Override
			public void failure(Hire1Error error) {
				callBack.onFailureResponse(error.getCode(), error);
			}
		});
	}

	public void getJobSummary(String passengerId, String jobId, final APIAsyncResult<JobSummaryResponse> callBack) {
		Hire1App app = Hire1App.getHire1App();
		// Reads a finished job's summary by the passenger id and job id pair; the endpoint method
		// is named getJobSummery and is called under that name.
		PassengerEndPointsV19 api = app.getRetrofitClient("", "GET", String.format("/passenger/job/summary/%s/%s", passengerId, jobId)).create(PassengerEndPointsV19.class);
		api.getJobSummery(passengerId, jobId, new Hire1CallBack<JobSummaryResponse>() {
			@Override
			public void success(JobSummaryResponse jobSummaryResponse, Response response) {
				callBack.onSuccessfulResponse(response.getStatus(), jobSummaryResponse);
			}

			@Override
			public void failure(Hire1Error error) {
				callBack.onFailureResponse(error.getCode(), error);
			}
		});
	}

	public void cancelRide(String passengerId, String jobId, final APIAsyncResult<CancelRideResponse> callBack) {
		Hire1App app = Hire1App.getHire1App();
		// The cancel body is built with jobId first and passengerId second. The same body object
		// goes both to getRetrofitClient and to cancelRide, while the path carries only the job
		// id.
		RideCancelRequestBody body = new RideCancelRequestBody(jobId, passengerId);
		PassengerEndPointsV19 api = app.getRetrofitClient(body, "POST", String.format("/passenger/job/cancel/%s", jobId)).create(PassengerEndPointsV19.class);
		api.cancelRide(body, jobId,new Hire1CallBack<CancelRideResponse>() {
			@Override
			public void success(CancelRideResponse cancelRideResponse, Response response) {
				callBack.onSuccessfulResponse(response.getStatus(), cancelRideResponse);
			}

			@Override
			public void failure(Hire1Error error) {
				callBack.onFailureResponse(error.getCode(), error);
			}
		});
	}

	public void requestShop(ShopRequestBody body, final APIAsyncResult<ShopRequestResponse> callBack) {
		Hire1App app = Hire1App.getHire1App();
		// A fixed path with no placeholders; everything about the request travels in the body.
		PassengerEndPointsV19 api = app.getRetrofitClient(body, "POST", String.format("/customer/shop/request")).create(PassengerEndPointsV19.class);
		api.requestShop(body, new Hire1CallBack<ShopRequestResponse>() {
			@Override
			public void success(ShopRequestResponse shopRequestResponse, Response response) {
				callBack.onSuccessfulResponse(response.getStatus(), shopRequestResponse);
			}

			@Override
			public void failure(Hire1Error error) {
				callBack.onFailureResponse(error.getCode(), error);
			}
		});
	}
}
