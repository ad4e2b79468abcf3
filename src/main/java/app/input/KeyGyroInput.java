/*
 * Drives the console's rotation value from emulator key state instead of a sensor. It installs
 * itself as the key listener and, on each change to the two turn bits or the fast bit, sets a
 * fixed rotation rate or zero.
 */
package app.input;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorController;

public final class KeyGyroInput implements Detachable, EmulatorController.KeyListener
{
    private final EmulatorController emulator;
    private final Console console;

    public KeyGyroInput(final EmulatorController emulator)
    {
        this.emulator = emulator;
        emulator.setKeyListener(this);
        this.console = emulator.getConsole();
    }

    @Override
    public void detach()
    {
        emulator.setKeyListener(null);
    }

    @Override
    public void onKeysChanged(final int keys, final int prevKeys)
    {
        // Key bits 0x20 and 0x10 turn in opposite directions, 0x02 makes the turn faster
        if (((prevKeys ^ keys) & 0x32) != 0)
        {
            final boolean fast = (keys & 0x02) != 0;
            // 0x20 takes precedence when both turn bits are held. Example: keys 0x22 gives -200,
            // 0x10 gives 50, and neither bit gives 0, which stops the turn.
            final int gyro;
            if ((keys & 0x20) != 0)
                gyro = fast ? -200 : -50;
            else if ((keys & 0x10) != 0)
                gyro = fast ? 200 : 50;
            else
                gyro = 0;
            console.setGyroValue(gyro);
        }
    }
}
