/*
 * Runs a two-tab screen for a virtual crypto ID: tab 0 shows a generated QR code, and tab 1 scans
 * one with the camera. Generation starts from onScreenReady, onClick or onRetryRequested. It
 * fetches a key on a background thread, and the result comes back through onSuccess with request
 * code 11. That handler encrypts the key, renders the bitmap and schedules a new code after 240
 * seconds. Scanning flows from onDecryptionStarted, which locks the tabs and vibrates, to
 * onDecryptionSuccess, which verifies the scan on another thread, and then to onSuccess with code
 * 12, onError or onNetworkError. While loading, canGoBack and tab touch interceptors block
 * navigation, and showContentDelayed releases both. Every fragment lookup relies on the list order
 * created in setupViewPager.
 */
package in.fortytwo42.iam.activities;

import callbacks.ActionListener;
import callbacks.DialogCallback;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.WriterException;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.custom.CustomViewPager;
import in.fortytwo42.iam.fragments.CreateVirtualCryptoIdFragment;
import in.fortytwo42.iam.fragments.VerifyVirtualCryptoIdFragment;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.DialogUtils;
import in.fortytwo42.iam.utils.CryptoHelper;
import in.fortytwo42.iam.utils.QrCodeGenerator;

import app.approvals.ApprovalPagerAdapter;
import app.core.PermissionHelper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class QRCodeActivity extends IamCi2Activity
    implements View.OnClickListener,
    CreateVirtualCryptoIdFragment.VirtualCryptoIdListener,
    VerifyVirtualCryptoIdFragment.VirtualCryptoIdDecryptionListener,
    ViewPager.OnPageChangeListener {

  private static final String TAG = QRCodeActivity.class.getSimpleName();

  private TabLayout tabLayout;
  private CustomViewPager viewPager;
  /**
   * Holds the CreateVirtualCryptoIdFragment at index 0 and the VerifyVirtualCryptoIdFragment at
   * index 1. It is null until initScreen runs setupTabs, which is why onPause and onResume check
   * it before use.
   */
  private List fragments;
  private QRCodeActivity activity;
  private RelativeLayout contentLayout;
  private ImageView logoImage;
  /**
   * Holds the first comma-separated field of the last scan result, which is shown in the verified
   * and not-matched dialogs.
   */
  private String scannedId;
  /**
   * False from beginLoading until the delayed showContentDelayed runnable runs, so onBackPressed
   * ignores presses in that window.
   */
  private boolean canGoBack = true;
  private Runnable timeoutRunnable;
  /**
   * Created lazily in onSuccess the first time a code is shown, so it stays null if no QR code was
   * ever displayed.
   */
  private Handler handler;
  /**
   * Follows which page is selected, not the grant result: it is true after page 1 is selected and
   * is reapplied to the scanner fragment in onResume.
   */
  private boolean cameraPermissionGranted;

  /**
   * Forces the pager to page 1 and disables swiping. Each tab view gets a touch listener that
   * returns true, which consumes every touch so the tabs cannot be tapped. The cast assumes child
   * 0 of the TabLayout is the LinearLayout tab strip.
   */
  private void lockScannerPage() {
    viewPager.setCurrentItem(1);
    viewPager.setSwipeLocked(true);

    ViewGroup tabStrip =
        (LinearLayout) tabLayout.getChildAt(0);

    for (int i = 0; i < tabStrip.getChildCount(); i++) {
      tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent event) {
          return true;
        }
      });
    }
  }

  /**
   * It can run from the thread that delivers onSuccess, so the placeholder, the loading reset and
   * the toast are all posted to the UI thread.
   */
  private void showScanFailure() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        CreateVirtualCryptoIdFragment fragment =
            (CreateVirtualCryptoIdFragment) getFragments(QRCodeActivity.this).get(0);
        if (fragment != null) {
          fragment.showPlaceholder();
        }

        finishLoading(QRCodeActivity.this);
        Toast.makeText(QRCodeActivity.this, getString(R.string.sentence_failed_to_scan_id),
            Toast.LENGTH_SHORT).show();
      }
    });
  }

  private void startCameraPreview() {
    ((VerifyVirtualCryptoIdFragment) fragments.get(1)).setScanPending(true);
  }

  /**
   * Listeners that return false let touches reach the tabs' normal handling, which undoes
   * lockScannerPage together with re-enabling swipe.
   */
  private void unlockTabs() {
    ViewGroup tabStrip =
        (LinearLayout) tabLayout.getChildAt(0);

    for (int i = 0; i < tabStrip.getChildCount(); i++) {
      tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent event) {
          return false;
        }
      });
    }

    viewPager.setSwipeLocked(false);
  }

  /**
   * Shows loading and blocks back before the helper call, which runs off the main thread. The key
   * arrives later through onSuccess with code 11, or failure through onNetworkError.
   */
  private void generateQrCode() {
    beginLoading();

    new Thread(new Runnable() {
      @Override public void run() {
        QRCodeActivity.this.iamci2Helper.getKeyForQRCode();
      }
    }).start();
  }

  private List createFragments() {
    fragments = new ArrayList();
    fragments.add(new CreateVirtualCryptoIdFragment());
    fragments.add(new VerifyVirtualCryptoIdFragment());

    return fragments;
  }

  private List createTabTitles() {
    List tabTitles = new ArrayList();
    tabTitles.add(getString(R.string.caption_tab_1_title));
    tabTitles.add(getString(R.string.caption_tab_2_title));

    return tabTitles;
  }

  /**
   * Waits 50 ms before re-enabling back, hiding the animation and unlocking the tabs. Every caller
   * reaches this inside runOnUiThread, so the no-argument Handler binds to the main looper.
   */
  private void showContentDelayed() {
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        canGoBack = true;
        ActivityUtils.hideLoadingAnimation(contentLayout, logoImage);
        unlockTabs();
      }
    }, 50);
  }

  /**
   * setupViewPager must run first so the TabLayout has its tabs. Each tab then gets an inflated
   * custom view titled from the same index of createTabTitles. The local LinearLayout named
   * tabLayout shadows the field, which is why the field is reached through this.tabLayout.
   */
  private void setupTabs() {
    setupViewPager();
    for (int i = 0; i < tabLayout.getTabCount(); i++) {
      LinearLayout tabLayout =
          (LinearLayout) LayoutInflater.from(this)
              .inflate(R.layout.item_custom_tabs, null);
      TextView tabTextView = tabLayout.findViewById(R.id.tv_tab);
      tabTextView.setText((CharSequence) createTabTitles().get(i));
      TabLayout.Tab tab1 = this.tabLayout.getTabAt(i);
      if (tab1 != null) {
        tab1.setCustomView(tabLayout);
      }
    }
  }

  /**
   * Selecting page 1 asks for the CAMERA permission with request code 2, and the answer arrives in
   * onRequestPermissionsResult. The scanner fragment is marked resumed at once, before any grant
   * result is known. Selecting page 0 pauses it.
   */
  @Override
  public void onPageSelected(int change) {
    VerifyVirtualCryptoIdFragment fragment =
        (VerifyVirtualCryptoIdFragment) fragments.get(1);
    if (change == 1) {
      PermissionHelper.checkPermissions(this,
          new String[] { Manifest.permission.CAMERA },
          "We need CAMERA permission to read QR codes", 2);

      cameraPermissionGranted = true;
      fragment.setResumed(true);
    } else {
      cameraPermissionGranted = false;
      fragment.setResumed(false);
    }
  }

  @Override
  public void onPageScrollStateChanged(int value) {

  }

  /**
   * The offscreen limit equals the fragment count, 2, so both pages stay attached while the other
   * one is shown. Registering this activity as the page listener is what makes onPageSelected
   * fire.
   */
  private void setupViewPager() {
    ApprovalPagerAdapter pagerAdapter =
        new ApprovalPagerAdapter(getSupportFragmentManager(), this.createFragments(),
            this.createTabTitles());

    this.viewPager.setAdapter(pagerAdapter);
    this.viewPager.setOffscreenPageLimit(this.fragments.size());
    this.viewPager.addOnPageChangeListener(this);
    this.tabLayout.setupWithViewPager(this.viewPager);
  }

  private void beginLoading() {
    canGoBack = false;
    ActivityUtils.showLoadingAnimation(contentLayout, logoImage);
  }

  /**
   * The dialog offers retry (primary), which re-arms the scanner, and quit (secondary), which goes
   * through onBackPressed. finishLoading is called as soon as the dialog is built, not when it is
   * dismissed.
   */
  private void showErrorDialog(final Drawable icon, final String title,
      final String errorDescription, final String buttonCaption) {

    runOnUiThread(new Runnable() {
      @Override public void run() {

        DialogUtils.buildStatusDialog(activity, 0,
            icon, title, errorDescription, buttonCaption,
            getString(R.string.button_quit), new ActionListener() {
              @Override public void onSecondaryAction() {
                onBackPressed();
              }

              @Override public void onPrimaryAction() {
                if (getFragments(QRCodeActivity.this).get(1) != null) {
                  resumeCameraPreview(QRCodeActivity.this);
                }
              }
            });

        finishLoading(QRCodeActivity.this);
      }
    });
  }

  /**
   * Works only while the scanner page is current. For example, a result of "a,b" gives scannedId
   * "a", and a result without a comma is kept whole. Tabs are locked and loading shown on the UI
   * thread, while verification runs on a new thread. If the user has already left page 1, the tabs
   * are unlocked and the scanner is re-armed instead.
   */
  private void handleScanResult(final String result) {

    if (viewPager.getCurrentItem() == 1) {

      scannedId = result.split(",")[0];

      runOnUiThread(new Runnable() {
        @Override public void run() {
          lockScannerTabs(QRCodeActivity.this);
          showLoading(QRCodeActivity.this);
        }
      });

      new Thread(new Runnable() {
        @Override public void run() {
          QRCodeActivity.this.iamci2Helper.verifyQrCode(result);
        }
      }).start();
    } else {
      unlockTabs();
      startCameraPreview();
    }
  }

  /**
   * Vibrates for 100 ms, using VibrationEffect on API 26 and above and the older vibrate(long)
   * call below that.
   */
  private void vibrateDevice() {
    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    if (vibrator != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
      } else {
        vibrator.vibrate(100);
      }
    }
  }

  /**
   * The views must be looked up before setupTabs, because setupViewPager and setupTabs use
   * viewPager and tabLayout.
   */
  @Override public void initScreen() {
    setContentView(R.layout.activity_crypto_id_qr_code);

    activity = this;
    this.contentLayout = this.findViewById(R.id.layout_content);
    this.logoImage = this.findViewById(R.id.logo_image);
    this.viewPager = this.findViewById(R.id.view_pager);
    this.tabLayout = this.findViewById(R.id.tab_layout);
    setSupportActionBar(this.findViewById(R.id.toolbar));
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(getString(R.string.title_virtual_crypto_id));
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    BaseApplication.setInitialized(false);

    // Regenerates the QR code once the shown one has expired
    timeoutRunnable = new Runnable() {
      @Override public void run() {
        startQrGeneration(QRCodeActivity.this);
      }
    };

    setupTabs();
  }

  @Override String getScreenClass() {
    return getClass().getSimpleName();
  }

  /**
   * Only a cancelled child result is acted on: it is passed back as RESULT_CANCELED and this
   * screen closes.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {

    if (resultCode == RESULT_CANCELED) {
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  @Override public void onBackPressed() {
    if (canGoBack) {
      setResult(RESULT_OK);
      finish();
    }
  }

  @Override public void onClick(View v) {
    generateQrCode();
  }

  /**
   * Removes any pending regeneration so generateQrCode is not posted to a destroyed activity.
   */
  @Override protected void onDestroy() {
    super.onDestroy();

    if (handler != null && timeoutRunnable != null) {
      handler.removeCallbacks(timeoutRunnable);
    }
  }

  /**
   * The empty-string default keeps the formatted message from showing "null" when no scan result
   * has been stored yet.
   */
  @Override
  public void onError(String errorMessage) {
    if (scannedId == null) {
      scannedId = "";
    }
    showErrorDialog(ContextCompat.getDrawable(activity, R.drawable.ic_error_no_match),
        getString(R.string.title_id_not_matched), getString(R.string.sentence_id_not_matched, scannedId),
        getString(R.string.button_retry));
  }

  /**
   * Code 11 resets tab 0 to its placeholder and shows a toast, and code 12 shows the retry/quit
   * dialog. Any other code is not handled here.
   */
  @Override
  public void onNetworkError(int networkErrorCode) {
    if (networkErrorCode == 11) {

      //network is not available to do operation on crypto Id creation
      runOnUiThread(new Runnable() {
        @Override public void run() {
          CreateVirtualCryptoIdFragment createVirtualCryptoIdFragment =
              (CreateVirtualCryptoIdFragment) getFragments(QRCodeActivity.this).get(0);
          if (createVirtualCryptoIdFragment != null) {
            createVirtualCryptoIdFragment.showPlaceholder();
          }

          finishLoading(QRCodeActivity.this);
          Toast.makeText(QRCodeActivity.this,
              getString(R.string.sentence_failed_to_connect_to_core),
              Toast.LENGTH_SHORT).show();
        }
      });
    } else if (networkErrorCode == 12) {
      showErrorDialog(ContextCompat.getDrawable(activity, R.drawable.ic_no_internet),
          getString(R.string.title_failed_to_scan_id), getString(R.string.sentence_failed_to_connect_to_core),
          getString(R.string.button_retry));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == android.R.id.home) {
      this.onBackPressed();
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Pauses the scanner fragment before super.onPause so the camera side stops with the activity.
   */
  @Override protected void onPause() {
    ActivityUtils.updateLoginState();
    if (fragments != null && fragments.get(1) != null) {
      ((VerifyVirtualCryptoIdFragment) fragments.get(1)).setResumed(false);
    }
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
      final int[] grantResults) {
    BaseApplication.setInitialized(false);
    Log.e(TAG, "initializeScanner: called" + Arrays.toString(grantResults));
    // Only the first grant result is read. If it is denied or missing, the pager falls back to the
    // QR-code tab.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      // Detaching and reattaching the scanner fragment rebuilds its view now that the permission
      // is held. The requestCode is not checked.
      if (fragments.get(1) != null) {
        VerifyVirtualCryptoIdFragment fragment =
            (VerifyVirtualCryptoIdFragment) fragments.get(1);
        this.getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
      }
    } else {
      viewPager.setCurrentItem(0);
    }
  }

  /**
   * Reapplies the page-based flag, so the scanner resumes only if page 1 was the last page
   * selected.
   */
  @Override
  protected void onResume() {
    super.onResume();
    ActivityUtils.showValidationIfLoggedIn(this);
    if (fragments != null && fragments.get(1) != null) {
      ((VerifyVirtualCryptoIdFragment) fragments.get(1)).setResumed(cameraPermissionGranted);
    }
  }

  @Override
  public void onScreenReady() {
    generateQrCode();
  }

  @Override
  public void onRetryRequested() {
    generateQrCode();
  }

  /**
   * For code 11, the key is trimmed, encrypted with CryptoHelper under a fixed passphrase string,
   * trimmed again and encoded into a QR bitmap. Any crypto or encoding exception falls back to
   * showScanFailure. For code 12, a verified dialog names scannedId, and its OK button leaves
   * through onBackPressed.
   */
  @Override
  public void onSuccess(int requestCode, String result) {

    if (requestCode == 11) {
      try {
        String encryptedString = CryptoHelper.encrypt(result.trim(), "IAM_APPLICATION");

        final Bitmap qrBitmap = QrCodeGenerator.generateQrCode(encryptedString.trim());

        runOnUiThread(new Runnable() {
          @Override public void run() {
            CreateVirtualCryptoIdFragment createVirtualCryptoIdFragment =
                (CreateVirtualCryptoIdFragment) getFragments(QRCodeActivity.this).get(0);

            if (createVirtualCryptoIdFragment != null) {
              createVirtualCryptoIdFragment.showBitmap(qrBitmap);
            }

            if (getHandler(QRCodeActivity.this) == null) {
              setHandler(QRCodeActivity.this, new Handler());
            }

            // Removing the callback before posting keeps only one regeneration pending. That
            // pending run fires 240000 ms (4 minutes) after the latest code was shown.
            getHandler(QRCodeActivity.this)
                .removeCallbacks(getTimeoutRunnable(QRCodeActivity.this));
            getHandler(QRCodeActivity.this)
                .postDelayed(getTimeoutRunnable(QRCodeActivity.this),
                    240000L);

            finishLoading(QRCodeActivity.this);
          }
        });
      } catch (WriterException | NoSuchAlgorithmException | InvalidKeyException
          | BadPaddingException | NoSuchPaddingException
          | IllegalBlockSizeException e) {
        Log.e(TAG, "onSuccess: " + e);
        showScanFailure();
      }
    } else if (requestCode == 12) {
      runOnUiThread(new Runnable() {
        @Override public void run() {
          DialogUtils.showDialog(getSelfActivity(QRCodeActivity.this),
              getString(R.string.title_id_verified),
              ContextCompat.getDrawable(getSelfActivity(QRCodeActivity.this), R.drawable.ic_success_small),
              getString(R.string.sentence_id_verified, getScannedId(QRCodeActivity.this)),
              getString(R.string.button_ok), 2, new DialogCallback() {

                @Override public void onAction() {
                  onBackPressed();
                }
              });

          finishLoading(QRCodeActivity.this);
        }
      });
    }
  }

  @Override String getScreenName() {
    return getClass().getSimpleName();
  }

  /**
   * Shows the same not-matched dialog as onError, with the same empty-string default for
   * scannedId.
   */
  @Override
  public void onDecryptionError() {
    if (scannedId == null) {
      scannedId = "";
    }
    showErrorDialog(ContextCompat.getDrawable(activity, R.drawable.ic_error_no_match),
        getString(R.string.title_id_not_matched), getString(R.string.sentence_id_not_matched, scannedId),
        getString(R.string.button_retry));
  }

  /**
   * If the scanner page is still current, the tabs are locked and the device vibrates for the
   * decode. Otherwise the scanner is simply re-armed.
   */
  @Override
  public void onDecryptionStarted() {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (viewPager.getCurrentItem() == 1) {
          lockScannerTabs(QRCodeActivity.this);
          triggerVibration(QRCodeActivity.this);
        } else {
          resumeCameraPreview(QRCodeActivity.this);
        }
      }
    });
  }

  @Override
  public void onDecryptionSuccess(String result) {
    handleScanResult(result);
  }

  @Override
  public void onPageScrolled(int i, float v, int i1) {

  }

  /**
   * These static helpers forward to private members and fields, and the anonymous runnables and
   * listeners above call them with QRCodeActivity.this.
   */
  static void lockScannerTabs(QRCodeActivity context) {
    context.lockScannerPage();
  }

  static void resumeCameraPreview(QRCodeActivity context) {
    context.startCameraPreview();
  }

  static void releaseTabLock(QRCodeActivity context) {
    context.unlockTabs();
  }

  static void startQrGeneration(QRCodeActivity context) {
    context.generateQrCode();
  }

  static void finishLoading(QRCodeActivity context) {
    context.showContentDelayed();
  }

  static void showLoading(QRCodeActivity context) {
    context.beginLoading();
  }

  static void triggerVibration(QRCodeActivity context) {
    context.vibrateDevice();
  }

  /**
   * Returns the live list held in the field, so callers see null before setupTabs has run.
   */
  static List getFragments(QRCodeActivity context) {
    return context.fragments;
  }

  static ImageView getLogoImage(QRCodeActivity context) {
    return context.logoImage;
  }

  static Handler getHandler(QRCodeActivity context) {
    return context.handler;
  }

  static QRCodeActivity getSelfActivity(QRCodeActivity context) {
    return context.activity;
  }

  static CustomViewPager getViewPager(QRCodeActivity context) {
    return context.viewPager;
  }

  static RelativeLayout getContentLayout(QRCodeActivity context) {
    return context.contentLayout;
  }

  static Runnable getTimeoutRunnable(QRCodeActivity context) {
    return context.timeoutRunnable;
  }

  static String getScannedId(QRCodeActivity context) {
    return context.scannedId;
  }

  static void setCanGoBack(QRCodeActivity context, boolean value) {
    context.canGoBack = value;
  }

  static void setHandler(QRCodeActivity context, Handler value) {
    context.handler = value;
  }

}
