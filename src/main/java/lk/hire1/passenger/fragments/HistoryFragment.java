/*
 * Loads the passenger's booking history from the server page by page and appends each page to a
 * list shown through a swipe adapter. The first page is requested once onCreateView has returned.
 * Later pages are requested as the user scrolls near the end of the list. req_page moves forward
 * after each successful answer, and the loading flag stops repeated requests while one is pending.
 * An empty answer on an empty list shows a no-history message instead. Pull-to-refresh only stops
 * the spinner; it does not reload.
 */
package lk.hire1.passenger.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import lk.hire1.passenger.Hire1App;
import lk.hire1.passenger.R;
import lk.hire1.passenger.adapters.SwipeHistoryAdapter;
import lk.hire1.passenger.api.PassengerEndPointsV19;
import lk.hire1.passenger.data.BookingHistoryModel;
import lk.hire1.passenger.data.BookingHistoryResponse;
import lk.hire1.passenger.data.ErrorResponse;
import lk.hire1.passenger.data.Hire1Error;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class HistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Log tag used by the request callbacks.
     */
    public static final String TAG = "History";

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;

    private View rootView;
    private TextView txtview_no_history;

    private SwipeHistoryAdapter swipeHistoryAdapter;
    private Hire1App app;
    /**
     * This list is the adapter's backing list, so rows appended to it appear once
     * notifyDataSetChanged is called.
     */
    List<BookingHistoryModel> bookingHistoryModelList;

    /**
     * Next page to request, starting at 1. It grows by one on every successful answer, empty ones
     * included: after pages 1 and 2 succeed it is 3.
     */
    private int req_page = 1;
    /**
     * Page size sent with each request.
     */
    private int req_perPage = 20;
    /** True while a page is asked for, so scrolling asks for no other until it is answered. */
    private boolean loading;


    public static HistoryFragment newInstance() {
        HistoryFragment fragment = new HistoryFragment();
        return fragment;
    }

    public HistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Hire1App) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        listView = (ListView) rootView.findViewById(R.id.listView);

        bookingHistoryModelList = new ArrayList<>();
        // A new, empty list is filled again from the first page.
        req_page = 1;
        swipeHistoryAdapter = new SwipeHistoryAdapter(getActivity(), bookingHistoryModelList);
        listView.setAdapter(swipeHistoryAdapter);
        swipeRefreshLayout.setOnRefreshListener(this);
        txtview_no_history =(TextView)rootView.findViewById(R.id.txtview_no_history);

        // Posting defers the first request until after onCreateView returns and the view is
        // attached.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                getBookingHistory(app.getPassenger().getId(), req_page, req_perPage);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Stops scroll callbacks that fire while the list is still empty from requesting
                // pages before the first answer arrives.
                if (listView.getCount() == 0)
                    return;

                // Loading starts once the last visible row is within the final three rows. With 20
                // rows, that means position 17 or later. onScroll fires on every scroll step; a
                // call in that range issues a request unless one is still waiting for its answer.
                if (listView.getLastVisiblePosition() >= listView.getCount() - 1 - 2 && !loading) {
                    onReLoad();
                }
            }
        });
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The plain title is hidden and replaced with the custom view each time the fragment
        // resumes.
        getActionBar().setTitle("");
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setCustomView(getCustomActionBar());
    }
    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onRefresh() {
        // Only clears the spinner; no request is made and the list is left as it is.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Requests the page req_page currently points at, so repeated calls walk forward through the
     * history.
     */
    public void onReLoad(){

        getBookingHistory(app.getPassenger().getId(), req_page, req_perPage);
    }


    private void getBookingHistory(String passenger_id, final int page, int per_page) {
        // When offline, a message is shown and no request is made, so req_page and loading are
        // left unchanged.
        if (!app.isOnline()) {
            Crouton.makeText(getActivity(), "No internet connection.", Style.ALERT).show();
        } else {

            // Set before the request and cleared in both callbacks, so the scroll listener can
            // trigger again after any answer.
            loading = true;
            final String endPoint = String.format("/customer/booking/history/%s", passenger_id);
            // The client is built for this endpoint with an empty first argument and the GET
            // method.
            final PassengerEndPointsV19 passengerEndPoints = app.getRetrofitClient("", "GET", endPoint).create(PassengerEndPointsV19.class);

            // Page and page size are sent as strings, for example "1" and "20" for the first
            // request.
            passengerEndPoints.getBookingHistoryPoint(passenger_id, String.valueOf(page), String.valueOf(per_page), new Callback<BookingHistoryResponse>() {
                @Override
                public void success(BookingHistoryResponse bookingHistoryResponse, Response response) {
                    Log.e(TAG, "HistoryResponse success JSON : " + response);
                    loading = false;
                    // getData() is dereferenced directly, so the response must contain a data
                    // object.
                    List<BookingHistoryModel> bookingHistoryModelListtmp = bookingHistoryResponse.getData().getBookingList();
                    // Incremented before the rows are checked, so an empty page also moves the
                    // counter forward.
                    req_page++;
                    // An empty page after rows have already loaded changes nothing on screen; the
                    // message only appears when nothing has ever loaded.
                    if(bookingHistoryModelListtmp == null || bookingHistoryModelListtmp.isEmpty()) {
                    	if(bookingHistoryModelList.isEmpty()) {
		                    txtview_no_history.setVisibility(View.VISIBLE);
		                    txtview_no_history.setText(R.string.noBookingHistory);
		                    swipeRefreshLayout.setRefreshing(false);
                    	}
                    }else {
                        // Rows are appended rather than replaced, so each page adds to the earlier
                        // ones.
                        for (BookingHistoryModel m : bookingHistoryModelListtmp) {
                            bookingHistoryModelList.add(m);
                        }
                        swipeHistoryAdapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Log.e(TAG, "HistoryResponse Hire1Error : " + retrofitError.getMessage());
                    loading = false;
                    // Any exception while reading or parsing the error body is caught, including a
                    // failure with no response, and then no message is shown.
                    try {
                        String json = new String(((TypedByteArray) retrofitError.getResponse().getBody()).getBytes());
                        Log.e(TAG, "HistoryResponse Hire1Error JSON : " + json);
                        ErrorResponse errorResponse = new Gson().fromJson(json, ErrorResponse.class);
                        // Only the first error in the response is shown to the user.
                        Hire1Error error = errorResponse.getHire1Errors().get(0);
                        Crouton.makeText(getActivity(), error.getMessage(), Style.ALERT).show();
                    } catch (Exception ex) {
                        ex.getStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Builds the view used as the custom action bar title. It is inflated without a parent because
     * the action bar supplies the layout.
     */
    private View getCustomActionBar() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custome_action_bar_raw, null, false);
        TextView txtCustomActionBar = (TextView) view.findViewById(R.id.custom_actbar_txt);
        txtCustomActionBar.setText(R.string.title_booking_history);
        return view;
    }

}
