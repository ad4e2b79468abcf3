package com.zalvevik.gba;

/**
 * The owner of a linked console; LinkSession hands the console back when the link ends.
 */
public interface Link {

    /** Stops running the linked console. */
    void unlink(Console console);
}
