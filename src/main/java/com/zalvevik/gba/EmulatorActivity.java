/*
 * Builds the play session in onCreate by reading the ROM, any patch found in the database by
 * display name, and the cheats, then creating the EmulatorController that runs frames on its own
 * thread; a failure there ends the screen. The SurfaceView callbacks start and stop that thread,
 * using control bitmaps drawn here and a renderer made through create and setUp on the frame
 * thread. Hardware keys and touches merge into one key word in updateKeys: its console bits go to
 * the controller, and its high bits trigger actions here once per press. The battery save loads
 * either at once or after a download-only sync, and is written on pause. Linking runs through a
 * LinkSession whose Handler messages drive pausing, the choice of the peer ROM and the end of the
 * link.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.compat.CompatResources;
import app.gartavex.RomPatch;
import app.input.Detachable;
import app.input.GyroSensorInput;
import app.input.KeyGyroInput;
import app.input.KeySolarInput;
import app.input.RumbleDriver;
import app.input.SensitivityListener;
import app.input.SolarSensorInput;
import app.input.TiltSensorInput;
import app.io.AppDirs;
import app.io.IniReader;
import app.io.LinkSession;
import app.render.AssetTextureLoader;
import app.render.CanvasRenderer;
import app.render.GlRenderer;
import app.render.Renderer;

import com.zalvevik.gba.db.RomDatabase;
import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.settings.KeyMappingsFragment;
import com.zalvevik.gba.settings.KeyProfilesActivity;

import controls.layout.ButtonRects;
import controls.layout.XmlControlLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Plays the ROM named by the intent's uri: hands ROM, patch, battery save and cheats to the console,
 * draws it on a SurfaceView with the on-screen controls, feeds it keys, touches and sensors, and
 * links it with a second device on request.
 */
public class EmulatorActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, EmulatorController.RendererFactory, SyncStatusDialog.Callback {

    /**
     * Default TCP port, prefilled when hosting and used when a connect address has no ':port'
     * part.
     */
    private static final int LINK_PORT = 5738;
    /**
     * Mask of the bits the console gets: it clears 1024 and 2048 and every bit from 65536 up, so
     * KEY_GS and the KEY_* action bits below never reach the console.
     */
    private static final int CONSOLE_KEYS = 0xF3FF;
    private static final int KEY_GS = 1024;
    private static final int KEY_LOAD = 65536;
    private static final int KEY_SAVE = 131072;
    private static final int KEY_FF = 262144;
    private static final int KEY_SS = 524288;
    private static final int KEY_MENU = 1048576;
    /**
     * CONTROLS and CONTROL_ART are parallel, so index i of one matches index i of the other.
     * CONTROLS also sets the hit-test order in touchedKeys.
     */
    private static final String[] CONTROLS = {"dpad", "ab", "tl", "tr", "start", "menu"};
    private static final int[] CONTROL_ART = {R.drawable.control_dpad, R.drawable.control_ab, R.drawable.control_tl,
            R.drawable.control_tr, R.drawable.control_start, R.drawable.control_menu};

    /**
     * Stays null when onCreate gives up, which onDestroy checks before touching anything.
     */
    EmulatorController controller;
    private SharedPreferences prefs;
    private String name;
    private String title;
    private File saveFile;
    /**
     * True from onCreate until onFinished when sync is on. While it is true, onResume leaves the
     * console paused and onPause skips saveBattery, so the battery is never saved before it has
     * been loaded.
     */
    private boolean waitingForSync;
    private ButtonRects controlLayout;
    /**
     * Starts empty, so touches before the first surfaceChanged hit no control.
     */
    private Map<String, Rect> layout = new HashMap<>();
    private int[] keyCodes;
    /**
     * Hardware key codes that are down and map to some key; hardKeys is rebuilt from this set on
     * each key event.
     */
    private final Set<Integer> heldKeyCodes = new HashSet<>();
    private int hardKeys;
    private int touchKeys;
    /**
     * The key word of the previous updateKeys call, used to find bits that have only just turned
     * on.
     */
    private int allKeys;
    /**
     * Filled by attachInputs and detached in onDestroy.
     */
    private final List<Detachable> inputs = new ArrayList<>();
    /**
     * Runs onLinkMessage on the main thread for the messages LinkSession posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this::onLinkMessage);
    /**
     * Set when the link dialog's OK is pressed, and cleared by endLink or by a failed start.
     * Handlers check it so that late messages and picker results are dropped.
     */
    LinkSession session;
    Console peer;

    /**
     * Registered while the activity is being constructed, because ActivityResult launchers must be
     * registered before the activity starts.
     */
    private final ActivityResultLauncher<Intent> pickPeerRom = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onPeerRomPicked);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The intent's data Uri names the ROM document. Its display name without the extension
        // keys the patch, save, cheat and state files.
        Uri uri = getIntent().getData();
        Console console = new Console();
        byte[] rom;
        // Any failure in this block, whether the document lookup, a read, the patch query or
        // anything loadRom throws, ends the screen before controller is set.
        try {
            name = RomListActivity.stripExtension(DocumentEntries.fromUri(getContentResolver(), uri).displayName);
            rom = read(uri);
            // Room refuses queries on the main thread; the shared pool leaves no thread behind.
            RomPatch patch = CompletableFuture.supplyAsync(
                    () -> RomDatabase.getInstance(this).romPatchDao().findByName(name)).get();
            // A patch row names its own document, which is read and passed along with the ROM;
            // without a row the ROM loads unpatched.
            console.loadRom(rom, patch != null ? read(patch.uri) : null);
        } catch (Exception e) {
            Toast.makeText(this, R.string.rom_file_open_failed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The 12 bytes at offset 0xA0 become the title sent to a link peer; a ROM too short for
        // them gives an empty title.
        title = header(rom, 0xA0, 12);
        saveFile = new File(AppDirs.getSaveDir(), name + ".sav");
        console.loadCheats(new File(AppDirs.getCheatDir(), name + ".cht"));
        controller = new EmulatorController(console);
        // The 4 bytes at 0xAC pick the games.ini section. The inputs are handed the controller, so
        // this call must come after it is made.
        attachInputs(header(rom, 0xAC, 4));

        // The control layout and the key mappings both follow the current key profile; onResume
        // reloads the mappings when they change.
        String profile = KeyProfilesActivity.currentProfileName(prefs);
        controlLayout = new XmlControlLayout(profile, this);
        keyCodes = KeyMappingsFragment.loadKeyCodes(profile);
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        view.setOnTouchListener(this::onTouch);
        setContentView(view);
        // With sync on, the save is loaded and the game starts once the download-only sync has ended.
        waitingForSync = EmulatorSettings.isSyncEnabled(this);
        if (waitingForSync) {
            // SyncStatusDialog calls onFinished when this sync ends, and that call loads the
            // battery save.
            SyncStatusDialog.requestSync("downloadOnly");
            new SyncStatusDialog().show(getSupportFragmentManager(), null);
        } else {
            console.loadBattery(saveFile);
        }
    }

    @Override
    public void onFinished() {
        if (waitingForSync) {
            waitingForSync = false;
            controller.getConsole().loadBattery(saveFile);
            resumeIfInFront();
        }
    }

    /**
     * Resumes only while the activity is resumed; otherwise the next onResume does it, because
     * waitingForSync is false by then.
     */
    private void resumeIfInFront() {
        if (getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
            controller.resume();
        }
    }

    /**
     * Reads the whole document into memory, and the stream is closed even when the read fails.
     */
    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Reads length ASCII bytes at offset and trims them. For example, a 100-byte file asked for 12
     * bytes at 0xA0 (160) gives an empty string, since 100 < 172.
     */
    private static String header(byte[] rom, int offset, int length) {
        return rom.length < offset + length ? "" : new String(rom, offset, length, StandardCharsets.US_ASCII).trim();
    }

    /** The game code picks a section of games.ini, which names the sensors the game reads. */
    private void attachInputs(String gameCode) {
        // A missing asset and a missing section both leave the game with no extra inputs.
        Properties game;
        try (InputStream in = getAssets().open("games.ini")) {
            game = IniReader.readIniSection(in, gameCode);
        } catch (IOException e) {
            game = null;
        }
        if (game == null) {
            return;
        }
        SensorManager sensors = getSystemService(SensorManager.class);
        if (game.getProperty("tilt") != null) {
            inputs.add(new TiltSensorInput(sensors, getWindowManager(), controller));
        }
        if (game.getProperty("gyro") != null) {
            // Without a gyroscope, KeyGyroInput is added instead of GyroSensorInput; the light
            // sensor decides between SolarSensorInput and KeySolarInput the same way.
            inputs.add(sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
                    ? new GyroSensorInput(sensors, controller) : new KeyGyroInput(controller));
        }
        if (game.getProperty("solar") != null) {
            inputs.add(sensors.getDefaultSensor(Sensor.TYPE_LIGHT) != null
                    ? new SolarSensorInput(sensors, controller) : new KeySolarInput(controller));
        }
        if (game.getProperty("rumble") != null) {
            inputs.add(new RumbleDriver(getSystemService(Vibrator.class), controller));
        }
        // Each input that accepts a sensitivity gets the stored value, or 5 when none is stored.
        for (Detachable input : inputs) {
            if (input instanceof SensitivityListener) {
                ((SensitivityListener) input).setSensitivity(prefs.getInt("sensitivity", 5));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mappingsChanged is a static flag set elsewhere; clearing it first keeps the reload to
        // once per change.
        if (KeyMappingsFragment.mappingsChanged) {
            KeyMappingsFragment.mappingsChanged = false;
            keyCodes = KeyMappingsFragment.loadKeyCodes(KeyProfilesActivity.currentProfileName(prefs));
        }
        // While the sync is still running, onFinished resumes instead.
        if (!waitingForSync) {
            controller.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frames stop before the battery is written.
        controller.pause();
        if (!waitingForSync) {
            controller.getConsole().saveBattery();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null controller means onCreate gave up, so none of the rest was set up.
        if (controller == null) {
            return;
        }
        // The link closes before the frame thread stops.
        if (session != null) {
            session.close(controller);
        }
        controller.stop();
        for (Detachable input : inputs) {
            input.detach();
        }
        // Uploads only when the screen is really leaving, not when it is rebuilt for a
        // configuration change.
        if (isFinishing() && EmulatorSettings.isSyncEnabled(this)) {
            SyncStatusDialog.requestSync("upload");
        }
    }

    // The renderer and the shader are set up on the frame thread.

    @Override
    public Renderer create(SurfaceHolder holder) {
        // Only the value "canvas" picks CanvasRenderer; "gl", which is the default, and any other
        // value pick GlRenderer.
        return "canvas".equals(prefs.getString("renderer", "gl")) ? new CanvasRenderer(holder) : new GlRenderer(holder);
    }

    @Override
    public void setUp(Renderer renderer, Renderer.Texture video) {
        AssetTextureLoader loader = renderer.getTextureLoader();
        String shader = prefs.getString("shader", "plain");
        // A renderer with no texture loader, or an empty shader name, draws the video without a
        // shader. Otherwise shaders/<name>.xml is loaded from the assets.
        if (loader != null && shader.length() > 0) {
            loader.loadFromAssets(video, "shaders/" + shader + ".xml", getAssets());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // An open hardware keyboard is passed to the layout, which may place the controls
        // differently.
        boolean keyboardShown = getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
        layout = controlLayout.getLayout(width, height, keyboardShown);
        ColorStateList tint = CompatResources.loadColorStateList(this, R.color.control_tint);
        Map<String, Bitmap[]> art = new HashMap<>();
        for (int i = 0; i < CONTROLS.length; i++) {
            Rect rect = layout.get(CONTROLS[i]);
            if (rect != null) {
                // mutate() keeps the tint and state set here from changing other users of the same
                // drawable.
                Drawable drawable = CompatResources.loadDrawable(this, CONTROL_ART[i]).mutate();
                drawable.setTintList(tint);
                drawable.setTintMode(PorterDuff.Mode.MULTIPLY);
                // Each control gets two bitmaps at its on-screen size, normal first and pressed
                // second, which is the order the frame loop indexes with 0 and 1. Controls missing
                // from the layout get no art.
                art.put(CONTROLS[i], new Bitmap[] {draw(drawable, rect, new int[0]),
                        draw(drawable, rect, new int[] {android.R.attr.state_pressed})});
            }
        }
        // start stops any running frame thread first, so each size change restarts drawing with
        // the new layout.
        controller.start(holder, width, height, this, layout, art);
    }

    /**
     * Renders the drawable in the given state into a new bitmap the size of rect, drawn from the
     * origin rather than at rect's place on screen.
     */
    private static Bitmap draw(Drawable drawable, Rect rect, int[] state) {
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        drawable.setState(state);
        drawable.setBounds(0, 0, rect.width(), rect.height());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // stop joins the frame thread, so nothing draws on the surface once it is gone.
        controller.stop();
    }

    // Keys: mapped hardware keys and touches on the controls make one key word.

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys that are not mapped fall through to the activity's default handling.
        return onKey(keyCode, true) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return onKey(keyCode, false) || super.onKeyUp(keyCode, event);
    }

    private boolean onKey(int keyCode, boolean down) {
        // Codes that map to no key are left to the caller and never enter heldKeyCodes.
        if (maskOf(keyCodes, keyCode) == 0) {
            return false;
        }
        if (down) {
            heldKeyCodes.add(keyCode);
        } else {
            heldKeyCodes.remove(keyCode);
        }
        // hardKeys is rebuilt from every held code rather than toggled by a single mask. For
        // example, with two codes both mapped to mask 1 and both held, releasing one leaves bit 1
        // set.
        hardKeys = 0;
        for (int code : heldKeyCodes) {
            hardKeys |= maskOf(keyCodes, code);
        }
        updateKeys();
        return true;
    }

    /** The OR of the masks of every key that keyCode is mapped to. */
    static int maskOf(int[] keyCodes, int keyCode) {
        // Code 0 never matches, so slots holding 0 add nothing. For example, keyCodes {29, 29, 0}
        // with keyMasks {1, 256, 4} and keyCode 29 give 1 | 256 = 257.
        int mask = 0;
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode && keyCode != 0) {
                mask |= KeyMappingsFragment.keyMasks[i];
            }
        }
        return mask;
    }

    private boolean onTouch(View view, MotionEvent event) {
        // Each event rebuilds touchKeys and the pressed controls from every pointer still down, so
        // a finger sliding off a control releases it.
        int action = event.getActionMasked();
        touchKeys = 0;
        for (String control : CONTROLS) {
            controller.setPressed(control, false);
        }
        for (int i = 0; i < event.getPointerCount(); i++) {
            // A pointer that leaves in this event is still counted by getPointerCount, so it is
            // skipped here. On ACTION_UP or ACTION_CANCEL that means every pointer; on
            // ACTION_POINTER_UP it means only the pointer at getActionIndex.
            boolean lifted = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex());
            // While the controls are hidden, touches press nothing.
            if (!lifted && controller.areControlsVisible()) {
                touchKeys |= touchedKeys((int) event.getX(i), (int) event.getY(i));
            }
        }
        updateKeys();
        return true;
    }

    /** The keys a touch at x, y presses, split within a control as ButtonRects lays it out. */
    private int touchedKeys(int x, int y) {
        // The first control in CONTROLS order whose rect contains the point wins and is marked
        // pressed for drawing; a point outside all of them gives 0.
        for (String control : CONTROLS) {
            Rect rect = layout.get(control);
            if (rect == null || !rect.contains(x, y)) {
                continue;
            }
            controller.setPressed(control, true);
            // fx and fy give the touch's place within the rect, from 0 to 1.
            float fx = (x - rect.left) / (float) rect.width();
            float fy = (y - rect.top) / (float) rect.height();
            switch (control) {
                case "dpad":
                    // The dpad is split into thirds each way, so a corner sets two bits. For
                    // example, fx 0.1 and fy 0.9 give 32 | 128 = 160, and the centre gives 0.
                    return (fx < 1 / 3f ? 32 : fx > 2 / 3f ? 16 : 0) | (fy < 1 / 3f ? 64 : fy > 2 / 3f ? 128 : 0);
                case "ab":
                    // The touch is mapped onto BUTTON_AB's span. Left of BUTTON_A's right edge
                    // gives 1, at or past BUTTON_B's left edge gives 2, and the gap between them
                    // gives 3.
                    Rect ab = ButtonRects.BUTTON_AB;
                    int px = ab.left + (int) (fx * ab.width());
                    return (px < ButtonRects.BUTTON_A.right ? 1 : px >= ButtonRects.BUTTON_B.left ? 2 : 3);
                case "tl":
                    return 512;
                case "tr":
                    return 256;
                case "start":
                    // The left half gives 4 and the right half gives 8.
                    return fx < 0.5f ? 4 : 8;
                default:
                    // Only "menu" reaches here.
                    return KEY_MENU;
            }
        }
        return 0;
    }

    private void updateKeys() {
        // pressed keeps only the bits that were off last time, so actions run once per press. For
        // example, with allKeys 1 and keys 1 | KEY_SAVE, pressed is KEY_SAVE, and holding the key
        // saves no more.
        int keys = hardKeys | touchKeys;
        int pressed = keys & ~allKeys;
        allKeys = keys;
        controller.setKeys(keys & CONSOLE_KEYS);
        // Holding KEY_FF asks for 180 frames per second; otherwise the rate is 60.
        controller.setRate((keys & KEY_FF) != 0 ? 180 : 60);
        if ((pressed & KEY_GS) != 0) {
            controller.setControlsVisible(!controller.areControlsVisible());
        }
        if ((pressed & KEY_LOAD) != 0) {
            loadState();
        }
        if ((pressed & KEY_SAVE) != 0) {
            saveState();
        }
        if ((pressed & KEY_SS) != 0) {
            // Screenshots go to the app's external Pictures folder, named by ROM and current
            // milliseconds; a write error is only logged.
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), name + "-" + System.currentTimeMillis() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                controller.screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if ((pressed & KEY_MENU) != 0) {
            // AppCompat's openOptionsMenu() opens nothing from the decor action bar; its overflow holds the menu.
            ((Toolbar) findViewById(androidx.appcompat.R.id.action_bar)).showOverflowMenu();
        }
    }

    // State files sit beside the battery save; a state loaded while linked goes to the peer too.

    private File stateFile() {
        return new File(AppDirs.getSaveDir(), name + ".state");
    }

    private void loadState() {
        // A nonzero result from loadStateFromMemory is reported the same way as a missing or
        // unreadable file.
        try (InputStream in = new FileInputStream(stateFile())) {
            byte[] state = in.readAllBytes();
            if (controller.getConsole().loadStateFromMemory(state) != 0) {
                throw new IOException();
            }
            // While linked, the same bytes go to the peer, so both sides go on from one state.
            if (session != null && peer != null) {
                session.sendData(state);
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.state_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void saveState() {
        // FileOutputStream replaces the previous file, so each ROM has a single state slot.
        try (OutputStream out = new FileOutputStream(stateFile())) {
            out.write(controller.getConsole().saveStateToMemory());
        } catch (IOException e) {
            Toast.makeText(this, R.string.state_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.emulator_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.loadState) {
            loadState();
        } else if (id == R.id.saveState) {
            saveState();
        } else if (id == R.id.linkHost) {
            // Hosting prefills the default port; connecting starts with an empty field.
            askAddress(R.string.link_port, Integer.toString(LINK_PORT), this::host);
        } else if (id == R.id.linkConnect) {
            askAddress(R.string.link_address, "", this::connect);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Link: LinkSession runs the protocol and asks this screen through messages 1-5.

    private interface AddressAction {
        void run(String text) throws IOException;
    }

    /**
     * On OK, any running session is closed and replaced by a new LinkSession before action runs,
     * because host and connect work on the session field.
     */
    private void askAddress(int prompt, String text, AddressAction action) {
        View view = getLayoutInflater().inflate(R.layout.view_edit_text, null);
        EditText edit = view.findViewById(R.id.edit);
        edit.setText(text);
        new AlertDialog.Builder(this)
                .setTitle(prompt)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (session != null) {
                        session.close(controller);
                    }
                    session = new LinkSession(handler, RomDatabase.getInstance(this).romDao());
                    try {
                        action.run(edit.getText().toString().trim());
                    } catch (IOException | RuntimeException e) {
                        session = null;
                        Toast.makeText(this, R.string.link_failed, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void host(String port) throws IOException {
        // An empty port hosts through session.host() with no socket. Port 0 lets the system choose
        // a port, which the toast then shows through getLocalPort.
        if (port.isEmpty()) {
            session.host();
            return;
        }
        ServerSocket socket = new ServerSocket(Integer.parseInt(port));
        session.listenSocket(socket);
        Toast.makeText(this, getString(R.string.link_waiting_fmt, socket.getLocalPort()), Toast.LENGTH_LONG).show();
    }

    private void connect(String address) throws IOException {
        // A valid Bluetooth address links over Bluetooth and needs no port.
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            session.connectTo(address);
            return;
        }
        // Otherwise the text after the last ':' is the port. For example, "host:6000" gives host
        // "host" and port 6000, while "host" alone uses LINK_PORT.
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? LINK_PORT : Integer.parseInt(address.substring(colon + 1));
        // linking pins the session this lookup belongs to, so a failure clears session only if the
        // user has not started another one in the meantime.
        LinkSession linking = session;
        // A name lookup may use the network, which the main thread must not.
        new Thread(() -> {
            try {
                InetAddress inet = InetAddress.getByName(host);
                runOnUiThread(() -> linking.connectSocket(inet, port));
            } catch (IOException e) {
                runOnUiThread(() -> {
                    if (session == linking) {
                        session = null;
                        Toast.makeText(this, R.string.link_failed, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    private boolean onLinkMessage(Message message) {
        // Messages that arrive after the session has ended are dropped.
        if (session == null) {
            return true;
        }
        try {
            switch (message.what) {
                case 3:
                    controller.pause();
                    // The game is paused, and the title is padded or cut to exactly 32 characters;
                    // for example, "ABC" becomes "ABC" followed by 29 spaces.
                    session.sendTitle(String.format("%-32.32s", title), name);
                    break;
                case 4:
                    // obj is an array holding the peer's title at index 0 and a local Uri at index
                    // 1. A null Uri lets the user pick the ROM, and the picker gets the trimmed
                    // title.
                    Uri uri = (Uri) ((Object[]) message.obj)[1];
                    if (uri != null) {
                        linkPeer(uri);
                    } else {
                        pickPeerRom.launch(new Intent(this, RomPickerActivity.class)
                                .putExtra("title", ((String) ((Object[]) message.obj)[0]).trim()));
                    }
                    break;
                case 5:
                    session.sendData(controller.getConsole().saveStateToMemory());
                    break;
                case 1:
                    // The peer console starts running in step with this one, and play resumes
                    // after the pause of message 3.
                    controller.link(session, peer);
                    controller.resume();
                    Toast.makeText(this, R.string.link_linked, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    session.close(controller);
                    // arg1 carries the result shown in the toast that ends the link.
                    endLink(message.arg1);
                    break;
            }
        } catch (IOException e) {
            // The connection thread ends too and says so with message 2.
        }
        return true;
    }

    private void onPeerRomPicked(ActivityResult result) {
        // The session may have ended while the picker was open.
        if (session == null) {
            return;
        }
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            linkPeer(result.getData().getData());
        } else {
            session.close(controller);
            // Cancelling the picker ends the link with result 1, the same result as a failed read
            // in linkPeer.
            endLink(1);
        }
    }

    /** The peer's ROM from this library runs in a second console, in step with the peer. */
    private void linkPeer(Uri uri) {
        try {
            // The peer ROM loads with no patch. peer is set before sendConsole, so loadState can
            // forward states once linked.
            peer = new Console();
            peer.loadRom(read(uri), null);
            session.sendConsole(peer);
        } catch (IOException e) {
            session.close(controller);
            endLink(1);
        }
    }

    private void endLink(int result) {
        // Clearing session makes later messages and picker results do nothing. Play resumes if the
        // screen is in front, since message 3 paused it.
        session = null;
        peer = null;
        Toast.makeText(this, getString(R.string.link_ended_fmt, result), Toast.LENGTH_LONG).show();
        resumeIfInFront();
    }
}
