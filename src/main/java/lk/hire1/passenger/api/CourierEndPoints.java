/*
 * Retrofit interface for the courier backend calls: fare estimate, courier request and corporate
 * code validation. Each method is asynchronous, and the parsed reply or the error is delivered to
 * the Callback.
 */
package lk.hire1.passenger.api;

import lk.hire1.passenger.data.CorporateCodeBody;
import lk.hire1.passenger.data.CorporateCodeResponse;
import lk.hire1.passenger.data.CourierRequestBody;
import lk.hire1.passenger.data.CourierRequestResponse;
import lk.hire1.passenger.data.FairEstimationResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface CourierEndPoints {
    /**
     * The vehicle type fills the path segment, and the four coordinates are sent as query
     * parameters.
     */
    @GET("/api-v1/passenger/courier/fare-estimate/{vehicleType}")
    void getFairEstimates(@Path("vehicleType") String vehicleType, @Query("pickupLat") double pickupLat, @Query("pickupLng") double pickupLng,
                          @Query("dropOffLat") double dropOffLat, @Query("dropOffLng") double dropOffLng, Callback<FairEstimationResponse> callback);

    /**
     * The request body is serialized as the POST body, and requesterId fills the path.
     */
    @POST("/api-v1/passenger/request-courier/{requesterId}")
    void requestCourier(@Body CourierRequestBody courierRequestBody, @Path("requesterId") String requesterId, Callback<CourierRequestResponse> callback);

    /**
     * The user id goes in the path and the code itself in the body.
     */
    @POST("/api-v1/passenger/corp-code/{userId}")
    void validateCorporateCode(@Path("userId") String userId, @Body CorporateCodeBody corporateCodeBody, Callback<CorporateCodeResponse> callback);
}
