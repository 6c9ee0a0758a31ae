/*
 * Test helpers that the test classes share. reset starts the provider server once per JVM on port
 * 6000 from stubs/accounts.txt, stops the NGN engine and gives background AsyncTask work a fresh
 * single-thread pool; tests read that pool's completed-task count to tell when a balance check has
 * ended. login, open and waitFor drive activities under Robolectric, and stored reads the account
 * row straight from the database.
 */
package vallara.yourcall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.doubango.ngn.NgnEngine;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import provider.ProviderServer;

/** Runs the provider stand-in once, points the app at it and drives the app from its launcher. */
final class App {
    /**
     * Colours are compared as whole ints, so the alpha of 225 must match the number's text colour
     * exactly, not only the RGB values.
     */
    static final int GREEN = Color.argb(225, 14, 125, 58);
    static ThreadPoolExecutor balanceTasks;
    private static ProviderServer provider;

    static void reset() throws IOException {
        // provider is static, so the server is built and configured by the first reset and reused
        // by every later test.
        if (provider == null) {
            provider = new ProviderServer(Paths.get("stubs/accounts.txt"), 6000);
            provider.configure();
        }
        // stop raises the engine's generation, so a registration still running from the previous
        // test is dropped instead of broadcasting into this one.
        NgnEngine.getInstance().stop();
        // A new pool starts its completed-task count at zero, which login's wait for a count of 1
        // depends on.
        balanceTasks = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        ShadowPausedAsyncTask.overrideExecutor(balanceTasks);
    }

    /** Logs in through the launcher; the Dialpad it opens, once registration and the balance check have ended. */
    static Dialpad login(String user, String password) throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.username)).setText(user);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.login).performClick();
        Dialpad dialpad = open(shadowOf(main).getNextStartedActivity());
        // Waits for two things: the single balance task to finish, and registration to end either
        // way, shown as green or red number text.
        waitFor(() -> balanceTasks.getCompletedTaskCount() == 1
                && (dialpad.phone_number.getCurrentTextColor() == GREEN || dialpad.phone_number.getCurrentTextColor() == Color.RED));
        return dialpad;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        // The activity class is read from the intent, and the unchecked cast means a wrong T fails
        // with ClassCastException at the caller's assignment, not here.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The stored account's value of the column. */
    static String stored(String column) {
        Cursor user = new DBHelper(RuntimeEnvironment.getApplication()).get_user_info_Data();
        user.moveToFirst();
        String value = user.getString(user.getColumnIndex(column));
        user.close();
        return value;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 10 ms apart, so about five seconds plus idling time, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                // Idles once more so that main-thread work posted by whatever met the condition
                // also runs before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
