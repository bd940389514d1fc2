package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Places API's GeoDataApi: looks place ids up in places.json, the same list that
 * the stand-in server's autocomplete answers from.
 */
public class GeoDataApi {

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        // places.json is read from the class path on each call and on the caller's thread, where
        // the Places API asks Google's servers.
        for (JsonElement element : readPlaces()) {
            JsonObject place = element.getAsJsonObject();
            for (String id : placeIds) {
                if (id.equals(place.get("placeId").getAsString())) {
                    found.add(new Place(id, place.get("name").getAsString(),
                            place.get("address").getAsString(),
                            new LatLng(place.get("latitude").getAsDouble(),
                                    place.get("longitude").getAsDouble())));
                }
            }
        }
        return new PendingResult<>(new PlaceBuffer(found));
    }

    private static JsonArray readPlaces() {
        try (Reader reader = new InputStreamReader(
                GeoDataApi.class.getClassLoader().getResourceAsStream("places.json"), "UTF-8")) {
            return new Gson().fromJson(reader, JsonArray.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("places.json unreadable", e);
        }
    }
}
