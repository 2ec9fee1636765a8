/*
 * Polls a remote JSON array of videos from a scheduled job and posts a notification for each video
 * whose ID is missing from the list cached in shared preferences. onStartJob restores videos and
 * arrayData from the prefs.json.data key, and getDataFromRemote fetches the list asynchronously.
 * The success callback either stores the list as the first cache or passes it to checkNewData.
 * checkNewData diffs video IDs, keeps the new models in newVideos and calls showNotification,
 * whose tap opens PlayerActivity with that video's id, title and description. State set in
 * onStartJob is read later by the callback, so the two run in that order.
 */
package com.galnetra.khlohaalikom.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galnetra.khlohaalikom.PlayerActivity;
import com.galnetra.khlohaalikom.models.VideoModel;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class NotificationJob extends JobService {

    /**
     * Default source of the video list. A URL stored under prefs.url.data replaces it in
     * onStartJob.
     */
    private String dataUrl = "https://rawgit.com/example-user/express-test/master/bin/vsmu.json";
    private AsyncTask mBackgroundTask;
    /**
     * Chooses in the success callback between seeding the cache and diffing against it.
     */
    private boolean isDataAvailInLocal = false;
    /**
     * Cached array whose toString form checkNewData compares with the response. It must be set
     * whenever isDataAvailInLocal is true.
     */
    private JSONArray arrayData;
    private SharedPreferences mSharedPrefs;
    private SharedPreferences.Editor mEditor;
    private Context mContext;
    /**
     * videos holds the cached list whose IDs count as known. newVideos ends up with only the
     * unseen ones.
     */
    private List<VideoModel> videos = new ArrayList<>();
    private List<VideoModel> newVideos = new ArrayList<>();

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.i("job", "start job");

        mContext = this;
        // The same preference file as AppNotificationJob, but with video-specific keys, so the
        // caches do not overwrite each other.
        mSharedPrefs = getSharedPreferences("myappvideoplaylist", Context.MODE_PRIVATE);
        dataUrl = mSharedPrefs.getString("prefs.url.data", dataUrl);
        mEditor = mSharedPrefs.edit();

        // A missing key reads as "NULL". Any stored string marks the data as cached.
        isDataAvailInLocal = !mSharedPrefs.getString("prefs.json.data", "NULL").equals("NULL");

        if (isDataAvailInLocal) {
            populateVideos(mSharedPrefs.getString("prefs.json.data", ""));

            // checkNewData needs arrayData, so a cached string that does not parse counts as no
            // cache, and the next response seeds it as on a first run.
            try {
                arrayData = new JSONArray(mSharedPrefs.getString("prefs.json.data", ""));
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
     * Fetches dataUrl asynchronously. Both the success and failure handlers end the job with
     * needsReschedule false, so a failed fetch waits for the next scheduled run.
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
                // On a first run nothing is notified: the response becomes both the known list and
                // the stored cache.
                if (!isDataAvailInLocal) {
                    populateVideos(responeStr);
                    mEditor.putString("prefs.json.data", responeStr);
                    mEditor.commit();
                } else {

                    // The cache is replaced only when new IDs are found. A list with no new IDs
                    // leaves the old cache in place.
                    if (checkNewData(responeStr)) {

                        Log.i("test", "found new data");
                        Log.i("job", newVideos.size() + " Video baru berhasil dimuat");

                        mEditor.putString("prefs.json.data", responeStr);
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
     * Populate Video data from a JSON Video array string
     */
    private void populateVideos(String arrayStr) {

        videos.clear();

        try {
            JSONArray jarray = new JSONArray(arrayStr);

            for (int i = 0; i < jarray.length(); i++) {
                Gson gson = new Gson();
                VideoModel videoModel = gson.fromJson(jarray.get(i).toString(), VideoModel.class);
                videos.add(videoModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check new data if any and show a notification for each new video
     *
     * @return true if new videos were found
     */
    private boolean checkNewData(String newData) {
        try {
            JSONArray newArrayData = new JSONArray(newData);

            // An unchanged list ends the check. A changed one of the same length may hold new IDs.
            if (newArrayData.toString().equals(arrayData.toString())) {
                Log.i("json data", "no new video found");
            } else {

                // newVideos first gets every response element, then is reassigned below to the
                // unseen ones only.
                newVideos.clear();

                for (int i = 0; i < newArrayData.length(); i++) {
                    Gson gson = new Gson();
                    VideoModel tmpModel = gson.fromJson(newArrayData.get(i).toString(), VideoModel.class);
                    newVideos.add(tmpModel);
                }


                List<String> currVideosID = new ArrayList<>();
                List<String> newVideosID = new ArrayList<>();
                List<String> toAddVideosID = new ArrayList<>();

                for (int i = 0; i < videos.size(); i++) {
                    currVideosID.add(videos.get(i).getVideoId());
                }

                for (int i = 0; i < newVideos.size(); i++) {
                    newVideosID.add(newVideos.get(i).getVideoId());
                }

                // Example: cached IDs [x, y] and response IDs [y, z] give toAddVideosID [z], so
                // one notification is shown. IDs that disappear from the response are not tracked.
                for (int i = 0; i < newVideosID.size(); i++) {
                    if (!currVideosID.contains(newVideosID.get(i))) {
                        toAddVideosID.add(newVideosID.get(i));
                    }
                }

                List<VideoModel> tmpVideos = new ArrayList<>();

                // Turns the new IDs back into their models, keeping response order.
                for (VideoModel model : newVideos) {
                    if (toAddVideosID.contains(model.getVideoId())) {
                        tmpVideos.add(model);
                    }
                }

                newVideos = tmpVideos;

                for (final VideoModel model : newVideos) {

                    // Defaults to on when the key was never written. With the switch off, the diff
                    // still counts, so the cache is still replaced.
                    if (mSharedPrefs.getBoolean("prefs.notif.video", true)) {
                        showNotification(model);
                    }

                }

                int newVideoSize = newVideos.size();

                Log.i("New VidSize", "Found " + newVideoSize + " new Video");

                if (newVideoSize > 0) {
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
     * Returning true asks for a reschedule if the job is stopped before jobFinished runs.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i("TAG", "onStopJob");
        return true;
    }


    /**
     * Builds a notification that opens PlayerActivity for this video, passing its id, title and
     * description as extras.
     */
    private void showNotification(VideoModel model) {

        Intent playerIntent = new Intent(getApplicationContext(), PlayerActivity.class);
        playerIntent.putExtra("intent.video.id", model.getVideoId());
        playerIntent.putExtra("intent.video.title", model.getTitle());
        playerIntent.putExtra("intent.video.desc", model.getDescription());

        // Extras do not make PendingIntents distinct, so the video's id is the request code:
        // with one shared code FLAG_UPDATE_CURRENT would give every notification the latest
        // video's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                model.getId(), playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext());

        // The second setDefaults call overrides DEFAULT_ALL, leaving sound and lights.
        b.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setTicker("Cek Video kucing lucu terbaru!")
                .setContentTitle("Cek Video kucing lucu terbaru!")
                .setContentText(model.getTitle())
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentIntent)
                .setContentInfo(model.getDescription());

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification ID is drawn from 90 up to 9998, independent of the PendingIntent
        // request code, so new videos usually show as separate notifications.
        notificationManager.notify(RandomUtils.nextInt(90, 9999), b.build());

    }
}
