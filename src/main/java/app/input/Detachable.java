package app.input;

/**
 * An input that hooks itself to the emulator and lets go again when the screen goes.
 */
public interface Detachable
{
    void detach();
}
