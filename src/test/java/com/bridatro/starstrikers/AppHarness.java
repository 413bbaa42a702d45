package com.bridatro.starstrikers;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bridatro.starstrikers.Application.App;
import com.bridatro.starstrikers.Data.DataModel;
import com.bridatro.starstrikers.Models.PlayerModel;
import com.bridatro.starstrikers.PickManager.PickManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the game server stand-in, on the port of the app's
 * base_url setting. Each test starts from the seed, with a live data file of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected static StubServer server;
    protected File liveFile;
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServerAndResetApp() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        if (server == null) {
            int port = URI.create(app.getString(R.string.base_url)).getPort();
            server = new StubServer(port, new File("stubs/server/data/seed.json"), null);
        }
        server.setDown(false);
        server.reset();
        liveFile = File.createTempFile("live", ".json");
        liveFile.deleteOnExit();
        Files.copy(new File("stubs/server/data/live.json").toPath(), liveFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server.setLiveFile(liveFile);

        // The app's singletons outlive a test; start each test from none.
        DataModel.getInstance().reset();
        setStatic(DataModel.class, "nextDeadline", null);
        setStatic(DataModel.class, "weekId", 0);
        setStatic(DataModel.class, "weekStatus", null);
        PickManager.getInstance().reset();
        for (String name : new String[]{"com.bridatro.starstrikers.Gigya.RegistrationManager",
                "com.bridatro.starstrikers.Facebook.FacebookController", "com.gigya.socialize.android.GSAPI",
                "com.bridatro.starstrikers.LocationManager.LocationMgr"}) {
            setStatic(Class.forName(name), "instance", null);
        }
        com.facebook.AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                // A screen that finished itself is already gone.
            }
        }
    }

    protected static void setStatic(Class<?> cls, String field, Object value) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected void writeLive(String json) throws Exception {
        Files.write(liveFile.toPath(), json.getBytes("UTF-8"));
    }

    /** Opens a screen as the system would: created, started and resumed. */
    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Opens the screen that the app started last, from the intent it started it with. */
    protected <T extends Activity> T follow(Class<T> cls) {
        Intent intent = nextStarted();
        // A permission request that a screen made on the way is the system's, not a screen.
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) intent = nextStarted();
        assertTrue("expected " + cls.getSimpleName() + " but got " + intent, intent != null
                && intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()));
        return open(cls, intent);
    }

    protected Intent nextStarted() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Lets one second of the app's timers run. */
    protected static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a card's animation finish. */
    protected static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    /** The ids of the picks that the app holds for a week. */
    protected static Set<Integer> pickedIds(int week) {
        Set<Integer> ids = new HashSet<>();
        List<PlayerModel> picks = PickManager.getInstance().getPicksForGameweek(String.valueOf(week));
        if (picks != null) for (PlayerModel p : picks) ids.add(p.getId());
        return ids;
    }

    /** The ids of the picks that the server stores for the home data's "entry" or "nextentry", fetched afresh. */
    protected static Set<Integer> storedIds(String entryKey) throws Exception {
        DataModel.getInstance().getData(DataModel.Requests.eHomeRequest, null, true);
        waitForServer();
        Map<String, Object> home = (Map<String, Object>) DataModel.getInstance().getData(DataModel.Requests.eHomeRequest, null, false);
        Set<Integer> ids = new HashSet<>();
        for (Map<String, Object> p : (List<Map<String, Object>>) ((Map<String, Object>) home.get(entryKey)).get("selections")) ids.add((Integer) p.get("id"));
        return ids;
    }

    /** Runs the main thread until the condition holds (server replies arrive on other threads first). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    protected static void waitForServer() throws Exception {
        // Lets the requests in flight come back and their callbacks run.
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(30);
        }
        idle();
    }

    /** The message of the alert shown last, or null. */
    protected static String alertMessage() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Signs in through the app's own native login, as the sign-in screen does. */
    protected void signIn(String email, String password) throws Exception {
        com.bridatro.starstrikers.Gigya.RegistrationManager.getInstance().nativeLogin(email, password);
        waitFor("the session", () -> com.bridatro.starstrikers.Config.Utils.hasSession(false));
        nextStarted();
        DataModel.getInstance().beginDataLoad();
        waitForServer();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** All the text that a screen shows, one line per view. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
