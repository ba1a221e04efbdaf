package com.lanvizo.groupbuyer.activities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import stubserver.ReplacementServer;

/**
 * Runs the app under Robolectric with the replacement server (stubs/server) started once for all
 * tests, before the Application is created. The server's classes stay outside Robolectric's
 * sandbox, so every test talks to the same server. Each test starts as a new app process would:
 * the app's static singletons and counters are back at their first values.
 */
public class AppTestRunner extends RobolectricTestRunner {

    /** Class, static field and its value in a new process. */
    private static final Object[][] PROCESS_STATE = {
        {"main.AppManager", "_appManager", null},
        {"main.AppManager", "_dealTimeStamp", null},
        {"main.AppManager", "_backgroundCount", 0},
        {"main.AppManager", "_isRedeemInProgressing", false},
        {"database.DataManager", "_dataManager", null},
        {"config.UserConfig", "mUserConfig", null},
        {"network.NetworkManager", "_networkManager", null},
        {"network.SocketIOManager", "_socketIOManager", null},
        {"main.LocationMonitor", "_locationMonitor", null},
        {"main.SocialManager", "_socialManager", null},
        {"view.DialogUtils", "_progressDialog", null},
        {"MyActivityLifecycleCallbacks", "_resumed", 0},
        {"MyActivityLifecycleCallbacks", "_paused", 0},
        {"MyActivityLifecycleCallbacks", "_started", 0},
        {"MyActivityLifecycleCallbacks", "_stopped", 0},
        {"StampRedeemActivity", "_redeemStampCount", 1},
        {"MerchantStampFragment", "_lastUpdate", ""},
    };

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        ReplacementServer.start();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        for (Object[] state : PROCESS_STATE) {
            Class<?> type = sandbox.getRobolectricClassLoader()
                    .loadClass("com.lanvizo.groupbuyer.activities." + state[0]);
            Field field = type.getDeclaredField((String) state[1]);
            field.setAccessible(true);
            field.set(null, state[2]);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver")
                .build();
    }

    /**
     * The test's process ends with it: its download thread stops, the requests and background
     * tasks it left running finish first (at most 15 s, so that their replies do not reach the next
     * test's fresh singletons), and the library singletons that hold its activities' receivers and
     * beacon regions go with it.
     */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        long end = System.currentTimeMillis() + 15000;
        ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
        try {
            // the app's file-download thread ends with its process, as the app stops it
            Field network = loader.loadClass("com.lanvizo.groupbuyer.activities.network.NetworkManager")
                    .getDeclaredField("_networkManager");
            network.setAccessible(true);
            Object networkManager = network.get(null);
            if (networkManager != null) {
                networkManager.getClass().getMethod("stopNetworkThread").invoke(networkManager);
            }
            while (System.currentTimeMillis() < end && requestRunning()) {
                Thread.sleep(50);
            }
            CountDownLatch done = new CountDownLatch(1);
            ((Executor) loader.loadClass("android.os.AsyncTask").getField("SERIAL_EXECUTOR").get(null))
                    .execute(done::countDown);
            done.await(15, TimeUnit.SECONDS);
            for (String[] single : new String[][] {{"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                    {"org.altbeacon.beacon.BeaconManager", "sInstance"}}) {
                Field field = loader.loadClass(single[0]).getDeclaredField(single[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }

    private static boolean requestRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("SingleHttpTaskRunnable")) {
                    return true;
                }
            }
        }
        return false;
    }
}
