/*
 * Keeps a Console and a single frame thread: start builds the renderer and the control textures on
 * that thread, then the loop applies keys, runs a frame, paces with FrameThrottle and draws. The
 * UI thread reaches the loop only through volatile fields, the concurrent pressed set, and this
 * object's monitor, which pause and resume use and which the paused loop waits on. The frame
 * buffer has its own lock, shared with screenshot, so a copy never sees a half-run frame. While
 * link holds a session and a peer, each frame first sends the keys and runs the peer's frame.
 */
package com.zalvevik.gba;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import app.io.FrameThrottle;
import app.io.LinkSession;
import app.render.Renderer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the console and runs its frames on a thread of its own: applies the keys, runs a frame,
 * draws it with the on-screen controls through a Renderer, and keeps the pace with FrameThrottle.
 * While linked it runs the peer's console in step with this one.
 */
public final class EmulatorController implements Link {

    /**
     * Called on every resume and pause, on the calling thread, while this object's lock is held.
     */
    public interface LifecycleListener {
        void onStart();

        void onStop();
    }

    /**
     * Called on the frame thread, and only when the key word changes.
     */
    public interface KeyListener {
        void onKeysChanged(int keys, int prevKeys);
    }

    /**
     * Called on the frame thread after a frame whose runFrame returned true.
     */
    public interface RumbleListener {
        void onRumble();
    }

    /** Called on the frame thread, where a GL context must be current. */
    public interface RendererFactory {
        Renderer create(SurfaceHolder holder);

        void setUp(Renderer renderer, Renderer.Texture video);
    }

    private final Console console;
    private final FrameThrottle throttle = new FrameThrottle();
    /**
     * One 240x160 frame at two bytes a pixel (76,800 bytes) in native order; screenshot reads it
     * as RGB_565.
     */
    private final ByteBuffer frame = ByteBuffer.allocateDirect(240 * 160 * 2).order(ByteOrder.nativeOrder());
    /**
     * Written by the UI thread and read by each drawn frame, hence a concurrent set.
     */
    private final Set<String> pressed = ConcurrentHashMap.newKeySet();
    private volatile LifecycleListener lifecycleListener;
    private volatile KeyListener keyListener;
    private volatile RumbleListener rumbleListener;
    private volatile int keys;
    private volatile int rate = 60;
    private volatile boolean controlsVisible = true;
    private volatile boolean running;
    /**
     * Starts true, so a newly started thread waits for the first resume; it is guarded by this
     * object's lock.
     */
    private boolean paused = true;
    private Thread thread;
    private volatile LinkSession link;
    private volatile Console linked;

    public EmulatorController(Console console) {
        this.console = console;
    }

    public Console getConsole() {
        return console;
    }

    public void setLifecycleListener(LifecycleListener listener) {
        lifecycleListener = listener;
    }

    public void setKeyListener(KeyListener listener) {
        keyListener = listener;
    }

    public void setRumbleListener(RumbleListener listener) {
        rumbleListener = listener;
    }

    public void setKeys(int keys) {
        this.keys = keys;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setControlsVisible(boolean visible) {
        controlsVisible = visible;
    }

    public boolean areControlsVisible() {
        return controlsVisible;
    }

    public void setPressed(String control, boolean down) {
        if (down) {
            pressed.add(control);
        } else {
            pressed.remove(control);
        }
    }

    public synchronized void resume() {
        paused = false;
        // notifyAll wakes the loop if it is waiting while paused.
        notifyAll();
        LifecycleListener listener = lifecycleListener;
        if (listener != null) {
            listener.onStart();
        }
    }

    public synchronized void pause() {
        // No notify is needed here, because the loop checks the flag before its next frame.
        paused = true;
        LifecycleListener listener = lifecycleListener;
        if (listener != null) {
            listener.onStop();
        }
    }

    /** Runs the peer's console in step with this one until unlink(console) lets it go. */
    public void link(LinkSession session, Console peer) {
        // These are two volatile writes, and the loop links a frame only when it reads both as
        // non-null, so a frame that falls between the writes simply runs unlinked.
        link = session;
        linked = peer;
    }

    @Override
    public void unlink(Console console) {
        // Only the console that is linked now is let go. The interrupt breaks the frame thread out
        // of an interruptible wait such as waitForSetup.
        if (linked == console) {
            linked = null;
            link = null;
            Thread t = thread;
            if (t != null) {
                t.interrupt();
            }
        }
    }

    /** The last frame as a 240x160 bitmap. */
    public Bitmap screenshot() {
        Bitmap bitmap = Bitmap.createBitmap(240, 160, Bitmap.Config.RGB_565);
        synchronized (frame) {
            frame.rewind();
            bitmap.copyPixelsFromBuffer(frame);
        }
        return bitmap;
    }

    /** Starts the frame thread on a surface of width x height; art holds {normal, pressed} per control. */
    public void start(SurfaceHolder holder, int width, int height, RendererFactory factory,
            Map<String, Rect> layout, Map<String, Bitmap[]> art) {
        // Calling stop first keeps at most one frame thread running.
        stop();
        running = true;
        thread = new Thread(() -> run(holder, width, height, factory, layout, art), "emulator");
        thread.start();
    }

    public void stop() {
        Thread t = thread;
        if (t != null) {
            // Setting running to false and calling notifyAll ends a paused wait, and the interrupt
            // ends a blocked link wait. join returns only after the loop has destroyed the
            // renderer.
            running = false;
            synchronized (this) {
                notifyAll();
            }
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException ignored) {
            }
            thread = null;
        }
    }

    private void run(SurfaceHolder holder, int width, int height, RendererFactory factory,
            Map<String, Rect> layout, Map<String, Bitmap[]> art) {
        // Setup happens once per start. The video quad takes the layout's "video" rect, and each
        // control with both art and a rect gets a quad and both of its textures.
        Renderer renderer = factory.create(holder);
        renderer.setViewport(width, height);
        Renderer.Texture video = renderer.createEmptyTexture(240, 160, false);
        factory.setUp(renderer, video);
        Renderer.VertexBuffer videoQuad = renderer.updateQuad(null, new RectF(layout.get("video")), null, video);
        List<String> names = new ArrayList<>();
        List<Renderer.Texture[]> textures = new ArrayList<>();
        List<Renderer.VertexBuffer> quads = new ArrayList<>();
        for (Map.Entry<String, Bitmap[]> control : art.entrySet()) {
            Rect rect = layout.get(control.getKey());
            if (rect != null) {
                Renderer.Texture normal = renderer.loadBitmapTexture(control.getValue()[0], true);
                Renderer.Texture down = renderer.loadBitmapTexture(control.getValue()[1], true);
                names.add(control.getKey());
                textures.add(new Renderer.Texture[] {normal, down});
                quads.add(renderer.updateQuad(null, new RectF(rect), null, normal));
            }
        }
        int prevKeys = 0;
        int currentRate = 0;
        while (running) {
            synchronized (this) {
                if (paused) {
                    try {
                        while (paused && running) {
                            wait();
                        }
                    } catch (InterruptedException ignored) {
                    }
                    // After a pause currentRate is 0, so the next frame resets the throttle and
                    // time spent paused is not counted.
                    currentRate = 0;
                    continue;
                }
            }
            // A single read of keys serves the listener, the link and the console for this frame.
            int k = keys;
            if (k != prevKeys) {
                KeyListener listener = keyListener;
                if (listener != null) {
                    listener.onKeysChanged(k, prevKeys);
                }
                prevKeys = k;
            }
            LinkSession session = link;
            Console peer = linked;
            if (session != null && peer != null) {
                try {
                    session.sendKeys(k);
                    session.waitForSetup();
                    // The peer's frame runs first and has no output buffer.
                    peer.runFrame(null);
                } catch (IOException | InterruptedException e) {
                    // The link is ending; LinkSession's close lets the peer console go.
                }
            }
            boolean rumble;
            // The frame runs under the buffer's lock, so screenshot only ever copies whole frames.
            synchronized (frame) {
                console.setKeys(k);
                frame.rewind();
                rumble = console.runFrame(frame);
            }
            RumbleListener rumbleListener = this.rumbleListener;
            if (rumble && rumbleListener != null) {
                rumbleListener.onRumble();
            }
            if (rate != currentRate) {
                currentRate = rate;
                throttle.setTargetRate(currentRate);
                throttle.reset();
            }
            // When throttle() returns true, the frame has been run but is not drawn.
            if (throttle.throttle()) {
                continue;
            }
            renderer.clear(true);
            renderer.bindTexture(video);
            synchronized (frame) {
                frame.rewind();
                renderer.updateTexture(frame);
            }
            renderer.drawQuad(videoQuad);
            if (controlsVisible) {
                for (int i = 0; i < names.size(); i++) {
                    // Index 1 is the pressed bitmap and index 0 the normal one, in the order
                    // surfaceChanged built them.
                    renderer.bindTexture(textures.get(i)[pressed.contains(names.get(i)) ? 1 : 0]);
                    renderer.drawQuad(quads.get(i));
                }
            }
            renderer.swapBuffers();
        }
        // The renderer is destroyed on the thread that made it, before stop's join returns.
        renderer.destroy();
    }
}
