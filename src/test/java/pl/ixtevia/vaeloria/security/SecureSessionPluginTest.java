/*
 * Tests the VaeloriaSecureSession plugin through the Godot stub, the way a game uses it. Each test
 * starts a device with a strong biometric enrolled and a new Godot, then calls plugin methods by
 * name. The main looper is drained after each call so signals land in the shared list, and prompts
 * are answered through BiometricSensor. restart() makes a new Godot over the same keystore, as a
 * relaunched game would. The asserts fix the {"ok","value"} reply shape, the completed(id,
 * outcome) signal, the file name, a key alias and the size limits.
 */
package pl.ixtevia.vaeloria.security;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.Godot;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.BiometricSensor;

/** The plugin's jobs as Godot loads it on the device stand-ins, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SecureSessionPluginTest {
    private static final String SESSION = "{\"token\":\"a1\"}";
    private static final String UNAVAILABLE = "{\"ok\":false,\"value\":\"unavailable\"}";
    /**
     * Every listener appends here and nothing clears the list, so one list covers all restarts
     * within a test.
     */
    private final List<String> signals = new ArrayList<>();
    private Godot godot;

    @Before
    public void setUp() throws Exception {
        GodotHostExample.setUpDevice(true);
        restart();
    }

    private void restart() throws Exception {
        godot = GodotHostExample.start(
            (plugin, signal, args) -> signals.add(signal + Arrays.toString(args)));
    }

    /**
     * Draining after every call means a signal the plugin posts to the main thread is already
     * listed when call returns.
     */
    private Object call(String method, Object... args) throws Exception {
        Object result = godot.call("VaeloriaSecureSession", method, args);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static void touch() {
        BiometricSensor.touch();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object read() throws Exception {
        return new JSONObject((String) call("read_session")).get("value");
    }

    private List<Object> state() throws Exception {
        return List.of(call("exists"), call("biometric_enabled"), call("locked"));
    }

    /**
     * Uses request id 7 and accepts the prompt, which is why completed[7, success] appears in
     * several expected lists.
     */
    private void enableBiometrics() throws Exception {
        call("write_session", SESSION);
        call("enable_biometrics", 7);
        touch();
    }

    private Path file() {
        return new File(godot.getActivity().getNoBackupFilesDir(), "account-session-v2.enc").toPath();
    }

    private static KeyStore keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must come before any other use, and the keys seen are those of the provider
        // installed by the last setUpDevice.
        store.load(null);
        return store;
    }

    @Test
    public void registersByNameAndSignalsCompleted() throws Exception {
        assertEquals(false, call("exists"));
        call("unlock", 1);
        // With no saved session, unlock answers through the signal rather than its return value,
        // reporting unavailable.
        assertEquals(List.of("completed[1, unavailable]"), signals);
    }

    @Test
    public void savesSessionEncrypted() throws Exception {
        assertEquals(true, call("write_session", SESSION));
        assertFalse(new String(Files.readAllBytes(file()), UTF_8).contains("a1"));
    }

    @Test
    public void readsSessionAfterRestart() throws Exception {
        // Reading before anything is saved succeeds with an empty value.
        assertEquals("{\"ok\":true,\"value\":\"\"}", call("read_session"));
        call("write_session", SESSION);
        restart();
        assertEquals(SESSION, read());
    }

    @Test
    public void reportsSessionState() throws Exception {
        call("write_session", SESSION);
        assertEquals(List.of(true, false, false), state());
        enableBiometrics();
        restart();
        // After a restart a biometric session counts as locked until the prompt is passed again.
        assertEquals(List.of(true, true, true), state());
    }

    @Test
    public void signOutRemovesFileKeysAndSilencesPrompt() throws Exception {
        call("write_session", SESSION);
        call("enable_biometrics", 1);
        assertEquals(true, call("clear_session"));
        assertEquals(false, call("exists"));
        assertEquals(0, keys().size());
        // The prompt opened by enable_biometrics ends silently, because clearing sends no
        // completed signal.
        assertEquals(List.of(), signals);
    }

    @Test
    public void biometricsAvailableOnlyWhenEnrolled() throws Exception {
        assertEquals(true, call("biometric_available"));
        // This also installs a new, empty keystore; only the enrolment matters here.
        GodotHostExample.setUpDevice(false);
        assertEquals(false, call("biometric_available"));
    }

    @Test
    public void enablingBiometricsDropsDeviceKey() throws Exception {
        call("write_session", "{}");
        call("enable_biometrics", 7);
        // A save while the prompt shows is kept.
        call("write_session", SESSION);
        touch();
        assertEquals(List.of("completed[7, success]"), signals);
        assertEquals(true, call("biometric_enabled"));
        // Success deletes the device-bound key, and the session written while the prompt showed is
        // the one read back.
        assertFalse(keys().containsAlias("vaeloria.session.device.v1"));
        assertEquals(SESSION, read());
    }

    @Test
    public void unlocksAfterRestart() throws Exception {
        // Unlocking a session that is not biometric keeps it.
        call("write_session", SESSION);
        call("unlock", 1);
        assertEquals(SESSION, read());
        enableBiometrics();
        restart();
        // The relaunched game cannot read the biometric session until unlock 8 is accepted.
        assertEquals("{\"ok\":false,\"value\":\"locked\"}", call("read_session"));
        call("unlock", 8);
        touch();
        assertEquals(List.of("completed[1, unavailable]", "completed[7, success]",
            "completed[8, success]"), signals);
        assertEquals(SESSION, read());
    }

    @Test
    public void cancelAndNegativeButtonGiveCancelled() throws Exception {
        call("write_session", SESSION);
        call("enable_biometrics", 1);
        call("cancel_prompt");
        call("enable_biometrics", 2);
        BiometricSensor.decline();
        // decline bypasses the call helper, so the looper is drained here by hand.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("completed[1, cancelled]", "completed[2, cancelled]"), signals);
    }

    @Test
    public void writeRefusesEmptyOversizeAndLocked() throws Exception {
        // Empty and 16385-character sessions are refused, while 16384 characters is accepted.
        assertEquals(false, call("write_session", ""));
        assertEquals(false, call("write_session", "x".repeat(16385)));
        assertEquals(true, call("write_session", "x".repeat(16384)));
        enableBiometrics();
        restart();
        // A locked session must not be overwritten, so the refused write leaves the file byte for
        // byte as it was.
        byte[] before = Files.readAllBytes(file());
        assertEquals(false, call("write_session", SESSION));
        assertArrayEquals(before, Files.readAllBytes(file()));
    }

    @Test
    public void readWipesDamagedSession() throws Exception {
        // Each kind of damage must end the same way: read reports unavailable, the file is removed
        // and every key is deleted. Each round writes a new session first, since the previous
        // round wiped it.
        for (int damage = 0; damage < 4; damage++) {
            call("write_session", SESSION);
            JSONObject envelope = new JSONObject(new String(Files.readAllBytes(file()), UTF_8));
            JSONObject session = envelope.getJSONObject("session");
            String padding = "";
            switch (damage) {
                case 0:
                    // Replaces the first four characters of the ciphertext and leaves the rest of
                    // the envelope intact.
                    session.put("ciphertext", "AAAA" + session.getString("ciphertext").substring(4));
                    break;
                case 1: envelope.put("version", 2); break;
                // Still valid JSON, so only the size rule refuses it.
                case 2: padding = " ".repeat(65536); break;
                // The file stays intact but its key is gone.
                default: keys().deleteEntry("vaeloria.session.device.v1");
            }
            Files.write(file(), (envelope + padding).getBytes(UTF_8));
            restart();
            assertEquals("damage " + damage, UNAVAILABLE, call("read_session"));
            assertEquals(false, call("exists"));
            assertEquals(0, keys().size());
        }
    }

    @Test
    public void leftoverBackupCountsAsSession() throws Exception {
        call("write_session", SESSION);
        // A session found only under the .bak name, as an interrupted replace would leave it,
        // still exists and can be read.
        Files.move(file(), Path.of(file() + ".bak"));
        assertEquals(true, call("exists"));
        assertEquals(SESSION, read());
    }

    @Test
    public void enableNeedsKeyInMemoryAndPlainEnvelope() throws Exception {
        call("write_session", SESSION);
        restart();
        // Just after a restart, enabling is unavailable, and once the session is biometric a
        // second enable is unavailable too.
        call("enable_biometrics", 1);
        call("read_session");
        enableBiometrics();
        call("enable_biometrics", 2);
        assertEquals(List.of("completed[1, unavailable]", "completed[7, success]",
            "completed[2, unavailable]"), signals);
    }

    @Test
    public void promptsUnavailableWithoutBiometricOrWhilePending() throws Exception {
        call("write_session", SESSION);
        call("enable_biometrics", 1);
        // A prompt requested while another is pending is refused at once, so completed[2,
        // unavailable] is listed before the first prompt's cancellation.
        call("unlock", 2);
        GodotHostExample.setUpDevice(false);
        call("cancel_prompt");
        // With no biometric enrolled, a new prompt is unavailable.
        call("enable_biometrics", 3);
        assertEquals(List.of("completed[2, unavailable]", "completed[1, cancelled]",
            "completed[3, unavailable]"), signals);
    }
}
