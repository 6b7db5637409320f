/*
 * Keeps one account session string for a Godot game on Android, encrypted at rest in the no-backup
 * files directory. A random 32-byte data key (dek) encrypts the session with AES-GCM. That key is
 * itself wrapped by an Android Keystore key, which is either device-bound or usable only after a
 * strong biometric check. The JSON envelope on disk holds a version, a biometric flag, the wrapped
 * key and the session ciphertext; write_session creates it, read_session loads the data key into
 * memory, and unlock or enable_biometrics report through the completed signal tagged with the
 * caller's request number. clear_session bumps a generation counter so that callbacks from older
 * prompts stay silent.
 */
package pl.ixtevia.vaeloria.security;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;

/**
 * Magazyn sesji w katalogu wyłączonym z kopii zapasowych.
 *
 * Losowy 32-bajtowy DEK jest opakowany kluczem z Android Keystore (opcjonalnie
 * wymagającym uwierzytelnienia biometrycznego); sama sesja jest szyfrowana
 * AES-GCM ze stałym AAD.
 */
public final class SecureSessionPlugin extends GodotPlugin {
    /**
     * Keystore aliases for the wrapping key; clear_session deletes both, and enabling biometrics
     * deletes the plain one once the rewrapped envelope is written.
     */
    private static final String PLAIN_KEY = "vaeloria.session.device.v1";
    private static final String BIO_KEY = "vaeloria.session.biometric.v1";
    /**
     * This AAD is bound into every GCM operation, both the key wrap and the session, so decrypting
     * with any other AAD fails the tag check.
     */
    private static final byte[] AAD = "Vaeloria.session.v1".getBytes(StandardCharsets.UTF_8);

    /**
     * Incremented by every clear_session; each prompt captures it as its epoch and drops its
     * result if it has changed since.
     */
    private int generation;
    /**
     * Handle of the single open biometric prompt; non-null means a prompt is running, and each of
     * its callbacks resets it.
     */
    private CancellationSignal pending;
    /**
     * Unwrapped data key held in memory; null means none is loaded, which for a biometric envelope
     * is what locked() reports.
     */
    private byte[] dek;

    public SecureSessionPlugin(Godot godot) { super(godot); }
    @Override public String getPluginName() { return "VaeloriaSecureSession"; }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        // One signal carries the request number and a status: success, cancelled or unavailable.
        return Collections.singleton(new SignalInfo("completed", Integer.class, String.class));
    }

    private AtomicFile file() {
        return new AtomicFile(new File(getActivity().getNoBackupFilesDir(), "account-session-v2.enc"));
    }

    private KeyStore keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    /**
     * Returns the key stored under the alias, or generates a new AES-256 GCM key only when create
     * is true; a missing key with create false throws, and callers treat that as unavailable.
     * Biometric keys need API 30, require a strong biometric for every use (timeout 0), and are
     * invalidated when a new biometric is enrolled.
     */
    private SecretKey key(boolean biometric, boolean create) throws Exception {
        String alias = biometric ? BIO_KEY : PLAIN_KEY;
        KeyStore store = keys();
        if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
        if (!create) throw new IllegalStateException("Unavailable key");
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true);
        if (biometric) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                throw new IllegalStateException("Unsupported biometric API");
            }
            spec.setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                .setInvalidatedByBiometricEnrollment(true);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(spec.build());
        return generator.generateKey();
    }

    private JSONObject envelope() throws Exception {
        // An envelope over 65536 bytes is rejected before its contents are read into memory.
        if (file().getBaseFile().length() > 65536L) {
            throw new IllegalStateException("Oversize envelope");
        }
        JSONObject value = new JSONObject(new String(
            file().readFully(), StandardCharsets.UTF_8));
        // Only version 1 is accepted; a missing field throws as well.
        if (value.getInt("version") != 1) throw new IllegalStateException("Unknown envelope");
        return value;
    }

    /**
     * After AtomicFile commits, the file is read back and compared byte for byte. output is nulled
     * right after finishWrite, so the catch calls failWrite only for a write that never committed;
     * a failed check after commit is rethrown with the new file left in place.
     */
    private void write(final JSONObject value) throws Exception {
        final AtomicFile target = file();
        FileOutputStream output = null;
        try {
            final byte[] encoded = value.toString()
                .getBytes(StandardCharsets.UTF_8);
            output = target.startWrite();
            output.write(encoded);
            target.finishWrite(output);
            output = null;
            final byte[] verified = target.readFully();
            if (!Arrays.equals(encoded, verified)) {
                throw new IllegalStateException("Secure write not verified");
            }
        } catch (final Exception error) {
            if (output != null) {
                target.failWrite(output);
            }
            throw error;
        }
    }
    /**
     * NO_WRAP keeps the Base64 on one line, and decoding uses the same flag.
     */
    private static String b64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }
    private static byte[] bytes(JSONObject o, String key) throws Exception {
        return Base64.decode(o.getString(key), Base64.NO_WRAP);
    }

    /**
     * For decryption the IV comes from the payload's iv field and must be 12 bytes, with a 128-bit
     * tag. AAD is added in both modes before any data.
     */
    private Cipher cipher(int mode, SecretKey key, JSONObject payload) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Encryption is initialised without an IV, so the provider picks a fresh one, as the
        // randomized-encryption setting on the Keystore keys requires; encrypted() reads it back.
        if (mode == Cipher.ENCRYPT_MODE) cipher.init(mode, key);
        else {
            byte[] iv = bytes(payload, "iv");
            if (iv.length != 12) throw new IllegalStateException("Invalid IV");
            cipher.init(mode, key, new GCMParameterSpec(128, iv));
        }
        cipher.updateAAD(AAD);
        return cipher;
    }

    /**
     * Returns {iv, ciphertext}, where the ciphertext from doFinal carries the GCM tag appended.
     */
    private JSONObject encrypted(Cipher cipher, byte[] value) throws Exception {
        return new JSONObject()
            .put("iv", b64(cipher.getIV()))
            .put("ciphertext", b64(cipher.doFinal(value)));
    }

    /**
     * The array is zeroed before the reference is dropped, so the key bytes do not linger in that
     * buffer.
     */
    private void forget() {
        if (dek != null) Arrays.fill(dek, (byte) 0);
        dek = null;
    }

    /**
     * Builds the {ok, value} JSON returned to Godot; if building it throws, a fixed failure object
     * without a value is returned.
     */
    private String result(boolean ok, String value) {
        try { return new JSONObject().put("ok", ok).put("value", value).toString(); }
        catch (Exception ignored) { return "{\"ok\":false}"; }
    }

    /**
     * The .bak sibling counts too, so a file that is part-way through an AtomicFile replacement
     * still reads as present.
     */
    @UsedByGodot public synchronized boolean exists() {
        return file().getBaseFile().exists()
            || new File(file().getBaseFile() + ".bak").exists();
    }
    /**
     * Any read or parse failure, including a corrupt envelope, gives false.
     */
    @UsedByGodot public synchronized boolean biometric_enabled() {
        try { return exists() && envelope().getBoolean("biometric"); }
        catch (Exception ignored) { return false; }
    }
    /**
     * A plain envelope is never locked, because read_session can unwrap it without a prompt.
     */
    @UsedByGodot public synchronized boolean locked() { return biometric_enabled() && dek == null; }

    /**
     * Unsynchronised; true only on API 30+ with a strong biometric enrolled and usable.
     */
    @UsedByGodot public boolean biometric_available() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || getActivity() == null) return false;
        BiometricManager manager = getActivity().getSystemService(BiometricManager.class);
        return manager != null
            && manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * With no file this returns ok and an empty value. If no data key is loaded, a plain envelope
     * is unwrapped with the device key and the result cached in dek, while a biometric one returns
     * locked. Any exception (missing key, bad IV, failed tag, malformed JSON) wipes everything via
     * clear_session and returns unavailable.
     */
    @UsedByGodot public synchronized String read_session() {
        try {
            if (!exists()) return result(true, "");
            JSONObject value = envelope();
            if (dek == null) {
                if (value.getBoolean("biometric")) return result(false, "locked");
                JSONObject wrapped = value.getJSONObject("wrapped");
                dek = cipher(Cipher.DECRYPT_MODE, key(false, false), wrapped)
                    .doFinal(bytes(wrapped, "ciphertext"));
            }
            JSONObject payload = value.getJSONObject("session");
            byte[] clear = cipher(Cipher.DECRYPT_MODE, new SecretKeySpec(dek, "AES"), payload)
                .doFinal(bytes(payload, "ciphertext"));
            // The decrypted bytes are zeroed after the String is built, whether or not result
            // succeeds.
            try { return result(true, new String(clear, StandardCharsets.UTF_8)); }
            finally { Arrays.fill(clear, (byte) 0); }
        } catch (Exception ignored) {
            clear_session();
            return result(false, "unavailable");
        }
    }

    @UsedByGodot public synchronized boolean write_session(String session) {
        try {
            // An empty session or one over 16384 chars is rejected before any file or key work; a
            // null session throws and yields false.
            if (session.length() > 16384 || session.isEmpty()) return false;
            JSONObject value;
            if (exists()) {
                value = envelope();
                // If an envelope exists but no key is loaded, a biometric envelope refuses the
                // write. A plain one is loaded through read_session, and if that read fails it has
                // already cleared the session, so this returns false.
                if (dek == null) {
                    if (locked()) return false;
                    if (!new JSONObject(read_session()).getBoolean("ok")) return false;
                }
            } else {
                // A new envelope gets a fresh random data key, wrapped with the device key, which
                // is created if absent.
                forget();
                dek = new byte[32];
                new SecureRandom().nextBytes(dek);
                value = new JSONObject().put("version", 1).put("biometric", false)
                    .put("wrapped", encrypted(cipher(Cipher.ENCRYPT_MODE, key(false, true), null), dek));
            }
            byte[] clear = session.getBytes(StandardCharsets.UTF_8);
            try {
                // Only the session field is replaced, with a new IV; the existing wrap stays valid
                // because the data key is unchanged.
                value.put("session", encrypted(cipher(
                    Cipher.ENCRYPT_MODE, new SecretKeySpec(dek, "AES"), null), clear));
                write(value);
            } finally { Arrays.fill(clear, (byte) 0); }
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Increments generation and cancels any open prompt first, so no stale callback reports. Then
     * it zeroes the key, deletes the file and both Keystore entries, and returns true only if no
     * step threw and neither file remains.
     */
    @UsedByGodot public synchronized boolean clear_session() {
        generation++;
        if (pending != null) pending.cancel();
        pending = null;
        forget();
        boolean ok = true;
        try { file().delete(); } catch (Exception ignored) { ok = false; }
        try {
            KeyStore store = keys();
            store.deleteEntry(PLAIN_KEY);
            store.deleteEntry(BIO_KEY);
        } catch (Exception ignored) { ok = false; }
        return ok && !exists();
    }

    /**
     * Both return at once; the outcome arrives later as a completed signal carrying the same
     * request.
     */
    @UsedByGodot public void unlock(int request) { prompt(request, false); }
    @UsedByGodot public void enable_biometrics(int request) { prompt(request, true); }
    @UsedByGodot public synchronized void cancel_prompt() { if (pending != null) pending.cancel(); }

    private void prompt(final int request, final boolean enable) {
        // Below API 30 the unavailable signal is emitted at once on the calling thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            emitSignal("completed", request, "unavailable");
            return;
        }
        promptApi30(request, enable);
    }

    private void promptApi30(final int request, final boolean enable) {
        final Activity activity = getActivity();
        activity.runOnUiThread(() -> {
        synchronized (SecureSessionPlugin.this) {
            // A second prompt while one is pending is refused.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || pending != null || !biometric_available()) {
                emitSignal("completed", request, "unavailable");
                return;
            }
            // Prompts started before a later clear_session() must not report back.
            final int epoch = generation;
            final JSONObject value;
            final Cipher operation;
            try {
                // With no file this throws, so the catch below clears the session and reports
                // unavailable.
                value = envelope();
                // Enabling needs the DEK already in memory and a not-yet-biometric envelope;
                // unlocking needs a biometric one, so a plain session is never wiped here.
                if (enable ? dek == null || value.getBoolean("biometric")
                    : !value.getBoolean("biometric")) {
                    emitSignal("completed", request, "unavailable");
                    return;
                }
                // Enabling uses an encrypt cipher under a biometric key created if missing.
                // Unlocking uses a decrypt cipher with the stored wrap IV, and the biometric key
                // must already exist.
                operation = cipher(enable ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    key(true, enable),
                    enable ? null : value.getJSONObject("wrapped"));
                // pending is set only after the cipher is ready, so an earlier failure leaves no
                // prompt recorded.
                pending = new CancellationSignal();
            } catch (Exception ignored) {
                clear_session();
                emitSignal("completed", request, "unavailable");
                return;
            }
            try {
                BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                    .setTitle(enable ? "Włącz odblokowanie konta" : "Odblokuj konto Vaeloria")
                    .setSubtitle("Dostęp do sesji zapisanej na tym urządzeniu")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButton("Użyj hasła", activity.getMainExecutor(), (dialog, which) -> {
                        // Inside a lambda, this is the plugin, so this locks the same monitor as
                        // the other callbacks.
                        synchronized (this) {
                            pending = null;
                            if (epoch == generation) emitSignal("completed", request, "cancelled");
                        }
                    })
                    .build();
                prompt.authenticate(new BiometricPrompt.CryptoObject(operation), pending,
                    activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                        // Errors map to cancelled and leave the stored session untouched.
                        @Override public void onAuthenticationError(int code, CharSequence message) {
                            synchronized (SecureSessionPlugin.this) {
                                pending = null;
                                if (epoch == generation) emitSignal("completed", request, "cancelled");
                            }
                        }
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult auth) {
                            synchronized (SecureSessionPlugin.this) {
                                pending = null;
                                // A prompt started before a clear_session ends here silently.
                                if (epoch != generation) return;
                                try {
                                    // Only this biometric-authorised cipher can use the biometric
                                    // key.
                                    Cipher approved = auth.getCryptoObject().getCipher();
                                    if (enable) {
                                        // Keeps the session ciphertext on disk now, which a write
                                        // during the prompt may have replaced, and replaces only
                                        // the wrap, since the DEK itself is unchanged.
                                        value.put("session", envelope().getJSONObject("session"))
                                            .put("wrapped", encrypted(approved, dek))
                                            .put("biometric", true);
                                        write(value);
                                        // The plain key is deleted only after the biometric
                                        // envelope has been written and verified.
                                        keys().deleteEntry(PLAIN_KEY);
                                    } else {
                                        byte[] unlocked = approved.doFinal(bytes(
                                            value.getJSONObject("wrapped"), "ciphertext"));
                                        // Any previously loaded key is zeroed before the unwrapped
                                        // one replaces it.
                                        forget();
                                        dek = unlocked;
                                    }
                                    emitSignal("completed", request, "success");
                                } catch (Exception ignored) {
                                    // A failure after a successful authentication wipes the
                                    // session.
                                    clear_session();
                                    emitSignal("completed", request, "unavailable");
                                }
                            }
                        }
                    });
            } catch (Exception ignored) {
                // A failure building or starting the prompt wipes the session, which also cancels
                // the pending signal.
                clear_session();
                emitSignal("completed", request, "unavailable");
            }
        }
        });
    }
}
