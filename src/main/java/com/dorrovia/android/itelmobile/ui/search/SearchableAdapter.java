/*
 * Backs a list of strings that the user can narrow by typed text. The constructor keeps the given
 * list as the full source and a copy as the visible list, and getView, getCount and getItem all
 * read the visible list. ItemFilter builds a new visible list from the full source by
 * case-insensitive prefix match, and publishResults swaps it in and refreshes the view.
 */
package com.dorrovia.android.itelmobile.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.util.log.ItelLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchableAdapter extends ArrayAdapter<String> implements Filterable {
    protected static final ItelLogger log = ItelLogger.getLogger();

    private final Context context;
    /**
     * Source for every filter pass; it is the caller's list itself, so later changes to it show up
     * in the next filter run.
     */
    private final List<String> originalList;
    /**
     * What the list shows; it starts as a full copy and is replaced as a whole on each filter
     * publish.
     */
    private List<String> filteredList;

    private TextView titleTextView;



    public SearchableAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        this.context = context;
        this.originalList = objects;
        this.filteredList = new ArrayList<String>(objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        // Reuses convertView when given and always binds text from filteredList, so position is
        // relative to the current filter.
        titleTextView = (TextView) v.findViewById(android.R.id.text1);
        titleTextView.setText(filteredList.get(position));
        return v;
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public String getItem(int position) {
        return filteredList.get(position);
    }

    /**
     * The id is the position in the filtered list, so the same string can get a different id after
     * filtering.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        // Each call creates a new filter instance.
        return new ItemFilter();
    }

    private final class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // Both sides are lowercased with the default locale. For example, constraint "ap" over
            // ["Apple", "banana", "Apricot"] keeps ["Apple", "Apricot"].
            String filterString = constraint.toString().toLowerCase(Locale.getDefault());

            // An empty constraint publishes this full copy, which restores every item.
            final ArrayList<String> nlist = new ArrayList<String>(originalList);

            int count;
            if (filterString == null || filterString.length() == 0) {
                results.values = nlist;
                results.count = nlist.size();
            } else {
                count = nlist.size();

                ArrayList<String> outNlist = new ArrayList<String>(count);

                for (int i = 0; i < count; i++) {

                    String val = nlist.get(i);

                    String filterableVal = nlist.get(i).toLowerCase(Locale.getDefault());
                    if (filterableVal.startsWith(filterString)) {

                        outNlist.add(val);
                    }
                }

                results.values = outNlist;
                results.count = outNlist.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Android calls this on the UI thread after performFiltering; it replaces the visible
            // list and redraws with the new count.
            filteredList = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }

    }
}
