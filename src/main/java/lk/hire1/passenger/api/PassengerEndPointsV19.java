/*
 * Retrofit declarations of the passenger backend calls: session self-check, nearby vehicles,
 * driver requests, login, signup, password reset, job tracking, device token registration, rating,
 * cancelling, booking history, and shop fares and requests. Every method is asynchronous and hands
 * its typed response or error to the callback. @Path arguments fill the braces in the URL, @Query
 * arguments are appended to it, and @Body objects are serialized as the request body.
 */
package lk.hire1.passenger.api;

import lk.hire1.passenger.data.BookingHistoryResponse;
import lk.hire1.passenger.data.CancelRideResponse;
import lk.hire1.passenger.data.DriverRequestBody;
import lk.hire1.passenger.data.DriverRequestResponse;
import lk.hire1.passenger.data.GCMRequestBody;
import lk.hire1.passenger.data.GCMResponse;
import lk.hire1.passenger.data.JobProgressResponse;
import lk.hire1.passenger.data.JobStatusResponse;
import lk.hire1.passenger.data.JobSummaryResponse;
import lk.hire1.passenger.data.LoginRequestBody;
import lk.hire1.passenger.data.RateRideRequestBody;
import lk.hire1.passenger.data.RateRideResponse;
import lk.hire1.passenger.data.ResetPasswordRequestBody;
import lk.hire1.passenger.data.ResetPasswordResponse;
import lk.hire1.passenger.data.RideCancelRequestBody;
import lk.hire1.passenger.data.SelfCheckResponse;
import lk.hire1.passenger.data.ShopFareEstimateResponse;
import lk.hire1.passenger.data.ShopNearByResponse;
import lk.hire1.passenger.data.ShopRequestBody;
import lk.hire1.passenger.data.ShopRequestResponse;
import lk.hire1.passenger.data.ShowNearByResponse;
import lk.hire1.passenger.data.SignUpRequestBody;
import lk.hire1.passenger.data.SignUpResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface PassengerEndPointsV19 {

    /**
     * Checks the passenger's session state by id.
     */
    @GET("/api-v1/passenger/self-check/{passengerId}")
    void selfCheck(@Path("passengerId") String passengerId, Callback<SelfCheckResponse> callback);

    /**
     * Hits the same URL as showNearByShoppingVehicles. The two methods differ only in the response
     * type the JSON is parsed into.
     */
    @GET("/api-v1/passenger/show-nearby-vehicles/{passengerId}/{jobType}/{vehicleType}")
    void showNearByVehicles(@Path("passengerId") String passengerId, @Path("jobType") String jobType, @Path("vehicleType") String vehicleType,
                            @Query("latitude") double latitude, @Query("longitude") double longitude, Callback<ShowNearByResponse> callback);

    /**
     * Shares the URL of showNearByVehicles, but parses the reply as a ShopNearByResponse.
     */
    @GET("/api-v1/passenger/show-nearby-vehicles/{passengerId}/{jobType}/{vehicleType}")
    void showNearByShoppingVehicles(@Path("passengerId") String passengerId, @Path("jobType") String jobType, @Path("vehicleType") String vehicleType,
                            @Query("latitude") double latitude, @Query("longitude") double longitude, Callback<ShopNearByResponse> callback);

    /**
     * Sends the driver request in the body and the passenger id in the path.
     */
    @POST("/api-v1/passenger/request-driver/{passengerId}")
    void requestDriver(@Body DriverRequestBody driverRequestBody, @Path("passengerId") String passengerId, Callback<DriverRequestResponse> callback);

    /**
     * Login replies with the same SignUpResponse type as signUp.
     */
    @POST("/api-v1/passenger/login")
    void login(@Body LoginRequestBody requestBody, Callback<SignUpResponse> callback);

    @POST("/api-v1/passenger/signup")
    void signUp(@Body SignUpRequestBody requestBody, Callback<SignUpResponse> callback);

    /**
     * Takes no id; the reset details travel only in the body.
     */
    @POST("/api-v1/passenger/password-reset-request")
    void resetPassword(@Body ResetPasswordRequestBody requestBody, Callback<ResetPasswordResponse> callback);

    /**
     * Polls progress for one job of one passenger. checkJobStatus uses the same two path values at
     * a different URL.
     */
    @GET("/api-v1/passenger/job-progress/{passengerId}/{jobId}")
    void checkJobProgress(@Path("passengerId") String passengerId, @Path("jobId") String jobId, Callback<JobProgressResponse> callback);

    @GET("/api-v1/passenger/job-status/{passengerId}/{jobId}")
    void checkJobStatus(@Path("passengerId") String passengerId, @Path("jobId") String jobId, Callback<JobStatusResponse> callback);

    /**
     * Fetches the job summary for the given passenger and job.
     */
    @GET("/api-v1/passenger/job/summary/{passengerId}/{jobId}")
    void getJobSummery(@Path("passengerId") String passengerId, @Path("jobId") String jobId, Callback<JobSummaryResponse> callback);

    /**
     * Registers the push device token carried in the body for the passenger in the path.
     */
    @POST("/api-v1/passenger/device-token/{passengerId}")
    void registerGCMToken(@Body GCMRequestBody gcmRequestBody, @Path("passengerId") String passengerId, Callback<GCMResponse> callback);

    /**
     * The jobID parameter fills the {jobId} placeholder.
     */
    @POST("/api-v1/passenger/job/feedback/{passengerId}/{jobId}")
    void rateRide(@Body RateRideRequestBody requestBody, @Path("passengerId") String passengerId, @Path("jobId") String jobID, Callback<RateRideResponse> callback);

    /**
     * Cancel is keyed only by job id in the path. Any other details go in the body.
     */
    @POST("/api-v1/passenger/job/cancel/{jobId}")
    void cancelRide(@Body RideCancelRequestBody requestBody, @Path("jobId") String jobId, Callback<CancelRideResponse> callback);

    /**
     * The page number and the record count per page are passed as strings, under the query names
     * page and recs.
     */
    @GET("/api-v1/customer/booking/history/{customerId}")
    void getBookingHistoryPoint(@Path("customerId") String customerId, @Query("page") String pageNo,@Query("recs") String recnumber, Callback<BookingHistoryResponse> callback);

    /**
     * Pickup and drop-off are sent as plain strings, not as separate coordinates.
     */
    @GET("/api-v1/customer/shop/estimate/fare")
    void getShopFareEstimate(@Query("pickup") String pickup, @Query("drop_off") String drop_off , Callback<ShopFareEstimateResponse> callback);

    /**
     * Has no path id, so the whole shop request travels in the body.
     */
    @POST("/api-v1/customer/shop/request")
    void requestShop(@Body ShopRequestBody shopRequestBody , Callback<ShopRequestResponse> callback);
}
