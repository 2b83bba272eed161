/*
 * Runs the game's HTTP traffic on background executors and returns the results either to Java
 * RequestHandler callbacks or to native callbacks keyed by a request id. GZPost posts a body built
 * by native code to a server path and accepts the reply only if its "secret" equals
 * secretForString of the key-sorted text of its "response" object. NativePost posts raw bytes to
 * any URL and reports progress and outcome natively. GetImage downloads a bitmap and can fit it
 * into a fixed size. Successes are handed over through renderer.queueEvent, while some failure
 * paths call back straight from the worker thread. All requests share one static HttpClient and
 * two executors, and init must run before uploadToURL because that method uses the stored context.
 */
package com.callalio.puzzlerpg;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.callalio.puzzlerpg.utils.BusyIndicator;
import com.callalio.puzzlerpg.utils.HttpClientUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for executing HTTP requests on background executors
 *
 */
public class GZRequestManager implements RequestManagerConsts {

    /**
     * Callback for postToGZServer: requestDidSucceed receives the whole parsed reply, including
     * "secret" and "response", and requestDidFail receives a message plus the raw body, which is
     * non-null only when the secret check fails.
     */
    public interface RequestHandler {
        public void requestDidSucceed(JSONObject response);

        public void requestDidFail(String message, byte[] data);
    }

    /**
     * Set once by init and read by uploadToURL; it stays null until init runs.
     */
    public static Context context;

    /**
     * Set true by beginTransaction and false by endTransaction, which the request failure and
     * cancel paths call.
     */
    public static boolean transactionActive;

    public static String TAG = "GZRequestManager";

    /**
     * The package versionName, or "" if the package lookup fails; it stays null until init runs.
     */
    public static String appVersion;
    //single thread executor
    public static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Serial and parallel queues: callers that pass waitQueue=true use this pool, so requests run
     * concurrently, while false puts them on singleThreadExecutor, which runs one request at a
     * time in submission order; GZPost always uses the serial one.
     */
    public static ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    /**
     * The flag is set at once on the calling thread, but the busy indicator is posted to the UI
     * thread because it touches views; it is shown with no cancel listener.
     */
    public static void beginTransaction(final Renderer renderer) {
        transactionActive = true;
        renderer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BusyIndicator.show(renderer.activity.getString(R.string.fb_connecting), null);
            }
        });
    }

    /**
     * Only clears the flag.
     */
    public static void endTransaction(final Renderer renderer) {
        transactionActive = false;
    }

    /**
     * shutdownNow drops queued tasks and interrupts running ones; fresh executors replace the old
     * ones so that later submissions are not rejected by a shut-down executor.
     */
    public static void cancelAllRequests() {
        singleThreadExecutor.shutdownNow();
        cachedThreadPool.shutdownNow();
        singleThreadExecutor = Executors.newSingleThreadExecutor();
        cachedThreadPool = Executors.newCachedThreadPool();
    }

    /**
     * synchronized initialization
     *
     * @param iContext application context
     */
    public synchronized static void init(Context iContext) {
        // Only the first call takes effect, and later contexts are ignored; synchronized stops two
        // threads from both seeing null and both assigning.
        if (context == null) {
            context = iContext;

            try {
                appVersion = iContext.getPackageManager().getPackageInfo(iContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
                appVersion = "";
            }
        }
    }

    /**
     * One client is shared by every request kind on both executors and is created when the class
     * loads.
     */
    public final static HttpClient httpClient = HttpClientUtils.newHttpClient();

    /**
     * Builds a canonical text form recursively: object keys are sorted, there is no whitespace,
     * and strings are wrapped in quotes as they are, without escaping; e.g. {"b":1,"a":[true,"x"]}
     * becomes {"a":[true,"x"],"b":1}. A null argument gives "null", and JSONObject.NULL falls
     * through to toString. The exact characters matter because GZPost.run feeds the result to
     * secretForString.
     */
    public static String normalizedJSON(Object json) {
        String result = "null";
        if (null != json) {
            if (json instanceof JSONObject) {
                JSONObject obj = (JSONObject) json;

                Iterator<String> iter = obj.keys();
                ArrayList<String> keys = new ArrayList<>();
                while (iter.hasNext()) {
                    keys.add(iter.next());
                }
                // Sorting makes the output independent of the order in which the object yields its
                // keys.
                Collections.sort(keys);

                result = "{";
                boolean first = true;
                for (String key : keys) {
                    if (!first) {
                        result += ",";
                    }
                    first = false;
                    result += "\"" + key + "\":";
                    try {
                        result += normalizedJSON(obj.get(key));
                    } catch (JSONException e) {
                        result += "null";
                    }
                }

                result += "}";
            } else if (json instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) json;
                result = "[";
                boolean first = true;
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        if (!first) {
                            result += ",";
                        }
                        first = false;
                        result += normalizedJSON(jsonArray.get(i));
                    } catch (JSONException ignore) {
                    }
                }

                result += "]";
            } else if (json instanceof String) {
                result = "\"" + json + "\"";
            } else {
                // Numbers, booleans and JSONObject.NULL are written with their own toString.
                result = json.toString();
            }
        }
        return result;
    }

    /**
     * Turns a relative path into the full URL used by GZPost.
     */
    public native static String serverURLForPath(String path);

    /**
     * Its result is compared with the "secret" field of a GZPost reply.
     */
    public native static String secretForString(String data);

    /**
     * Receives one row per field: {name, value, Boolean.TRUE or null for enabled}.
     */
    public native static byte[] postBodyContent(Object[][] content);

    public native static String getPOSTContentType();

    /**
     * NativePost calls this once, with 1,1,1, after execute returns.
     */
    public native static void requestDidUpload(long requestId, long uploadBytes, long uploadBytesTotal, long downloadBytesMax);

    /**
     * Called once before the body is read and then once per chunk that readData reads.
     */
    public native static void requestDidDownload(long requestId, long downloadBytes, long downloadBytesTotal, long downloadBytesMax);

    public native static void requestDidSucceed(long requestId, byte[] responce);

    public native static void requestDidFail(long requestId, String error, byte[] responceBody);

    public native static void imageRequestDidSucceed(long requestId, Bitmap b);

    public native static void imageRequestDidFail(long requestId, String reason);

    /**
     * Buffers the whole body and checks for cancellation before and between reads. After each read
     * it reports (chunk size, bytes so far, Content-Length). For example, with a length of 40000
     * and full 16384-byte reads, it makes the calls (16384,16384,40000), (16384,32768,40000) and
     * (7232,40000,40000). It throws on a null entity, on an oversize length or on cancellation,
     * and it returns null when the entity has no stream.
     */
    public static byte[] readData(final NativePost native_, final HttpEntity entity, final long requestId) throws IOException {
        byte[] response = null;
        if (entity == null) {
            throw new IOException("HTTP entity may not be null");
        }
        InputStream instream = entity.getContent();
        if (instream == null) {
            return null;
        }
        try {
            if (entity.getContentLength() > Integer.MAX_VALUE) {
                throw new IOException("HTTP entity too large to be buffered in memory");
            }
            // This is -1 when the length is unknown, so the buffer starts at 16384 bytes and the
            // reported maximum stays -1.
            int i = (int) entity.getContentLength();
            if (native_.isCanceled()) {
                throw new IOException("Request got canceled by user");
            }
            ByteArrayBuffer buffer = new ByteArrayBuffer((i > 0) ? i : 4096 * 4);
            final byte[] tmp = new byte[4096 * 4];
            int bReaded;
            while ((bReaded = instream.read(tmp)) != -1) {
                if (native_.isCanceled()) {
                    throw new IOException("Request got canceled by user");
                }
                buffer.append(tmp, 0, bReaded);
                requestDidDownload(requestId, bReaded, buffer.length(), i);
            }
            response = buffer.toByteArray();
        } finally {
            instream.close();
        }
        return response;
    }

    /**
     * Null name or value becomes "", so the native body builder never sees null; enabled is
     * converted to Boolean.TRUE or null in GZPost.
     */
    static public class GZPostBodyContent {
        public String name;
        public String value;
        public boolean enabled;

        public GZPostBodyContent(String n, String v, boolean e) {
            name = (null == n) ? "" : n;
            value = (null == v) ? "" : v;
            enabled = e;
        }
    }


    /**
     * Construction can throw, for example through URI.create on a malformed URL or through a null
     * content list; such errors are reported synchronously on the caller's thread as "Wrong
     * request".
     */
    public static void postToGZServer(Renderer renderer, String path,  ArrayList<GZPostBodyContent> content, RequestHandler handler) {


        try {
            GZPost post = new GZPost(renderer, path, content, handler);
            singleThreadExecutor.execute(post);
        } catch (Throwable e) {
            handler.requestDidFail("Wrong request", null);
        }
    }

    /**
     * The request object is also its own task and the cancel listener for a dialog; canceled is
     * volatile because the UI thread writes it and the worker and renderer threads read it.
     */
    public static class GZPost extends HttpPost implements Runnable, DialogInterface.OnCancelListener {
        public RequestHandler handler;
        public Renderer renderer;
        public volatile boolean canceled;

        public GZPost(Renderer renderer, String path, ArrayList<GZPostBodyContent> content, RequestHandler handler) {
            this.renderer = renderer;
            this.handler = handler;
            // The body fields are built first, then the URI, the Content-Type and the body bytes,
            // all through native helpers.
            Object[][] newContent = new Object[content.size()][3];
            int index = 0;
            for (GZPostBodyContent i : content) {
                newContent[index][0] = i.name;
                newContent[index][1] = i.value;
                newContent[index][2] = i.enabled ? Boolean.TRUE : null;
                ++index;
            }
            setURI(URI.create(serverURLForPath(path)));
            setHeader("Content-Type", getPOSTContentType());
            byte[] bytes = postBodyContent(newContent);
            ByteArrayEntity entity = new ByteArrayEntity(bytes);
            setEntity(entity);
        }

        /**
         * Same buffering and cancellation rules as the outer readData, but with no progress
         * callbacks.
         */
        public static byte[] readData(final GZPost native_, final HttpEntity entity) throws IOException {
            byte[] response = null;
            if (entity == null) {
                throw new IOException("HTTP entity may not be null");
            }
            InputStream instream = entity.getContent();
            if (instream == null) {
                return null;
            }
            try {
                if (entity.getContentLength() > Integer.MAX_VALUE) {
                    throw new IOException("HTTP entity too large to be buffered in memory");
                }
                int i = (int) entity.getContentLength();
                if (native_.isCanceled()) {
                    throw new IOException("Request got canceled by user");
                }
                ByteArrayBuffer buffer = new ByteArrayBuffer((i > 0) ? i : 4096 * 4);
                final byte[] tmp = new byte[4096 * 4];
                int bReaded;
                while ((bReaded = instream.read(tmp)) != -1) {
                    if (native_.isCanceled()) {
                        throw new IOException("Request got canceled by user");
                    }
                    buffer.append(tmp, 0, bReaded);
                }
                response = buffer.toByteArray();
            } finally {
                instream.close();
            }
            return response;
        }

        /**
         * On 200 the body is read on the worker thread and the check runs on the renderer thread.
         * Any other status is logged along with its body, and the handler is told the reason
         * phrase directly on the worker thread. Network errors and the cancel exceptions from
         * readData reach the catch block.
         */
        public void run() {
            try {
                HttpResponse response = httpClient.execute(this);
                if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                    final byte[] responseBytes = readData(this, response.getEntity());
                    renderer.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // Cancellation is checked again here because onCancel can fire after
                            // the download has already finished.
                            if (canceled) {
                                endTransaction(renderer);
                                handler.requestDidFail("Request got canceled by user", null);
                            } else {
                                try {
                                    // Decoded with the platform default charset; any parse error,
                                    // a missing "secret" or a missing "response" ends up in the
                                    // catch block below.
                                    String decoded = new String(responseBytes);
                                    JSONObject parsed = new JSONObject(decoded);
                                    String secret = parsed.getString("secret");
                                    String resp = normalizedJSON(parsed.getJSONObject("response"));
                                    String secret2 = secretForString(resp);
                                    if (secret.equals(secret2)) {
                                        handler.requestDidSucceed(parsed);
                                    } else {
                                        // Only this failure passes the raw body, so the handler
                                        // can inspect the rejected reply.
                                        handler.requestDidFail("Wrong secret", responseBytes);
                                    }
                                } catch (Exception e) {
                                    handler.requestDidFail(e.getMessage(), null);
                                }
                            }
                        }
                    });
                } else {
                    Log.d(TAG, "Request failed: " + response.getStatusLine() + ' ' + getURI());
                    if (null != response.getEntity()) {
                        Log.d(TAG, "Failure description:");
                        // EntityUtils.toString reads the remaining body in full before it is
                        // logged.
                        Log.d(TAG, EntityUtils.toString(response.getEntity()));
                    }
                    endTransaction(renderer);
                    handler.requestDidFail(response.getStatusLine().getReasonPhrase(), null);
                }
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
                endTransaction(renderer);
                handler.requestDidFail(e.getMessage(), null);
            }

        }

        /**
         * Only sets the flag; readData notices it at its next check and the queued callback checks
         * it too.
         */
        public void onCancel(DialogInterface dialog) {
            canceled = true;
        }

        public boolean isCanceled() {
            return canceled;
        }
    }

    /**
     * Starts UploadService with the URL and body as intent extras; it needs the context set by
     * init, and any exception is only printed, so the caller gets no failure signal.
     */
    public static void uploadToURL(final String url, String contentType, byte[] body, boolean wiFiOnly) {
        try {
            Intent intentService = new Intent(context, UploadService.class);
            intentService.putExtra("url",url);
            intentService.putExtra("body",body);
            intentService.putExtra("multipart/form-data; boundary=0xKhTmLbOuNdArY---This_Is_ThE_BoUnDaRyy---pqo",contentType);
            context.startService(intentService);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty URL fails at once with an empty body, and a construction error is reported
     * with its message; both go to requestDidFail on the caller's thread.
     */
    public static void postToURL(Renderer renderer, String url, String contentType, byte[] body, long requestId, boolean waitQueue) {
        if (url == null || url.length() == 0) {
            requestDidFail(requestId, "URL is empty", new byte[]{});
        } else try {
            NativePost post = new NativePost(renderer, URI.create(url), contentType, body, requestId);
            if(waitQueue) {
                cachedThreadPool.execute(post);
            }else {
                singleThreadExecutor.execute(post);
            }
        } catch (Throwable e) {
            requestDidFail(requestId, e.getMessage(), new byte[]{});
        }
    }

    /**
     * Unlike GZPost, it has no Java handler: each outcome goes to the native callbacks with
     * requestId.
     */
    public static class NativePost extends HttpPost implements Runnable, DialogInterface.OnCancelListener {
        public Renderer renderer;
        public long requestId;
        public volatile boolean canceled;

        public NativePost(Renderer renderer, URI url, String contentType, byte[] body, long requestId) {
            this.renderer = renderer;
            this.requestId = requestId;
            setURI(url);
            setHeader("Content-Type", contentType);
            // A fixed prefix, with the app name added after a space when a renderer and activity
            // are available.
            String uaString = "Android-" + "Google";

            if (renderer != null && renderer.activity != null)
                uaString = uaString + ' ' + renderer.activity.getApplicationContext().getString(R.string.app_name);

            setHeader("User-Agent", uaString);
            ByteArrayEntity entity = new ByteArrayEntity(body);
            setEntity(entity);
        }

        public void run() {
            try {
                HttpResponse response = httpClient.execute(this);
                // Upload is reported as complete (1 of 1) once execute returns, then download
                // starts at 0 with the expected length: -1 if unknown, or 0 if there is no entity.
                requestDidUpload(requestId, 1, 1, 1);
                requestDidDownload(requestId, 0, 0, response.getEntity() != null ? response.getEntity().getContentLength() : 0);
                if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {

                    // The body is read with per-chunk progress, and the result is delivered on the
                    // renderer thread, unless the request was canceled, in which case it is
                    // reported as a failure with the bytes read.
                    final byte[] responseBytes = readData(this, response.getEntity(), requestId);
                    renderer.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            if (canceled) {
                                endTransaction(renderer);
                                requestDidFail(requestId, "Request got canceled by user", responseBytes);
                            } else {
                                requestDidSucceed(requestId, responseBytes);
                            }
                        }
                    });

                } else {
                    // The error body is read as well so that native code receives it; without an
                    // entity, readData throws and the catch block reports the failure.
                    final byte[] responseBytes = readData(this, response.getEntity(), requestId);
                    Log.d(TAG, "Request failed: " + response.getStatusLine() + ' ' + getURI());
                    endTransaction(renderer);
                    final String reason = response.getStatusLine().getReasonPhrase();
                    renderer.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            GZRequestManager.requestDidFail(requestId, reason, responseBytes);
                        }
                    });
                }
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
                endTransaction(renderer);
                // An exception always reports an empty body and the exception message.
                final byte[] responseBytes = new byte[0];
                final String reason = e.getMessage();
                renderer.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        requestDidFail(requestId, reason, responseBytes);
                    }
                });
            }
        }

        public void onCancel(DialogInterface dialog) {
            canceled = true;
        }

        public boolean isCanceled() {
            return canceled;
        }
    }

    /**
     * Passing -1 for both sizes skips resizing, so the bitmap keeps its decoded size.
     */
    public static void getImage(Renderer renderer, String url, long requestId, boolean waitQueue) {
        getImage(renderer, url, -1, -1, requestId, waitQueue);
    }

    /**
     * waitQueue picks the pool as in postToURL; a malformed URL makes the constructor throw, which
     * is reported at once through imageRequestDidFail.
     */
    public static void getImage(Renderer renderer, String url, int w, int h, long requestId, boolean waitQueue) {
        try {
            GetImage getImage = new GetImage(renderer, url, w, h, requestId);
            if(waitQueue) {
                cachedThreadPool.execute(getImage);
            }else {
                singleThreadExecutor.execute(getImage);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            imageRequestDidFail(requestId, e.getMessage());
        }
    }


    public static class GetImage extends HttpGet implements Runnable {

        public Renderer renderer;
        public long requestId;
        public int width;
        public int height;

        public GetImage(Renderer renderer, String url, int w, int h, long requestId) {
            this.renderer = renderer;
            this.width = w;
            this.height = h;
            this.requestId = requestId;
            setURI(URI.create(url));
        }

        public void run() {
            try {
                // A body that does not decode as an image yields a null bitmap and is reported as
                // "Cannot decode bitmap".
                HttpResponse response = httpClient.execute(this);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmp = BitmapFactory.decodeStream(response.getEntity().getContent(), null, options);
                // Frees the pooled connection, which the decoder may leave unread (two per host).
                EntityUtils.consume(response.getEntity());
                if (bmp == null) {
                    throw new IOException("Cannot decode bitmap");
                }
                final Bitmap result;
                // Scales the image to fit inside width×height with its aspect ratio kept, centers
                // it and leaves transparent bars. For a 200×100 image into 64×64, scale =
                // min(0.32, 0.64) = 0.32, giving a 64×32 image drawn in the rect (0,16,64,48).
                if (width > 0 && height > 0) {
                    Bitmap resizedBmp = Bitmap.createBitmap(width, height, bmp.getConfig());

                    resizedBmp.eraseColor(Color.TRANSPARENT);
                    float scale = Math.min(width / (float) bmp.getWidth(), height / (float) bmp.getHeight());
                    float w = bmp.getWidth() * scale;
                    float h = bmp.getHeight() * scale;
                    Canvas canvas = new Canvas(resizedBmp);

                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);

                    canvas.drawBitmap(bmp, null, new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), paint);
                    // The source is recycled because only the resized copy is passed on.
                    bmp.recycle();
                    result = resizedBmp;
                } else
                    result = bmp;

                // Success goes to the renderer thread; both catch blocks below report failure
                // directly from the worker thread.
                renderer.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        imageRequestDidSucceed(requestId, result);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                imageRequestDidFail(requestId, e.getMessage());
            } catch (Throwable e) {
                e.printStackTrace();
                imageRequestDidFail(requestId, e.getMessage());
            }
        }
    }

}
