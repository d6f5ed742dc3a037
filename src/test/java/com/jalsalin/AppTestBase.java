package com.jalsalin;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import com.jalsalin.module.User;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.LoginHandler;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;

import server.ApiServer;

/**
 * Starts the server stand-in on loopback once per test JVM and points the app's settings at it,
 * before the app's HttpConstants are loaded.
 */
public abstract class AppTestBase {

    protected static final ApiServer SERVER;

    private static final ProxySelector ONLINE = ProxySelector.getDefault();

    static {
        SERVER = ApiServer.start(0);
        String host = "http://127.0.0.1:" + SERVER.port();
        System.setProperty("api.host", host);
        System.setProperty("bcr.host", host);
    }

    /**
     * Each test has a new Application, but the app keeps its User, Session and database in static
     * fields: start anew, as a new process would.
     */
    @Before
    @After
    public void newProcess() {
        ReflectionHelpers.setStaticField(DaqubaoApplication.class, "user", null);
        ReflectionHelpers.setStaticField(com.jalsalin.utils.Session.class, "session", null);
        ReflectionHelpers.setStaticField(com.jalsalin.utils.db.DatabaseUtils.class, "dbUtils", null);
        // A phone's external storage is mounted; Robolectric starts with it removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Logs a user with this phone in as the app's login screen does on success: an account on the
     * server stand-in, /user/login, then the app's User filled from the answer.
     */
    protected static User loginAs(String phone) {
        ApiServer.createUser(phone, "123456");
        final LoginHandler handler = new LoginHandler();
        try {
            APIClient.loginAction(phone, "123456", 0, handler);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return handler.resObject != null;
            }
        });
        User user = DaqubaoApplication.getInstance().getUserObject();
        user.setLogined();
        user.setDataFromHttpResData(handler.resObject.data);
        return user;
    }

    /**
     * With true, every request the app sends fails as with no network (it finds no route to the
     * server); with false the network is back. Each test ends online.
     */
    protected static void offline(boolean off) {
        ProxySelector.setDefault(!off ? ONLINE : new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                throw new IllegalArgumentException("offline");
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void online() {
        offline(false);
    }

    /** A pull down on this list, as the spinner reports it at the end of its animation. */
    protected static SwipeRefreshLayout pullDown(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive from other threads). */
    protected static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** For waitUntil: the latest toast shows this text. */
    protected static Callable<Boolean> toastIs(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /** Lets pending requests finish and their callbacks run for a short while. */
    protected static void idle() {
        idle(600);
    }

    /** Runs the main looper, as time passes, for this many milliseconds. */
    protected static void idle(long millis) {
        final long end = System.currentTimeMillis() + millis;
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
    }
}
