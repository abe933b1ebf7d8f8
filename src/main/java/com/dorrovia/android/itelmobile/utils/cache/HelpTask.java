/*
 * Downloads and unpacks a list of help zip URLs one per background task: each task takes the first
 * URL from its JSON array, downloads it into the help path, extracts it, then starts a new
 * HelpTask holding the remaining URLs. The chain handles the URLs in order, one at a time, until
 * the array is used up.
 */
package com.dorrovia.android.itelmobile.utils.cache;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dorrovia.android.itelmobile.utils.AsyncUtils;
import com.dorrovia.android.itelmobile.utils.FileUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class HelpTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "HelpTask";
    private JSONArray zipPathArray;
    private String helpPath;

    public HelpTask(final JSONArray pathArray, final String endPath) {
        this.zipPathArray = pathArray;
        this.helpPath = endPath;
    }

    @Override
    protected Void doInBackground(Void ... params) {
    	if(zipPathArray == null || zipPathArray.length() == 0) {
    		Log.d(TAG, "help update was empty");
    	} else {
            try {
                String zipURL = zipPathArray.get(0).toString();
                // An empty first URL ends the chain here, with no download and no follow-up task
                // for the remaining entries.
                if (!TextUtils.isEmpty(zipURL)) {

                    JSONArray newArray = new JSONArray();
                    // Copies entries from index 1 onward; for example [a, b, c] leaves [b, c] for
                    // the next task.
                    for (int i = 1; i< zipPathArray.length(); i++) {
                        newArray.put(zipPathArray.get(i));
                    }
                    zipPathArray = newArray;

                    String zipPath = FileUtils.downloadZipFile(zipURL, helpPath);
                    // A null download path skips extraction but does not stop the chain.
                    if (zipPath != null ) {
                        try {
                            // An extraction failure is logged and the chain continues with the
                            // next URL.
                            FileUtils.extractZipFile(zipPath, helpPath);
                        } catch (final IOException ex) {
                            Log.e(TAG, "Failed to extract help zip " + zipPath, ex);
                        }
                    }

                    if (zipPathArray.length() > 0) {
                        final HelpTask downloadHelpTask = new HelpTask(zipPathArray, helpPath);

                        AsyncUtils.execute(downloadHelpTask, (Void [])null);
                    }
                }
            } catch (JSONException e) {
                // A JSONException while reading the array stops the chain before any further task
                // is started.
                e.printStackTrace();
            }
    	}

        return null;
    }
}
