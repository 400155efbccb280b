/*
 * Robolectric tests for the main activity. Each starts it as the launcher would and checks the
 * screen: the info message, the progress bar, the share layout, and the URI and state recorded by
 * the shadowed VideoView. A local HttpServer answers the channel request with a chosen status and
 * body, and the channel.url system property points the app at it. Tests move time forward by
 * advancing the main looper's clock, adding real sleeps while Volley's threads fetch. They reach
 * VideoView's listeners either through its shadow or by reflection.
 */
package com.evbelor.nani.powertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.NetworkDispatcher;
import com.evbelor.nani.powertv.activities.MainActivity;
import com.evbelor.nani.powertv.layouts.CustomMediaController;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String CHANNEL = "{\"androidlink\":{\"channelname\":\"PowerTV\",\"channellink\":\"%s\"}}";
    /**
     * Never requested; the player's shadow only records it as the video URI, so nothing needs to
     * listen at this address.
     */
    private static final String STREAM = "http://127.0.0.1/live.m3u8";

    private HttpServer server;
    /**
     * Replaced on each serve call.
     */
    private AtomicInteger requests;

    /**
     * Serves one answer as the channel JSON on 127.0.0.1, points channel.url at it and counts the
     * requests in a new counter. Requests wait until server.start().
     */
    private void serve(int status, String body) throws IOException {
        // Stops any earlier server first, so one test can serve several answers in turn.
        stopServer();
        // The handler increments the local counter captured here, not the field, so each server
        // counts only into its own counter.
        AtomicInteger counter = requests = new AtomicInteger();
        // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            counter.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no body, while 0 would mean a chunked body of any length, so an
            // empty answer sends -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // Set again on every call, so a launch made afterwards uses the newest server's port.
        System.setProperty("channel.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/android/powertv.json");
    }

    @After
    public void stopServer() {
        // Null when the test never served an answer.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs the main looper, 1 s of its clock each 50 ms, until the condition holds, for 10 s at most. */
    private static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step, so one that already holds costs no wait; 200
        // steps of 50 ms cap the real wait at 10 s, while the looper clock moves by up to 200 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Checked once more, so a condition met on the last step still counts.
        return condition.getAsBoolean();
    }

    /** Launches the app with STREAM served, and waits until the player is given it. */
    private ActivityController<? extends MainActivity> launchPlaying() throws Exception {
        serve(200, String.format(CHANNEL, STREAM));
        server.start();
        ActivityController<? extends MainActivity> controller = AppLauncher.launch();
        // Passes once the player's shadow has recorded STREAM as its URI.
        assertTrue(idleUntil(() -> STREAM.equals(video(controller.get()).getVideoURIString())));
        return controller;
    }

    private static ShadowVideoView video(MainActivity activity) {
        return shadowOf((VideoView) activity.findViewById(R.id.youtube_player_view));
    }

    /** The info view's message, or null while it is hidden. */
    private static String info(MainActivity activity) {
        return activity.findViewById(R.id.info_layout).getVisibility() == View.VISIBLE
                ? ((TextView) activity.findViewById(R.id.message_txt)).getText().toString() : null;
    }

    private static long networkThreads() {
        // Counts the live Volley dispatcher threads across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private static int progress(MainActivity activity) {
        return activity.findViewById(R.id.progressBar).getVisibility();
    }

    @Test
    public void launchOpensFullScreen() throws Exception {
        MainActivity activity = AppLauncher.launch().get();
        assertSame(activity.getApplication(), NewsApp.instance);
        assertFalse(activity.getSupportActionBar().isShowing());
        // Masking with these flags ignores any other system UI bits the activity sets.
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
        // Right after launch, the info view is hidden and the progress bar shows.
        assertNull(info(activity));
        assertEquals(View.VISIBLE, progress(activity));
    }

    @Test
    public void fetchedLinkPlaysAndHidesTheInfoView() throws Exception {
        serve(200, String.format(CHANNEL, STREAM));
        MainActivity activity = AppLauncher.launch().get();
        // Made visible before the server starts, so only the successful fetch can hide it.
        activity.findViewById(R.id.info_layout).setVisibility(View.VISIBLE);
        server.start();
        assertTrue(idleUntil(() -> info(activity) == null));
        assertEquals(STREAM, video(activity).getVideoURIString());
        // START shows that the player was told to play, not just given the URI.
        assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());
    }

    @Test
    public void badAnswersRequestTheLinkAgainAndPlayNothing() throws Exception {
        // Three bad answers in turn: a 200 with an empty link, a 200 with no body, and a 500.
        int[] statuses = {200, 200, 500};
        String[] bodies = {String.format(CHANNEL, ""), "", ""};
        for (int i = 0; i < statuses.length; i++) {
            serve(statuses[i], bodies[i]);
            server.start();
            // Uptime follows the looper clock, which idleUntil moves in 1 s steps.
            long start = SystemClock.uptimeMillis();
            ActivityController<? extends MainActivity> controller = AppLauncher.launch();
            MainActivity activity = controller.get();
            // Taken after launch, so the dispatchers the activity's queue already uses are
            // counted.
            long threads = networkThreads();
            // More than two requests means the link was requested again at least twice.
            assertTrue(bodies[i], idleUntil(() -> requests.get() > 2));
            // Three requests spanning at least 10000 ms of that clock means the two waits before
            // the repeats add up to at least 2 × 5000 ms.
            assertTrue(bodies[i], SystemClock.uptimeMillis() - start >= 2 * 5000);
            // The repeats reuse the existing dispatcher threads instead of starting new ones.
            assertEquals(bodies[i], threads, networkThreads());
            // No bad answer ever reaches the player.
            assertNull(video(activity).getVideoURIString());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void networkChangesStopAndResumePlaybackWhileResumed() throws Exception {
        ActivityController<? extends MainActivity> controller = launchPlaying();
        MainActivity activity = controller.get();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // A disconnected Wi-Fi network makes isConnected false, so the network counts as
        // unavailable.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(change);
        // The broadcast is delivered through the main looper, so idle() runs its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_connect), info(activity));
        assertEquals(ShadowVideoView.STOP, video(activity).getCurrentVideoState());

        // Putting back the original network info hides the message and starts the player again;
        // idleUntil leaves time for any work off the main thread.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.sendBroadcast(change);
        assertTrue(idleUntil(() -> info(activity) == null));
        assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());

        // Once the activity is paused, losing the network (null info) no longer shows the message.
        controller.pause();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(info(activity));
    }

    @Test
    public void playbackFailuresShowUnableToPlayAndFetchAgain() throws Exception {
        ActivityController<? extends MainActivity> controller = launchPlaying();
        MainActivity activity = controller.get();
        VideoView videoView = activity.findViewById(R.id.youtube_player_view);
        // VideoView's own info listener, read by reflection, is the one the activity installed.
        MediaPlayer.OnInfoListener onInfo = ReflectionHelpers.getField(videoView, "mOnInfoListener");
        // Four ways playback can fail: an error, the stream completing, and info that audio or
        // video is not playing.
        Runnable[] failures = {
                () -> video(activity).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0),
                () -> video(activity).getOnCompletionListener().onCompletion(null),
                () -> onInfo.onInfo(null, MediaPlayer.MEDIA_INFO_AUDIO_NOT_PLAYING, 0),
                () -> onInfo.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING, 0)};
        for (Runnable failure : failures) {
            // Each round starts with the stream playing again and the message hidden.
            assertTrue(idleUntil(() -> info(activity) == null));
            int before = requests.get();
            failure.run();
            assertEquals(activity.getString(R.string.unable_to_play), info(activity));
            // Every failure leads to a new channel request.
            assertTrue(idleUntil(() -> requests.get() > before));
        }

        // Stopping puts the shadow in STOP, so the START below comes from the activity's answer to
        // the next call.
        videoView.stopPlayback();
        // MEDIA_ERROR_TIMED_OUT is passed as an info code, and the activity answers it by starting
        // the player.
        onInfo.onInfo(null, MediaPlayer.MEDIA_ERROR_TIMED_OUT, 0);
        assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());

        // Leaving before the stream plays stops the polling timer.
        onInfo.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        // A java.util.Timer that has been cancelled rejects new tasks with IllegalStateException,
        // which is how the test tells that the pause stopped this timer.
        Timer timer = ReflectionHelpers.getField(activity, "timer");
        controller.pause();
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void bufferingStallShowsUnableToPlayUnlessBufferingEnds() throws Exception {
        MainActivity activity = launchPlaying().get();
        MediaPlayer.OnInfoListener onInfo = ReflectionHelpers.getField(
                activity.findViewById(R.id.youtube_player_view), "mOnInfoListener");

        // Buffering start pauses the player and shows the progress bar.
        onInfo.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(ShadowVideoView.PAUSE, video(activity).getCurrentVideoState());
        assertEquals(View.VISIBLE, progress(activity));
        // At 9999 ms there is still no message; the last 1 ms reaches 10000 ms and unable_to_play
        // appears, so the stall limit is exactly 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertNull(info(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(activity.getString(R.string.unable_to_play), info(activity));

        // Waits for the message to clear, as after the failures in the test above, before the next
        // stall.
        assertTrue(idleUntil(() -> info(activity) == null));
        onInfo.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        // Buffering end right after its start hides the progress bar and restarts playback.
        onInfo.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, progress(activity));
        assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());
        // A full 10 s later there is still no message, so buffering end stopped the stall check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(info(activity));
    }

    @Test
    public void controllerShowsTheShareLayoutForThreeSecondsAfterTheLatestShow() throws Exception {
        MainActivity activity = AppLauncher.launch().get();
        VideoView videoView = activity.findViewById(R.id.youtube_player_view);
        // The controller that VideoView holds, read by reflection, shows which controller the
        // activity attached.
        MediaController controller = ReflectionHelpers.getField(videoView, "mMediaController");
        assertTrue(controller instanceof CustomMediaController);
        // show() reads position and play state from its player, so a player has to be set before
        // the controller is shown.
        controller.setMediaPlayer(videoView);
        View share = activity.findViewById(R.id.share_layout);

        controller.show();
        assertEquals(View.VISIBLE, share.getVisibility());
        // The second show, at 2 s, starts the 3 s window over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.show();
        // At 2999 ms after the latest show the layout is still visible; 1 ms later, 3000 ms after
        // that show and 5000 ms after the first, it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(View.VISIBLE, share.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.GONE, share.getVisibility());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void densityConversionsTruncate() {
        // At hdpi the density is 1.5: 3 dp gives 4.5 px, kept as 4, and 25 px gives 16.67 dp, kept
        // as 16.
        assertEquals(4, MainActivity.dpToPx(3));
        assertEquals(16, MainActivity.pxToDp(25));
    }
}
