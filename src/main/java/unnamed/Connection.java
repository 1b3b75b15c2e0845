/*
 * Sends packets to the server over one stream socket. The send method queues a packet and starts
 * the single sender thread on first use. The sender takes the head of the queue and reopens the
 * socket first when it is not connected, the last write failed, or the packet is a login (command
 * 99). A failed write marks the connection failed and shows a popup, so the next packet reopens
 * it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import ru.yapp.mobile.Yapp;

/**
 * The connection to the server. Packets are queued (priority ones first) and written by a sender
 * thread, which opens the socket named by the JAD property Server-Address when needed; the input
 * goes to PacketReader.
 */
public final class Connection implements Runnable {
    public static volatile boolean connected = false;
    public static volatile boolean failed = false;
    public static final Object lock = new Object();

    private static final Vector queue = new Vector();
    private static Thread sender;
    private static PacketReader reader;
    private static StreamConnection socket;
    private static DataOutputStream output;

    public static void send(OutPacket packet) {
        synchronized (queue) {
            int pos = queue.size();
            if (packet.priority) {
                // Skips the priority packets already queued: with [P, P, N], a new priority packet
                // goes to index 2 and an ordinary one to the end (3).
                for (pos = 0; pos < queue.size() && ((OutPacket) queue.elementAt(pos)).priority; pos++) {
                }
            }
            queue.insertElementAt(packet, pos);
            if (sender == null) {
                sender = new Thread(new Connection());
                sender.start();
            }
            // Wakes the sender if it is waiting on the empty queue.
            queue.notify();
        }
    }

    public final void run() {
        // The flag is read only between packets; a sender waiting on an empty queue stays there
        // until another send notifies it.
        while (PacketReader.running) {
            OutPacket packet;
            synchronized (queue) {
                if (queue.size() == 0) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                    // Loops back to check the flag and the queue again after any wake-up.
                    continue;
                }
                // The packet is taken off under the queue lock but written outside it, so send
                // never waits on the network.
                packet = (OutPacket) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                // The login opens a fresh connection, so the server gets the typed number and password.
                if (!connected || failed || packet.command == 99) {
                    open();
                }
                output.write(packet.toByteArray());
                output.flush();
            } catch (Exception e) {
                e.printStackTrace();
                connected = false;
                failed = true;
                Yapp.browser.submitted = false;
                MainCanvas.pushPopup(Strings.get("connection_error"), e.toString());
            }
        }
    }

    private static void open() throws IOException {
        synchronized (lock) {
            // Shuts the previous output, the PacketReader input and the socket first; close
            // ignores an IOException from any of them.
            close();
            ScreenConstants.connectionGeneration++;
            socket = (StreamConnection) Connector.open(Yapp.yapp.getAppProperty("Server-Address"));
            output = socket.openDataOutputStream();
            DataInputStream input = socket.openDataInputStream();
            // The hello packet (command 0, the uin and then the password) is written first on each
            // new socket, ahead of the queued packet.
            OutPacket hello = new OutPacket((short) 0);
            hello.writeInt(ScreenConstants.uin);
            hello.writeString(ScreenConstants.password);
            output.write(hello.toByteArray());
            PacketReader.input = input;
            failed = false;
            connected = true;
            // The reader is made once; later opens only replace PacketReader.input.
            if (reader == null) {
                reader = new PacketReader();
            }
        }
    }

    private static void close() {
        connected = false;
        try {
            if (output != null) {
                output.close();
            }
            PacketReader.closeInput();
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
        output = null;
        socket = null;
    }

    /**
     * "[b:1][u:text][i:240][s:7]" gives a byte, a UTF string, an int and a short, in order.
     */
    public static byte[] encode(String args) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int pos = 0;
        try {
            while ((pos = args.indexOf('[', pos)) >= 0) {
                int end = args.indexOf(']', pos);
                // The type letter sits at pos+1 and the value runs from pos+3 to the next ']'. For
                // example, "[b:1][s:7]" gives the bytes 01 00 07, and writeUTF puts a two-byte
                // length before the text.
                String value = args.substring(pos + 3, end);
                switch (args.charAt(pos + 1)) {
                    case 'b':
                        out.writeByte(Integer.parseInt(value));
                        break;
                    case 'u':
                        out.writeUTF(value);
                        break;
                    case 'i':
                        out.writeInt(Integer.parseInt(value));
                        break;
                    case 's':
                        out.writeShort(Integer.parseInt(value));
                        break;
                }
                pos = end + 1;
            }
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    /**
     * The payload of a local command: {1, command} and its arguments.
     */
    public static byte[] buildCommand(short command, String args) {
        byte[] encoded = encode(args);
        byte[] payload = new byte[3 + encoded.length];
        // The command goes big-endian after the leading 1: command 300 (0x012C) gives 1, 0x01,
        // 0x2C, followed by the encoded arguments.
        payload[0] = 1;
        payload[1] = (byte) (command >> 8);
        payload[2] = (byte) command;
        System.arraycopy(encoded, 0, payload, 3, encoded.length);
        return payload;
    }
}
