/*
 * Wraps one private SharedPreferences file behind a single shared instance. init must create that
 * instance before getInstance is used, since getInstance otherwise logs and returns null. putValue
 * and getValue choose the typed accessor from the runtime type of the value or the default:
 * String, Boolean, Integer or Long. deleteLegacyPrefs copies values from the oldest other
 * preference file that has a non-empty user_id, then deletes the other preference files.
 */
package in.fortytwo42.iam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import in.fortytwo42.iam.BaseApplication;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public final class SharedPrefsManager {
  private static final String tag = "s";
  private static SharedPrefsManager instance;
  private SharedPreferences prefs;
  /**
   * One editor is created once and reused by every putValue, which commits synchronously each
   * time.
   */
  private SharedPreferences.Editor editor;

  private SharedPrefsManager(final Context context) {
    this.prefs = context.getSharedPreferences("in.fortytwo42.iam_preference", Context.MODE_PRIVATE);
    this.editor = this.prefs.edit();
  }

  public static SharedPrefsManager getInstance() {
    if (instance == null) {
      Log.e(SharedPrefsManager.tag, "Object Not Initialized");
      return instance;
    } else {
      return instance;
    }
  }

  /**
   * A second call keeps the first instance and ignores the new context.
   */
  public static void init(final Context context) {
    if (instance != null) {
      Log.i(SharedPrefsManager.tag, "SharedPref already initialize");
    } else {
      instance = new SharedPrefsManager(context);
    }
  }

  /**
   * Sorts the files oldest first by lastModified, comparing the long values instead of subtracting
   * them.
   */
  private void sortByModified(final File[] files) {
    Arrays.sort(files, new Comparator() {
      public int compare(final Object firstObject, final Object secondObject) {
        return ((File) firstObject).lastModified() < ((File) secondObject).lastModified() ? -1 : (((File) firstObject).lastModified() > ((File) secondObject).lastModified() ? 1 : 0);
      }
    });
  }

  public void putValue(final String key, final Object value) {
    if (value instanceof String) {
      this.editor.putString(key, (String) value);
    } else if (value instanceof Boolean) {
      this.editor.putBoolean(key, (Boolean) value);
    } else if (value instanceof Integer) {
      this.editor.putInt(key, (Integer) value);
    } else if (value instanceof Long) {
      this.editor.putLong(key, (Long) value);
    } else {
      // An unsupported type is logged and skipped, but the commit still runs. A null value reaches
      // this branch and value.getClass() throws a NullPointerException.
      Log.e(SharedPrefsManager.tag, "Value not inserted, Type " + value.getClass() + " not supported");
    }
    this.editor.commit();
  }

  public boolean containsKey(final String key) {
    return this.prefs.contains(key);
  }

  /**
   * Opens the same file by name through the given context. apply writes asynchronously, unlike the
   * commit in putValue.
   */
  public void clearAll(final Context context) {
    final SharedPreferences prf = context.getSharedPreferences("in.fortytwo42.iam_preference", Context.MODE_PRIVATE);
    prf.edit().clear().apply();
  }

  public void deleteLegacyPrefs() {
    final Context context = BaseApplication.getInstance().getApplicationContext();
    final File dir = new File("/data/data/" + context.getPackageName() + "/shared_prefs");
    boolean restored = false;
    if (dir.isDirectory()) {
      File[] children = dir.listFiles();
      if (children != null) {
        this.sortByModified(children);
        final File[] files = children;
        final int count = children.length;

        // The files are in oldest-first order, so the first file with a user id is the oldest one.
        for (int index = 0; index < count; ++index) {
          final File sharedPrefFile = files[index];
          // The current preference file and two other named files are kept. Every other file is
          // deleted, whether or not its values were copied.
          if (!"in.fortytwo42.iam_preference.xml".equals(sharedPrefFile.getName()) && !"com.google.android.gms.appid.xml".equals(sharedPrefFile.getName()) && !"com.google.android.gms.measurement.prefs.xml".equals(sharedPrefFile.getName())) {
            final SharedPreferences prefs = context.getSharedPreferences(sharedPrefFile.getName().replace(".xml", ""), Context.MODE_PRIVATE);
            final Map values = prefs.getAll();
            Object userId = values.get("user_id");
            // copy the oldest legacy file that has a user id into the current preferences
            if (!restored && userId != null && !((String) userId).isEmpty()) {
              // Every entry is copied, including user_id. Values of types putValue does not
              // handle, such as Float or Set, are logged and skipped. A user_id stored as a
              // non-String makes the cast above throw.
              Iterator i = values.entrySet().iterator();

              while (i.hasNext()) {
                Map.Entry row = (Map.Entry) i.next();
                instance.putValue((String) row.getKey(), row.getValue());
              }
              restored = true;
            }
            // Logs whether the delete succeeded.
            Log.e(SharedPrefsManager.tag, "deleteExistingSharedPref: " + sharedPrefFile.delete());
          }
        }
      }
    }
  }

  public void deleteFile(final Context context, final String fileName) {
    // Deletes the named file with the ".iamcix" extension from the app's data directory and
    // ignores the result.
    final File file = new File("/data/data/" + context.getPackageName() + "/" + fileName + ".iamcix");
    file.delete();
  }

  /**
   * The type of the default picks the getter. A null or unsupported default returns null. A stored
   * value of a different type makes the SharedPreferences getter throw ClassCastException.
   */
  public Object getValue(final String key, final Object defaultValue) {
    if (defaultValue instanceof String) {
      return this.prefs.getString(key, (String) defaultValue);
    } else if (defaultValue instanceof Boolean) {
      return this.prefs.getBoolean(key, (Boolean) defaultValue);
    } else if (defaultValue instanceof Integer) {
      return this.prefs.getInt(key, (Integer) defaultValue);
    } else if (defaultValue instanceof Long) {
      return this.prefs.getLong(key, (Long) defaultValue);
    } else {
      return null;
    }
  }
}
