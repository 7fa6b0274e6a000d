/*
 * Runs the app inside a Robolectric test as a phone would. The constructor clears the app's
 * singletons and points server_url at the local IdentityServer. play runs one command, then settle
 * idles the main looper while follow mirrors the activities the app starts and finishes onto the
 * host's stack of ActivityControllers. The stack, the outside-app entry, the last server reply and
 * the last push payload are kept between commands, so a script's lines depend on their order.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import app.dao.IamDatabaseHelper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.firebase.messaging.RemoteMessage;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.services.NotificationsReceiverService;
import in.fortytwo42.iam.utils.CryptoHelper;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.IdentityServer;

/**
 * The app's host (a stand-in for the phone; README): inside a Robolectric test it brings up the
 * identity server stand-in on a free port of this machine and points the app's server_url setting
 * at it, launches the app as a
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

    /** An app outside this one that a screen started for a result (a chooser), while it is in front: no controller. */
    private Screen outside;

    /** The push payload of the server's last answer that carried one. */
    private String lastPush;

    private final Context context = RuntimeEnvironment.getApplication();

    private final IdentityServer server;
    /** The last server line's reply, whose fields "type ID {NAME}" types. */
    private String reply = "";
    /** Toasts shown before the last line. */
    private int toasts;

    public Host() throws Exception {
        // A fresh phone: the app's singletons an earlier run in this JVM left (database, preferences) go.
        for (Class<?> type : new Class<?>[]{IamDatabaseHelper.class, app.dao.ApprovalAttemptDao.class,
                app.dao.UserRepository.class, in.fortytwo42.iam.utils.ApprovalAttemptSync.class, SharedPrefsManager.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        SharedPrefsManager.init(context);
        IamDatabaseHelper.initialize2(context); // closed until a licensed SDK hands over its key
        server = IdentityServer.start(0);
        server.reset();
        settings().edit().putString("server_url", "http://127.0.0.1:" + server.port() + "/").commit();
        // A release phone: the app installed with its signing certificate, one SIM in slot 0.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("in.fortytwo42.iam release key".getBytes(StandardCharsets.UTF_8))};
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder()
                .setId(1).setSimSlotIndex(0).setIccId("8991000900000000001").setDisplayName("Airtel").buildSubscriptionInfo());
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimOperatorName("Airtel");
    }

    /** Plays one script line, then lets the app settle; a fault in the line is thrown. */
    public void play(String line) throws Exception {
        toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        perform(line.trim());
        settle();
    }

    public Activity screen() {
        return stack.isEmpty() ? null : top().controller.get();
    }

    /** The intent of the app outside this one that a screen started for a result and that is in front, or null. */
    public Intent outsideApp() {
        return outside == null ? null : outside.intent;
    }

    private SharedPreferences settings() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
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
                String answer = request(words[1], words[2].split("\\s+", 2));
                System.out.println(reply = answer);
                int at = answer.indexOf('{');
                JsonNode push = at < 0 ? null : new ObjectMapper().readTree(answer.substring(at)).get("notificationPayload");
                lastPush = push != null ? push.toString() : lastPush;
                break;
            case "push":
                push(arg);
                break;
            case "tap-notification":
                tapNotification();
                break;
            case "home": // the person leaves for the launcher, then comes back with "resume"
                top().controller.pause().stop();
                break;
            case "resume":
                top().controller.restart().start().resume();
                break;
            case "finger": // "enrolled": the phone has a sensor with a finger on record; "ok"/"fail": a touch
                ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(FingerprintManager.class));
                if (arg.equals("enrolled")) {
                    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
                    sensor.setIsHardwareDetected(true);
                    sensor.setDefaultFingerprints(1);
                } else if (arg.equals("ok")) {
                    sensor.authenticationSucceeds();
                } else {
                    sensor.authenticationFails();
                }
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
                    for (char c : target[1].toCharArray()) {
                        key(String.valueOf(c));
                    }
                } else {
                    field(field).setText(target.length > 1 ? typed(target[1]) : "");
                }
                break;
            case "back":
                Dialog dialog = openDialog();
                if (outside != null) {
                    // The outside app closes: the screen that started it hears RESULT_CANCELED, as the system tells it.
                    Screen closed = outside;
                    outside = null;
                    closed.parent.controller.restart().start();
                    shadowOf(closed.parent.controller.get()).callOnActivityResult(closed.requestCode, Activity.RESULT_CANCELED, null);
                    closed.parent.controller.resume();
                } else if (dialog != null) {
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
            case "licensed":
                // Behind the licence: what the SDK's Verify of the PIN (transaction 3) and the chain
                // after it leave (NotificationHandlerActivity.onSuccess, refreshIamToken,
                // UpdateTokenCallback): the database open with the key the SDK hands over, the
                // signing key derived from the PIN, the IAM application token and its refresh token.
                IamDatabaseHelper.initialize2(context);
                IamDatabaseHelper.getInstance2().openDatabaseConnection2("iamci2-verify-data");
                BaseApplication.getInstance().setKeyBytes(CryptoHelper.deriveKey(arg));
                JsonNode token = server.stub("tokens", "{\"issue\":\"app\",\"accountId\":\""
                        + SharedPrefsManager.getInstance().getValue("account_id", "") + "\"}");
                BaseApplication.getInstance().setIamToken(token.get("token").asText());
                BaseApplication.getInstance().setRefreshToken(token.get("refreshToken").asText());
                break;
            case "pick": // "pick ID TEXT": the item showing TEXT is chosen in the spinner's dropdown
                String[] pick = arg.split("\\s+", 2);
                android.widget.Spinner spinner = (android.widget.Spinner) find(pick[0], true);
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (pick[1].equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                        spinner.setSelection(i);
                    }
                }
                break;
            case "scan":
                // The camera sees a QR code: the vision stand-in hands its text to the live detectors.
                com.google.android.gms.vision.barcode.BarcodeDetector.scan(arg);
                break;
            case "date":
                // Turns the open date picker's wheels to YYYY-MM-DD (the person then taps OK).
                String[] ymd = arg.split("-");
                ((android.app.DatePickerDialog) openDialog()).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                break;
            case "database":
                // The key a licensed SDK hands over when it verifies the PIN: the app opens its
                // database with it, as NotificationHandlerActivity does on that success.
                IamDatabaseHelper.getInstance2().openDatabaseConnection2(arg);
                break;
            case "shot":
                shot(arg);
                break;
            case "allow": // the person allows the permissions the app asked for
                ShadowActivity.PermissionsRequest asked = shadowOf(top().controller.get()).getLastRequestedPermission();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                // Every requested permission is granted, and the new array is all zeros, which
                // equals PackageManager.PERMISSION_GRANTED. Android instead shows the request and
                // lets the person deny each permission.
                int[] granted = new int[asked.requestedPermissions.length];
                top().controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                break;
            case "sms": // an SMS the person lets Play services' SMS User Consent hand over (the consent's request 2)
                top().controller.pause();
                // The result always comes with request code 2, whatever code the app passed when
                // it started the consent, unlike Android, which returns the caller's own code.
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

    /**
     * A data message handed to the app's messaging service as Firebase does (values are strings:
     * objects go as their JSON text); without a "body" it carries the push payload of the server's
     * last answer (POST /stub/approval-attempts).
     */
    private void push(String json) throws Exception {
        Map<String, String> data = new HashMap<>();
        new ObjectMapper().readTree(json.isEmpty() ? "{}" : json).fields().forEachRemaining(
                e -> data.put(e.getKey(), e.getValue().isTextual() ? e.getValue().asText() : e.getValue().toString()));
        data.putIfAbsent("body", lastPush);
        Robolectric.setupService(NotificationsReceiverService.class)
                .onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
    }

    /** The latest posted notification is tapped: the system cancels it and starts its content intent. */
    private void tapNotification() throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        StatusBarNotification latest = null;
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (latest == null || posted.getNotification().when >= latest.getNotification().when) {
                latest = posted;
            }
        }
        if (latest == null) {
            throw new IllegalStateException("no notification");
        }
        // The tapped notification is always cancelled here, unlike Android, which removes a tapped
        // notification only when it carries FLAG_AUTO_CANCEL.
        manager.cancel(latest.getTag(), latest.getId());
        Intent intent = shadowOf(latest.getNotification().contentIntent).getSavedIntent();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Screen screen : stack) {
                screen.controller.pause().stop().destroy();
            }
            stack.clear();
        }
        start(intent, null, -1);
    }

    private String request(String method, String[] pathAndBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(settings().getString("server_url", "") + pathAndBody[0].replaceFirst("^/", "")).openConnection();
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
        if (view != null && view.getParent() instanceof AdapterView) {
            // A row of a list (a dialog's items): the list hears the click.
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
            return;
        }
        View around = view;
        while (around != null && !around.isClickable()) {
            around = around.getParent() instanceof View ? (View) around.getParent() : null;
        }
        view = around != null ? around : view; // a touch on a text goes to the clickable view around it (a row, a tab)
        if (view != null) {
            shadowOf(view).checkedPerformClick(); // a disabled view takes no tap
            return;
        }
        if (key(name)) {
            return;
        }
        Activity activity = top().controller.get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu == null) {
            menu = toolbarMenu(activity.getWindow().getDecorView());
        }
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && name.equals(String.valueOf(item.getTitle())) || name.equals(idName(item.getItemId()))) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new IllegalArgumentException("nothing to tap: " + name);
    }

    /** The options menu of a screen whose action bar is a toolbar. */
    private static Menu toolbarMenu(View view) {
        for (View bar : all(view, new ArrayList<>())) {
            if (bar instanceof androidx.appcompat.widget.Toolbar) {
                return ((androidx.appcompat.widget.Toolbar) bar).getMenu();
            }
        }
        return null;
    }


    /** "{otp}" stands for the field otp of the last server reply (e.g. an OTP read with GET /stub/otp). */
    private String typed(String text) {
        java.util.regex.Matcher value = java.util.regex.Pattern.compile("\"" + text.replaceAll("[{}]", "") + "\":\"?([^\",}]*)").matcher(reply);
        return text.matches("\\{\\w+}") && value.find() ? value.group(1) : text;
    }

    /** The field a view is or holds (a PIN entry view holds its EditText). */
    private static EditText field(View view) {
        for (int i = 0; !(view instanceof EditText) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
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

    /** The view named by its id name or showing that text, in the open dialog first; "NAME#2" is the second one. */
    private View find(String name, boolean required) {
        Dialog dialog = openDialog();
        String[] nth = name.split("#(?=\\d+$)");
        int n = nth.length > 1 ? Integer.parseInt(nth[1]) : 1;
        View found = dialog != null ? find(dialog.getWindow().getDecorView(), nth[0], new int[]{n}) : null;
        if (found == null) {
            found = find(top().controller.get().getWindow().getDecorView(), nth[0], new int[]{n});
        }
        if (found == null && required) {
            throw new IllegalArgumentException("no view " + name);
        }
        return found;
    }

    private View find(View view, String name, int[] left) {
        if (!visible(view)) {
            return null;
        }
        if ((name.equals(idName(view.getId()))
                || view instanceof TextView && name.equals(((TextView) view).getText().toString())) && --left[0] == 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name, left);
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

    /**
     * Launch flags and launch modes are ignored here, unlike Android, where they can reuse or
     * clear activities. Each start builds a new activity on top of the stack, and only
     * tapNotification acts on FLAG_ACTIVITY_CLEAR_TASK.
     */
    private void start(Intent intent, Screen parent, int requestCode) throws ClassNotFoundException {
        // Any intent without an explicit component counts as outside the app, unlike Android,
        // which resolves an implicit intent and may start one of the app's own activities.
        if (intent.getComponent() == null) {
            System.out.println("host: outside the app: " + intent);
            // A permission request is answered by "allow", not left with "back".
            if (parent != null && requestCode >= 0 && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                outside = new Screen(null, parent, intent, requestCode);
                parent.controller.pause().stop();
            }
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
        // Robolectric keeps one list of started activities for all: the top one started them.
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
                // The parent hears onActivityResult while still stopped, before its restart, start
                // and resume. Android delivers the result after onStart, just before onResume, and
                // only after the finished activity has paused.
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
        if (org.robolectric.shadows.ShadowToast.shownToastCount() > toasts) { // a toast the last line brought
            out.append("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\n");
        }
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
