/*
 * Runs as a scheduled job that downloads a JSON array of apps, compares it with the copy cached in
 * shared preferences, and posts a notification for each app whose package ID was not in the cached
 * list. onStartJob loads the cache into apps and arrayData, then getDataFromRemote starts an
 * asynchronous GET. Its success callback either seeds the cache on a first run or hands the
 * response to checkNewData, which narrows newApps to the unseen IDs and calls showNotification for
 * each. The fields are filled by onStartJob and read later from the HTTP callback, so onStartJob
 * must run first.
 */
package com.galnetra.khlohaalikom.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galnetra.khlohaalikom.models.AppsModel;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class AppNotificationJob extends JobService {

    /**
     * Default source of the app list. A URL stored under prefs.url.app replaces it in onStartJob.
     */
    private String dataUrl = "https://rawgit.com/example-user/express-test/master/bin/app.json";
    private AsyncTask mBackgroundTask;
    /**
     * Set in onStartJob and read in the success callback to choose between seeding the cache and
     * comparing against it.
     */
    private boolean isDataAvailInLocal = false;
    /**
     * Parsed cached array. checkNewData compares the response text with its toString form, so it
     * must be set whenever isDataAvailInLocal is true.
     */
    private JSONArray arrayData;
    private SharedPreferences mSharedPrefs;
    private SharedPreferences.Editor mEditor;
    private Context mContext;
    /**
     * apps holds the cached list whose package IDs count as already known. newApps ends up holding
     * only the apps whose IDs were absent from it.
     */
    private List<AppsModel> apps = new ArrayList<>();
    private List<AppsModel> newApps = new ArrayList<>();

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.i("job", "start job");

        mContext = this;
        // The same preference file as NotificationJob, but with app-specific keys, so the two jobs
        // keep separate URLs, caches and switches.
        mSharedPrefs = getSharedPreferences("myappvideoplaylist", Context.MODE_PRIVATE);
        dataUrl = mSharedPrefs.getString("prefs.url.app", dataUrl);
        mEditor = mSharedPrefs.edit();

        // "NULL" is the marker for a missing key, so any stored string counts as cached data.
        isDataAvailInLocal = !mSharedPrefs.getString("prefs.json.app", "NULL").equals("NULL");

        if (isDataAvailInLocal) {
            populateApps(mSharedPrefs.getString("prefs.json.app", ""));

            // checkNewData needs arrayData, so a cached string that does not parse counts as no
            // cache, and the next response seeds it as on a first run.
            try {
                arrayData = new JSONArray(mSharedPrefs.getString("prefs.json.app", ""));
            } catch (JSONException e) {
                e.printStackTrace();
                isDataAvailInLocal = false;
            }
        }

        getDataFromRemote(jobParameters);

        // Work continues in the HTTP callback, which finishes the job.
        return true;
    }


    /**
     * Fetches dataUrl without blocking. Both the success and failure handlers call jobFinished
     * with needsReschedule false, so a failed fetch is not rescheduled and waits for the next
     * scheduled run.
     */
    private void getDataFromRemote(final JobParameters jobParameters) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(dataUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Decodes the body with the platform default charset.
                String responeStr = new String(response);
                Log.i("Get json", "success : " + responeStr);
                jobFinished(jobParameters, false);
                // On a first run no notifications are posted: the whole response becomes both the
                // known list and the cache.
                if (!isDataAvailInLocal) {
                    populateApps(responeStr);
                    mEditor.putString("prefs.json.app", responeStr);
                    mEditor.commit();
                } else {

                    // The cache is rewritten only when new IDs show up, so it keeps the older list
                    // after a removal.
                    if (checkNewData(responeStr)) {

                        Log.i("test", "found new data");
                        Log.i("job", newApps.size() + " Video baru berhasil dimuat");

                        mEditor.putString("prefs.json.app", responeStr);
                        mEditor.commit();

                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when the request fails
                e.printStackTrace();
                jobFinished(jobParameters, false);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Populate the app list from a JSON app array string
     */
    private void populateApps(String arrayStr) {

        apps.clear();

        try {
            JSONArray jarray = new JSONArray(arrayStr);

            for (int i = 0; i < jarray.length(); i++) {
                Gson gson = new Gson();
                AppsModel app = gson.fromJson(jarray.get(i).toString(), AppsModel.class);
                apps.add(app);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check new data if any and show a notification for each new app
     *
     * @return true if new apps were found
     */
    private boolean checkNewData(String newData) {
        try {
            JSONArray newArrayData = new JSONArray(newData);

            // Only an unchanged list ends the check; one with the same count but different apps
            // may hold new IDs.
            if (newArrayData.toString().equals(arrayData.toString())) {
                Log.i("json data", "no new video found");
            } else {

                // newApps first takes every element of the response, then is narrowed to the new
                // ones below.
                newApps.clear();

                for (int i = 0; i < newArrayData.length(); i++) {
                    Gson gson = new Gson();
                    AppsModel app = gson.fromJson(newArrayData.get(i).toString(), AppsModel.class);
                    newApps.add(app);
                }


                List<String> currAppsID = new ArrayList<>();
                List<String> newAppsID = new ArrayList<>();
                List<String> toAddAppsID = new ArrayList<>();

                for (int i = 0; i < apps.size(); i++) {
                    currAppsID.add(apps.get(i).getPackageID());
                }

                for (int i = 0; i < newApps.size(); i++) {
                    newAppsID.add(newApps.get(i).getPackageID());
                }

                // Example: cached IDs [a, b] and response IDs [b, c, d] give toAddAppsID [c, d].
                // IDs that were removed are ignored, because only the response side is scanned.
                for (int i = 0; i < newAppsID.size(); i++) {
                    if (!currAppsID.contains(newAppsID.get(i))) {
                        toAddAppsID.add(newAppsID.get(i));
                    }
                }

                List<AppsModel> tmpApps = new ArrayList<>();

                // Maps the new IDs back to their models in response order. A duplicated new ID
                // yields one entry per occurrence.
                for (AppsModel app : newApps) {
                    if (toAddAppsID.contains(app.getPackageID())) {
                        tmpApps.add(app);
                    }
                }

                newApps = tmpApps;

                for (final AppsModel app : newApps) {

                    // The switch is read for each app and defaults to on when never set. Turning
                    // it off suppresses notifications, but the method still returns true and the
                    // cache is still updated.
                    if (mSharedPrefs.getBoolean("prefs.notif.app", true)) {
                        showNotification(app);
                    }

                }

                int newAppSize = newApps.size();

                Log.i("New VidSize", "Found " + newAppSize + " new Video");

                if (newAppSize > 0) {
                    return true;
                } else {
                    return false;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returning true asks the dispatcher to reschedule the job when it is stopped before
     * jobFinished.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i("TAG", "onStopJob");
        return true;
    }


    /**
     * Points the tap at the store listing for the app's package, preferring a market: URI and
     * falling back to the web page when nothing on the device handles it.
     */
    private void showNotification(AppsModel app) {


        Intent browserIntent = null;

        try {
            browserIntent =
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + app.getPackageID()));
            // Building the intent throws nothing, so a device with no store app is caught here.
            if (browserIntent.resolveActivity(getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
        } catch (ActivityNotFoundException e) {
            browserIntent =
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageID()));
        }


        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                0, browserIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext());

        // The later setDefaults call replaces DEFAULT_ALL, so the notification uses sound and
        // lights only.
        b.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(android.R.drawable.ic_input_get)
                .setTicker("Cek aplikasi baru kita")
                .setContentTitle("Cek aplikasi baru kita")
                .setContentText(app.getTitle())
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentIntent)
                .setContentInfo(app.getDescription());

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification gets an ID drawn from 90 up to 9998, so several new apps usually
        // appear as separate notifications rather than replacing one another.
        notificationManager.notify(RandomUtils.nextInt(90, 9999), b.build());

    }
}
