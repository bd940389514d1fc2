/*
 * Shows Places-style autocomplete suggestions as list rows. Each row shows the first term of a
 * suggestion as its name and the remaining terms, joined by spaces, as its address. Inflated rows
 * are reused: the text views are looked up once and kept in a holder stored in the row's tag.
 */
package lk.hire1.passenger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import lk.hire1.passenger.R;
import lk.hire1.passenger.data.Suggestion;
import lk.hire1.passenger.views.RobotoTextView;

public class SuggestionAdapter extends ArrayAdapter<Suggestion> {

    private Context context;
    private ArrayList<Suggestion> suggestions;


    /**
     * Resource id 0 is passed because getView inflates its own layout. The same list reference is
     * kept, so getCount and getView read whatever the list holds at call time.
     */
    public SuggestionAdapter(Context context, ArrayList<Suggestion> objects) {
        super(context, 0, objects);
        this.context = context;
        this.suggestions = objects;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        LocationHolder holder = new LocationHolder();

        // Only rows inflated here get a tag, so a recycled convertView always carries a
        // LocationHolder and skips inflation and view lookups.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_location_list, parent, false);

            holder.name = (RobotoTextView) v.findViewById(R.id.name);
            holder.address = (RobotoTextView) v.findViewById(R.id.address);

            v.setTag(holder);
        } else {
            holder = (LocationHolder) v.getTag();
        }

        Suggestion suggestion = suggestions.get(position);
        // get(0) throws if a suggestion has no terms.
        holder.name.setText(suggestion.getTerms().get(0).getValue());

        // The first term is the place name; the remaining terms make up the address
        StringBuilder address = new StringBuilder();
        // For example, terms "A", "B", "C" give name "A" and address "B C " before trim, then "B
        // C". A single term gives an empty address.
        for (int i = 1; i < suggestion.getTerms().size(); i++) {
            address.append(suggestion.getTerms().get(i).getValue()).append(" ");
        }

        holder.address.setText(address.toString().trim());
        return v;
    }

    private static class LocationHolder {
        public RobotoTextView name;
        public RobotoTextView address;
    }
}
