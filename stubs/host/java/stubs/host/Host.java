package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;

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
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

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

    public Host() throws Exception {
        IdentityServer.start(Uri.parse(setting("server_url")).getPort()).reset();
        // A fresh process: the app's preferences singleton (a static that outlives a test) is made again.
        ReflectionHelpers.setStaticField(SharedPrefsManager.class, "instance", null);
        SharedPrefsManager.init(context);
        // A release phone: the app installed with its signing certificate, one SIM in slot 0.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("in.fortytwo42.iam release key".getBytes(StandardCharsets.UTF_8))};
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder()
                .setId(1).setSimSlotIndex(0).setIccId("8991000900000000001").setDisplayName("Airtel").buildSubscriptionInfo());
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimOperatorName("Airtel");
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
                View field = find(target[0], true);
                if (field instanceof KeyboardView) {
                    press((KeyboardView) field, target[1]);
                } else {
                    ((EditText) field).setText(target.length > 1 ? target[1] : "");
                }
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
            case "allow": // the person allows the permissions the app asked for
                ShadowActivity.PermissionsRequest asked = shadowOf(top().controller.get()).getLastRequestedPermission();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                top().controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                break;
            case "sms": // an SMS the person lets Play services' SMS User Consent hand over (the consent's request 2)
                top().controller.pause();
                shadowOf(top().controller.get()).callOnActivityResult(2, Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, arg));
                top().controller.resume();
                break;
            case "sim": // the SIM reports the app's last SMS as sent or failed (its sent intent, as SmsManager fires it)
                Intent report = shadowOf(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
                context.sendOrderedBroadcast(report, null, null, null,
                        arg.equals("sent") ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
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

    /** Taps the keys of an on-screen keyboard (the app's in-app keyboard) labelled with the text's characters. */
    private static void press(KeyboardView keyboard, String labels) {
        for (char c : labels.toCharArray()) {
            for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
                if (String.valueOf(c).equals(String.valueOf(key.label))) {
                    float x = keyboard.getPaddingLeft() + key.x + key.width / 2f, y = keyboard.getPaddingTop() + key.y + key.height / 2f;
                    long time = SystemClock.uptimeMillis();
                    keyboard.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
                    keyboard.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
                }
            }
        }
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
        // Robolectric keeps one list of started activities for all: the screen on top started them.
        ShadowActivity.IntentForResult next;
        while (!stack.isEmpty() && (next = shadowOf(top().controller.get()).getNextStartedActivityForResult()) != null) {
            start(next.intent, top(), next.requestCode);
            changed = true;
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
                shadowOf(screen.parent.controller.get()).callOnActivityResult(screen.requestCode, shadow.getResultCode(), shadow.getResultIntent());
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
