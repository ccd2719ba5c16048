/*
 * Tests the playback notification and the song history list against a local HTTP server that
 * answers from the answers map, keyed by request path. Each test loads JSON into that map, drives
 * the service or activity, and then polls with await until the UI reflects the served data. Images
 * are served as blank PNGs of distinct widths, so a bitmap's width shows which image was loaded.
 * ConfigSingleton is reset before each test, and the server is started before and stopped after
 * each test.
 */
package com.calteto.m17c2a6e76;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Now playing and song history from a station the test serves on the settings' port. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {

    private static final String BASE = "http://localhost:8017/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by URI path. Paths missing from the map get a 404 with no body, which lets a test make
     * an endpoint fail by never answering it.
     */
    private final Map<String, byte[]> answers = new HashMap<>();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // The first test changes the config's artwork field through reflection, so a shared
        // instance must not carry that change into the next test.
        ConfigSingleton.resetInstance();
        // The logo is 48 px wide and the track art is 32 px wide, so a notification icon of 48
        // means the logo and 32 means the artwork.
        answers.put("/logo.png", png(48));
        answers.put("/art.png", png(32));
        // A backlog of 0 asks HttpServer for the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 8017), 0);
        server.createContext("/", exchange -> {
            byte[] body = answers.get(exchange.getRequestURI().getPath());
            // For HttpServer, a length of -1 means the response has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] png(int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private void answer(String path, String json) {
        answers.put(path, json.getBytes());
    }

    /** Runs the clock on a second at a time, in step with real time, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Advances the virtual main-looper clock by one second per round, and sleeps 150 ms of
        // real time so that background HTTP work can complete. This gives up after 40 rounds,
        // about 6 s of real time.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(150);
        }
        // Runs anything posted during the last sleep before the final check, which fails the test
        // if the condition still doesn't hold.
        shadowOf(getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static String nowPlaying(PlayerService service) {
        Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
        // The third field is 0 when the notification has no large icon.
        int iconWidth = n.getLargeIcon() == null ? 0 : ((BitmapDrawable) n.getLargeIcon().loadDrawable(service)).getBitmap().getWidth();
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "/" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "/" + iconWidth;
    }

    @Test
    public void notificationShowsNowPlayingWithArtworkOrLogo() throws InterruptedException {
        DataSource stream = DataSource.toDataSource(BASE + "stream.mp3");
        // Registers the stream URL with the shadow player, with a duration of 600000 ms and a
        // preparation delay of 100 ms, so the shadow player has media info for that data source.
        ShadowMediaPlayer.addMediaInfo(stream, new MediaInfo(600000, 100));
        answer("/NowPlaying", "{\"current_track\": {\"title\": \"Artist - Title\", \"artwork_url_large\": \"" + BASE + "art.png\"}}");
        // An array lets the anonymous receiver update a count held in an effectively final local.
        final int[] updates = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter(PlayerService.BROADCAST_UPDATE));
        final PlayerService service = Robolectric.setupService(PlayerService.class);
        service.onStartCommand(new Intent(PlayerService.INTENT_START), 0, 1);
        service.onStartCommand(new Intent(PlayerService.INTENT_PLAY), 0, 2);

        // The title "Artist - Title" is expected to split at " - " into title "Title" and text
        // "Artist", with the 32 px artwork as the icon.
        await(() -> "Title/Artist/32".equals(nowPlaying(service)) && updates[0] > 0);
        answer("/NowPlaying", "{\"current_track\": {\"title\": \"Artist - \", \"artwork_url_large\": \"" + BASE + "art.png\"}}");
        // "Artist - " leaves an empty title but keeps the artist.
        await(() -> "/Artist/32".equals(nowPlaying(service)));

        // No track artwork with the artwork setting "none", and a title without " - " stands alone.
        ReflectionHelpers.setField(ConfigSingleton.getInstance(), "artwork", "none");
        answer("/NowPlaying", "{\"current_track\": {\"title\": \"Station Ident\", \"artwork_url_large\": \"" + BASE + "art.png\"}}");
        // The icon shows the 48 px logo even though art.png is still served, because the artwork
        // setting is now "none".
        await(() -> "Station Ident//48".equals(nowPlaying(service)));

        service.onStartCommand(new Intent(PlayerService.INTENT_PAUSE), 0, 3);
        // After a pause, the title and text are both empty and only the logo remains.
        await(() -> "//48".equals(nowPlaying(service)));
    }

    @Test
    public void historyListsTracksWithThumbnailsAndKeepsThemWhenStationIsDown() throws InterruptedException {
        answer("/History", "{\"tracks\": [{\"title\": \"Artist A - Song A\", \"artwork_url\": \"" + BASE + "art.png\"},"
                + " {\"title\": \"Jingle\", \"artwork_url\": \"\"}]}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = controller.get();
        final ListView list = activity.findViewById(R.id.lvMain);
        // History is loaded off the main thread, so the test polls until both rows appear.
        await(() -> list.getAdapter().getCount() == 2);

        final ImageView[] images = new ImageView[2];
        String rows = "";
        for (int i = 0; i < 2; i++) {
            // A null convertView makes the adapter inflate a fresh row each time.
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows += ((TextView) row.findViewById(R.id.songTitle)).getText() + "/" + ((TextView) row.findViewById(R.id.songArtist)).getText() + " ";
            images[i] = row.findViewById(R.id.songImage);
        }
        // "Jingle" has no " - ", so it becomes the title with an empty artist.
        assertEquals("Song A/Artist A Jingle/ ", rows);
        await(() -> width(images[0]) == 32);
        // The row with an empty artwork URL shows a 64 px wide image, which is neither served
        // image.
        assertEquals(64, width(images[1]));

        // The rows change on the UI thread only, with the list told.
        answer("/History", "{\"tracks\": [{\"title\": \"Artist C - \", \"artwork_url\": \"\"}]}");
        // Pause and resume trigger a reload. The sleep does not idle the looper, so the old two
        // rows must still be showing.
        controller.pause().resume();
        Thread.sleep(500);
        assertEquals(2, list.getAdapter().getCount());
        await(() -> list.getAdapter().getCount() == 1);

        // With the server down, the reload fails, and the list keeps its last single row, with
        // "Artist C" parsed from "Artist C - ".
        server.stop(0);
        controller.pause().resume();
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Artist C", ((Song) list.getAdapter().getItem(0)).artist);
    }

    private static int width(ImageView image) {
        // Throws ClassCastException if the image view holds anything other than a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }
}
