/*
 * Robolectric tests drive the Garmin pairing screen against a local PairingServer, reading and
 * writing its SharedPreferences. startServer runs once for the class: it starts the server and
 * puts the server's URL in the moked.pairing.server system property. Each test then opens the
 * screen through the app's launch intent, types into its views by their position and reads the
 * result from the status line. The server and its binds map last for the whole class, so the tests
 * that pair each use a different one of the four codes.
 */
package il.lansafen.moked.garmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import pairing.PairingServer;

/**
 * The screen's tests share one class, because SERVER is read once, when the activity class loads.
 */
@RunWith(RobolectricTestRunner.class)
public class GarminPairActivityTest {

    private static PairingServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks the system for any free port on the loopback address. The four codes are
        // spread over the tests because binds are never cleared.
        server = new PairingServer(0, Arrays.asList("AB12CD", "QW56ER", "ZX78CV", "PL34MN"));
        System.setProperty("moked.pairing.server", server.url());
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Starts the screen as the launcher does, from the app's launch intent. */
    private static Activity launch() throws Exception {
        // Taking the class from the launch intent checks that the manifest's launcher entry points
        // at this screen, without naming the class in the test.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its status line is
        // already filled when it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen's views in the order it adds them: title, hint, input, button, status. */
    private static TextView view(Activity a, int index) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Child 0 of the content frame is the screen's own layout, and index is a position within
        // it, so the casts break if the screen adds its views in another order.
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    /** Types a code, taps the button and waits for the server's answer to reach the status line. */
    private static String pair(Activity a, String code) throws InterruptedException {
        view(a, 2).setText(code);
        view(a, 3).performClick();
        // The loop polls up to 500 times, 10 ms apart (about 5 s), while the status still shows
        // the in-progress text. Each pass idles the main looper so that a result posted back to it
        // is applied; on timeout the in-progress text is returned and the caller's assert fails.
        for (int i = 0; i < 500 && view(a, 4).getText().toString().equals("מאמת…"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view(a, 4).getText().toString();
    }

    @Test
    public void launcherStartsScreenShowingSavedCode() throws Exception {
        Activity a = launch();
        assertEquals("il.lansafen.moked/.garmin.GarminPairActivity",
                a.getComponentName().flattenToShortString());
        // With no code saved, the status line starts empty.
        assertEquals("", view(a, 4).getText().toString());

        // commit() writes at once, so the next launch() sees the saved code when it fills the
        // status line.
        prefs("garmin_pair").edit().putString("code", "AB12CD").commit();
        assertEquals("מחובר כרגע לקוד: AB12CD", view(launch(), 4).getText().toString());
    }

    @Test
    public void knownCodeBindsDeviceSavesAndCloses() throws Exception {
        prefs("moked_auth").edit().putString("device_id", "d1").putString("tenant_id", "t1").commit();
        Activity a = launch();

        // The code is typed in lower case, yet the message, the bind key and the saved code are
        // all upper case.
        assertEquals("✓ חובר בהצלחה לקוד AB12CD", pair(a, "ab12cd"));
        Map<String, String> bind = server.binds.get("AB12CD");
        assertEquals("d1", bind.get("device_id"));
        assertEquals("t1", bind.get("tenant_id"));
        assertEquals("AB12CD", prefs("garmin_pair").getString("code", null));

        // Finishing is delayed by 1200 ms of looper time: at 1199 ms the screen is still open, and
        // one more millisecond closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1199));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void unknownShortOrRefusedCodeSavesNothing() throws Exception {
        prefs("moked_auth").edit().putString("device_id", "d1").commit();
        Activity a = launch();

        assertEquals("קוד לא נמצא — ודא שאפליקציית השעון פתוחה ומחוברת", pair(a, "NOPE99"));
        // A code the server doesn't know writes nothing under the GarminHook log tag.
        assertTrue(ShadowLog.getLogsForTag("GarminHook").isEmpty());

        // The server refuses the bind, as the watch is bound to another device: it doesn't pair.
        server.binds.put("PL34MN", Collections.singletonMap("device_id", "d0"));
        // A bind by d0 is put in first, so the server answers d1's bind with 409, and the screen
        // then shows the same message as for an unknown code.
        assertEquals("קוד לא נמצא — ודא שאפליקציית השעון פתוחה ומחוברת", pair(a, "PL34MN"));

        // A three-character code gets its own message, unlike the two codes that the server turns
        // down.
        assertEquals("הקלד קוד תקין", pair(a, "AB1"));
        // None of the three failures saved a code, and the screen stays open.
        assertNull(prefs("garmin_pair").getString("code", null));
        assertFalse(a.isFinishing());
    }

    @Test
    public void bindLeavesOutWhatLoginLacks() throws Exception {
        // Without a device_id the code still pairs, but no bind is sent.
        assertEquals("✓ חובר בהצלחה לקוד QW56ER", pair(launch(), "QW56ER"));
        // The code is saved even though no bind was sent.
        assertEquals("QW56ER", prefs("garmin_pair").getString("code", null));
        assertFalse(server.binds.containsKey("QW56ER"));

        // With a device_id and no tenant_id, the bind carries no tenant_id.
        prefs("moked_auth").edit().putString("device_id", "d2").commit();
        // The screen is launched again after the device_id is written.
        pair(launch(), "ZX78CV");
        assertEquals("d2", server.binds.get("ZX78CV").get("device_id"));
        // A login that has no tenant_id leaves that key out of the bind query entirely, rather
        // than sending it with an empty value.
        assertFalse(server.binds.get("ZX78CV").containsKey("tenant_id"));
    }
}
