package com.welretra.taojibijiashenqi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.util.SharedPreferencesUtil;
import com.welretra.taojibijiashenqi.util.ZteUtil;
import com.zenrario.okhttp.AsyncOkHttp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import stubserver.StubServer;

/**
 * Drives the app as a user would in Robolectric, against the replacement server on 127.0.0.1:18080.
 */
public final class AppDriver {

    static {
        StubServer.startDefault();
    }

    private AppDriver() {
    }

    /** Calls one of the replacement server's /stub/ commands (e.g. ShipOrder) and returns its Data. */
    public static JSONObject stub(String command, String... keysAndValues) {
        try {
            StringBuilder query = new StringBuilder();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                query.append(i == 0 ? "?" : "&").append(keysAndValues[i]).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            URL url = new URL("http://127.0.0.1:18080/stub/" + command + query);
            Scanner in = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
            JSONObject reply = new JSONObject(in.next());
            in.close();
            return reply.optJSONObject("Data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferencesUtil prefs() {
        return SharedPreferencesUtil.getInstance(app());
    }

    /** The screens started in this run of the app, oldest first. */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();

    /** Starts the app from its manifest's launcher intent. */
    public static Activity launch() {
        resetStatic(ZteUtil.class, "lastClickTime", 0L);
        started.clear();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull("launcher intent", intent);
        return start(intent);
    }

    /** Statics outlive a test in Robolectric's sandbox, but not the app's process: reset one. */
    private static void resetStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A returning user: no data-charge notice, no guide; the saved account (if any) signs in. */
    public static Activity launchToMain(String username, String password) {
        prefs().putBooleanValue("show_netRemind", false);
        prefs().putBooleanValue("oneint", true);
        if (username != null) {
            prefs().putStringValue("username", username);
            prefs().putStringValue("password", password);
        }
        launch();
        Activity main = next("MainActivity_");
        settle();
        return main;
    }

    private static final Callable<Boolean> NONE_IN_FLIGHT = new Callable<Boolean>() {
        public Boolean call() {
            return inFlight() == 0;
        }
    };

    /**
     * Waits until no request of the app is in flight and their replies have run, as a user who
     * waits for a screen to load.
     */
    public static void settle() {
        await("replies of the requests in flight", NONE_IN_FLIGHT);
        idle();
    }

    /**
     * Waits until every request in flight has answered, without running the main looper: their
     * replies wait there until the next idle().
     */
    public static void answered() {
        waitFor("the requests in flight", NONE_IN_FLIGHT, false);
    }

    private static int inFlight() {
        try {
            Field field = AsyncOkHttp.class.getDeclaredField("client");
            field.setAccessible(true);
            Dispatcher dispatcher = ((OkHttpClient) field.get(AsyncOkHttp.getInstance())).dispatcher();
            return dispatcher.runningCallsCount() + dispatcher.queuedCallsCount();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int accounts;

    /** Registers a fresh account on the replacement server (as RegisterActivity would) and returns its phone; password "123456". */
    public static String newAccount() {
        String phone = String.format("139%08d", (System.nanoTime() / 1000 + accounts++) % 100000000L);
        post("/SmsServer/SMS/SendSmsCode", "phonenumber", phone, "smstype", "1");
        String code = stub("LastSmsCode", "phone", phone).optString("code");
        post("/StoreServer/Store/RegisterStore", "phonenumber", phone, "newPassword", "123456",
                "repeatNewPassword", "123456", "smscode", code);
        return phone;
    }

    /** A form POST to the replacement server; returns the reply's envelope. */
    public static JSONObject post(String path, String... keysAndValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
            http.setDoOutput(true);
            http.getOutputStream().write(form.toString().getBytes("UTF-8"));
            Scanner in = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A");
            JSONObject reply = new JSONObject(in.next());
            in.close();
            return reply;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the app to start an activity whose class name ends with the given name, and starts
     * it; as a device does, an open one whose manifest launch mode is singleTask or singleTop gets
     * the intent instead.
     */
    public static Activity next(final String className) {
        final Intent[] found = new Intent[1];
        await("start of " + className, new Callable<Boolean>() {
            public Boolean call() {
                Intent intent;
                while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith(className)) {
                        found[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        int mode;
        try {
            mode = app().getPackageManager().getActivityInfo(found[0].getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        if (mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            for (ActivityController<? extends Activity> open : started) {
                if (open.get().getClass().getName().equals(found[0].getComponent().getClassName()) && !open.get().isFinishing()) {
                    open.newIntent(found[0]);
                    idle();
                    return open.get();
                }
            }
        }
        return start(found[0]);
    }

    /** The intent of the next activity the app started, without starting it. */
    public static Intent nextIntent() {
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (server replies arrive on other threads). */
    public static void await(String what, Callable<Boolean> condition) {
        waitFor(what, condition, true);
    }

    private static void waitFor(String what, Callable<Boolean> condition, boolean runLooper) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                if (runLooper) {
                    idle();
                }
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until a toast with this text shows. */
    public static void awaitToast(final String text) {
        await("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Turns the first-run guide to its last page and taps it. */
    public static void finishGuide(Activity splash) {
        ViewPager pager = (ViewPager) splash.findViewById(R.id.viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) {
                click(pager.getChildAt(i));
                return;
            }
        }
        fail("no page of the guide can be tapped");
    }

    public static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    public static void click(View view) {
        assertNotNull("view to click", view);
        view.performClick();
        idle();
    }

    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    public static void click(Dialog dialog, int id) {
        click(dialog.findViewById(id));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    public static void returnResult(Activity caller, Activity started) {
        assertTrue(started.isFinishing());
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The visible texts of a view tree, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
