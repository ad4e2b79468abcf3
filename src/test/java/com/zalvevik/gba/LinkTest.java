/*
 * Runs the emulator's link feature end to end in Robolectric. Each test opens EmulatorActivity
 * screens through play() and hosts through the linkHost menu dialog. The other side is either a
 * second screen or a hand-driven Peer that runs on its own thread over a loopback socket. Results
 * are read from toasts, the activities' peer and session fields, and the activity started for a
 * result. Socket work happens away from the test thread, so checks poll through
 * RomListActivityTest.await, which idles the main looper between tries.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.zalvevik.gba.db.RomDatabaseTest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Two emulator screens linked over loopback TCP, and the protocol's error paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {EmulatorActivityTest.CanvasSurface.class, BundleQueryShadow.class})
public class LinkTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    // Holds every controller play() builds so tearDown can take each one through pause, stop and
    // destroy. A test that destroys a screen itself must also remove it here, or tearDown would
    // run that lifecycle a second time.
    private final List<ActivityController<EmulatorActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        RomDatabaseTest.resetInstance();
        // Set before play() builds any screen, so every activity in the test reads the canvas
        // renderer preference.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("renderer", "canvas").apply();
        EmulatorActivityTest.storeRom("Link", "LINK GAMÉ", "ALKE"); // a title byte outside ASCII
    }

    @After
    public void tearDown() {
        for (ActivityController<EmulatorActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    private EmulatorActivity play() {
        ActivityController<EmulatorActivity> screen = Robolectric.buildActivity(EmulatorActivity.class,
                new Intent(Intent.ACTION_VIEW, EmulatorActivityTest.document("roms/Link.gba"), context, EmulatorActivity.class)).setup();
        screens.add(screen);
        EmulatorActivityTest.holder(screen.get()).show(480, 720);
        return screen.get();
    }

    /** Picks the menu item and types text into the dialog it opens. */
    private static void type(EmulatorActivity activity, int item, String text) {
        shadowOf(activity).clickMenuItem(item);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive click posted, such as the toast that
        // host() reads straight after.
        ShadowLooper.idleMainLooper();
    }

    /** Hosts on a free port, as the user would by typing 0, and returns the port the toast shows. */
    private static int host(EmulatorActivity activity) {
        type(activity, R.id.linkHost, "0");
        // Strips every non-digit from the toast text, so a toast naming port 40123 parses to
        // 40123. This works only while the toast text holds no other digits.
        return Integer.parseInt(ShadowToast.getTextOfLatestToast().replaceAll("\\D", ""));
    }

    /** Waits for the toast and forgets the toasts so far. */
    private void awaitToast(int id, Object... args) throws InterruptedException {
        // Formats the expected text from the resource id and arguments, then polls until the
        // latest toast equals it. The reset afterwards stops a later awaitToast with the same text
        // from matching this old toast.
        String text = context.getString(id, args);
        RomListActivityTest.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test
    public void linkedScreensRunEachOthersKeysUntilClosed() throws Exception {
        EmulatorActivity host = play();
        EmulatorActivity guest = play();
        // host(host) runs while the argument is built, so the host is listening before the guest's
        // connect dialog is submitted.
        type(guest, R.id.linkConnect, "127.0.0.1:" + host(host));
        guest.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        // peer is set from the link's own thread, so this polls, and each null check comes before
        // keys is read. The test expects the guest's A as 1 in host.peer.keys and the host's B as
        // 2 in guest.peer.keys.
        RomListActivityTest.await(() -> host.peer != null && host.peer.keys == 1 && guest.peer != null && guest.peer.keys == 2);

        // Leaving the screen closes the guest's link; the host's ends with it.
        screens.get(1).pause().stop().destroy();
        // Removed so tearDown does not take the destroyed controller through its lifecycle again.
        screens.remove(1);
        // Only the host is checked: losing the guest must make it clear both its session and its
        // peer.
        RomListActivityTest.await(() -> host.session == null);
        assertNull(host.peer);
    }

    /** A peer played by hand: packets of [length][type][payload]. */
    private static final class Peer {
        final DataInputStream in;
        final DataOutputStream out;

        Peer(Socket socket) throws Exception {
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        /**
         * The length field counts the two-byte type plus the payload but not itself, so an empty
         * payload goes out as length 2. DataOutputStream writes both fields big-endian.
         */
        void send(int type, byte[] payload) throws Exception {
            out.writeInt(payload.length + 2);
            out.writeShort(type);
            out.write(payload);
            out.flush();
        }

        /**
         * Reads one whole packet by its length prefix and returns only its type, dropping the
         * payload. ByteBuffer's default big-endian order matches the sender's writeShort.
         */
        int read() throws Exception {
            byte[] packet = new byte[in.readInt()];
            in.readFully(packet);
            return ByteBuffer.wrap(packet).getShort();
        }

        /** Plays a guest up to its state: version, title naming romName, console ready. */
        void joinAs(String romName) throws Exception {
            // Type 1 carries the protocol version as a four-byte int. The host must answer with
            // type 1 and then type 2, in that order.
            send(1, ByteBuffer.allocate(4).putInt(6).array());
            assertEquals(1, read());
            assertEquals(2, read());
            // The type-2 payload is a 32-byte space-padded title, a short length, then the name's
            // bytes, so the buffer is 32 + 2 + length; for "Link" that is 38 bytes. This sizing
            // holds only for ASCII names, one byte per character, like those used here.
            send(2, ByteBuffer.allocate(34 + romName.length()).put(String.format("%-32s", "PEER GAME").getBytes())
                    .putShort((short) romName.length()).put(romName.getBytes()).array());
            assertEquals(3, read());
            // The empty type-3 reply leaves the host waiting for a state packet, which the scripts
            // send as type 6.
            send(3, new byte[0]);
        }
    }

    private static Future<Object> run(Callable<Object> script) {
        // Each script gets its own single-thread executor, so the peer runs while the test thread
        // keeps idling the main looper. Future.get() then rethrows any assertion the script
        // failed.
        return Executors.newSingleThreadExecutor().submit(script);
    }

    @Test
    public void protocolErrorsEndTheLinkWithTheirResult() throws Exception {
        EmulatorActivity screen = play();
        InetAddress loopback = InetAddress.getLoopbackAddress();

        // A guest speaking another protocol version.
        int port = host(screen);
        Future<Object> peer = run(() -> {
            // Version 5 differs from the 6 that joinAs sends; the expected result code is 2.
            new Peer(new Socket(loopback, port)).send(1, ByteBuffer.allocate(4).putInt(5).array());
            return null;
        });
        awaitToast(R.string.link_ended_fmt, 2);
        // Called after the toast so any exception thrown inside the script still fails the test.
        peer.get();

        // A state whose length runs past the packet.
        int port2 = host(screen);
        peer = run(() -> {
            Peer guest = new Peer(new Socket(loopback, port2));
            guest.joinAs("Link");
            // The state claims 1000 bytes, but the packet holds only 14 bytes, of which the int
            // takes 4. The link is expected to end with result 1.
            guest.send(6, ByteBuffer.allocate(14).putInt(1000).array());
            return null;
        });
        awaitToast(R.string.link_ended_fmt, 1);
        peer.get();

        // A ROM missing from the library: the picker asks for it by the peer's title; then the
        // peer's state belongs to another ROM.
        int port3 = host(screen);
        peer = run(() -> {
            Peer guest = new Peer(new Socket(loopback, port3));
            guest.joinAs("Unknown");
            // No ROM named Unknown is stored, so the host must ask for one. The state comes from a
            // console loaded with a three-byte image. After the picker returns the stored Link
            // ROM, that state belongs to a different ROM, and the expected result is 3.
            Console other = new Console();
            other.loadRom(new byte[] {1, 2, 3}, null);
            byte[] state = other.saveStateToMemory();
            guest.send(6, ByteBuffer.allocate(4 + state.length).putInt(state.length).put(state).array());
            return null;
        });
        // The picker is started from the link's own flow, so the test polls until the shadow
        // records a started activity.
        RomListActivityTest.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(RomPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The title extra is the peer's 32-byte title without its padding, not the ROM name the
        // peer asked for.
        assertEquals("PEER GAME", picker.getStringExtra("title"));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(EmulatorActivityTest.document("roms/Link.gba")));
        awaitToast(R.string.link_ended_fmt, 3);
        peer.get();
    }
}
