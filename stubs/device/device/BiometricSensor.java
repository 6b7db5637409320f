// Stands in for the device: the biometric sensor behind BiometricPrompt. It holds the pending
// authentication until the user touches the sensor, taps the negative button, or it is cancelled.
package device;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(BiometricPrompt.class)
public class BiometricSensor {
    /** What the sensor does when it accepts; null while no prompt is showing. */
    private static Runnable accepted;
    private static Runnable declined;

    @RealObject private BiometricPrompt prompt;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        // The success result hands back the CryptoObject untouched and authorizes nothing, whereas
        // on Android a successful prompt unlocks the keystore operation it wraps.
        Runnable mine = () -> executor.execute(() -> callback.onAuthenticationSucceeded(
            new BiometricPrompt.AuthenticationResult(
                crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
        accepted = mine;
        Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
        Executor buttonExecutor = ReflectionHelpers.getField(button, "executor");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        declined = () -> buttonExecutor.execute(
            () -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
        // A device ends a cancelled authentication with an error.
        cancel.setOnCancelListener(() -> {
            if (accepted != mine) return;
            accepted = null;
            executor.execute(() -> callback.onAuthenticationError(
                BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Cancelled"));
        });
    }

    /** The user touches the sensor and it accepts. */
    public static void touch() { end(accepted); }

    /** The user taps the prompt's negative button. */
    public static void decline() { end(declined); }

    private static void end(Runnable outcome) {
        if (accepted == null) throw new IllegalStateException("No prompt is showing");
        accepted = null;
        outcome.run();
    }

    @Resetter
    public static void reset() { accepted = null; }
}
