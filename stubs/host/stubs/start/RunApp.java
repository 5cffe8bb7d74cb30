/*
 * The start of the app here: Android has no main(), so this class is the host. Under Robolectric it starts the
 * stand-in web server, makes the stand-in earbuds paired devices of a Bluetooth adapter that is on, launches the
 * manifest's launcher activity, follows every activity the app starts (and back / finish), prints the intents
 * meant for other apps, and lets a person drive the app by commands typed (or piped) on standard input:
 *   screen                     the current activity and shown dialogs: views with ids, texts and states
 *   tap <id|text>              click a view (topmost dialog first)      long <id|text>   long press a view
 *   type <id> <text>           set the text of a field                  row <id|-> <n>   pick row n of a list (or spinner)
 *   back                       the back key                             wait <ms>        let the app run
 *   shot <file.png>            save a screenshot                        bluetooth on|off switch the phone's Bluetooth
 *   grant                      grant the permissions the app asked for  start <Activity> launch a screen by intent
 *   quit
 * Started by stubs/start.sh. Environment: PAMU_BLUETOOTH=off starts with the phone's Bluetooth off; PAMU_T10_BATTERY=10
 * gives the T10 that battery percent for its firmware upgrade (under 20 it asks before upgrading); PAMU_T10M_AGENT=right
 * links the phone to the right T10M bud.
 */
package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.server.WebServer;

/**
 * Drives the app as one JUnit test under Robolectric; main runs that test through JUnitCore,
 * prints any failure traces and exits. The test keeps a stack of Screen entries, one per activity
 * controller, and start pauses and stops the current top before it builds the next one. Each typed
 * command is followed by settle, which alternates 20 ms of real sleep with 20 ms of main-looper
 * time, calls follow until it reports nothing changed, and draws every root. Each call to follow
 * handles at most one activity start. When it finds no start, it pops finished activities, passes
 * a result to the caller when the popped screen had a request code of zero or more, and restarts
 * the new top. Views are found by resource entry name or exact text, searching shown dialogs
 * before the activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    public static void main(String[] args) {
        JUnitCore.runClasses(RunApp.class).getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(0);
    }

    /** an activity the app started, with the request code it was started for (-1: none) */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    private final Map<WebView, String> loadedPages = new HashMap<>();
    private Application app;
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WebServer.start(new File("stubs/server"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(!"off".equals(System.getenv("PAMU_BLUETOOTH")));
        stubs.earbuds.Earbuds earbuds = stubs.earbuds.Earbuds.install(app);
        if (System.getenv("PAMU_T10_BATTERY") != null) earbuds.t10.upgrade.battery = Integer.parseInt(System.getenv("PAMU_T10_BATTERY"));
        if ("right".equals(System.getenv("PAMU_T10M_AGENT"))) earbuds.t10m.race = new stubs.earbuds.RaceDevice(stubs.earbuds.RaceDevice.RIGHT);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch, -1);
        settle(300);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("ready: type a command (screen, tap, long, type, row, back, wait, shot, bluetooth, grant, start, quit)");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            settle(300);
        }
        WebServer.stop();
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "screen": printScreen(); break;
            case "tap": taker(find(line.substring(4).trim()), false).performClick(); break;
            case "long": taker(find(line.substring(5).trim()), true).performLongClick(); break;
            case "type": ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "row": pickRow(w[1], Integer.parseInt(w[2])); break;
            // This calls the top activity's onBackPressed directly, so a shown dialog does not get
            // the back key first, as it would on a device.
            case "back": top().onBackPressed(); break;
            case "wait": settle(Long.parseLong(w[1])); break;
            case "shot": shot(w[1]); break;
            case "bluetooth": switchBluetooth("on".equals(w[1])); break;
            case "grant": grant(); break;
            case "start": start(new Intent().setClassName(app, app.getPackageName() + (w[1].equals("MainActivity") ? "." : ".ui.") + w[1]), -1); break;
            default: System.out.println("unknown command");
        }
    }

    // ---- activities ------------------------------------------------------------------------------------------

    private Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    private void start(Intent intent, int requestCode) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.get(stack.size() - 1).controller.pause().stop();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(new Screen(controller, requestCode));
        System.out.println("= activity " + cls.getSimpleName());
    }

    /** starts what the app asked for, closes what finished, prints what is meant for other apps */
    private boolean follow() throws Exception {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).controller.get();
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) {
                ComponentName target = next.intent.resolveActivity(app.getPackageManager());
                if (target != null && app.getPackageName().equals(target.getPackageName())) {
                    next.intent.setComponent(target);
                    start(next.intent, next.requestCode);
                } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
                    System.out.println("-> permissions asked for (type grant): " + String.join(", ",
                            next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
                } else {
                    System.out.println("-> intent for another app: " + next.intent.getAction()
                            + (next.intent.getData() != null ? " " + next.intent.getData() : "")
                            + (next.intent.getType() != null ? " " + next.intent.getType() : ""));
                }
                return true;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (!activity.isDestroyed()) screen.controller.pause().stop().destroy();
                System.out.println("= finished " + activity.getClass().getSimpleName());
                if (wasTop && !stack.isEmpty()) {
                    Activity caller = top();
                    if (screen.requestCode >= 0) {
                        shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                                shadowOf(activity).getResultIntent());
                    }
                    stack.get(stack.size() - 1).controller.restart().start().resume();
                    System.out.println("= back to " + caller.getClass().getSimpleName());
                }
                changed = true;
            }
        }
        if (stack.isEmpty()) {
            System.out.println("= no activity left: the app has closed");
            // On Android, finishing the last activity leaves the process to the system; this host
            // ends the JVM instead.
            System.exit(0);
        }
        return changed;
    }

    /** runs the app for about ms milliseconds: real time for its threads, the same time for its main looper */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            while (follow()) shadowOf(Looper.getMainLooper()).idle();
            for (View root : roots()) draw(root); // a display's frame: it moves animations such as the drawer's on
        } while (System.currentTimeMillis() < end);
        loadPages(top().getWindow().getDecorView());
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** WebViews don't load pages under Robolectric: fetch the page from the server and report it loaded */
    private void loadPages(View v) throws Exception {
        if (v instanceof WebView) {
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            if (url != null && !url.equals(loadedPages.get(v))) {
                loadedPages.put((WebView) v, url);
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                System.out.println("page " + url + ": HTTP " + c.getResponseCode());
                shadowOf((WebView) v).performSuccessfulPageLoadClientCallbacks();
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) loadPages(((ViewGroup) v).getChildAt(i));
        }
    }

    // ---- views -----------------------------------------------------------------------------------------------

    /** the roots people see, topmost first: shown dialogs, then the activity */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private View find(String key) {
        for (View root : roots()) {
            View v = find(root, key);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view " + key);
    }

    /** a tap reaches the nearest view that takes it, as a touch does */
    private static View taker(View v, boolean longPress) {
        while (!(longPress ? v.isLongClickable() : v.isClickable()) && v.getParent() instanceof View) v = (View) v.getParent();
        if (!v.isEnabled()) throw new IllegalStateException("the view is disabled");
        return v;
    }

    private View find(View v, String key) {
        if (!v.isShown()) return null;
        if (key.equals(idName(v)) || (v instanceof TextView && key.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void pickRow(String id, int row) {
        View list = id.equals("-") ? findList(roots().get(0)) : find(id);
        if (list instanceof AbsSpinner) {
            ((AbsSpinner) list).setSelection(row); // as its drop-down's item n does
        } else if (list instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            View child = adapterView.getChildAt(row - adapterView.getFirstVisiblePosition());
            adapterView.performItemClick(child, row, adapterView.getItemIdAtPosition(row));
        } else if (list instanceof RecyclerView) {
            ((RecyclerView) list).findViewHolderForAdapterPosition(row).itemView.performClick();
        } else {
            throw new IllegalArgumentException("no list " + id);
        }
    }

    private View findList(View v) {
        if (v instanceof ListView || v instanceof RecyclerView) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0) return null; // generated ids name no resource
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException generated) {
            return null;
        }
    }

    private void printScreen() {
        System.out.println("activity " + top().getClass().getSimpleName());
        for (View root : roots()) {
            if (root != top().getWindow().getDecorView()) System.out.println("dialog:");
            print(root, "  ");
        }
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        String id = idName(v);
        if (id != null) line.append(" #").append(id);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) line.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof CompoundButton) line.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
        if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) line.append(" progress=").append(((ProgressBar) v).getProgress());
        if (v instanceof WebView) line.append(" url=").append(shadowOf((WebView) v).getLastLoadedUrl());
        if (!v.isEnabled()) line.append(" (disabled)");
        boolean plain = line.toString().trim().matches("\\w+") && v instanceof ViewGroup;
        if (!plain) System.out.println(line);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), plain ? indent : indent + "  ");
        }
    }

    private Bitmap draw(View root) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void shot(String file) throws Exception {
        Bitmap bitmap = draw(top().getWindow().getDecorView());
        for (View dialog : roots().subList(0, roots().size() - 1)) {
            new Canvas(bitmap).drawBitmap(draw(dialog), (bitmap.getWidth() - dialog.getWidth()) / 2f, (bitmap.getHeight() - dialog.getHeight()) / 2f, null);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + new File(file).getAbsolutePath());
    }

    // ---- the phone -------------------------------------------------------------------------------------------

    private void switchBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    private void grant() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null) {
            System.out.println("no permission was asked for");
            return;
        }
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        // This grants every requested permission at once: each zero in results is
        // PERMISSION_GRANTED. On a device, the system dialog lets the user answer each permission
        // separately and deny any of them.
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        System.out.println("granted " + String.join(", ", request.requestedPermissions));
    }
}
