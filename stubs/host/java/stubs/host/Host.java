package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.fortytwo42.iam.utils.SharedPrefsManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.IdentityServer;

/**
 * The app's host (a stand-in for the phone; README): inside a Robolectric test it brings up the
 * identity server stand-in on the port of the app's server_url setting, launches the app as a
 * launcher does and plays script lines of user actions and host events, following the activities
 * the app starts and finishes, and tells what the screen shows.
 */
public class Host {
    /** An activity the host has started, with the request code its parent asked a result with. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen parent;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Screen parent, Intent intent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<Screen> stack = new ArrayList<>();

    private final Context context = RuntimeEnvironment.getApplication();

    public Host() throws IOException {
        IdentityServer.start(Uri.parse(setting("server_url")).getPort()).reset();
        // A fresh phone: the app's singletons an earlier run in this JVM left (database, preferences) go.
        for (Class<?> type : new Class<?>[]{app.dao.IamDatabaseHelper.class, app.dao.ApprovalAttemptDao.class,
                app.dao.UserRepository.class, in.fortytwo42.iam.utils.ApprovalAttemptSync.class, SharedPrefsManager.class}) {
            org.robolectric.util.ReflectionHelpers.setStaticField(type, "instance", null);
        }
        SharedPrefsManager.init(context);
    }

    /** Plays one script line, then lets the app settle; a fault in the line is thrown. */
    public void play(String line) throws Exception {
        perform(line.trim());
        settle();
    }

    public Activity screen() {
        return stack.isEmpty() ? null : top().controller.get();
    }

    private String setting(String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    private void perform(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String arg = words.length > 1 ? line.substring(line.indexOf(words[1])) : "";
        switch (words[0]) {
            case "pref":
                String value = words[2];
                SharedPrefsManager.getInstance().putValue(words[1],
                        value.matches("-?\\d+") ? (Object) Integer.valueOf(value)
                                : value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
                break;
            case "server":
                System.out.println(request(words[1], words[2].split("\\s+", 2)));
                break;
            case "launch":
                start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), null, -1);
                break;
            case "tap":
                tap(arg);
                break;
            case "type":
                String[] target = arg.split("\\s+", 2);
                ((EditText) find(target[0], true)).setText(target.length > 1 ? target[1] : "");
                break;
            case "back":
                Dialog dialog = openDialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().controller.get().onBackPressed();
                }
                break;
            case "wait":
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    Thread.sleep(50);
                    follow();
                }
                break;
            case "date":
                // Turns the open date picker's wheels to YYYY-MM-DD (the person then taps OK).
                String[] ymd = arg.split("-");
                ((android.app.DatePickerDialog) openDialog()).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                break;
            case "database":
                // The key a licensed SDK hands over when it verifies the PIN: the app opens its
                // database with it, as NotificationHandlerActivity does on that success.
                app.dao.IamDatabaseHelper.getInstance2().openDatabaseConnection2(arg);
                break;
            case "shot":
                shot(arg);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private String request(String method, String[] pathAndBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(setting("server_url") + pathAndBody[0].replaceFirst("^/", "")).openConnection();
        connection.setRequestMethod(method);
        if (pathAndBody.length > 1) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(pathAndBody[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return "server: " + code + " " + body;
    }

    private void tap(String name) {
        sleep(); // a finger takes a moment between taps: the app drops taps within 300 ms of the last (wall clock)
        View view = find(name, false);
        // A finger on a text inside a row presses the row that listens for it.
        while (view != null && !view.hasOnClickListeners() && view.getParent() instanceof View && !(view instanceof android.widget.CompoundButton)) {
            View parent = (View) view.getParent();
            if (!parent.hasOnClickListeners() && !(parent.getParent() instanceof View)) break;
            view = parent;
        }
        if (view != null) {
            view.performClick();
            return;
        }
        if (key(name)) {
            return;
        }
        Activity activity = top().controller.get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (View bar : all(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (menu == null && bar instanceof androidx.appcompat.widget.Toolbar) {
                menu = ((androidx.appcompat.widget.Toolbar) bar).getMenu(); // the action bar's menu
            }
        }
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (name.equals(String.valueOf(item.getTitle())) || name.equals(idName(item.getItemId()))) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new IllegalArgumentException("nothing to tap: " + name);
    }

    private static void sleep() {
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Touches the key labelled name on a visible on-screen keyboard (e.g. a PIN pad), as a finger does. */
    private boolean key(String name) {
        Dialog dialog = openDialog();
        for (View view : all((dialog != null ? dialog.getWindow() : top().controller.get().getWindow()).getDecorView(), new ArrayList<>())) {
            if (!(view instanceof KeyboardView) || ((KeyboardView) view).getKeyboard() == null) {
                continue;
            }
            for (Keyboard.Key key : ((KeyboardView) view).getKeyboard().getKeys()) {
                if (key.label != null && name.equalsIgnoreCase(key.label.toString())) {
                    float x = key.x + key.width / 2f + view.getPaddingLeft(), y = key.y + key.height / 2f + view.getPaddingTop();
                    long now = SystemClock.uptimeMillis();
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                    return true;
                }
            }
        }
        return false;
    }

    private static List<View> all(View view, List<View> out) {
        if (visible(view)) {
            out.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The view named by its id name or showing that text, in the open dialog first. */
    private View find(String name, boolean required) {
        Dialog dialog = openDialog();
        View found = dialog != null ? find(dialog.getWindow().getDecorView(), name) : null;
        if (found == null) {
            found = find(top().controller.get().getWindow().getDecorView(), name);
        }
        if (found == null && required) {
            throw new IllegalArgumentException("no view " + name);
        }
        return found;
    }

    private View find(View view, String name) {
        if (!visible(view)) {
            return null;
        }
        if (name.equals(idName(view.getId()))
                || view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Shown and on the screen (not a pager's page beside the current one). */
    private static boolean visible(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private String idName(int id) {
        try {
            return id == View.NO_ID || id == 0 ? null : context.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private Screen top() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("the app is not running");
        }
        return stack.get(stack.size() - 1);
    }

    private void start(Intent intent, Screen parent, int requestCode) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            System.out.println("host: outside the app: " + intent);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            top().controller.pause().stop();
        }
        Screen screen = new Screen(Robolectric.buildActivity(type, intent), parent, intent, requestCode);
        if (parent != null && requestCode >= 0) {
            shadowOf(screen.controller.get()).setCallingActivity(parent.controller.get().getComponentName());
        }
        stack.add(screen);
        screen.controller.setup();
    }

    /** Runs the main looper and follows the activities the app starts and finishes. */
    private void settle() throws Exception {
        // A person takes a moment between actions: animations such as a pager's scroll finish.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!stack.isEmpty()) {
                draw(top().controller.get().getWindow().getDecorView());
            }
        }
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!follow()) {
                return;
            }
        }
    }

    private boolean follow() throws Exception {
        boolean changed = false;
        for (Screen screen : new ArrayList<>(stack)) {
            ShadowActivity shadow = shadowOf(screen.controller.get());
            ShadowActivity.IntentForResult next;
            while ((next = shadow.getNextStartedActivityForResult()) != null) {
                start(next.intent, screen, next.requestCode);
                changed = true;
            }
        }
        for (Screen screen : new ArrayList<>(stack)) {
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = screen == top();
            stack.remove(screen);
            screen.controller.pause().stop().destroy();
            if (screen.parent != null && screen.requestCode >= 0 && stack.contains(screen.parent)) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(screen.parent.controller.get()).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                top().controller.restart().start().resume();
            }
            changed = true;
        }
        return changed;
    }

    /** What the screen shows: the resumed activity, its visible views and the open dialog. */
    public String text() {
        if (stack.isEmpty()) {
            return "screen: (the app is closed)\n";
        }
        Activity activity = top().controller.get();
        StringBuilder out = new StringBuilder("screen: " + activity.getClass().getSimpleName() + "\n");
        printViews(activity.getWindow().getDecorView(), out);
        Dialog dialog = openDialog();
        if (dialog != null) {
            out.append("dialog:\n");
            printViews(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private void printViews(View view, StringBuilder out) {
        if (!visible(view)) {
            return;
        }
        String name = idName(view.getId());
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            out.append("  " + name + ": " + (field.length() > 0 ? field.getText() : "(" + field.getHint() + ")") + " [field]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof android.widget.CompoundButton
                    ? ((android.widget.CompoundButton) view).isChecked() ? " [x]" : " [ ]"
                    : view.isClickable() ? view.isEnabled() ? " [button]" : " [button, disabled]" : "";
            out.append("  " + (name != null ? name + ": " : "") + ((TextView) view).getText() + kind + "\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), out);
            }
        }
    }

    private void shot(String file) throws Exception {
        Dialog dialog = openDialog();
        Bitmap bitmap = draw((dialog != null ? dialog.getWindow() : top().controller.get().getWindow()).getDecorView());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Draws a frame of the screen, as the display does, so that scrolls and animations move on. */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
