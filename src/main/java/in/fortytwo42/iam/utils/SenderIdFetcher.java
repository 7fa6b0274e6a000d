/*
 * Downloads the list of senders from the server and hands it to the application object. Without a
 * network connection it shows an error dialog instead of sending the request. The shared
 * instance's static context is replaced on every getInstance call, and that context is used for
 * the dialogs.
 */
package in.fortytwo42.iam.utils;

import callbacks.DialogCallback;

import android.content.Context;
import android.util.Log;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;

import java.util.List;

import javax.net.ssl.SSLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.ApiClient;

public final class SenderIdFetcher {
  private static final String tag = "q";
  private static SenderIdFetcher instance;
  private static Context context;

  private SenderIdFetcher() {
  }

  public static SenderIdFetcher getInstance(final Context context) {
    SenderIdFetcher.context = context;
    if (SenderIdFetcher.instance == null) {
      SenderIdFetcher.instance = new SenderIdFetcher();
    }
    return SenderIdFetcher.instance;
  }

  public void fetchSenderId() {
    // Connectivity is checked first. The resulting dialog has an action that does nothing.
    if (!ActivityUtils.isNetworkConnected(SenderIdFetcher.context)) {
      DialogUtils.showErrorDialog(
              SenderIdFetcher.context,
              SenderIdFetcher.context.getString(R.string.no_internet_title),
              SenderIdFetcher.context.getString(R.string.no_internet),
              3,
              new DialogCallback() {
                @Override
                public void onAction() {

                }
              }
      );
    } else {
      ApiClient.getSenderApi().getSenderId().enqueue(
              new Callback() {
                @Override
                public void onResponse(final Call call, final Response response) {
                  Log.e(SenderIdFetcher.tag, "onResponse: ");
                  // Only a successful response with a non-null body replaces the app's sender
                  // list. Any other response leaves the previous list in place.
                  if (response.body() != null && response.isSuccessful()) {
                    Log.e(SenderIdFetcher.tag, "onResponse: " + response.body());
                    BaseApplication.getInstance().setSenders((List) response.body());
                  }
                }

                @Override
                public void onFailure(final Call call, final Throwable t) {
                  // Only SSL failures whose message lacks "I/O" show a dialog. All other failures
                  // are silent.
                  if (t instanceof SSLException && !t.getMessage().contains("I/O")) {
                    DialogUtils.handleError(SenderIdFetcher.context, t, new DialogCallback() {
                      @Override
                      public void onAction() {

                      }
                    });
                  }
                }
              });
    }
  }
}
