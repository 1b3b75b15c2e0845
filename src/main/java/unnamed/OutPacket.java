/*
 * Builds an outgoing packet. The write methods append big-endian values to an in-memory body, and
 * toByteArray frames that body as a 2-byte command, then a 4-byte body length, then the body
 * itself. Each write method catches the IOException that DataOutputStream declares, but these
 * writes go to a ByteArrayOutputStream in memory.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A packet for the server: short command, int length, body.
 */
public final class OutPacket {
    public short command;
    /** Sent before the packets already queued */
    public boolean priority = false;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * Writes through out and through writeBytes land in the same buffer, in the order they are
     * called.
     */
    private final DataOutputStream out = new DataOutputStream(body);

    public OutPacket() {
    }

    public OutPacket(short command) {
        this.command = command;
    }

    /**
     * The first two bytes are the command, the rest the body.
     */
    public OutPacket(byte[] bytes) {
        // Big-endian, so bytes 0x00 0x98 give command 152; the array needs at least two bytes.
        this.command = (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
        body.write(bytes, 2, bytes.length - 2);
    }

    public final void setCommand(short command) {
        this.command = command;
    }

    public final void writeByte(int v) {
        try {
            out.writeByte(v);
        } catch (IOException e) {
        }
    }

    public final void writeShort(int v) {
        try {
            out.writeShort(v);
        } catch (IOException e) {
        }
    }

    public final void writeInt(int v) {
        try {
            out.writeInt(v);
        } catch (IOException e) {
        }
    }

    public final void writeLong(long v) {
        try {
            out.writeLong(v);
        } catch (IOException e) {
        }
    }

    public final void writeString(String s) {
        try {
            out.writeUTF(s);
        } catch (IOException e) {
        }
    }

    public final void writeBytes(byte[] bytes) {
        body.write(bytes, 0, bytes.length);
    }

    /**
     * The packet as it goes on the wire.
     */
    public final byte[] toByteArray() {
        byte[] b = body.toByteArray();
        // The 6 extra bytes are the command and length fields. An 8-byte body gives 14 bytes, with
        // 8 in the length field, which counts the body alone.
        ByteArrayOutputStream packet = new ByteArrayOutputStream(b.length + 6);
        DataOutputStream dos = new DataOutputStream(packet);
        try {
            dos.writeShort(command);
            dos.writeInt(b.length);
            dos.write(b);
        } catch (IOException e) {
        }
        return packet.toByteArray();
    }
}
