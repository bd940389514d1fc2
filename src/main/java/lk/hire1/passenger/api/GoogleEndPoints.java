/*
 * Retrofit interface to the Places autocomplete web service: every argument is sent as a query
 * string value, and the parsed SuggestionResponse goes to the callback.
 */
package lk.hire1.passenger.api;

import lk.hire1.passenger.data.SuggestionResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface GoogleEndPoints {
    @GET("/maps/api/place/autocomplete/json")
    void getSuggestions(@Query("input") String query, @Query("types") String types, @Query("location") String location,
                        @Query("radius") String radius, @Query("language") String language, @Query("key") String key,
                        @Query("components") String components, Callback<SuggestionResponse> callback);
}
