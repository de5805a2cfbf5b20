package de.brilario;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.tv.ITvInputManager;
import android.media.tv.ITvInputSessionCallback;
import android.media.tv.TvContract;
import android.media.tv.TvInputService;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import standin.DownloadServer;
import standin.TvInputManagerStandIn;
import standin.TvProviderStandIn;

/**
 * The Android host's part in the tests: registers the stand-ins for the TV provider and the TV
 * input manager, installs the Live Channels app, starts and binds services, plays the TV
 * framework's side of a session, and waits on the main looper.
 */
public final class Host {

    public static final String LIVE_CHANNELS = "com.google.android.tv";

    /**
     * The vendor's download server, reached through the JVM's proxy settings.
     */
    public static final DownloadServer DOWNLOADS;

    static {
        // Port 0 lets the OS pick a free port. The proxy properties then route this JVM's
        // plain-HTTP URL connections to it, before any test uses Host.
        try {
            DOWNLOADS = new DownloadServer(0);
        } catch (java.io.IOException e) {
            // A checked exception cannot leave a static initializer, so it is wrapped.
            throw new IllegalStateException(e);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(DOWNLOADS.getPort()));
    }

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static TvInputManagerStandIn registerTvHost() throws Exception {
        // Registered under TvContract.AUTHORITY, so every TvContract URI the app queries reaches
        // this provider.
        Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        // The TV box is on Ethernet, a network with its type name, as a device reports it.
        NetworkInfo ethernet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        // Set by reflection on NetworkInfo's field, so getTypeName returns "ETHERNET".
        ReflectionHelpers.setField(ethernet, "mTypeName", "ETHERNET");
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ethernet);
        TvInputManagerStandIn inputs = new TvInputManagerStandIn(app());
        // Lets getSystemService(TV_INPUT_SERVICE) resolve inside the app.
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, inputs.getService());
        return inputs;
    }

    public static void installLiveChannels() throws Exception {
        ComponentName live = new ComponentName(LIVE_CHANNELS, LIVE_CHANNELS + ".MainActivity");
        // Together with the MAIN/LAUNCHER filter, this makes the activity show up in launcher
        // queries.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(live);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(live, filter);
    }

    /**
     * Creates and starts a service and lets bindService calls for it reach its binder.
     */
    public static <T extends Service> ServiceController<T> startService(Class<T> serviceClass) {
        // startCommand(0, 1): no flags, start id 1.
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create().startCommand(0, 1);
        Intent intent = new Intent(app(), serviceClass);
        // bindService with this intent gets the binder from onBind instead of no connection.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), serviceClass), controller.get().onBind(intent));
        return controller;
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds, for
     * at most thirty seconds, for slower machines.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 30000 ms of wall time, not looper time.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // Advances the looper clock 10 ms and runs what is due. The 10 ms sleep lets other
            // threads progress, so both clocks move at about the same pace.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, for a while: for the checks
     * that nothing happened.
     */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition depends only on time, yet each pass still runs the looper, so work posted
        // meanwhile executes.
        waitFor("the time to pass", () -> System.currentTimeMillis() >= end);
    }

    /**
     * The names of an input's channels, in the order of their display numbers.
     */
    public static List<String> channelNames(String inputId) {
        List<String> names = new ArrayList<>();
        Cursor cursor = app().getContentResolver().query(TvContract.buildChannelsUriForInput(inputId),
                new String[]{TvContract.Channels.COLUMN_DISPLAY_NAME}, null, null, TvContract.Channels.COLUMN_DISPLAY_NUMBER);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    /**
     * The views of a class under a view, in layout order.
     */
    public static <T extends View> List<T> views(View root, Class<T> viewClass) {
        List<T> found = new ArrayList<>();
        // Depth-first, with a parent before its children.
        if (viewClass.isInstance(root)) {
            found.add(viewClass.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), viewClass));
            }
        }
        return found;
    }

    /**
     * The TV framework's side of a session: records every callback the session makes, each as
     * its name followed by its arguments.
     */
    public static List<Object[]> attach(TvInputService.Session session) throws Exception {
        final List<Object[]> calls = new ArrayList<>();
        Object callback = Proxy.newProxyInstance(ITvInputSessionCallback.class.getClassLoader(),
                new Class<?>[]{ITvInputSessionCallback.class}, (proxy, method, args) -> {
                    // Calls to Object methods on the proxy are not recorded.
                    if (method.getDeclaringClass() != Object.class) {
                        List<Object> call = new ArrayList<>();
                        call.add(method.getName());
                        // args is null for a method without parameters.
                        if (args != null) {
                            call.addAll(java.util.Arrays.asList(args));
                        }
                        // Callbacks can come from other threads; last() locks the same list.
                        synchronized (calls) {
                            calls.add(call.toArray());
                        }
                    }
                    return null;
                });
        // initialize is how the framework hands the session its callback. It is reached here by
        // reflection under this name and signature.
        Method initialize = TvInputService.Session.class.getDeclaredMethod("initialize", ITvInputSessionCallback.class);
        initialize.setAccessible(true);
        initialize.invoke(session, callback);
        return calls;
    }

    /**
     * The arguments of the last such callback, or null when there was none.
     */
    public static Object[] last(List<Object[]> calls, String name) {
        synchronized (calls) {
            // Searches from the end, so the latest call wins.
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i)[0].equals(name)) {
                    return calls.get(i);
                }
            }
            return null;
        }
    }

    public static boolean called(List<Object[]> calls, String name) {
        return last(calls, name) != null;
    }

    /**
     * A private field of the app's object, for what only its state shows.
     */
    public static Object field(Object object, String name) {
        try {
            // getDeclaredField finds only fields of the object's own class, not inherited ones.
            java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
