/*
 * Pulls approval attempts from the server page by page and stores them, using one shared instance
 * with two modes. Pending mode (requestAttempts, guarded by isSyncing) fetches pending attempts;
 * otherwise requestHistory, guarded by isRefreshing, fetches everything that is not pending. Each
 * request sends an encrypted filter map holding a limit and offset read from preferences. A
 * non-empty page is stored by BatchInsertTask, whose callback records the newest modification time
 * and then either saves the server's next limit and offset and requests again, or resets paging
 * and reports success. Registered AttemptView listeners hear the final outcome once and are then
 * removed. A 401 response triggers a token refresh and a retry of the same request.
 */
package in.fortytwo42.iam.utils;

import android.content.Context;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.webentities.WeApprovalAttempt;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.SSLException;

import okhttp3.Headers;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import iam.tasks.BatchInsertTask;
import app.dao.UserRepository;
import app.dao.ValueReader;
import callbacks.AttemptView;
import callbacks.AuthRetryCallback;
import api.ApiClient;

public final class ApprovalAttemptSync {
  private static final String TAG = "p";
  /**
   * Created lazily by getInstance, which is not synchronized.
   */
  private static ApprovalAttemptSync instance;
  /**
   * Static, and overwritten on every getInstance call, so the latest caller's context is the one
   * used for token refresh.
   */
  private static Context context;
  /**
   * Also overwritten on every getInstance call, so the mode passed last decides what the next
   * startSync fetches.
   */
  private static boolean pendingMode;
  /**
   * isRefreshing guards history runs and isSyncing guards pending runs. Each is set at the start
   * of a run and cleared on its finish or error paths.
   */
  private boolean isRefreshing, isSyncing;
  private BatchInsertTask syncTask;
  /**
   * Replaced by each page request. getCall reads it only to put the current request into log
   * messages.
   */
  private Call call;
  private ValueReader preferences;
  /**
   * The newest dateTimeModified seen in each mode. These values live in memory across runs and are
   * only ever raised, never reset.
   */
  private long lastUpdateTime, lastUpdateTimeHistory;
  /**
   * Raw set of AttemptView objects shared by both modes. It is emptied after each final outcome,
   * so a view must add itself again before every run.
   */
  private Set listeners;

  private ApprovalAttemptSync() {
    this.listeners = new HashSet();
  }

  private void setRefreshing(final boolean isRefreshing) {
    this.isRefreshing = isRefreshing;
  }

  private void setSyncing(final boolean isSyncing) {
    this.isSyncing = isSyncing;
  }

  private void requestHistory() {
    this.preferences = UserRepository.getInstance();
    final String authHeader = ActivityUtils.getApplicationTokenWithPrefix(BaseApplication.getInstance());
    // A missing stored time falls back to "0", which asks for history from the beginning.
    final String lastUpdateTime = Objects.requireNonNullElse(ActivityUtils.getLastUpdateTimeHistory(), String.valueOf(0)); // get last sync time
    final String consumerId = this.preferences.getValue("consumer_id");
    // The first page uses limit 10 and offset 0. Later pages use the values saved from the X-limit
    // and X-offset headers.
    final String limit = Objects.requireNonNullElse(this.preferences.getValue("history_limit"), "10");
    final String offset = Objects.requireNonNullElse(this.preferences.getValue("history_offset"), "0");
    final Map<String, String> configs = new HashMap<>();
    configs.put("lastSyncTime", lastUpdateTime);
    configs.put("consumerId", consumerId);
    configs.put("limit", limit);
    configs.put("offset", offset);
    // These filters exclude ENCRYPTION attempts and PENDING ones, which is the reverse of the
    // status filter in requestAttempts.
    configs.put("approvalAttemptType", "not:ENCRYPTION");
    configs.put("approvalAttemptStatus", "not:PENDING");
    this.call = ApiClient.getApprovalApi().getApprovalAttempts(authHeader, RequestEncryptor.encrypt(configs)); // create call for non-pending attempts
    this.call.enqueue(
            new Callback() {
              @Override
              public void onResponse(final Call call, final Response response) {
                if (response.isSuccessful()) {
                  // An empty or missing page ends the run: finishHistory resets paging and reports
                  // success.
                  if (response.body() == null || ((List) response.body()).size() <= 0) { // check if data in response is null or empty
                    finishHistory();
                  } else { // data is available
                    syncTask = new BatchInsertTask((List) response.body()); // process response body, then continue in callback
                    // The callback runs only after the insert task finishes, so the next page is
                    // never requested before the current one is stored.
                    syncTask.setCallback(() -> {
                      Headers headers = response.headers();
                      // DateTimeComparator orders attempts without a consumer view lowest, so max
                      // picks the latest modified one. For example, times 100 and 250 plus one
                      // without a view give the 250 attempt.
                      WeApprovalAttempt attempt = (WeApprovalAttempt) Collections.max((Collection) response.body(), new DateTimeComparator());
                      if (attempt.getConsumerView() != null) {
                        final long dateTimeModified = attempt.getConsumerView().getDateTimeModified();
                        // Example: a stored 200 and a page maximum of 250 give 250, while a page
                        // maximum of 150 leaves 200 unchanged.
                        if (dateTimeModified > lastUpdateTimeHistory) {
                          lastUpdateTimeHistory = dateTimeModified;
                        }
                      }
                      // parseBoolean returns false for a missing header, and that ends paging.
                      final boolean hasMore = Boolean.parseBoolean(headers.get("X-has-more")); // check for more data
                      if (hasMore) {
                        preferences.save(ActivityUtils.buildUser("history_limit", headers.get("X-limit")));
                        preferences.save(ActivityUtils.buildUser("history_offset", headers.get("X-offset")));
                        // This calls requestHistory directly and leaves isRefreshing set, so
                        // startRefresh keeps ignoring calls until the last page is done.
                        retryHistory();
                      } else {
                        // The newest time is written only after the final page, and only when it
                        // is positive.
                        if (lastUpdateTimeHistory > 0) {
                          preferences.save(ActivityUtils.buildUser("last_update_time_history", String.valueOf(lastUpdateTimeHistory)));
                        }
                        finishHistory();
                      }
                    });
                    syncTask.execute(new Void[0]);
                  }

                } else if (response.code() == 401) { // refresh token and retry sync
                  // The refresh result decides what happens next: success repeats this same
                  // history request, failure ends the run.
                  TokenRefresher.refreshToken(context, false, new AuthRetryCallback() {
                    @Override
                    public void onResult(final Call call, final Response response) {
                      if (response.isSuccessful()) {
                        retryHistory();
                      } else {
                        // The refresh failed, so every listener receives the refresh response's
                        // HTTP code and the set is then emptied.
                        ActivityUtils.writeLog(BaseApplication.getInstance(), TAG + " Exception on get approval attempts: " + getCall().request().toString() + "\n" + response.headers().toString());
                        setRefreshing(false);
                        for (final Iterator it = listeners.iterator(); it.hasNext();) {
                          final AttemptView p = (AttemptView) it.next();
                          p.onHttpError(response.code());
                        }
                        listeners.clear();
                      }

                    }

                    @Override
                    public void onFailure(final Call call, final Throwable t) {
                      ActivityUtils.writeLog(BaseApplication.getInstance(), TAG + " Retrofit onFailure on get approval attempts: " + t.getMessage() + "\n" + getCall().request().toString());
                      setRefreshing(false);
                      for (final Iterator it = listeners.iterator(); it.hasNext(); ) {
                        final AttemptView p = (AttemptView) it.next();
                        it.remove();
                        // SSL failures whose message lacks "I/O" ask the listener to retry the
                        // network; every other failure goes to onError. Each listener is removed
                        // before it is notified.
                        if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
                          p.retryNetwork();
                        } else {
                          p.onError();
                        }
                      }
                    }

                  });
                } else {
                  // Any other non-success code ends the run and sends that code to every listener.
                  ActivityUtils.writeLog(BaseApplication.getInstance(), TAG + " Exception on get approval attempts: " + getCall().request().toString() + "\n" + response.headers().toString());
                  setRefreshing(false);
                  for (final Iterator it = listeners.iterator(); it.hasNext();) {
                    final AttemptView p = (AttemptView) it.next();
                    p.onHttpError(response.code());
                  }
                  listeners.clear();
                }
              }

              @Override
              public void onFailure(final Call call, final Throwable t) {
                ActivityUtils.writeLog(BaseApplication.getInstance(), TAG + " Retrofit onFailure on get approval attempts: " + t.getMessage() + "\n" + getCall().request().toString());
                setRefreshing(false);
                // If the listener set changes during this loop, the exception is swallowed and the
                // listeners not yet reached get no notice.
                try {
                  for (final Iterator it = listeners.iterator(); it.hasNext();) {
                    final AttemptView p = (AttemptView) it.next();
                    it.remove();
                    if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
                      p.retryNetwork();
                    } else {
                      p.onError();
                    }
                  }
                } catch (ConcurrentModificationException e) {
                  // listeners changed while they were being notified
                }

              }
            }
    );
  }

  /**
   * Only the first call creates the instance, but every call replaces the shared context and mode.
   */
  public static ApprovalAttemptSync getInstance(final Context context, final boolean pendingMode) {
    ApprovalAttemptSync.context = context;
    ApprovalAttemptSync.pendingMode = pendingMode;
    if (instance == null) {
      instance = new ApprovalAttemptSync();
    }
    return instance;
  }

  /**
   * Mirrors requestHistory for pending attempts, with its own paging keys "limit" and "offset" and
   * its own stored time, last_update_time.
   */
  private void requestAttempts() {
    this.preferences = UserRepository.getInstance();
    final String authHeader = ActivityUtils.getApplicationTokenWithPrefix(BaseApplication.getInstance());
    final String lastSyncTime = ActivityUtils.getLastUpdateTime() == null ? String.valueOf(0) : String.valueOf(0); // last sync time is always sent as 0 for pending attempts
    final String consumerId = this.preferences.getValue("consumer_id");
    final String limit = Objects.requireNonNullElse(this.preferences.getValue("limit"), "10");
    final String offset = Objects.requireNonNullElse(this.preferences.getValue("offset"), "0");
    final Map<String, String> configs = new HashMap<>();
    configs.put("lastSyncTime", lastSyncTime);
    configs.put("consumerId", consumerId);
    configs.put("limit", limit);
    configs.put("offset", offset);
    configs.put("approvalAttemptType", "not:ENCRYPTION");
    // Only PENDING attempts are requested, still excluding the ENCRYPTION type.
    configs.put("approvalAttemptStatus", "PENDING");
    this.call = ApiClient.getApprovalApi().getApprovalAttempts(authHeader, RequestEncryptor.encrypt(configs)); // create call for pending attempts
    this.call.enqueue(
            new Callback() {
              @Override
              public void onResponse(final Call call, final Response response) {
                if (response.isSuccessful()) {
                  if (response.body() == null || ((List) response.body()).size() <= 0) { // check if data in response is null or empty
                    finishAttempts();
                  } else { // data is available
                    syncTask = new BatchInsertTask((List) response.body()); // process response body, then continue in callback
                    syncTask.setCallback(() -> {
                      Headers headers = response.headers();
                      WeApprovalAttempt attempt = (WeApprovalAttempt) Collections.max((Collection) response.body(), new DateTimeComparator());
                      if (attempt.getConsumerView() != null) {
                        final long dateTimeModified = attempt.getConsumerView().getDateTimeModified();
                        if (dateTimeModified > lastUpdateTime) {
                          lastUpdateTime = dateTimeModified;
                        }
                      }
                      final boolean hasMore = Boolean.parseBoolean(headers.get("X-has-more")); // check for more data
                      if (hasMore) {
                        preferences.save(ActivityUtils.buildUser("limit", headers.get("X-limit")));
                        preferences.save(ActivityUtils.buildUser("offset", headers.get("X-offset")));
                        // Calls requestAttempts again without clearing isSyncing, so startSync
                        // keeps ignoring calls across all pages.
                        retryAttempts();
                      } else {
                        // Saved under last_update_time, separate from the history mode's key.
                        if (lastUpdateTime > 0) {
                          preferences.save(ActivityUtils.buildUser("last_update_time", String.valueOf(lastUpdateTime)));
                        }
                        finishAttempts();
                      }
                    });
                    syncTask.execute(new Void[0]);
                  }

                } else if (response.code() == 401) { // refresh token and retry sync
                  // Same handling as the history 401 path, except that failures clear isSyncing
                  // instead of isRefreshing.
                  TokenRefresher.refreshToken(context, false, new AuthRetryCallback() {
                    @Override
                    public void onResult(final Call call, final Response response) {
                      if (response.isSuccessful()) {
                        retryAttempts();
                      } else {
                        ActivityUtils.writeLog(BaseApplication.getInstance(), TAG + " Exception on get approval attempts: " + getCall().request().toString() + "\n" + response.headers().toString());
                        setSyncing(false);
                        for (final Iterator it = listeners.iterator(); it.hasNext();) {
                          final AttemptView p = (AttemptView) it.next();
                          p.onHttpError(response.code());
                        }
                        listeners.clear();
                      }

                    }

                    @Override
                    public void onFailure(final Call call, final Throwable t) {
                      ActivityUtils.writeLog(BaseApplication.getInstance(), TAG + " Retrofit onFailure on get approval attempts: " + t.getMessage() + "\n" + getCall().request().toString());
                      setSyncing(false);
                      for (final Iterator it = listeners.iterator(); it.hasNext(); ) {
                        final AttemptView p = (AttemptView) it.next();
                        it.remove();
                        if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
                          p.retryNetwork();
                        } else {
                          p.onError();
                        }
                      }
                    }

                  });
                } else {
                  ActivityUtils.writeLog(BaseApplication.getInstance(), TAG + " Exception on get approval attempts: " + getCall().request().toString() + "\n" + response.headers().toString());
                  setSyncing(false);
                  for (final Iterator it = listeners.iterator(); it.hasNext();) {
                    final AttemptView p = (AttemptView) it.next();
                    p.onHttpError(response.code());
                  }
                  listeners.clear();
                }
              }

              @Override
              public void onFailure(final Call call, final Throwable t) {
                // Unlike the history failure path, this loop has no guard against the listener set
                // changing while it runs.
                ActivityUtils.writeLog(BaseApplication.getInstance(), TAG + " Retrofit onFailure on get approval attempts: " + t.getMessage() + "\n" + getCall().request().toString());
                setSyncing(false);
                for (final Iterator it = listeners.iterator(); it.hasNext(); ) {
                  final AttemptView p = (AttemptView) it.next();
                  it.remove();
                  if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
                    p.retryNetwork();
                  } else {
                    p.onError();
                  }
                }
              }
            }
    );
  }

  /**
   * Resets history paging to limit 10 and offset 0 so the next run starts again at the first page.
   * It then sends onResult(1) to every listener and empties the set.
   */
  private void finishHistory() {
    this.preferences.save(ActivityUtils.buildUser("history_limit", "10"));
    this.preferences.save(ActivityUtils.buildUser("history_offset", "0"));
    setRefreshing(false);
    for (final Iterator it = listeners.iterator(); it.hasNext();) {
      final AttemptView p = (AttemptView) it.next();
      p.onResult(1);
    }
    listeners.clear();
  }

  /**
   * Same as finishHistory, but resets the pending-mode keys and clears isSyncing.
   */
  private void finishAttempts() {
    this.preferences.save(ActivityUtils.buildUser("limit", "10"));
    this.preferences.save(ActivityUtils.buildUser("offset", "0"));
    setSyncing(false);
    for (final Iterator it = listeners.iterator(); it.hasNext();) {
      final AttemptView p = (AttemptView) it.next();
      p.onResult(1);
    }
    listeners.clear();
  }

  /**
   * Both modes share the listener set, so a view added here hears the next final outcome of
   * whichever run ends first.
   */
  public void addListener(final AttemptView view) {
    listeners.add(view);
  }

  public void removeListener(final AttemptView view) {
    listeners.remove(view);
  }

  /**
   * In pending mode this fetches pending attempts, otherwise history. It does nothing while
   * isSyncing is set. History runs as startRefresh does, under isRefreshing, which every history
   * path clears.
   */
  public synchronized void startSync() {
    // In history mode this path never sets isSyncing, so only isRefreshing guards it.
    if (!this.isSyncing) {
      if (pendingMode) {
        setSyncing(true);
        this.requestAttempts();
      } else {
        this.startRefresh();
      }
    }

  }

  /**
   * The method holds the lock only while starting a run. The flag is cleared later from network
   * callbacks, outside the lock.
   */
  public synchronized void startRefresh() {
    if (!this.isRefreshing) {
      setRefreshing(true);
      this.requestHistory();
    }

  }
  /**
   * The retry methods skip the flag checks in startSync and startRefresh, because the flag is
   * already set for the ongoing run.
   */
  private void retryHistory() {
    this.requestHistory();
  }
  private void retryAttempts() {
    this.requestAttempts();
  }

  private Call getCall() {
    return this.call;
  }

  /**
   * When the first attempt has no consumer view the result is -1, whatever the second one holds.
   * Otherwise a missing second view gives 1.
   */
  class DateTimeComparator implements Comparator {
    public int compareDateTime(WeApprovalAttempt attempt1, WeApprovalAttempt attempt2) {
      if (attempt1.getConsumerView() == null) {
        return -1;
      } else if (attempt2.getConsumerView() == null) {
        return 1;
      } else {
        // Using > and < instead of subtracting keeps long timestamps from overflowing an int
        // result.
        if (attempt1.getConsumerView().getDateTimeModified() > attempt2.getConsumerView().getDateTimeModified()) {
          return 1;
        } else if (attempt1.getConsumerView().getDateTimeModified() < attempt2.getConsumerView().getDateTimeModified()) {
          return -1;
        } else {
          return 0;
        }
      }
    }

    @Override
    public int compare(final Object firstObject, final Object secondObject) {
      return compareDateTime((WeApprovalAttempt) firstObject, (WeApprovalAttempt) secondObject);
    }
  }
}
