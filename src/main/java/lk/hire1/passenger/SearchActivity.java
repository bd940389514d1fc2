/*
 * Offers place autocomplete: each text change of at least one character sends the text, the
 * current location and fixed search settings to a Places endpoint through Retrofit, and an "OK"
 * reply for the text still in the field replaces the suggestion list. Tapping a suggestion hides
 * the keyboard and returns its place ID as the "id" extra with RESULT_OK, which
 * PlacesPickerActivity then resolves. Optional PICKUPLOCATION and SELECTPICKUPLOCATION extras set
 * the heading and the input hint.
 */
package lk.hire1.passenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import lk.hire1.passenger.adapters.SuggestionAdapter;
import lk.hire1.passenger.api.GoogleEndPoints;
import lk.hire1.passenger.data.ErrorResponse;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.Suggestion;
import lk.hire1.passenger.data.SuggestionResponse;
import lk.hire1.passenger.views.RobotoEditText;
import lk.hire1.passenger.views.RobotoTextView;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class SearchActivity extends Activity {

    private ListView nearbyList;
    private SuggestionAdapter suggestionAdapter;
    private RobotoEditText place;
    private RobotoTextView heading;

    /**
     * These fixed settings are passed in order to GoogleEndPoints.getSuggestions: place types
     * joined by "|", a radius of "500", English results, and a filter for the "lk" country code.
     */
    private final String GEO_TYPES = "establishment|geocode";
    private final String RADIUS = "500";
    private final String LANGUAGE = "en";
    private final String COMPONENTS = "country:lk";
    private String TAG = "lk.hire1.passenger";
    private Hire1App app;

    public Suggestion suggestion = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        app = (Hire1App)getApplication();

        nearbyList = (ListView)findViewById(R.id.nearbyList);
        place = (RobotoEditText)findViewById(R.id.place);
        heading = (RobotoTextView)findViewById(R.id.view2);

        place.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Clearing the field sends no request, so the last list stays on screen.
                    if(s.length()>=1){

                        // One request goes out per change, so replies can come back out of order;
                        // the success callback checks which text each reply belongs to.
                        getSuggestions(s);
                    }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nearbyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // The item comes from the adapter built by the latest accepted reply.
                Suggestion suggestion = suggestionAdapter.getItem(i);
                Log.i(TAG, "Name : " + suggestion.getTerms().get(0).getValue());
                finishWithData(suggestion.getPlaceId());
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent iin= getIntent();
        Bundle b = iin.getExtras();
        if(b!=null)
        {
            heading.setText((String) b.get("PICKUPLOCATION"));
            place.setHint((String) b.get("SELECTPICKUPLOCATION"));
        }
    }

    /**
     * The place ID goes back as the "id" extra; when the activity has a parent, the result is set
     * on the parent instead.
     */
    private void finishWithData(String placeId) {
        Intent data = new Intent();
        data.putExtra("id", placeId);

        if (getParent() == null) {
            setResult(RESULT_OK, data);
        } else {
            getParent().setResult(RESULT_OK, data);
        }

        finish();
    }

    private void getSuggestions(CharSequence s) {
        // The text asked about, kept apart from the field that goes on changing.
        final String query = s.toString();

        // A new adapter with full request logging is built for every request; the endpoint and key
        // come from string resources.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setLog(new AndroidLog(TAG + " Request"))
                .setEndpoint(getString(R.string.places_url))
                .build();

        GoogleEndPoints endPoints = restAdapter.create(GoogleEndPoints.class);
        endPoints.getSuggestions(s.toString(),
                GEO_TYPES,
                String.format("%s,%s", app.getCurrentLocation().getLatitude(), app.getCurrentLocation().getLongitude()),
                RADIUS,
                LANGUAGE,
                getString(R.string.places_key),
                COMPONENTS,
                new Callback<SuggestionResponse>() {
                    @Override
                    public void success(SuggestionResponse suggestionResponse, Response response) {

                        // Only status "OK" replaces the list; any other status, such as
                        // ZERO_RESULTS, leaves the previous suggestions shown. An answer to text
                        // that has been typed over since is dropped.
                        if(suggestionResponse.getStatus().equals("OK") && query.equals(place.getText().toString())){
                            ArrayList<Suggestion> suggestions = suggestionResponse.getPredictions();
                            suggestionAdapter = new SuggestionAdapter(SearchActivity.this,suggestions);
                            nearbyList.setAdapter(suggestionAdapter);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(TAG, "SuggestionResponse Hire1Error : " + error.getMessage());

                        try {
                            // The error body is read as an ErrorResponse and its first message is
                            // shown; if there is no response, the body has another shape or the
                            // error list is empty, the exception is caught and no alert appears.
                            String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                            Log.e(TAG, "SuggestionResponse Hire1Error JSON : " + json);

                            ErrorResponse response = new Gson().fromJson(json, ErrorResponse.class);
                            Hire1Error hire1Error = response.getHire1Errors().get(0);
                            Crouton.makeText(SearchActivity.this, hire1Error.getMessage(), Style.ALERT).show();
                        } catch (Exception ex) {
                            ex.getStackTrace();
                        }
                    }
                });
    }
}
