package com.evbelor.nani.powertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.evbelor.nani.powertv.activities.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String CHANNEL = "{\"androidlink\":{\"channelname\":\"PowerTV\",\"channellink\":\"%s\"}}";

    private HttpServer server;

    /**
     * Serves one answer as the channel JSON on 127.0.0.1 and points channel.url at it. Requests
     * wait until server.start(); the result counts them.
     */
    private AtomicInteger serve(int status, String body) throws IOException {
        stopServer();
        AtomicInteger requests = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        System.setProperty("channel.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/android/powertv.json");
        return requests;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    private static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private static ShadowVideoView video(MainActivity activity) {
        return shadowOf((VideoView) activity.findViewById(R.id.youtube_player_view));
    }

    @Test
    public void launchOpensFullScreen() throws Exception {
        MainActivity activity = AppLauncher.launch().get();
        assertSame(activity.getApplication(), NewsApp.instance);
        assertFalse(activity.getSupportActionBar().isShowing());
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
        assertEquals(View.GONE, activity.findViewById(R.id.info_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void fetchedLinkPlaysAndHidesTheInfoView() throws Exception {
        serve(200, String.format(CHANNEL, "http://127.0.0.1/live.m3u8"));
        MainActivity activity = AppLauncher.launch().get();
        View info = activity.findViewById(R.id.info_layout);
        info.setVisibility(View.VISIBLE);
        server.start();
        assertTrue(idleUntil(() -> info.getVisibility() == View.GONE));
        assertEquals("http://127.0.0.1/live.m3u8", video(activity).getVideoURIString());
        assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());
    }

    @Test
    public void badAnswersRequestTheLinkAgainAndPlayNothing() throws Exception {
        int[] statuses = {200, 200, 500};
        String[] bodies = {String.format(CHANNEL, ""), "", ""};
        for (int i = 0; i < statuses.length; i++) {
            AtomicInteger requests = serve(statuses[i], bodies[i]);
            server.start();
            MainActivity activity = AppLauncher.launch().get();
            assertTrue(bodies[i], idleUntil(() -> requests.get() > 2));
            assertNull(video(activity).getVideoURIString());
        }
    }
}
