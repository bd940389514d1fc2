/*
 * Shows the company's pages as a list of titles and opens the tapped one in
 * CompanyDetailsActivity. Titles and URLs come from two string-array resources that are read as
 * parallel arrays: the row position picks the entry from both. The URL and the title are passed to
 * the started activity as intent extras.
 */
package lk.hire1.passenger.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import lk.hire1.passenger.CompanyDetailsActivity;
import lk.hire1.passenger.R;

/**
 * Lists the company's pages; a tap opens that page in CompanyDetailsActivity.
 */
public class SettingsFragment extends BaseFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Both arrays are final so the click listener below can read them, and both must list
        // their pages in the same order.
        final String[] titles = getResources().getStringArray(R.array.company_page_titles);
        // There must be a URL at each index that has a title. A row whose index has no URL throws
        // ArrayIndexOutOfBoundsException when it is tapped.
        final String[] urls = getResources().getStringArray(R.array.company_page_urls);

        ListView pages = (ListView) rootView.findViewById(R.id.listView);
        // simple_list_item_1 gives each row one text view, which shows the title at that row's
        // index.
        pages.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        pages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), CompanyDetailsActivity.class);
                // position is the tapped row's index in titles, so it also picks that page's URL.
                // For example, the first row gives position 0, urls[0] and titles[0]. HomeTest
                // checks that the opened page's WebView loads that URL.
                intent.putExtra("url", urls[position]);
                // The extra keys are plain strings, so they must match the keys the receiving
                // activity reads, spelling included.
                intent.putExtra("tittle", titles[position]);
                startActivity(intent);
            }
        });
        return rootView;
    }
}
