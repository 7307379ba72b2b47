/*
 * Checks that the help and example-video screens load their content from a local HTTP server built
 * on the JDK's HttpServer. serve binds the server, records each requested path in requested and
 * answers from a directory. awaitRequests polls that list and runs main-looper work until the
 * expected paths appear. AsyncTask work is run inline from the start of each test, and the server
 * is stopped after each test, so a later test can bind the same port again.
 */
package com.zennolor.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Example video, help: both read from the content server (stubs/www). */
@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {

    /**
     * Stays null until serve binds, so stopServer does nothing for a test that never served.
     */
    private HttpServer server;
    /**
     * The server's handler thread writes this list while the test thread reads it, hence the
     * synchronized wrapper.
     */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void runBackgroundTasksInline() {
        // Runs each AsyncTask's background step on the calling thread. Work the screens do through
        // AsyncTask is therefore done when the activity set-up call returns, and view counts can
        // be checked at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A zero delay closes the socket at once, so the next test can bind the same port.
            server.stop(0);
        }
    }

    /** Serves dir on 127.0.0.1:port, noting each requested path. */
    private void serve(int port, final File dir) throws Exception {
        // Retries while the port is still held: attempts run for tries 0 through 40, with a 250 ms
        // sleep after each of the first 40 failures, so the BindException is rethrown after about
        // 10 s.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException busy) {
                if (tries == 40) {
                    throw busy;
                }
                Thread.sleep(250);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The path is recorded before the file lookup, so paths that end in a 404 also count
            // for awaitRequests.
            requested.add(path);
            // The URI path starts with a slash and is resolved under dir, so /image/a.png maps to
            // dir/image/a.png.
            File file = new File(dir, path);
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 tells HttpServer that the response has no body.
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing ends the exchange; without it the client would keep waiting for the response
            // to finish.
            exchange.close();
        });
        server.start();
    }

    /** Waits (idling the main looper) until all paths were requested. */
    private void awaitRequests(String... paths) throws Exception {
        // Waits at most 100 rounds of 50 ms, about 5 s. Idling the main looper each round delivers
        // callbacks that background loads posted to it.
        for (int i = 0; i < 100 && !requested.containsAll(Arrays.asList(paths)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The failure message lists the paths actually requested, which shows which expected path
        // never arrived.
        assertTrue(requested + " lacks " + Arrays.toString(paths), requested.containsAll(Arrays.asList(paths)));
    }

    private HelpActivity help(boolean control, boolean english) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
                .putExtra("control", control).putExtra("language", english);
        // setup runs create, start and resume. The idle afterwards lets posted work finish before
        // help_bar is required to be hidden.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, help.findViewById(R.id.help_bar).getVisibility());
        return help;
    }

    private static int images(HelpActivity help) {
        // The tests below use this child count as the number of images shown.
        return ((ViewGroup) help.findViewById(R.id.help_view)).getChildCount();
    }

    @Test
    public void helpShowsTheServersImagesForScreenAndLanguage() throws Exception {
        serve(8080, new File("stubs/www/8080"));
        HelpActivity program = help(false, false);
        // The Chinese program help shows three image views from the served document.
        assertEquals(3, images(program));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, program.findViewById(R.id.help_view).getLayoutParams().width);
        assertEquals(View.GONE, program.findViewById(R.id.help_not_data).getVisibility());
        awaitRequests("/peizhi/program_zh.json", "/image/program_help_1_zh.png",
                "/image/program_help_2_zh.png", "/image/program_help_3_zh.png");

        HelpActivity control = help(true, true);
        assertEquals(1, images(control));
        // The English control help reads control_en and fetches its one image.
        awaitRequests("/peizhi/control_en.json", "/image/control-help_1_en.png");
    }

    @Test
    public void helpWithoutServerOrImagesSaysNoData() throws Exception {
        // No server has been started yet in this test, so the load fails and the no-data view
        // shows.
        HelpActivity offline = help(true, false);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.help_not_data).getVisibility());
        assertEquals(0, images(offline));

        // A document without the "zh" image list.
        File dir = Files.createTempDirectory("help").toFile();
        new File(dir, "peizhi").mkdir();
        Files.write(new File(dir, "peizhi/program_en.json").toPath(), "{\"en\": \"a.png\"}".getBytes("UTF-8"));
        serve(8080, dir);
        HelpActivity empty = help(false, true);
        // Exactly one request is made: the document is fetched, but no image fetch follows.
        assertEquals(Collections.singletonList("/peizhi/program_en.json"), requested);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.help_not_data).getVisibility());
        assertEquals(0, images(empty));
    }

    private VideoView play(Integer type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class);
        // With no type extra the screen uses its default, which the last assertion below pins to
        // 1.mp4.
        if (type != null) {
            intent.putExtra("type", type.intValue());
        }
        PlayVideoActivity activity = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup player = activity.findViewById(R.id.detail_player);
        for (int i = 0; i < player.getChildCount(); i++) {
            if (player.getChildAt(i) instanceof VideoView) {
                VideoView video = (VideoView) player.getChildAt(i);
                // The first VideoView found must already be in the started state after set-up.
                assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
                return video;
            }
        }
        throw new AssertionError("no video view");
    }

    @Test
    public void exampleVideoAndCoverComeFromServerHostByTypeParity() throws Exception {
        // The URLs expected below combine this host with port 8098, where the stub tree is served.
        RobotApplication.getInstance().setServerHost("localhost");
        serve(8098, new File("stubs/www/8098"));
        // Type 1 plays 2.mp4 and fetches cover 2.jpg; type 2 and a missing type both give 1.mp4.
        assertEquals("http://localhost:8098/mobile/2.mp4", shadowOf(play(1)).getVideoURIString());
        awaitRequests("/mobile/2.jpg");
        // Cleared so that the next wait shows 1.jpg was requested by the second screen itself.
        requested.clear();
        assertEquals("http://localhost:8098/mobile/1.mp4", shadowOf(play(2)).getVideoURIString());
        awaitRequests("/mobile/1.jpg");
        assertEquals("http://localhost:8098/mobile/1.mp4", shadowOf(play(null)).getVideoURIString());
    }
}
