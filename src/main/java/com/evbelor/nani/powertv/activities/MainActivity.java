/*
 * Plays a live video stream full screen, fetching the stream link as JSON with Volley and mapping
 * it with Gson into ChannelModel. onResume registers a connectivity receiver and calls playVideo,
 * which starts the stream if a link is known and otherwise calls requestChannelPath; its response
 * goes through parseResponseData, which stores the model and calls playVideo again. Once started,
 * a one-second Timer polls until playback is seen and then hides the info layout. A buffering
 * start arms a 10-second check, and playback errors or completion show a message and fetch the
 * link again. channelModel, timer and nextRequestTime are shared across these callbacks.
 */
package com.evbelor.nani.powertv.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.evbelor.nani.powertv.NewsApp;
import com.evbelor.nani.powertv.R;
import com.evbelor.nani.powertv.layouts.CustomMediaController;
import com.evbelor.nani.powertv.models.ChannelModel;
import com.evbelor.nani.powertv.receivers.NetworkChangeReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements NetworkChangeReceiver.OnReceiveCallback {

    MediaPlayer mediaPlayer;
    NetworkChangeReceiver networkChangeReceiver;
    IntentFilter connectivityFilter;
    /**
     * handler runs the share layout's auto-hide, and bufferHandler holds the pending 10-second
     * buffering check.
     */
    Handler handler, bufferHandler;
    ProgressBar progressBar;
    /**
     * Polling timer made by initTimer and cancelled once playback is seen, on pause and on
     * destroy.
     */
    Timer timer;
    /**
     * Last parsed response; while it is null or lacks a link, playVideo fetches instead of
     * playing.
     */
    ChannelModel channelModel;
    MediaController mediaController;
    RequestQueue requestQueue;
    /**
     * Uptime in milliseconds before which no link request is queued; it starts at zero, so the
     * first request goes out at once.
     */
    long nextRequestTime;

    /**
     * Scales by the system display density and truncates, e.g. 10 dp at density 2.75 gives 27.5,
     * so 27 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Divides and truncates, so 27 px at density 2.75 gives 9.8, so 9 dp, and a round trip can
     * lose a unit.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        hideToolBr();

        progressBar = findViewById(R.id.progressBar);

        // The receiver is built here but only registered in onResume, paired with unregistering in
        // onPause.
        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        networkChangeReceiver.setOnReceiveCallback(this);

        // Listeners are attached before onResume's first playVideo call, so its first load already
        // reports errors and buffering.
        initializeVideoView();

        hideInfoView();
    }

   /**
    * XOR flips each flag, setting one that is clear and clearing one already set, so a second call
    * restores the earlier visibility; each flag is only applied on the API level that defines it.
    */
   public void hideToolBr() {
       int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
       int newUiOptions = uiOptions;
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
           newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
       }
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
           newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
       }
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
           newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
       }
       getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
   }

    @Override
    protected void onResume() {
        super.onResume();
        if (networkChangeReceiver != null && connectivityFilter != null) {
            registerReceiver(networkChangeReceiver, connectivityFilter);
        }
        // Either starts the stream from the known link or fetches the link first.
        playVideo();
    }

    @Override
    protected void onPause() {
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
        // Stops the poll so checkIfPlay doesn't run while paused; a cancelled Timer can't be
        // reused, so the next playVideo builds a new one in initTimer.
        if (timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        if (requestQueue != null) {
            // Stops the queue from dispatching further requests once the activity is gone.
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public void networkChangeReceive(Intent intent) {
        if (NewsApp.instance.isNetworkAvailable()) {
            playVideo();
        } else {
            showInfoView();
        }
    }

    boolean errorInPlay = false;

    /**
     * Does nothing while offline; the connectivity callback calls it again when the network
     * returns. The poll starts before start() so playback is checked from the first second.
     */
    public void playVideo() {
        if (NewsApp.instance.isNetworkAvailable()) {
            VideoView videoView = getVideoView();
            if (channelModel != null && channelModel.androidlink != null && !channelModel.androidlink.channellink.isEmpty()) {
                initTimer();
                videoView.setVideoURI(Uri.parse(channelModel.androidlink.channellink));
                progressBar.setVisibility(View.VISIBLE);
                videoView.start();
            } else {
                requestChannelPath();
            }
        }
    }

    /**
     * Cancels any earlier timer so only one polling loop runs. It polls every second with no
     * initial delay, until checkIfPlay sees playback or the activity pauses.
     */
    private void initTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, and the view checks must run on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkIfPlay();
                    }
                });
            }
        }, 0, 1000);
    }

    private void removeBufferHandler() {
        if (bufferHandler != null) {
            // A null token removes every pending callback and message, so any armed buffering
            // check is dropped.
            bufferHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Replaces any earlier pending check, so the 10-second (1000 * 10 ms) deadline counts from the
     * latest buffering start; new Handler() uses the calling thread's Looper.
     */
    private void initBufferTimer() {
        removeBufferHandler();
        bufferHandler = new Handler();
        bufferHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkBuffer();
            }
        }, 1000 * 10);
    }

    public void checkIfPlay() {
        VideoView videoView = getVideoView();
        // Until playback is seen the timer keeps firing each second; the first check that sees it
        // hides the message and ends polling.
        if (videoView.isPlaying()) {
            hideInfoView();
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    public void checkBuffer() {
        VideoView videoView = getVideoView();
        // Still stalled 10 seconds after buffering began; showInfoView with this message also
        // fetches the link again.
        if (!videoView.isPlaying()) {
            errorInPlay = true;
            showInfoView(R.string.unable_to_play);
        }
    }

    /**
     * Fetches the channel JSON from the channel.url system property, or the default URL when it is
     * unset.
     */
    void requestChannelPath() {
        if (NewsApp.instance.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    System.getProperty("channel.url", "https://channels.example/android/powertv.json"), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseResponseData(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // An empty body makes Gson return null, so channelModel becomes null and
                    // playVideo requests the link again. While the network is reported available,
                    // failures repeat the request, 5 seconds after the last answer.
                    parseResponseData("");
                }
            });

            //Creating a Request Queue
            if (requestQueue == null) {
                // The queue is made once and reused by every later request until onDestroy stops
                // it.
                requestQueue = Volley.newRequestQueue(this);
            }

            //Adding request to request queue
            strReq.setShouldCache(false);
            // postAtTime uses the uptime clock, the same base parseResponseData uses; e.g. an
            // answer at 100000 sets 105000, so a request made at 101000 waits 4 s, and a past time
            // runs on the next loop pass.
            new Handler().postAtTime(new Runnable() {
                @Override
                public void run() {
                    requestQueue.add(strReq);
                }
            }, nextRequestTime);
        }
    }

    public void parseResponseData(String response) {
        try {
            // A parse failure also re-requests. A parsed model with an empty link makes playVideo
            // request again, and no request goes out within 5 seconds of this answer.
            nextRequestTime = SystemClock.uptimeMillis() + 5 * 1000;
            // A body without androidlink gives a model whose link is null, so playVideo fetches
            // again.
            channelModel = new Gson().fromJson(response, ChannelModel.class);
            playVideo();
        } catch (Exception e) {
            e.printStackTrace();
            // Malformed JSON makes fromJson throw, which lands here and re-requests after the
            // 5-second gap set above.
            requestChannelPath();
        }
    }

    public void showInfoView() {
        // Hides the spinner first, since a lost network may interrupt a load that showed it.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        showInfoView(R.string.unable_to_connect);
    }

    /**
     * Stops playback, then shows the message in the info layout.
     */
    public void showInfoView(int resId) {
        VideoView videoView = getVideoView();
        videoView.stopPlayback();
        TextView messageTxt = findViewById(R.id.message_txt);
        messageTxt.setText(getResources().getString(resId));
        findViewById(R.id.info_layout).setVisibility(View.VISIBLE);
        // Only a playback failure re-fetches the link; the no-connection message waits for the
        // network callback instead.
        if (resId == R.string.unable_to_play) {
            requestChannelPath();
        }
    }

    public void hideInfoView() {
        View infoLayout = findViewById(R.id.info_layout);
        // Only hides a visible layout, so repeated calls from the poll leave it as it is.
        if (infoLayout.getVisibility() == View.VISIBLE) {
            infoLayout.setVisibility(View.GONE);
        }
    }

    public void initializeVideoView() {
        VideoView videoView = getVideoView();
        videoView.setMediaController(getVideoMediaController());
        // Returning true marks the error handled, so VideoView shows no error dialog of its own.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                errorInPlay = true;
                showInfoView(R.string.unable_to_play);
                return true;
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        // Pauses and shows the spinner while data loads, and arms the 10-second
                        // stall check.
                        getVideoView().pause();
                        progressBar.setVisibility(View.VISIBLE);
                        initBufferTimer();
                        break;
                    // Data arrived: the stall check is dropped and playback resumes.
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        progressBar.setVisibility(View.GONE);
                        removeBufferHandler();
                        getVideoView().start();
                        break;
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        // Restarts from the current link without fetching a new one.
                        playVideo();
                        break;
                    case MediaPlayer.MEDIA_INFO_AUDIO_NOT_PLAYING:
                    case MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING:
                        showInfoView(R.string.unable_to_play);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // For a live stream, reaching the end counts as a failure and triggers a re-fetch.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                showInfoView(R.string.unable_to_play);
            }
        });
        // Starts as soon as the stream is ready and clears the spinner shown by playVideo or
        // buffering.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mediaPlayer = mp;
                progressBar.setVisibility(View.GONE);
            }
        });
        videoView.setSystemUiVisibility(View.GONE);
        videoView.setEnabled(false);
        // Setting a listener makes the info layout clickable, so taps on it are consumed instead
        // of reaching views behind it.
        findViewById(R.id.info_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Built once and anchored to the video view; later calls return the same controller.
     */
    private MediaController getVideoMediaController() {
        if (mediaController == null) {
            mediaController = new CustomMediaController(this);
            mediaController.setAnchorView(getVideoView());
        }
        return mediaController;
    }

    /**
     * Looks the view up on each call rather than caching it.
     */
    private VideoView getVideoView() {
        return findViewById(R.id.youtube_player_view);
    }

    /**
     * Each call cancels the pending hide, so the share layout stays visible for 3 seconds after
     * the latest call.
     */
    public void showShareLayout() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        findViewById(R.id.share_layout).setVisibility(View.VISIBLE);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideShareLayout();
            }
        }, 3 * 1000);
    }

    public void hideShareLayout() {
        findViewById(R.id.share_layout).setVisibility(View.GONE);
    }
}
