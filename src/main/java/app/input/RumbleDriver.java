/*
 * Turns the console's rumble requests into device vibration. Construction registers it as the
 * emulator's rumble listener and turns console rumble on. Each onRumble copies a pattern from the
 * console into a reused buffer and plays it once. detach undoes both registration steps.
 */
package app.input;

import android.os.Vibrator;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorController;

public final class RumbleDriver implements Detachable, EmulatorController.RumbleListener
{
    /**
     * Reused buffer the console fills with a pattern on each rumble. Vibrator reads it as
     * alternating off and on durations in milliseconds.
     */
    private final long[] rumblePattern = new long[32];
    private final Vibrator vibrator;
    private final EmulatorController emulator;
    private final Console console;

    public RumbleDriver(final Vibrator v, final EmulatorController emulator)
    {
        this.vibrator = v;
        this.emulator = emulator;
        emulator.setRumbleListener(this);
        console = emulator.getConsole();
        // Turns rumble output on in the console, so onRumble callbacks can arrive.
        console.enableRumble(true);
    }

    @Override
    public void detach()
    {
        emulator.setRumbleListener(null);
        console.enableRumble(false);
    }

    @Override
    public void onRumble()
    {
        // Vibrates only when the console reports that it filled a pattern. Repeat index -1 plays
        // the pattern once without looping.
        if (console.getRumblePattern(rumblePattern))
            vibrator.vibrate(rumblePattern, -1);
    }
}
