package com.callalio.puzzlerpg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.callalio.puzzlerpg.GZRequestManager.GZPostBodyContent;
import com.callalio.puzzlerpg.gl.GLSurfaceView;
import com.sun.net.httpserver.Headers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private static final CountDownLatch OPEN = new CountDownLatch(0);

    /** Answers path from s.replies (String or byte[]) once gate opens; keeps body and "type agent" headers. */
    private static String serve(GameServer s, String path, CountDownLatch gate) {
        s.http.createContext("/" + path, x -> {
            Headers h = x.getRequestHeaders();
            s.bodies.put(path, new String(x.getRequestBody().readAllBytes(), UTF_8));
            s.bodies.put(path + " headers", h.getFirst("Content-Type") + " " + h.getFirst("User-Agent"));
            try {
                gate.await(10, SECONDS);
            } catch (InterruptedException e) {
            }
            Object[] r = s.replies.get(path);
            byte[] out = r[1] instanceof String ? ((String) r[1]).getBytes(UTF_8) : (byte[]) r[1];
            x.sendResponseHeaders((Integer) r[0], out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        return "http://127.0.0.1:" + s.http.getAddress().getPort() + "/" + path;
    }

    /** A URL on a server that has stopped; also the game-server URL setting. */
    private static String refused() throws Exception {
        try (GameServer g = new GameServer()) {
            return serve(g, "x", OPEN);
        }
    }

    private static List<String> calls(long id) {
        return Game.engineCalls().stream().filter(c -> c.contains("(" + id + ",")).collect(Collectors.toList());
    }

    private static class H extends LinkedBlockingQueue<String> implements GZRequestManager.RequestHandler {
        public void requestDidSucceed(JSONObject r) {
            add(Thread.currentThread().getName() + " " + r);
        }

        public void requestDidFail(String m, byte[] d) {
            add(m + " " + (d == null ? null : new String(d, UTF_8)));
        }

        String next() throws InterruptedException {
            return poll(10, SECONDS);
        }
    }

    @Test
    public void postToGZServerAcceptsAReplySignedOverSortedKeys() throws Exception {
        Main main = Game.start();
        try (GameServer s = new GameServer()) {
            serve(s, "buy", OPEN);
            String reply = "{\"response\":{\"b\":{\"d\":[2,{\"f\":1,\"e\":0}],\"c\":\"x\"},\"a\":1},\"secret\":\""
                    + GZRequestManager.secretForString("{\"a\":1,\"b\":{\"c\":\"x\",\"d\":[2,{\"e\":0,\"f\":1}]}}") + "\"}";
            s.reply("buy", 200, reply);
            H h = new H();
            GZRequestManager.postToGZServer(main.renderer, "buy", new ArrayList<>(List.of(
                    new GZPostBodyContent("pid", "a b", false), new GZPostBodyContent("k", "x&y", true))), h);
            assertEquals("GLThread " + reply, h.next());
            assertEquals("pid=a+b&k=x%26y", s.bodies.get("buy"));
            assertTrue(s.bodies.get("buy headers").startsWith("application/x-www-form-urlencoded "));
        }
        Game.pause();
    }

    @Test
    public void postToGZServerReportsWrongSecretHttpErrorsBadPathsCancelAndRefusal() throws Exception {
        Main main = Game.start();
        H h = new H();
        ArrayList<GZPostBodyContent> none = new ArrayList<>();
        try (GameServer s = new GameServer()) {
            s.reply("bad", 200, "{\"response\":{},\"secret\":\"x\"}");
            GZRequestManager.postToGZServer(main.renderer, "bad", none, h);
            assertEquals("Wrong secret {\"response\":{},\"secret\":\"x\"}", h.next());
            GZRequestManager.transactionActive = true;
            GZRequestManager.postToGZServer(main.renderer, "gone", none, h);
            assertEquals("Not Found null", h.next());
            assertFalse(GZRequestManager.transactionActive);
            GZRequestManager.postToGZServer(main.renderer, "a b", none, h);
            assertEquals("Wrong request null", h.next());
            GZRequestManager.GZPost post = new GZRequestManager.GZPost(main.renderer, "bad", none, h);
            post.onCancel(null);
            post.run();
            assertEquals("Request got canceled by user null", h.next());
        }
        refused();
        GZRequestManager.postToGZServer(main.renderer, "x", none, h);
        assertTrue(h.next().endsWith("Connection refused null"));
        Game.pause();
    }

    @Test
    public void postToURLReportsProgressThenTheBody() throws Exception {
        Main main = Game.start();
        try (GameServer s = new GameServer()) {
            s.reply("up", 200, "hello");
            GZRequestManager.postToURL(main.renderer, serve(s, "up", OPEN), "text/plain", "a=123".getBytes(UTF_8), 2401, false);
            Game.awaitCall("requestDidSucceed(2401");
            assertEquals(List.of("requestDidUpload(2401, 1, 1, 1)", "requestDidDownload(2401, 0, 0, 5)",
                    "requestDidDownload(2401, 5, 5, 5)", "requestDidSucceed(2401, [104, 101, 108, 108, 111])"), calls(2401));
            assertEquals("a=123", s.bodies.get("up"));
            assertEquals("text/plain Android-Google Puzzle RPG", s.bodies.get("up headers"));
        }
        Game.pause();
    }

    @Test
    public void postToURLReportsErrorBodyEmptyUrlAndRefusal() throws Exception {
        Main main = Game.start();
        try (GameServer s = new GameServer()) {
            s.reply("e", 500, "no");
            GZRequestManager.postToURL(main.renderer, serve(s, "e", OPEN), "text/plain", new byte[0], 2402, true);
            Game.awaitCall("requestDidFail(2402");
            assertEquals("requestDidFail(2402, Internal Server Error, [110, 111])", calls(2402).get(3));
        }
        GZRequestManager.postToURL(main.renderer, "", "text/plain", new byte[0], 2403, false);
        assertEquals(List.of("requestDidFail(2403, URL is empty, [])"), calls(2403));
        GZRequestManager.postToURL(main.renderer, refused(), "text/plain", new byte[0], 2404, false);
        Game.awaitCall("requestDidFail(2404");
        assertTrue(calls(2404).get(0).endsWith("Connection refused, [])"));
        Game.pause();
    }

    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void getImageHandsEachDownloadedBitmapToTheEngine() throws Exception {
        Main main = Game.start();
        try (GameServer s = new GameServer()) {
            s.replies.put("i.png", new Object[] {200, png(200, 100)});
            String url = serve(s, "i.png", OPEN);
            // More downloads than the pool keeps connections per host.
            for (int i = 1; i <= 3; i++) {
                GZRequestManager.getImage(main.renderer, url, 2500 + i, false);
            }
            Game.awaitCall("imageRequestDidSucceed(2503, android.graphics.Bitmap@");
        }
        Game.pause();
    }

    @Test
    public void getImageLetterboxesIntoTheSizeAndReportsFailedDownloads() throws Exception {
        Main main = Game.launch();
        BlockingQueue<Runnable> gl = new LinkedBlockingQueue<>();
        main.glSurfaceView = new GLSurfaceView(main) {
            @Override
            public void queueEvent(Runnable r) {
                gl.add(r);
            }
        };
        try (GameServer s = new GameServer()) {
            s.replies.put("i.png", new Object[] {200, png(200, 100)});
            GZRequestManager.getImage(main.renderer, serve(s, "i.png", OPEN), 64, 64, 2504, true);
            Runnable r = gl.poll(10, SECONDS);
            Field f = r.getClass().getDeclaredField("val$result");
            f.setAccessible(true);
            Bitmap b = (Bitmap) f.get(r);
            assertEquals("64x64 Bitmap (64, 64)\nBitmap at (0.0,16.0) with height=32.0 and width=64.0",
                    b.getWidth() + "x" + b.getHeight() + " " + shadowOf(b).getDescription());
        }
        GZRequestManager.getImage(main.renderer, refused(), 64, 64, 2505, false);
        Game.awaitCall("imageRequestDidFail(2505, Connect to");
    }

    private static ServiceController<UploadService> start(ServiceController<UploadService> c, String url, byte[] body, int id) {
        return c.withIntent(new Intent().putExtra("url", url).putExtra("body", body)).startCommand(0, id);
    }

    @Test
    public void uploadToURLStartsUploadServiceWhichPostsTheBodyAndStops() throws Exception {
        Game.launch();
        try (GameServer s = new GameServer()) {
            s.reply("log", 200, "");
            GZRequestManager.uploadToURL(serve(s, "log", OPEN), "multipart/form-data", "--b\r\nx".getBytes(UTF_8), false);
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            UploadService u = Robolectric.buildService(UploadService.class, i).create().startCommand(0, 1).get();
            Game.waitFor(() -> shadowOf(u).isStoppedBySelf());
            assertEquals("--b\r\nx", s.bodies.get("log"));
            assertTrue(s.bodies.get("log headers").startsWith("multipart/form-data; boundary=0xKhTmLbOuNdArY"));
        }
    }

    @Test
    public void uploadServiceStopsOnlyAfterTheLastUploadAndSkipsEmptyBodies() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        try (GameServer slow = new GameServer(); GameServer s = new GameServer()) {
            slow.reply("a", 200, "");
            s.reply("b", 200, "");
            ServiceController<UploadService> c = Robolectric.buildService(UploadService.class).create();
            start(c, serve(slow, "a", gate), new byte[] {1}, 1);
            String url = serve(s, "b", OPEN);
            start(c, url, new byte[] {2}, 2);
            start(c, url, new byte[0], 3);
            c.get().uploadThread.join(10000);
            assertEquals("\u0002", s.bodies.get("b"));
            assertFalse(shadowOf(c.get()).isStoppedBySelf());
            gate.countDown();
            Game.waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
            assertTrue(ShadowLog.getLogsForTag("PRPG::Upload").stream().anyMatch(l -> l.msg.startsWith("Corrupted data")));
        }
    }

    @Test
    public void busyIndicatorShowsFromBeginTransactionUntilEndTransaction() {
        Main main = Game.launch();
        GZRequestManager.beginTransaction(main.renderer);
        Game.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(d.isShowing());
        assertEquals("Connecting…", shadowOf(d).getMessage());
        GZRequestManager.endTransaction(main.renderer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(d.isShowing());
    }

    @Test
    public void cancelAllRequestsDropsQueuedRequestsAndLaterOnesRun() throws Exception {
        Main main = Game.start();
        CountDownLatch gate = new CountDownLatch(1);
        try (GameServer slow = new GameServer(); GameServer s = new GameServer()) {
            slow.reply("a", 200, "1");
            s.reply("b", 200, "2");
            GZRequestManager.postToURL(main.renderer, serve(slow, "a", gate), "text/plain", new byte[0], 2701, false);
            Game.waitFor(() -> slow.bodies.containsKey("a"));
            String url = serve(s, "b", OPEN);
            GZRequestManager.postToURL(main.renderer, url, "text/plain", new byte[0], 2702, false);
            GZRequestManager.cancelAllRequests();
            GZRequestManager.postToURL(main.renderer, url, "text/plain", new byte[0], 2703, false);
            Game.awaitCall("requestDidSucceed(2703");
            gate.countDown();
            Game.awaitCall("requestDidSucceed(2701");
        }
        assertEquals(List.of(), calls(2702));
        Game.pause();
    }
}
