/*
 * Runs a two-player link session over Bluetooth RFCOMM or TCP. A ConnectionThread subclass opens
 * the connection, then runProtocol performs a fixed handshake: a version exchange, a title packet,
 * a console-ready packet and an initial state packet, posting handler messages 3, 4, 5 and 1 along
 * the way. After the handshake it forwards each received packet to a one-slot mailbox that
 * waitForSetup reads. Outgoing packets are queued to a SenderThread, which writes them in order.
 * The connection thread reports its status as message 2 unless close cancelled it, and close must
 * be called before another connect or host.
 */
package app.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import app.gartavex.RomEntry;
import app.gartavex.RomListDao;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.Link;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public final class LinkSession {
    /**
     * Both Bluetooth sides use this UUID: the server to register its service record and the client
     * to find it.
     */
    private static final UUID serviceUuid =
            UUID.fromString("8b4e594c-f39c-457f-a4a4-a11c69f755c9");
    private final RomListDao romDao;
    private final Handler handler;
    private PacketReader reader;
    /**
     * Created in runProtocol, so the public send methods work only once a connection has reached
     * it.
     */
    private SenderThread sender;
    private ConnectionThread connectionThread;
    /**
     * One-slot mailbox between the connection thread (queuePacket) and waitForSetup (takePacket),
     * guarded by this object's monitor.
     */
    private ByteBuffer pendingPacket;
    /**
     * The handler message code that sendAndWait is blocked on, or 0 when nothing is awaited.
     */
    private int waitingFor;
    /**
     * Set by sendConsole. loadState and waitForSetup use it, and close unlinks it.
     */
    private Console console;
    /**
     * True for host and listenSocket. It decides which side sends its version first and when
     * message 5 is posted.
     */
    private boolean serverMode;
    /**
     * Set by close so that the ending connection thread posts no result message.
     */
    private boolean cancelled;

    public LinkSession(Handler handler, RomListDao romDao) {
        this.handler = handler;
        this.romDao = romDao;
    }

    private static ByteBuffer newPacket(short packetType) {
        return newPacketWithLength(packetType, 0);
    }

    /**
     * Frame layout is a 4-byte big-endian length of the rest, then a 2-byte type, then the
     * payload; a 4-byte payload gives a 10-byte buffer whose length field reads 6.
     */
    private static ByteBuffer newPacketWithLength(short packetType, int payloadLength) {
        return SenderThread.newPacket(payloadLength + 2)
                .putShort(packetType);
    }

    /**
     * Blocks until queuePacket fills the slot, then empties it and notifies, so a blocked
     * queuePacket can store the next packet.
     */
    private synchronized ByteBuffer takePacket() throws InterruptedException {
        while (true) {
            ByteBuffer packet = pendingPacket;
            if (packet != null) {
                pendingPacket = null;
                notify();
                return packet;
            }
            wait();
        }
    }

    /**
     * Reads a length-prefixed state blob and loads it into the console. It returns 0 on success, 3
     * when the console returns -5, and 1 for any other result or for a length that does not fit
     * the packet.
     */
    private int loadState(ByteBuffer buffer) {
        int stateLength = buffer.getInt();
        if (stateLength < 0 || stateLength > buffer.remaining()) { return 1; }
        byte[] state = new byte[stateLength];
        buffer.get(state);
        switch (console.loadStateFromMemory(state)) {
            case 0:
                return 0;
            case -5:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Returns the status for message 2: 0 when interrupted after setup, 2 on an unexpected packet
     * type or version, or the code from loadState. IOExceptions go to the caller.
     */
    private int runProtocol(InputStream input, OutputStream output) throws IOException {
        reader = new PacketReader(input);
        sender = new SenderThread(output);
        // The client speaks first, and the server replies only after checking the client's
        // version, so both sides agree on version 6.
        if (!serverMode) { sendVersion(); }

        ByteBuffer buffer = reader.readPacket();
        if (buffer.getShort() != 1) { return 2; }
        if (serverMode) {
            if (buffer.getInt() != 6) { return 2; }
            sendVersion();
        }
        // Message 3 is posted only once the versions match.
        handler.obtainMessage(3).sendToTarget();

        buffer = reader.readPacket();
        if (buffer.getShort() != 2) { return 2; }
        // The title field is a fixed 32 bytes, followed by a 2-byte length and the ROM title,
        // matching what sendTitle writes.
        byte[] title = new byte[32];
        buffer.get(title);
        // getShort sign-extends, so a length field above 32767 reads as negative and is rejected.
        int romTitleLength = buffer.getShort();
        if (romTitleLength < 0 || romTitleLength > buffer.remaining()) { return 2; }
        byte[] romTitle = new byte[romTitleLength];
        buffer.get(romTitle);
        // The ROM is looked up by its title; when none is found, the handler receives a null uri.
        RomEntry rom = romDao.findByName(new String(romTitle));
        Message message = handler.obtainMessage(4, new Object[]{new String(title), rom != null ? rom.uri : null});
        // Blocks until sendConsole calls acknowledge(4), so the peer's type 3 packet is read only
        // after the local console is ready.
        sendAndWait(message);

        if (reader.readPacket().getShort() != 3) { return 2; }
        // The client posts message 5 as soon as the type 3 packet arrives, while the server waits
        // until its state has loaded.
        if (!serverMode) {
            handler.obtainMessage(5).sendToTarget();
        }

        buffer = reader.readPacket();
        if (buffer.getShort() != 6) { return 2; }
        // A failed state load ends the session with the status from loadState.
        int status = loadState(buffer);
        if (status != 0) { return status; }
        if (serverMode) {
            handler.obtainMessage(5).sendToTarget();
        }
        // Message 1 marks the end of setup; from here on, packets go to waitForSetup.
        handler.obtainMessage(1).sendToTarget();
        // Forwards packets until the thread is interrupted, which ends the session normally.
        try {
            while (true) {
                // queuePacket blocks while the slot is full, so no further packet is read until
                // the consumer takes one.
                queuePacket(reader.readPacket());
            }
        } catch (InterruptedException e) {
            return 0;
        }
    }

    /**
     * Releases sendAndWait only if it is waiting on this same message code; otherwise it does
     * nothing.
     */
    private synchronized void acknowledge(int ackMessage) {
        if (waitingFor == ackMessage) {
            waitingFor = 0;
            notify();
        }
    }

    private synchronized void queuePacket(ByteBuffer buffer) throws InterruptedException {
        while (pendingPacket != null) { wait(); }
        pendingPacket = buffer;
        notify();
    }

    private void sendVersion() throws IOException {
        // The payload is the version number 6, which the server checks.
        ByteBuffer buffer = newPacketWithLength((short) 1, 4).putInt(6);
        sender.send(buffer);
    }

    /**
     * Posts the message, then blocks until acknowledge clears waitingFor. Setting waitingFor after
     * posting works because acknowledge needs this monitor, which is held until wait releases it.
     * An interrupt becomes an IOException, so ConnectionThread reports status 1.
     */
    private synchronized void sendAndWait(Message message) throws IOException {
        message.sendToTarget();
        waitingFor = message.what;
        try {
            while (waitingFor != 0) { wait(); }
        } catch (InterruptedException e) {
            waitingFor = 0;
            throw new IOException();
        }
    }

    private void startThread(ConnectionThread thread) {
        // Only one connection thread may exist at a time; close clears it.
        if (connectionThread != null) { throw new IllegalStateException(); }
        cancelled = false;
        (connectionThread = thread).start();
    }

    public void connectTo(String address) throws IOException {
        serverMode = false;
        // The Bluetooth constructor can throw before startThread runs, which leaves no thread
        // behind.
        startThread(new BluetoothClientThread(address));
    }

    public void host() throws IOException {
        serverMode = true;
        startThread(new BluetoothServerThread());
    }

    /**
     * Stops the session in order. cancelled is set first so the connection thread stays silent,
     * then interrupt and cancel unblock it. join waits for it to end before the sender is stopped
     * and the console is unlinked.
     */
    public void close(Link link) {
        if (connectionThread == null) { throw new IllegalStateException(); }
        cancelled = true;
        connectionThread.interrupt();
        connectionThread.cancel();
        try {
            connectionThread.join();
            connectionThread = null;
        } catch (InterruptedException ignored) {}
        if (sender != null) {
            sender.interrupt();
            try {
                sender.join();
                sender = null;
            } catch (InterruptedException ignored) {}
        }
        if (console != null) {
            link.unlink(console);
            console = null;
        }
    }

    public boolean isServer() { return serverMode; }

    public void sendData(byte[] data) throws IOException {
        // A type 6 packet carries a 4-byte state length followed by the bytes, the layout that
        // loadState reads on the other side.
        ByteBuffer buffer = newPacketWithLength((short) 6, data.length + 4)
                .putInt(data.length)
                .put(data);
        sender.send(buffer);
    }

    public void sendTitle(String title, String romTitle) throws IOException {
        // Cuts or zero-pads the title to exactly 32 bytes in the platform default charset.
        byte[] titleBytes = Arrays.copyOf(title.getBytes(), 32);
        byte[] romTitleBytes = romTitle.getBytes();
        ByteBuffer buffer = newPacketWithLength((short) 2, titleBytes.length + 2 + romTitleBytes.length)
                .put(titleBytes)
                .putShort((short) romTitleBytes.length)
                .put(romTitleBytes);
        sender.send(buffer);
    }

    /**
     * Stores the console, tells the peer it is ready with an empty type 3 packet, then releases
     * runProtocol if it is waiting on message 4.
     */
    public void sendConsole(Console console) throws IOException {
        this.console = console;
        ByteBuffer buffer = newPacket((short) 3);
        sender.send(buffer);
        acknowledge(4);
    }

    public void sendReset() throws IOException {
        ByteBuffer buffer = newPacket((short) 5);
        sender.send(buffer);
    }

    public void sendKeys(int keys) throws IOException {
        ByteBuffer buffer = newPacketWithLength((short) 4, 4).putInt(keys);
        sender.send(buffer);
    }

    /**
     * Consumes forwarded packets until a type 4 key packet arrives, applying resets and state
     * loads on the way, then sets the keys and returns. Packets of other types are dropped.
     */
    public void waitForSetup() throws InterruptedException {
        while (true) {
            ByteBuffer packet = takePacket();
            switch (packet.getShort()) {
                case 4:
                    console.setKeys(packet.getInt());
                    return;
                case 5:
                    console.reset(false);
                    break;
                case 6:
                    loadState(packet);
                    break;
            }
        }
    }

    public void connectSocket(InetAddress address, int port)
    {
        serverMode = false;
        startThread(new SocketClientThread(address, port));
    }
    /**
     * The server socket arrives already bound, and the thread closes it after accepting one peer.
     */
    public void listenSocket(ServerSocket serverSocket) { serverMode = true; startThread(new SocketServerThread(serverSocket)); }
  private class BluetoothClientThread extends ConnectionThread {
        private final BluetoothSocket socket;

        public BluetoothClientThread(String address) throws IOException {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(address);
            // This only creates the socket; the connection is made later on the thread.
            socket = device.createRfcommSocketToServiceRecord(serviceUuid);
            // Discovery is cancelled because a running discovery slows down connecting.
            adapter.cancelDiscovery();
        }

        @Override
        public void cancel() {
            try { socket.close(); } catch (IOException ignored) {}
        }

        @Override
        protected int runConnection() throws IOException {
            socket.connect();
            return runProtocol(socket.getInputStream(), socket.getOutputStream());
        }
    }

    /**
     * Runs runConnection on its own thread and posts the outcome as message 2 with the status as
     * arg1; an IOException counts as status 1.
     */
    private abstract class ConnectionThread extends Thread {
        @Override
        public void run() {
            int message;
            try {
                message = runConnection();
            } catch (IOException e) {
                message = 1;
            }
            if (!cancelled) {
                handler.obtainMessage(2, message, 0).sendToTarget();
            }
        }

        public abstract void cancel();

        protected abstract int runConnection() throws IOException;
    }

    private static class PacketReader {
        private final InputStream input;
        private final byte[] header = new byte[4];

        public PacketReader(InputStream input) {
            this.input = input;
        }

        /** Reads len bytes from this input stream. len is the size of buffer. */
        public byte[] readFully(byte[] buffer) throws IOException {
            int index = 0;
            while (index < buffer.length) {
                try {
                    int amount = input.read(buffer, index, buffer.length - index);
                    if (amount < 0) { throw new IOException(); }
                    index += amount;
                } catch (SocketTimeoutException e) {} // retry after a read timeout
            }
            return buffer;
        }

        /** Reads a new packet from the input stream. */
        public ByteBuffer readPacket() throws IOException {
            readFully(header);
            // Decodes the 4-byte big-endian length, so bytes 0, 0, 0, 6 give 6. A top byte with
            // its high bit set gives a negative length, which is rejected.
            int length = (header[0] << 24) & 0xFF000000 |
                    (header[1] << 16) & 0xFF0000 |
                    (header[2] << 8) & 0xFF00 |
                    header[3] & 0xFF;
            if (length < 0) { throw new IOException("Invalid packet length"); }
            // The buffer grows as data arrives, so memory follows the bytes actually received.
            byte[] data = new byte[Math.min(length, 8192)];
            int index = 0;
            while (index < length) {
                if (index == data.length) {
                    // Doubling in long avoids int overflow; for example, length 20000 grows 8192
                    // to 16384 to 20000.
                    data = Arrays.copyOf(data, (int) Math.min(length, data.length * 2L));
                }
                try {
                    int amount = input.read(data, index, data.length - index);
                    if (amount < 0) { throw new IOException(); }
                    index += amount;
                } catch (SocketTimeoutException e) {} // retry after a read timeout
            }
            return ByteBuffer.wrap(data);
        }
    }

    private class SocketClientThread extends ConnectionThread
        {
            private final Socket socket;
            private InetSocketAddress address;
            public SocketClientThread(InetAddress addr, int port) {
                address = new InetSocketAddress(addr, port);
                socket = new Socket();
            }

            public void cancel() {
                try { socket.close(); } catch (IOException ignored) {}
            }

            protected int runConnection() throws IOException {
                socket.connect(address);
                address = null;

                try {
                    // Reads time out every 500 ms, and PacketReader swallows the timeout and reads
                    // again. TCP_NODELAY sends small packets at once. A failure to set either
                    // option is ignored.
                    socket.setSoTimeout(500);
                    socket.setTcpNoDelay(true);
                }
                catch (SocketException ignored) {}

                return runProtocol(socket.getInputStream(), socket.getOutputStream());
            }
        }
    private class SocketServerThread extends ConnectionThread
        {
            private ServerSocket serverSocket;
            private Socket remote = null;

            public SocketServerThread(ServerSocket serverSocket) {this.serverSocket = serverSocket;}

            /**
             * Closes whichever socket exists, which unblocks accept or a pending read.
             */
            public void cancel() {
                try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
                try { if (remote != null) remote.close(); } catch (IOException ignored) {}
              }

            protected int runConnection() throws IOException {
                remote = serverSocket.accept();

                try {
                    remote.setSoTimeout(500);
                    remote.setTcpNoDelay(true);
                }
                catch (SocketException ignored) {}

                // Only one peer is accepted. The listening socket is closed and nulled so cancel
                // skips it.
                serverSocket.close();
                serverSocket = null;

                return runProtocol(remote.getInputStream(), remote.getOutputStream());
            }
        }

    private class BluetoothServerThread extends ConnectionThread {
        private BluetoothServerSocket serverSocket;
        private BluetoothSocket socket;

        public BluetoothServerThread() throws IOException {
            // Registers an RFCOMM service record under serviceUuid so that a client using the same
            // UUID can find it.
            serverSocket =
                    BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("MyBoy", serviceUuid);
        }

        @Override
        public void cancel() {
            try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
            try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        }

        @Override
        protected int runConnection() throws IOException {
            socket = serverSocket.accept();
            // After one peer connects, the listening socket is closed and nulled so cancel skips
            // it.
            serverSocket.close();
            serverSocket = null;
            return runProtocol(socket.getInputStream(), socket.getOutputStream());
        }
    }

    /**
     * Writes queued packets in order on its own thread, which the constructor starts, so callers
     * never block on the stream.
     */
    private static class SenderThread extends Thread {
        private final ArrayList<ByteBuffer> queue = new ArrayList<>(4);
        private final OutputStream output;

        public SenderThread(OutputStream output) {
            this.output = output;
            start();
        }

        public static ByteBuffer newPacket(int payloadLength) {
            // Allocates room for the 4-byte length plus the payload and writes the length, leaving
            // the position after it for the caller's puts.
            return ByteBuffer.allocate(payloadLength + 4).putInt(payloadLength);
        }

        private synchronized ByteBuffer take() throws InterruptedException {
            while (queue.isEmpty()) { wait(); }
            return queue.remove(0);
        }

        private synchronized void enqueue(ByteBuffer buffer) {
            // notify is needed only when the queue was empty, since that is the only time the
            // writer waits.
            if (queue.isEmpty()) { notify(); }
            queue.add(buffer);
        }

        public void send(ByteBuffer buffer) throws IOException {
            // Once the writer has exited after a failed write or an interrupt, send throws instead
            // of queueing packets that nobody would write.
            if (!isAlive()) { throw new IOException("Sender thread is dead."); }
            enqueue(buffer);
        }

        @Override
        public void run() {
            // Writes queued packets until the stream fails or the thread is interrupted.
            while (true) {
                try {
                    // array() writes the whole backing buffer, which is exactly the packet because
                    // it was allocated to that size.
                    output.write(take().array());
                    output.flush();
                } catch (IOException | InterruptedException e) { return; }
            }
        }
    }
}
