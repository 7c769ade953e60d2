package com.talravan;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.talravan.utils.BasicHttp;
import com.talravan.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a MockWebServer that the app.server setting points at, replies set per
 * path, the requests it got, and waiting for the app's asynchronous callbacks on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MockWebServer server;
    /**
     * Concurrent collections because MockWebServer's dispatcher thread writes to them while the
     * test thread reads.
     */
    protected final Map<String, String> replies = new ConcurrentHashMap<>();
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request is recorded before its reply is chosen, so requests to unknown
                // paths are recorded too.
                requests.add(request);
                String body = replies.get(path(request));
                // Unknown paths still get a JSON body with a code, so the app's reply parsing sees
                // an error instead of failing to parse.
                return body == null ? new MockResponse().setResponseCode(404).setBody("{\"code\":404,\"msg\":\"not found\"}")
                        : new MockResponse().setBody(body);
            }
        });
        server.start();
        // The port is only known after start(), which is why this line comes second.
        System.setProperty("app.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() throws Exception {
        // Cleared before shutdown, so a later test never reaches the closed server's port.
        System.clearProperty("app.server");
        server.shutdown();
    }

    /** The server answers requests to this path ("app/login/mobile_code") with code 200 and this info (JSON). */
    protected void reply(String path, String info) {
        // info is inserted as it stands, so it must already be JSON: "[]" or "{\"url\":\"x\"}".
        replies.put(path, "{\"code\":200,\"msg\":\"success\",\"info\":" + info + "}");
    }

    protected void replyError(String path, int code, String msg) {
        // msg is not escaped. A double quote in it breaks the reply's JSON.
        replies.put(path, "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}");
    }

    /** A logged-in member, as the login reply stores it. */
    protected void login(String memberInfo) {
        // Stored in the same wrapped form as a login reply, with code, msg and info.
        PrefUtils.setSharedPrefStringData(RuntimeEnvironment.getApplication(), "USER_INFO",
                "{\"code\":200,\"msg\":\"success\",\"info\":" + memberInfo + "}");
        PrefUtils.setSharedPrefBooleanData(RuntimeEnvironment.getApplication(), "IS_LOGIN", true);
    }

    protected void login() {
        login("{\"id\":\"7\",\"token\":\"tk7\",\"nick_name\":\"小明妈妈\",\"mobile\":\"13812345678\",\"grade\":\"3\"}");
    }

    /** Runs the main looper until the condition holds (the app's replies arrive from okhttp's threads). */
    protected void waitFor(Callable<Boolean> condition) {
        // The limit is 5 seconds of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 5000;
        try {
            while (System.currentTimeMillis() < end) {
                // Runs the callbacks that okhttp's threads have posted to the paused main looper.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // An exception thrown by the condition fails the test right away instead of being
            // retried.
            throw new AssertionError(e);
        }
        fail("condition not reached in 5 s");
    }

    /** Whether BasicHttp's client has no call in flight, so the callbacks of the calls sent so far have been posted. */
    protected static boolean httpIdle() throws Exception {
        // Relies on BasicHttp having a static field named client that holds an OkHttpClient.
        // Renaming it breaks this only at run time.
        Field client = BasicHttp.class.getDeclaredField("client");
        client.setAccessible(true);
        return ((OkHttpClient) client.get(null)).dispatcher().runningCallsCount() == 0;
    }

    /** Waits until the server got a request to this path and returns it. */
    protected RecordedRequest request(final String path) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(path) != null;
            }
        });
        return find(path);
    }

    private RecordedRequest find(String path) {
        // The last match wins, so a path that was requested more than once returns its newest
        // request.
        RecordedRequest last = null;
        for (RecordedRequest r : requests) {
            if (path(r).equals(path)) last = r;
        }
        return last;
    }

    /** The body of a request as text (url-encoded form fields are decoded). */
    protected static String body(RecordedRequest r) {
        // Reading a clone leaves the recorded body untouched, so body() can be called more than
        // once.
        String s = r.getBody().clone().readString(StandardCharsets.UTF_8);
        try {
            // Also turns '+' into a space. A multipart body with stray % sequences fails to decode
            // and comes back raw.
            return java.net.URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String path(RecordedRequest r) {
        // Drops the leading slash so paths compare in HttpManager's form, "app/...".
        return r.getRequestUrl().encodedPath().substring(1);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The activity that `from` started last, checked against the expected class. */
    protected static Intent started(Activity from, Class<?> expected) {
        // Takes the intent off the recorded list, so a second call moves on to the next started
        // activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " started, got " + intent);
        }
        return intent;
    }

    /** Waits until the activity that `from` started last is the expected one (a permission request started
     *  before it does not count) and returns it. */
    protected Intent next(final Activity from, final Class<?> expected) {
        waitFor(() -> {
            // peek leaves the intent in place, so started() can take it once the condition holds.
            Intent latest = shadowOf(from).peekNextStartedActivity();
            return latest != null && latest.getComponent() != null
                    && expected.getName().equals(latest.getComponent().getClassName());
        });
        return started(from, expected);
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() drives the activity through create, start, resume and visible before returning
        // it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }
}
