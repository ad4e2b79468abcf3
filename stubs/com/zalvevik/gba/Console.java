/*
 * Stand-in for the native GBA emulation core, which is an engine and is not rebuilt here. It keeps
 * what the app hands it (ROM, patch, battery save file, cheats file), "runs" a frame by filling the
 * 240x160 RGB565 screen with a colour that follows the keys it was given, and saves and loads its
 * state tagged with the ROM it runs. It emulates no game.
 */
package com.zalvevik.gba;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

public class Console {

    private static final int STATE_MAGIC = 0x53544154;

    byte[] rom;
    byte[] patch;
    File batteryFile;
    File cheatFile;
    private byte[] battery = new byte[0x8000];
    private long romId;
    int keys;
    private long frames;
    int tiltX, tiltY, gyro, solar;
    private boolean rumble;

    public synchronized void loadRom(byte[] rom, byte[] patch) {
        this.rom = rom;
        this.patch = patch;
        CRC32 crc = new CRC32();
        crc.update(rom);
        romId = crc.getValue();
        frames = 0;
    }

    /** Reads the battery save when the file exists; saveBattery writes it back there. */
    public synchronized void loadBattery(File file) {
        batteryFile = file;
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                battery = in.readAllBytes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void saveBattery() {
        try (FileOutputStream out = new FileOutputStream(batteryFile)) {
            out.write(battery);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void loadCheats(File file) {
        cheatFile = file;
    }

    public synchronized void setKeys(int keys) {
        this.keys = keys;
    }

    public synchronized void reset(boolean hard) {
        frames = 0;
    }

    /**
     * Runs one frame into screen (240x160 RGB565, may be null) and tells whether the game asks for
     * rumble.
     */
    public synchronized boolean runFrame(ByteBuffer screen) {
        frames++;
        if (screen != null) {
            ShortBuffer pixels = screen.asShortBuffer();
            short colour = keyColour(keys);
            for (int i = 0; i < 240 * 160; i++) {
                pixels.put(i, colour);
            }
        }
        return false;
    }

    /** Blue with no keys; each key bit adds its own share of red and green. */
    private static short keyColour(int keys) {
        int red = (keys & 0x1F) ^ ((keys >> 10) & 0x1F);
        int green = ((keys >> 5) & 0x1F) << 1;
        return (short) ((red << 11) | (green << 5) | 0x10);
    }

    public synchronized byte[] saveStateToMemory() {
        return ByteBuffer.allocate(28 + battery.length)
                .putInt(STATE_MAGIC).putLong(romId).putLong(frames).putInt(keys)
                .putInt(battery.length).put(battery).array();
    }

    /** 0 when loaded, -5 for the state of another ROM, -1 when it is no state. */
    public synchronized int loadStateFromMemory(byte[] state) {
        ByteBuffer in = ByteBuffer.wrap(state);
        if (state.length < 28 || in.getInt() != STATE_MAGIC || in.getInt(24) != state.length - 28) {
            return -1;
        }
        if (in.getLong() != romId) {
            return -5;
        }
        frames = in.getLong();
        keys = in.getInt();
        battery = Arrays.copyOfRange(state, 28, state.length);
        return 0;
    }

    public synchronized void setTiltValue(int x, int y) {
        tiltX = x;
        tiltY = y;
    }

    public synchronized void setGyroValue(int value) {
        gyro = value;
    }

    public synchronized void setSolarValue(int value) {
        solar = value;
    }

    public synchronized void enableRumble(boolean enable) {
        rumble = enable;
    }

    /** Fills pattern with the vibration the game asked for; false when it asked for none. */
    public synchronized boolean getRumblePattern(long[] pattern) {
        return false;
    }
}
