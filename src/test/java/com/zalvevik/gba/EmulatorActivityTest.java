/*
 * Robolectric tests of play with the canvas renderer and of the helpers it rests on. CanvasSurface
 * replaces SurfaceView's holder with Holder, which hands out a canvas over a bitmap and keeps a
 * copy of each posted frame so the test can read pixels drawn on another thread. setUp resets the
 * ROM database and chooses the canvas renderer; storeRom, write and document build ROM files and
 * the document URIs the app reads. The main test goes from the ROM list to a running console and
 * checks files, drawing, input, menu, resume and sensors. The others check key masks, layouts, ini
 * sections, sensor scaling and frame throttling.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import app.gartavex.RomPatch;
import app.input.SolarSensorInput;
import app.input.TiltSensorInput;
import app.io.AppDirs;
import app.io.FrameThrottle;
import app.io.IniReader;

import com.zalvevik.gba.db.RomDatabase;
import com.zalvevik.gba.db.RomDatabaseTest;
import com.zalvevik.gba.settings.KeyMappingsFragment;

import controls.layout.DefaultControlLayout;
import controls.layout.XmlControlLayout;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/** Playing a ROM with the Canvas renderer, and the rules its screen rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {EmulatorActivityTest.CanvasSurface.class, BundleQueryShadow.class})
public class EmulatorActivityTest {

    /** Robolectric's surface has no canvas; this one draws into a bitmap and keeps each posted frame. */
    @Implements(SurfaceView.class)
    public static class CanvasSurface extends ShadowSurfaceView {
        /**
         * There is one holder per shadowed view, so holder(activity) reaches the same object the
         * activity draws on.
         */
        final Holder holder = new Holder();

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    public static class Holder implements SurfaceHolder {
        /**
         * Copy-on-write, so show can walk the list while callbacks are added or removed.
         */
        final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private Bitmap drawing;
        private Bitmap shown;
        /**
         * Volatile, so waits on the test thread see each increment made in unlockCanvasAndPost.
         */
        volatile int posts;

        void show(int width, int height) {
            // Must run before any lockCanvas: it makes the bitmap that lockCanvas and
            // getSurfaceFrame use, then reports the surface as created and sized to each callback.
            drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (Callback callback : callbacks) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGB_565, width, height);
            }
        }

        /**
         * Reads the last posted copy under the same lock that replaces it, so a pixel never comes
         * from a half-swapped frame.
         */
        synchronized int pixel(int x, int y) {
            return shown.getPixel(x, y);
        }

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) {}
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
        @Override public Canvas lockCanvas() { return new Canvas(drawing); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, drawing.getWidth(), drawing.getHeight()); }
        @Override public Surface getSurface() { return null; }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            // pixel reads this copy, while drawing goes on being drawn over for the next frame.
            shown = drawing.copy(Bitmap.Config.ARGB_8888, false);
            posts++;
        }
    }

    static final String AUTHORITY = "com.zalvevik.gba.documents";
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh ROM database; the import prompt is switched off and the
        // canvas renderer chosen, so frames land in Holder.
        RomDatabaseTest.resetInstance();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("showImportConfig", false).putString("renderer", "canvas").apply();
    }

    /** A ROM image whose header holds title and game code; stored under name as a document. */
    static byte[] storeRom(String name, String title, String code) throws Exception {
        // A zero-filled 0x200-byte image: the title is copied at 0xA0 and four bytes of game code
        // at 0xAC, e.g. "AXVE".
        byte[] rom = new byte[0x200];
        System.arraycopy(title.getBytes(), 0, rom, 0xA0, title.length());
        System.arraycopy(code.getBytes(), 0, rom, 0xAC, 4);
        // The file goes under roms/ in external files and is recorded under name with its document
        // URI.
        RomListActivityTest.storeRom(name, document(write("roms/" + name + ".gba", rom)));
        return rom;
    }

    public static String write(String path, byte[] content) throws Exception {
        File file = new File(ApplicationProvider.getApplicationContext().getExternalFilesDir(null), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        // Returns the relative path unchanged, so the result can feed document().
        return path;
    }

    public static Uri document(String path) {
        // The document id is "document/" plus the path under external files, e.g.
        // document/roms/Shooter.gba.
        return DocumentsContract.buildDocumentUri(AUTHORITY, "document/" + path);
    }

    static Holder holder(EmulatorActivity activity) {
        return ((CanvasSurface) Shadow.extract(surfaceView(activity))).holder;
    }

    private static SurfaceView surfaceView(EmulatorActivity activity) {
        // The emulator's SurfaceView is taken to be the first child of the content view.
        return (SurfaceView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void key(EmulatorActivity activity, int action, int code) {
        activity.dispatchKeyEvent(new KeyEvent(action, code));
    }

    private static void touch(EmulatorActivity activity, int action, Rect rect) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and the point is the rect's exact centre.
        surfaceView(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, action, rect.exactCenterX(), rect.exactCenterY(), 0));
    }

    @Test
    public void tappedRomRunsWithItsFilesAndDrawsKeysAndControls() throws Exception {
        byte[] rom = storeRom("Shooter", "SHOOTER", "AXVE");
        storeRom("Tilter", "TILTER", "KYGE");
        write("roms/Shooter.ips", "PATCH".getBytes());
        // The patch row links Shooter to its IPS document; the lambda returns null as its result.
        RomDatabaseTest.off(() -> {
            RomDatabase.getInstance(context).romPatchDao().insert(new RomPatch("Shooter", document("roms/Shooter.ips")));
            return null;
        });
        write("save/Shooter.sav", "battery".getBytes());
        // The profile maps X to "a+b".
        write("config/keymap/Default.xml", "<keys><key name=\"a+b\">99</key></keys>".getBytes());

        // The list loads in the background, so the test waits for both ROMs before tapping the
        // first.
        ActivityController<RomListActivity> list = Robolectric.buildActivity(RomListActivity.class).setup();
        ListView roms = list.get().findViewById(R.id.monitor);
        RomListActivityTest.await(() -> roms.getAdapter() != null && roms.getAdapter().getCount() == 2);
        roms.performItemClick(null, 0, 0);
        // Starts the emulator with the intent the list activity sent.
        ActivityController<EmulatorActivity> screen = Robolectric.buildActivity(EmulatorActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup();
        EmulatorActivity activity = screen.get();
        Console console = activity.controller.getConsole();
        // The console receives the ROM bytes and patch bytes, a battery file in the save dir and a
        // cheat file in the cheat dir.
        assertArrayEquals(rom, console.rom);
        assertArrayEquals("PATCH".getBytes(), console.patch);
        assertEquals(new File(AppDirs.getSaveDir(), "Shooter.sav"), console.batteryFile);
        assertEquals(AppDirs.getCheatDir(), console.cheatFile.getParentFile());

        Holder holder = holder(activity);
        holder.show(480, 720);
        Map<String, Rect> layout = new DefaultControlLayout(context).getLayout(480, 720, false);
        Rect video = layout.get("video");
        Rect tr = layout.get("tr");
        // Nothing is drawn until the surface exists and has a size; after two posts, at least one
        // full frame has been shown.
        RomListActivityTest.await(() -> holder.posts > 1);
        int idle = holder.pixel(video.centerX(), video.centerY());
        // The centre of the video rect shows the console's frame, compared here with pixel (120,
        // 80) of its screenshot.
        assertEquals(activity.controller.screenshot().getPixel(120, 80), idle);
        // A point a fifth of the way down the dpad is checked against a fixed colour; trIdle keeps
        // how the R control looks when not pressed.
        int dpad = holder.pixel(layout.get("dpad").centerX(), layout.get("dpad").top + layout.get("dpad").height() / 5);
        assertEquals(0xFF607080, dpad);
        int trIdle = holder.pixel(tr.centerX(), tr.top + 3 * tr.height() / 4);

        // X (a+b) and up held at once, then a touch on R: the console gets the OR of them.
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X);
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        touch(activity, MotionEvent.ACTION_DOWN, tr);
        // keys is the OR of every held input: 3 from X's a+b, plus the masks of up and R that make
        // up 64 | 256.
        RomListActivityTest.await(() -> console.keys == (3 | 64 | 256));
        int posted = holder.posts;
        // Waits two more posts, so the frame shown was drawn after the input.
        RomListActivityTest.await(() -> holder.posts > posted + 1);
        assertNotEquals(idle, holder.pixel(video.centerX(), video.centerY()));
        assertEquals(activity.controller.screenshot().getPixel(120, 80), holder.pixel(video.centerX(), video.centerY()));
        // The pressed R control is drawn differently from trIdle.
        assertNotEquals(trIdle, holder.pixel(tr.centerX(), tr.top + 3 * tr.height() / 4));
        touch(activity, MotionEvent.ACTION_UP, tr);
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
        // With up and R released, only X's 3 remains.
        RomListActivityTest.await(() -> console.keys == 3);

        // The MENU control opens the screen's menu, as the action bar's overflow button does.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // A down and an up on the menu control make a tap.
        touch(activity, MotionEvent.ACTION_DOWN, layout.get("menu"));
        touch(activity, MotionEvent.ACTION_UP, layout.get("menu"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bar.isOverflowMenuShowing());
        bar.hideOverflowMenu();

        // Mappings changed in the settings count on resume; the battery save is written on pause.
        write("config/keymap/Default.xml", "<keys><key name=\"b\">99</key></keys>".getBytes());
        // The flag makes the resume reload the profile, in which X now means b.
        KeyMappingsFragment.mappingsChanged = true;
        screen.pause().resume();
        // After the pause, the save file in the save dir still reads "battery".
        assertEquals("battery", new String(Files.readAllBytes(new File(AppDirs.getSaveDir(), "Shooter.sav").toPath())));
        // X is released and pressed again so the new mapping applies: b alone gives 2.
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X);
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X);
        RomListActivityTest.await(() -> console.keys == 2);
        screen.pause().stop().destroy();

        // The tilt game's accelerometer feeds its console while it runs and is let go after.
        SensorManager sensors = context.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Item 1 is Tilter, the tilt game; the accelerometer is added before its screen starts so
        // the screen can register with it.
        roms.performItemClick(null, 1, 1);
        screen = Robolectric.buildActivity(EmulatorActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {2, -1, 0}).build());
        // An accelerometer reading of (2, -1, 0) reaches the console as tiltX 40.
        assertEquals(40, screen.get().controller.getConsole().tiltX);
        screen.pause().stop().destroy();
        // Destroying the screen unregisters every sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void keysOrTheirMasks() {
        int[] codes = KeyMappingsFragment.loadKeyCodes("none");
        // maskOf ORs the masks of every slot holding the code: DPAD_LEFT gives 32 with the "none"
        // profile's codes, an unmapped Z gives 0, and putting DPAD_LEFT into slot 14 as well adds
        // that slot's 64.
        assertEquals(32, EmulatorActivity.maskOf(codes, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0, EmulatorActivity.maskOf(codes, KeyEvent.KEYCODE_Z));
        codes[14] = KeyEvent.KEYCODE_DPAD_LEFT;
        assertEquals(32 | 64, EmulatorActivity.maskOf(codes, KeyEvent.KEYCODE_DPAD_LEFT));
    }

    @Test
    public void layoutOfTheProfileForThisSizeElseDefault() throws Exception {
        XmlControlLayout layout = new XmlControlLayout("My Pad", context);
        Map<String, Rect> fallback = new DefaultControlLayout(context).getLayout(400, 600, false);
        // With no file for this name and size, the default layout is returned.
        assertEquals(fallback, layout.getLayout(400, 600, false));

        // The file name is the profile name URL-encoded plus the size, so "My Pad" at 400x600
        // reads My%20Pad-400x600.xml.
        write("config/layout/My%20Pad-400x600.xml", ("<layout><control type=\"video\" bounds=\"0,0,240,160\"/>"
                + "<control type=\"ab\" bounds=\"300,500,400,550\"/></layout>").getBytes());
        // A saved layout replaces the default entirely: only its two controls are present.
        Map<String, Rect> own = layout.getLayout(400, 600, true);
        assertEquals(new Rect(300, 500, 400, 550), own.get("ab"));
        assertEquals(2, own.size());

        write("config/layout/My%20Pad-400x600.xml", "<layout><control type=\"ab\" bounds=\"1,1,2,2\"/></layout>".getBytes());
        // A saved layout without a video control is not used, and the default comes back.
        assertEquals(fallback, layout.getLayout(400, 600, false));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hideControlsWithKeyboard", true).commit();
        // With hideControlsWithKeyboard on and the third argument true, only the video rect is
        // kept.
        assertEquals(java.util.Set.of("video"), layout.getLayout(400, 600, true).keySet());
    }

    @Test
    public void iniSectionIsTheOneWhoseNamePrefixesTheGameCode() throws Exception {
        // Codes with no matching section, as AXVE, give null rather than an empty section.
        assertEquals("true", section("U3IE").getProperty("solar"));
        assertEquals("true", section("RZWJ").getProperty("rumble"));
        assertNull(section("RZWJ").getProperty("tilt"));
        assertNull(section("AXVE"));
    }

    private Properties section(String code) throws Exception {
        try (InputStream in = context.getAssets().open("games.ini")) {
            return IniReader.readIniSection(in, code);
        }
    }

    @Test
    public void sensorsMapToConsoleValues() {
        SensorManager sensors = context.getSystemService(SensorManager.class);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Console console = new Console();
        EmulatorController controller = new EmulatorController(console);
        SolarSensorInput solar = new SolarSensorInput(sensors, controller);
        // 1000 lux, equal to a threshold, falls in the band above it, as 1500 does.
        float[][] bands = {{100, 232}, {1000, 219}, {1500, 219}, {60000, 80}};
        // Each row pairs a lux reading with the solar value the console must get, checked in turn
        // through the same input.
        for (float[] band : bands) {
            solar.onSensorChanged(SensorEventBuilder.newBuilder(light, new float[] {band[0]}).build());
            assertEquals((int) band[1], console.solar);
        }

        TiltSensorInput tilt = new TiltSensorInput(sensors, context.getSystemService(android.view.WindowManager.class), controller);
        // At sensitivity 10, an accelerometer reading of (9, 9, 0) gives tiltX 150 and tiltY -150,
        // with the y sign flipped.
        tilt.setSensitivity(10);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        tilt.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {9, 9, 0}).build());
        assertEquals(150, console.tiltX);
        assertEquals(-150, console.tiltY);
    }

    @Test
    public void throttleSkipsAtMostABurstWhenBehind() throws Exception {
        FrameThrottle throttle = new FrameThrottle();
        // After reset and a 150 ms sleep the throttle is behind, yet it returns true only twice in
        // a row and then false, so one stall yields a bounded burst.
        throttle.reset();
        Thread.sleep(150);
        assertTrue(throttle.throttle());
        assertTrue(throttle.throttle());
        assertFalse(throttle.throttle());
    }
}
