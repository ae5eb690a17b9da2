package net.zenvevan.iCare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;
import com.android.volley.RequestQueue;
import com.squareup.picasso.PicassoProvider;
import net.zenvevan.iCare.common.ApiClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs each test against a fresh stand-in backend (stubs/backend) that the app reaches through
 * its server setting, and drives the main looper until the app's calls come back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    public static final String DOCTOR = "13800000001";
    public static final String PASSWORD = "123456";

    protected BackendServer backend;
    /** The app keeps its files in java.io.tmpdir (its cache on a device): each test has its own. */
    protected File files;
    /** The app's requests not yet answered. */
    private final AtomicInteger unanswered = new AtomicInteger();

    @Before
    public void startBackend() throws Exception {
        files = Files.createTempDirectory(new File("target").toPath(), "app").toFile();
        System.setProperty("java.io.tmpdir", files.getPath());
        backend = new BackendServer(new File(System.getProperty("icare.data", "stubs/backend/data.json")));
        System.setProperty("icare.server", backend.start(0));
        // Each test gets the app's client anew: a new queue and no session cookie.
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ApiClient.init(RuntimeEnvironment.getApplication());
        ApiClient.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                unanswered.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                unanswered.decrementAndGet();
            }
        });
        // Android creates the manifest's providers when the app starts; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** An answer still on its way would reach the next test's screens, so each is awaited. */
    @After
    public void stopBackend() throws Exception {
        waitFor(() -> unanswered.get() == 0);
        backend.stop();
    }

    /** The data file, to be changed and served instead. */
    public static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/backend/data.json").toPath()), "UTF-8"));
    }

    /** Serves changed data instead, on a new backend. */
    protected void serve(JSONObject data) throws Exception {
        File file = new File(files, "data.json");
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        backend.stop();
        backend = new BackendServer(file);
        System.setProperty("icare.server", backend.start(0));
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits for the next activity that the app starts, and returns its intent. */
    public static Intent nextStarted() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Starts the app as Android does with saved credentials; returns the home screen's intent. */
    public static Intent logIn(String phone, String password) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_name", phone).putString("password", password).commit();
        Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return nextStarted();
    }

    /** Builds the screen that an intent the app made starts, up to resumed and visible. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().visible().get();
    }

    /** Builds the screen with the app's requests held, taps the text before any answer, then lets them go. */
    public static <T extends Activity> T startAndTapFirst(Class<T> type, Intent intent, String text) {
        RequestQueue queue = ApiClient.getInstance().getRequestQueue();
        queue.stop();
        T screen = start(type, intent);
        assertTrue(click(screen.getWindow().getDecorView(), text));
        queue.start();
        return screen;
    }

    /** Clicks the visible view under root that shows exactly this text. */
    public static boolean click(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        } else if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root.performClick();
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (click(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Picks an item of the screen's toolbar menu, which must be shown. */
    public static void menu(Activity activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** All texts that the view tree shows. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
