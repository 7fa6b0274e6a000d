/*
 * Drives device registration for the user's SIM while showing a countdown. configure must run
 * first, supplying the callbacks and the timeout used on pause. waitForSim starts a two-minute
 * timer and the polling loop. The loop calls registerDevice every 5 seconds until it reports
 * "Success" or the timer finishes. stopRegistration ends the timer early on success. The shared
 * flags link the timer, the loop and the pause/resume logic, which restarts the app when the user
 * leaves the screen.
 */
package in.fortytwo42.iam.fragments;

import callbacks.ViewReadyListener;
import callbacks.DialogCallback;
import listeners.SimListener;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import app.challenge.SimChallengeHandler;
import app.core.CountDownTimer2;
import api.ApiClient;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.activities.AuthenticatorActivity;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class SimStateFragment extends BaseFragment implements androidx.lifecycle.LifecycleObserver {

    private ImageView actionIcon, loadingIcon;
    private TextView phoneNumberText, countdownText, messageText;
    private Button actionButton;
    private SimListener simListener;
    private RelativeLayout loadingLayout;
    private CountDownTimer2 timer, pendingTimer;
    /**
     * Created with the fragment, so it posts to the looper of the thread that builds the fragment.
     * All polling retries run through it.
     */
    private Handler handler = new Handler();
    private String logTag = SimStateFragment.class.getSimpleName();
    private ViewReadyListener stateCallback;
    /**
     * timedOut blocks further polling, stopped marks success, resumeNeeded makes onResume restart the
     * app, suppressRedirect skips that restart once, and waitingForSim is true while registration
     * runs.
     */
    private boolean stopped = false, timedOut = false, resumeNeeded = false, suppressRedirect = false, waitingForSim = false;
    /**
     * Set from configure's string and used to arm the delayed restart in onPause.
     */
    private long timeoutSeconds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sim_state, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionButton = view.findViewById(R.id.btn_action);
        actionIcon = view.findViewById(R.id.action_icon);
        phoneNumberText = view.findViewById(R.id.text_phone_number);
        phoneNumberText.setText(ActivityUtils.getUserId());
        if (stateCallback != null) stateCallback.onViewReady();
        loadingLayout = view.findViewById(R.id.linear_loading);
        loadingIcon = view.findViewById(R.id.loading_icon);
        countdownText = view.findViewById(R.id.text_seconds_count);
        messageText = view.findViewById(R.id.text_action_message);
        actionButton.setEnabled(true);
    }

    /**
     * Long.parseLong throws NumberFormatException if timeout is null or not a whole number.
     */
    public void configure(ViewReadyListener callback, SimListener simListener, String timeout) {
        this.simListener = simListener;
        stateCallback = callback;
        timeoutSeconds = Long.parseLong(timeout);
    }

    public void setSuppressRedirect(boolean suppressRedirect) {
        this.suppressRedirect = suppressRedirect;
    }

    @Override
    public void onPause() {
        // The host is cast to AuthenticatorActivity, so any other host throws ClassCastException
        // here. When the activity reports isTouchFlagged, no restart is armed.
        if (getActivity() != null && isAdded() && !((AuthenticatorActivity) getActivity()).isTouchFlagged()) {
            if (waitingForSim) {
                // While registration is still running, the restart is armed only after
                // timeoutSeconds, e.g. "30" gives a 30000 ms timer. Returning sooner cancels it in
                // onResume, so no restart happens.
                pendingTimer = new CountDownTimer2(timeoutSeconds * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.i(logTag, "onTick: ");
                    }

                    @Override
                    public void onFinish() {
                        resumeNeeded = true;
                    }
                }.start();
            } else {
                // Outside registration, any pause arms a restart on the next resume.
                resumeNeeded = true;
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancelling here means a return within the timeout never sets resumeNeeded.
        if (pendingTimer != null) {
            pendingTimer.cancel();
        }

        // One suppressed resume clears both flags, so a later pause can arm the restart again.
        if (resumeNeeded && !suppressRedirect) {
            ActivityUtils.resetAndRestart(getActivity());
        } else {
            if (suppressRedirect) {
                suppressRedirect = false;
                resumeNeeded = false;
            }
        }
    }

    /**
     * Both views are assigned in onViewCreated, so calling this before then throws NullPointerException.
     */
    public void setClickListener(SimChallengeHandler clickListener) {
        actionButton.setOnClickListener(clickListener);
        actionIcon.setOnClickListener(clickListener);
    }

    // Polls the device registration until it succeeds or the timer runs out.
    private void startRegistration(final CountDownTimer2 simTimer) {
        // Kept so stopRegistration can end the timer on success.
        this.timer = simTimer;
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                if (!timedOut) {
                    // The runnable keeps a reference to itself so the callbacks can repost it.
                    final Runnable self = this;
                    ApiClient.getService().registerDevice(ActivityUtils.getUserId(), BaseApplication.getInstance().getUserEmail()).enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            // Outcomes: a "Success" status stops everything, while any other
                            // status reposts after 5000 ms until timedOut. An HTTP error pauses
                            // the timer and shows a dialog without reposting. A network failure
                            // pauses the timer, and the dialog action resumes it and reposts.
                            if (response.isSuccessful()) {
                                if (response.body() != null) {
                                    JsonObject json = (JsonObject) response.body();
                                    if (json.get("status").getAsString().equals("Success")) {
                                        simListener.onSimReady();
                                        stopRegistration();
                                    } else if (!timedOut) {
                                        handler.postDelayed(self, 5000);
                                    }
                                }
                            } else {
                                if (getActivity() != null) {
                                    ActivityUtils.writeLog(getActivity(), logTag + getString(R.string.http_error, call.request().toString(), response.errorBody().toString()));
                                    simTimer.pause();
                                    DialogUtils.showHttpErrorDialog(getActivity(), response.code());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call call, Throwable t) {
                            if (getActivity() != null) {
                                ActivityUtils.writeLog(getActivity(), logTag + getString(R.string.api_failure, t.getMessage(), call.request().toString()));
                                simTimer.pause();
                                DialogUtils.handleError(getActivity(), t, new DialogCallback() {
                                    @Override
                                    public void onAction() {
                                        simTimer.resume();
                                        if (!timedOut) {
                                            handler.postDelayed(self, 5000);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        };
        // Even the first call is posted rather than run inline, so waitForSim finishes its own
        // setup first.
        handler.postDelayed(r, 0);
    }

    /**
     * stopped is set before onFinish is called directly, because cancel alone skips onFinish. The
     * finish step then shows "done" instead of the timeout dialog. Without a timer, nothing
     * happens.
     */
    private void stopRegistration() {
        if (timer != null) {
            stopped = true;
            waitingForSim = false;
            timer.cancel();
            timer.onFinish();
        }
    }

    /**
     * The flags are reset on each call, so a new attempt can follow a timeout. Back navigation
     * stays disabled until the timer finishes.
     */
    public void waitForSim() {
        timedOut = false;
        stopped = false;
        waitingForSim = true;
        messageText.setText(getString(R.string.registering_sim));
        if (getActivity() != null && getActivity() instanceof AuthenticatorActivity) {
            ((AuthenticatorActivity) getActivity()).disableBack();
        }
        // Counts down 120000 ms in 1-second ticks. The shown value is truncated seconds, e.g.
        // 95400 ms shows "95".
        CountDownTimer2 timer = new CountDownTimer2(2 * 60 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                countdownText.setText(String.valueOf(millisUntilFinished / 1000));
            }

            public void onFinish() {
                // Guarded by isAdded, since the timer can finish after the fragment is detached.
                // Setting timedOut stops any further polling.
                if (isAdded()) {
                    timedOut = true;
                    if (stopped) {
                        countdownText.setText(getString(R.string.done));
                    } else {
                        DialogUtils.showDialogDefaultIcon(getActivity(), getString(R.string.timedout), getString(R.string.please_retry), 2);
                    }
                    if (getActivity() != null && getActivity() instanceof AuthenticatorActivity) {
                        ((AuthenticatorActivity) getActivity()).enableBack();
                    }
                    ActivityUtils.hideLoadingAnimation(loadingLayout, loadingIcon);
                }
            }
        }.start();
        // The timer is started before polling begins, so error paths can pause and resume a
        // running timer.
        startRegistration(timer);
        ActivityUtils.hideKeyboard(getActivity());
        ActivityUtils.showLoadingAnimation(loadingLayout, loadingIcon);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    String getScreenClass() {
        return SimStateFragment.class.getSimpleName();
    }

    @Override
    String getScreenName() {
        return SimStateFragment.class.getSimpleName();
    }
}
