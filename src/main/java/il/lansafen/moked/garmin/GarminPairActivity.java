/*
 * Runs a screen where the user types the code shown on the watch and taps a button to pair. The
 * tap handler checks the code's length, then verify runs two server requests on a background
 * thread: first it checks that the code exists, then bindDevice links it to the device_id and
 * optional tenant_id stored in the "moked_auth" preferences. The result goes back to the main
 * thread through the shared Handler. Only there is the code written to the "garmin_pair"
 * preferences, and the activity then closes after a short delay.
 */
package il.lansafen.moked.garmin;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Manual pairing screen: the user enters the code shown on the Garmin watch.
 * Once the server confirms the code, this device is bound to it and the code
 * is saved to SharedPreferences.
 */
public final class GarminPairActivity extends Activity {

    private static final String TAG = "GarminHook";
    /**
     * The base URL comes from the system property "moked.pairing.server", or from the built-in
     * default when that property is unset; both request paths are appended to it.
     */
    private static final String SERVER = System.getProperty("moked.pairing.server", "https://pairing.example/api");

    /**
     * Bound to the main looper so that the worker thread in verify can post its UI updates, and
     * the delayed finish, back to the thread that owns the views.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and read later by the click handler and by the runnable that verify posts,
     * so onCreate must run before either of them.
     */
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dp scales by screen density, so with a density of 2.0 this padding is 40 pixels.
        int pad = dp(20);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFF12161C);
        root.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        TextView title = new TextView(this);
        title.setText("חיבור לשעון גרמין");
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(8), 0, dp(6));
        root.addView(title);

        TextView hint = new TextView(this);
        hint.setText("פתח בשעון: חמ\"ל 360 ← צימוד, והקלד כאן את הקוד המוצג");
        hint.setTextColor(0xFFB8C0CC);
        hint.setTextSize(14);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, 0, 0, dp(18));
        root.addView(hint);

        final EditText input = new EditText(this);
        input.setHint("קוד בן 6 תווים");
        input.setHintTextColor(0xFF6B7480);
        input.setTextColor(Color.WHITE);
        input.setTextSize(28);
        input.setGravity(Gravity.CENTER);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setAllCaps(true);
        // LengthFilter stops input at 6 characters and AllCaps uppercases each character as it is
        // typed, so the field never holds more than six uppercase characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6), new InputFilter.AllCaps()});
        root.addView(input);

        Button connect = new Button(this);
        connect.setText("אמת וחבר");
        connect.setTextColor(Color.WHITE);
        connect.setBackgroundColor(0xFF0F8A8A);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        blp.topMargin = dp(20);
        connect.setLayoutParams(blp);
        root.addView(connect);

        status = new TextView(this);
        status.setTextColor(0xFFB8C0CC);
        status.setTextSize(15);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(18), 0, 0);
        root.addView(status);

        // Shows the code saved by an earlier successful pairing, if there is one, before the user
        // types anything.
        String cur = prefs().getString("code", null);
        if (cur != null) status.setText("מחובר כרגע לקוד: " + cur);

        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim removes surrounding spaces, and together with the length filter this means
                // only codes of 4 to 6 characters reach verify.
                String code = input.getText().toString().trim().toUpperCase();
                if (code.length() < 4) { status.setText("הקלד קוד תקין"); return; }
                status.setText("מאמת…");
                // verify returns at once and reports its result later through the status view.
                verify(code);
            }
        });

        setContentView(root);
        setTitle("חיבור לגרמין");
    }

    private void verify(final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays false on any non-200 status, on a missing or false "exists" field, or on
                // any exception, including a JSON parse error caught below.
                boolean ok = false;
                try {
                    URL url = new URL(SERVER + "/watch/pair-check?code=" + URLEncoder.encode(code, "UTF-8"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(10000);
                    if (conn.getResponseCode() == 200) {
                        StringBuilder sb = new StringBuilder();
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line;
                        while ((line = br.readLine()) != null) sb.append(line);
                        br.close();
                        JSONObject j = new JSONObject(sb.toString());
                        ok = j.optBoolean("exists", false);
                    }
                    conn.disconnect();
                } catch (Throwable t) { Log.w(TAG, "pair-check failed", t); }

                // Bind the watch to this phone's login (phone → watch identity link).
                if (ok) ok = bindDevice(code);

                // Copied into a final local because the anonymous Runnable below can only capture
                // effectively final variables.
                final boolean found = ok;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (found) {
                            // The code is saved only after both the check and the bind succeed,
                            // and it is written on the main thread.
                            prefs().edit().putString("code", code).apply();
                            status.setText("✓ חובר בהצלחה לקוד " + code);
                            Toast.makeText(GarminPairActivity.this, "השעון חובר", Toast.LENGTH_SHORT).show();
                            // The 1200 ms delay keeps the success text and toast on screen before
                            // the activity closes.
                            main.postDelayed(new Runnable() {
                                @Override public void run() { finish(); }
                            }, 1200);
                        } else {
                            status.setText("קוד לא נמצא — ודא שאפליקציית השעון פתוחה ומחוברת");
                        }
                    }
                });
            }
        }).start();
    }

    /** Links this device (and its tenant, if known) to the watch pairing code on the server. */
    private boolean bindDevice(String code) {
        // Every failure returns false (errors are logged), so a bind that did not happen doesn't
        // show as paired.
        try {
            SharedPreferences mokedAuth = getSharedPreferences("moked_auth", MODE_PRIVATE);
            String deviceId = mokedAuth.getString("device_id", null);
            String tenantId = mokedAuth.getString("tenant_id", null);
            // When no device_id is stored, no request is sent and the method returns true, so
            // verify still treats the code as paired.
            if (deviceId == null) { Log.w(TAG, "no device_id in prefs to bind"); return true; }
            // The tenant parameter is added only when it is present. For example, code "AB12CD"
            // with device "d1" and no tenant gives "?code=AB12CD&device_id=d1".
            String q = "?code=" + URLEncoder.encode(code, "UTF-8")
                    + "&device_id=" + URLEncoder.encode(deviceId, "UTF-8")
                    + (tenantId != null ? ("&tenant_id=" + URLEncoder.encode(tenantId, "UTF-8")) : "");
            URL url = new URL(SERVER + "/watch/bind" + q);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // All parameters travel in the query string and no request body is written.
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            // This call sends the request; only a 2xx status counts as bound.
            int rc = conn.getResponseCode();
            conn.disconnect();
            // Integer division groups the status codes by their hundreds digit. A 204 gives 2 and
            // passes, while a 302 gives 3 and fails.
            if (rc / 100 != 2) return false;
            Log.i(TAG, "bound code " + code + " -> " + deviceId);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "bind failed", t);
            return false;
        }
    }

    /**
     * Kept apart from the "moked_auth" store that bindDevice reads, and holds only the "code" key.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("garmin_pair", MODE_PRIVATE);
    }

    private int dp(int v) {
        // The cast truncates the result, so 15 dp at a density of 1.75 gives 26 pixels rather than
        // 26.25.
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
