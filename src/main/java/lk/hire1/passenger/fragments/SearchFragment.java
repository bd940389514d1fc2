/*
 * Lets the user search for a place by typing and shows autocomplete suggestions in a list. Once
 * the current location is known, each text change with more than one character sends an
 * asynchronous request through Retrofit, carrying fixed type, radius, language and country
 * parameters plus the location. A successful answer replaces the list adapter, and a failure shows
 * the first error message from the response body. Tapping a suggestion hides the keyboard and
 * posts a SuggestionSelectEvent on the app event bus. It extends the framework
 * android.app.Fragment and leaves the search screen by popping the fragment back stack.
 */
package lk.hire1.passenger.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.Hire1EventBus;
import lk.hire1.passenger.R;
import lk.hire1.passenger.adapters.SuggestionAdapter;
import lk.hire1.passenger.api.GoogleEndPoints;
import lk.hire1.passenger.data.ErrorResponse;
import lk.hire1.passenger.data.Hire1Error;
import lk.hire1.passenger.data.Suggestion;
import lk.hire1.passenger.data.SuggestionResponse;
import lk.hire1.passenger.events.TaxiEvents;
import lk.hire1.passenger.views.RobotoEditText;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class SearchFragment extends Fragment {

  private ListView nearbyList;
  private RobotoEditText place;

  private SuggestionAdapter suggestionAdapter;

  private Hire1App app;

  /**
   * These fixed values are sent unchanged with every request; COMPONENTS limits the results to
   * country:lk.
   */
  private final String GEO_TYPES = "establishment|geocode";
  private final String RADIUS = "500";
  private final String LANGUAGE = "en";
  private final String COMPONENTS = "country:lk";
  private String TAG = "lk.hire1.passenger";

  public static SearchFragment newInstance() {
    return new SearchFragment();
  }

  public SearchFragment() {
    // Required empty public constructor
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The app is kept here because onViewCreated and every request read the current location from
    // it.
    app = (Hire1App) getActivity().getApplication();
    if (getArguments() != null) {
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_search, container, false);
    nearbyList = (ListView) rootView.findViewById(R.id.nearbyList);
    place = (RobotoEditText) rootView.findViewById(R.id.place);
    rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        getFragmentManager().popBackStack();
      }
    });
    return rootView;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    // The text watcher is attached only when a location exists at view creation; otherwise an
    // alert is shown and typing never triggers a request.
    if(app.getCurrentLocation()!=null) {
      place.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
          // Requests start at two characters, so "k" sends nothing and "ka" sends one. Each
          // further change sends its own request, with no delay between them.
          if (charSequence.length() > 1) {
            getSuggestions(charSequence);
          }
        }

        @Override public void afterTextChanged(Editable editable) {

        }
      });
    }else{
      Crouton.makeText(getActivity(),getString(R.string.no_location),Style.ALERT).show();
    }

    nearbyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.
            INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // suggestionAdapter is assigned only by a successful response, and the list has no adapter
        // before that, so any clicked row comes from that adapter.
        Suggestion suggestion = suggestionAdapter.getItem(position);
        Hire1EventBus.post(new TaxiEvents.SuggestionSelectEvent(suggestion));
      }
    });
  }

  private void getSuggestions(final CharSequence s) {
    // The text asked about, kept apart from the field that goes on changing.
    final String query = s.toString();
    // A new RestAdapter is built for each request, with the endpoint and key taken from string
    // resources.
    RestAdapter restAdapter = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.NONE)
        .setLog(new AndroidLog(TAG + " Request"))
        .setEndpoint(getString(R.string.places_url))
        .build();

    GoogleEndPoints endPoints = restAdapter.create(GoogleEndPoints.class);
    // The location is sent as "latitude,longitude", so a latitude of 6.9271 and a longitude of
    // 79.8612 give "6.9271,79.8612".
    endPoints.getSuggestions(s.toString(), GEO_TYPES,
        String.format("%s,%s", app.getCurrentLocation().getLatitude(),
            app.getCurrentLocation().getLongitude()), RADIUS, LANGUAGE,
        getString(R.string.places_key), COMPONENTS, new Callback<SuggestionResponse>() {
          @Override public void success(SuggestionResponse suggestionResponse, Response response) {
            // Any status other than "OK" leaves the previous list shown, and so does an answer
            // to text that has been typed over since.
            if (suggestionResponse.getStatus().equals("OK") && query.equals(place.getText().toString())) {
              ArrayList<Suggestion> suggestions = suggestionResponse.getPredictions();
              // Each accepted answer gets a fresh adapter, so the list shows only the latest
              // predictions.
              suggestionAdapter = new SuggestionAdapter(getActivity(), suggestions);
              nearbyList.setAdapter(suggestionAdapter);
            }
          }

          @Override public void failure(RetrofitError error) {
            // The error body is read as raw bytes, parsed as an ErrorResponse, and the first
            // error's message is shown. If there is no response, the body is not a byte array, the
            // JSON does not parse or the error list is empty, the exception is caught and only the
            // log line above remains.
            Log.e(TAG, "SuggestionResponse Hire1Error : " + error.getMessage());
            try {
              String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
              Log.e(TAG, "SuggestionResponse Hire1Error JSON : " + json);
              ErrorResponse response = new Gson().fromJson(json, ErrorResponse.class);
              Hire1Error hire1Error = response.getHire1Errors().get(0);
              Crouton.makeText(getActivity(), hire1Error.getMessage(), Style.ALERT).show();
            } catch (Exception ex) {
              ex.getStackTrace();
            }
          }
        });
  }
}
