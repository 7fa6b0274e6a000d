package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.fortytwo42.iam.utils.SharedPrefsManager;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.IdentityServer;

/**
 * The host of the start command (README): runs the app under Robolectric as a release phone, with
 * the identity server stand-in up on the port of the app's server_url setting, and plays a script
 * of user actions and host events from the file named by the system property "script", printing
 * the screen after each line. Run with: mvn -q test -Dtest=StartCommand -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCommand {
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
    private Context context;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            System.out.println("no script: pass -Dscript=FILE");
            return;
        }
        context = RuntimeEnvironment.getApplication();
        String url = context.getString(context.getResources().getIdentifier("server_url", "string", context.getPackageName()));
        IdentityServer.start(Uri.parse(url).getPort()).reset();
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(script))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    perform(line);
                    settle();
                } catch (Throwable e) {
                    System.out.println("error: " + e);
                }
                print();
            }
        }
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
            case "shot":
                shot(arg);
                break;
            default:
                System.out.println("error: unknown command " + words[0]);
        }
    }

    private String request(String method, String[] pathAndBody) throws Exception {
        String url = context.getString(context.getResources().getIdentifier("server_url", "string", context.getPackageName()));
        HttpURLConnection connection = (HttpURLConnection) new URL(url + pathAndBody[0].replaceFirst("^/", "")).openConnection();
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
        View view = find(name, false);
        if (view != null) {
            view.performClick();
            return;
        }
        Activity activity = top().controller.get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (name.equals(String.valueOf(item.getTitle())) || name.equals(idName(item.getItemId()))) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new IllegalArgumentException("nothing to tap: " + name);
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

    private void print() {
        if (stack.isEmpty()) {
            System.out.println("screen: (the app is closed)");
            return;
        }
        Activity activity = top().controller.get();
        System.out.println("screen: " + activity.getClass().getSimpleName());
        printViews(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = openDialog();
        if (dialog != null) {
            System.out.println("dialog:");
            printViews(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private void printViews(View view, String indent) {
        if (!visible(view)) {
            return;
        }
        String name = idName(view.getId());
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println(indent + name + ": " + (field.length() > 0 ? field.getText() : "(" + field.getHint() + ")") + " [field]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof android.widget.CompoundButton
                    ? ((android.widget.CompoundButton) view).isChecked() ? " [x]" : " [ ]"
                    : view.isClickable() ? view.isEnabled() ? " [button]" : " [button, disabled]" : "";
            System.out.println(indent + (name != null ? name + ": " : "") + ((TextView) view).getText() + kind);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent);
            }
        }
    }

    private void shot(String file) throws Exception {
        Dialog dialog = openDialog();
        Bitmap bitmap = draw((dialog != null ? dialog.getWindow() : top().controller.get().getWindow()).getDecorView());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot: " + file);
    }

    /** Draws a frame of the screen, as the display does, so that scrolls and animations move on. */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
