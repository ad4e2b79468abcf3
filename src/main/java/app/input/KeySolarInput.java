/*
 * Lets emulator keys step the console's light-sensor value through eleven levels, reusing
 * SolarSensorInput's level table. It installs itself as the key listener, and setLevel clamps each
 * level and pushes it only when it changes.
 */
package app.input;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorController;

public final class KeySolarInput implements Detachable, EmulatorController.KeyListener
{
    private final EmulatorController emulator;
    private final Console console;
    /**
     * Index into SOLAR_LEVELS, kept within 0 to 10 by setLevel. It starts at 0.
     */
    private int level;

    public KeySolarInput(final EmulatorController emulator)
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
        // While key bit 0x200 is held, newly pressed 0x20 lowers and 0x10 raises the level
        final int pressedKeys = (prevKeys ^ keys) & keys;
        // pressedKeys holds only bits that changed and are now set, so holding a key steps the
        // level once, not on every event.
        if (((pressedKeys & 0x30) != 0) && ((keys & 0x200) != 0))
        {
            int newLevel = level;
            // If both bits are newly pressed in the same event, 0x20 wins and the level goes down.
            if ((pressedKeys & 0x20) != 0)
                newLevel --;
            else
                newLevel ++;
            setLevel(newLevel);
        }
    }

    /**
     * Clamps to 0 to 10 before indexing SOLAR_LEVELS. Example: at level 10, newLevel 11 becomes
     * 10, which equals the current level, so nothing is sent.
     */
    public void setLevel(int newLevel)
    {
        if (newLevel < 0)
            newLevel = 0;
        if (newLevel > 10)
            newLevel = 10;
        if (this.level != newLevel)
        {
            this.level = newLevel;
            console.setSolarValue(SolarSensorInput.SOLAR_LEVELS[newLevel]);
        }
    }
}
