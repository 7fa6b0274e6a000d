/*
 * Builds a fingerprint dialog backed by an AES/CBC/PKCS7 cipher whose key sits in the Android
 * keystore under "my_key" and can be used only after user authentication. initKeystore gets the
 * keystore and key generator, generates the key and obtains the cipher. prepareFragment then
 * initialises the cipher for encryption, regenerating the key once if that fails. It wraps the
 * cipher in a CryptoObject for a new FingerprintDialogFragment and attaches the listener.
 * showInContainer runs initKeystore itself and adds the fragment to a container, while showDialog
 * relies on initKeystore having run and shows a non-cancellable dialog.
 */
package in.fortytwo42.iam.utils;

import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import in.fortytwo42.iam.fragments.FingerprintDialogFragment;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * This class helps to deal with all the work related to Cipher and FingerprintDialogFragment
 */
public final class FingerprintCipherManager {
    private static final String TAG = "n";

    /**
     * Set by initKeystore and stays null if getting the keystore fails, which initCipher and
     * prepareFragment check before touching it.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    /**
     * Obtained by initKeystore and re-initialised with the current key on each initCipher call;
     * the dialog's CryptoObject wraps this same instance.
     */
    private Cipher cipher;
    private AppCompatActivity activity;
    private FingerprintDialogFragment.FingerprintListener listener;
    private FingerprintDialogFragment fragment;

    public FingerprintCipherManager(AppCompatActivity activity, FingerprintDialogFragment.FingerprintListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Loads the keystore and generates a new AES key under "my_key" that needs user
     * authentication; checked exceptions are rethrown unchecked.
     */
    private void createKey() {
        try {
            keyStore.load(null);
            KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder("my_key",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7).build();
            keyGenerator.init(keySpec);
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Returns true only when the cipher exists and accepts the stored key for encryption. An
     * InvalidKeyException, including a key the keystore has permanently invalidated, yields false
     * so that prepareFragment can regenerate the key.
     */
    private boolean initCipher() {
        // Without the keystore (initKeystore failed) no cipher can be had.
        if (keyStore == null) {
            return false;
        }
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("my_key", null);
            if (cipher != null) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return true;
            }
            return false;
        } catch (InvalidKeyException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    private void prepareFragment(int mode) {
        if (initCipher()) {
            fragment = FingerprintDialogFragment.newInstance(mode);
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
        } else {
            // The key was invalidated (e.g. a new fingerprint enrolled): a new key is made and
            // the cipher initialised with it.
            if (keyStore != null) {
                createKey();
                initCipher();
            }
            fragment = FingerprintDialogFragment.newInstance(mode);
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
        }
        fragment.setListener(listener);
    }

    public void initKeystore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            createKey();
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception e) {
            Log.e(TAG, "Error " + e);
        }
    }

    /**
     * Needs initKeystore to have run first, because this method does not call it.
     */
    public void showDialog() {
        prepareFragment(200);
        fragment.setCancelable(false);
        fragment.show(activity.getSupportFragmentManager(), "myFragment");
    }

    /**
     * Unlike showDialog, prepares the keystore here and so generates a fresh key before building
     * the fragment with mode 100.
     */
    public void showInContainer(int container) {
        initKeystore();
        prepareFragment(100);

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(container, fragment);
        transaction.commit();
    }
}
