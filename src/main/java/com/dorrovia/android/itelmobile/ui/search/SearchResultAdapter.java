/*
 * Binds a list of claims to result rows, each showing the claim number and, below it, the
 * comma-separated names of the claim's sample types as found in the sample type dictionary. The
 * adapter holds the caller's list by reference, and setClaims swaps that reference without
 * redrawing, so a notifyDataSetChanged call must follow. Rows are recycled through a ViewHolder
 * stored in each view's tag, and each sample type goes from key to index to name through the
 * dictionary's parallel key and value lists.
 */
package com.dorrovia.android.itelmobile.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.dict.DictionaryData;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.SampleTest;

import java.util.List;

public class SearchResultAdapter extends BaseAdapter {

    private List<Claim> claims;
    private final Context context;
    private final DictionaryData testTypeData;

    public SearchResultAdapter(Context context, List<Claim> claims) {
        this.context = context;
        this.claims = claims;

        ItelApplication itelApp = (ItelApplication) context.getApplicationContext();
        // The dictionary is fetched once here and reused for every row this adapter renders.
        testTypeData = ItelApplication.getDictionaryDataProvider().getDictionaryData("Mobile_SampleType");
    }

    @Override
    public int getCount() {
        return claims.size();
    }

    /**
     * Only the reference changes; SearchActivity follows this with notifyDataSetChanged so the
     * list redraws.
     */
    public void setClaims(List<Claim> claims) {
        this.claims = claims;
    }

    @Override
    public Object getItem(int position) {
        return claims.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it does not stay with a claim when the list is
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = convertView;

        final ViewHolder viewHolder;
        // A null convertView means no row can be recycled, so a new one is inflated and its holder
        // is stored as the tag that later calls read back.
        if (rootView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = layoutInflater.inflate(R.layout.search_result_list_item, parent, false);
            viewHolder = new ViewHolder(rootView);
            rootView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rootView.getTag();
        }

        viewHolder.claimHeaderTextView.setText(claims.get(position).makeClaimNumberString());

        String samplesListText = getSamplesTestText(position);
        // Visibility is set in both branches because a recycled row may carry the GONE state from
        // an earlier claim that had no resolvable samples.
        if (samplesListText.isEmpty()) {
            viewHolder.claimSamplesTextView.setVisibility(View.GONE);

        } else {
            viewHolder.claimSamplesTextView.setVisibility(View.VISIBLE);
            viewHolder.claimSamplesTextView.setText(samplesListText);
        }

        return rootView;
    }

    private String getSamplesTestText(int position) {
        String samplesListText = "";
        List<SampleTest> sampleTests = claims.get(position).getSampleTests();
        if(sampleTests != null) {
            for (SampleTest sampleTest : sampleTests) {

                String key = sampleTest.getSampleType();
                int dictionaryKeyPosition = getKeyPosition(key, testTypeData);
                String curValue = getValueByKeyPosition(dictionaryKeyPosition, testTypeData);

                // A key missing from the dictionary gives null, which is skipped.
                if (curValue != null) {
                    // Each name gets a trailing separator; for two resolved names X and Y the text
                    // becomes "X, Y, " before trimming.
                    samplesListText += curValue + ", ";
                }
            }
        }
        // This check is needed because trimming two characters from an empty string would give
        // substring(0, -2), which throws.
        if (samplesListText.isEmpty()) {
            return "";
        }

        // Drops the final ", ", turning "X, Y, " into "X, Y".
        return samplesListText.substring(0, samplesListText.length() - 2);
    }

    /**
     * Gets position of the key in the sample type dictionary.
     * 
     * @param key String
     * @param data DictionaryData
     * @return int - position
     */
    private int getKeyPosition(String key, DictionaryData data) {
        return data.getDictionaryKeys().indexOf(key); // get the position
    }

    /**
     * Returns value of the sample type dictionary according to position.
     * 
     * @param keyPosition int
     * @param data DictionaryData
     * @return String - value from the dictionary, or null for a negative position
     */
    private String getValueByKeyPosition(int keyPosition, DictionaryData data) {
        // Indexing the values list with a key position assumes both lists are in the same order;
        // indexOf gives -1 for an absent key, which maps to null here.
        if (keyPosition > -1) {
            // getting index from the product keys
            return data.getDictionaryValues().get(keyPosition);
        }

        return null;
    }

    private static final class ViewHolder {

        public final TextView claimHeaderTextView;
        public final TextView claimSamplesTextView;

        public ViewHolder(View v) {
            claimHeaderTextView = (TextView) v.findViewById(R.id.search_result_header_text_view);
            claimSamplesTextView = (TextView) v.findViewById(R.id.search_result_sample_text_view);
        }
    }

}
