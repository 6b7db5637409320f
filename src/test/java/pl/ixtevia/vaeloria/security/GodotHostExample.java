/*
 * Replays a script of game calls against the plugin under Robolectric, as the Godot host would.
 * Each line of the file named by the calls property is a sensor action, a restart or a plugin call
 * whose argument is typed by reflecting on SecureSessionPlugin. After each line the main looper is
 * drained, then the line, the call's result and the signals it caused are printed. A restart keeps
 * the keystore, since only setUpDevice installs a new one.
 */
package pl.ixtevia.vaeloria.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import device.AndroidKeyStore;
import device.BiometricSensor;

/**
 * The start: plays the host's part, as Godot loads the plugin and a game calls it. Runs the calls
 * file named by -Dcalls line by line; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
    /** A new device: an empty keystore, with or without a strong biometric enrolled. */
    static void setUpDevice(boolean enrolled) {
        // Each call replaces the provider and drops every key, so the device starts with an empty
        // keystore.
        AndroidKeyStore.install();
        BiometricManager manager =
            RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ShadowBiometricManager biometrics = Shadow.extract(manager);
        biometrics.setCanAuthenticate(enrolled);
        biometrics.setAuthenticatorType(
            enrolled ? BiometricManager.Authenticators.BIOMETRIC_STRONG : 0);
    }

    /** The game starts: a new Godot on a new Activity loads the plugin from the manifest. */
    static Godot start(Godot.SignalListener listener) throws Exception {
        Godot godot = new Godot(Robolectric.buildActivity(Activity.class).setup().get());
        // The listener is set only after the constructor has made the plugins, and Godot drops
        // signals while it has no listener, so anything emitted during construction is lost.
        godot.setSignalListener(listener);
        return godot;
    }

    @Test
    public void run() throws Exception {
        setUpDevice(true);
        List<String> signals = new ArrayList<>();
        Godot.SignalListener listener = (plugin, signal, args) ->
            signals.add("  " + signal + Arrays.toString(args));
        Godot godot = start(listener);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The limit of two keeps the rest of the line whole, so "write_session {"a": 1}"
            // splits into the method name and one argument that keeps its space.
            String[] words = line.trim().split(" ", 2);
            // A blank line trims to "", which split returns as a single empty word, so the line is
            // skipped.
            if (words[0].isEmpty()) continue;
            String shown = line;
            switch (words[0]) {
                case "touch": BiometricSensor.touch(); break;
                case "decline": BiometricSensor.decline(); break;
                case "restart": godot = start(listener); break;
                default:
                    shown += " -> " + godot.call("VaeloriaSecureSession", words[0], arguments(words));
            }
            // Signals posted to the main thread arrive before the next line.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(shown);
            signals.forEach(System.out::println);
            signals.clear();
        }
    }

    /** An int parameter takes the number, a String the rest of the line. */
    private static Object[] arguments(String[] words) {
        // Takes the first public method with that name and one parameter per extra word, so a call
        // has at most one argument. For example, "unlock 8" gives the Integer 8 and "read_session"
        // gives none, while a word that is not an int makes valueOf throw.
        for (Method method : SecureSessionPlugin.class.getMethods()) {
            if (!method.getName().equals(words[0])
                || method.getParameterCount() != words.length - 1) continue;
            if (words.length == 1) return new Object[0];
            boolean number = method.getParameterTypes()[0] == int.class;
            return new Object[] {number ? Integer.valueOf(words[1]) : words[1]};
        }
        throw new IllegalArgumentException("No call " + words[0]);
    }
}
