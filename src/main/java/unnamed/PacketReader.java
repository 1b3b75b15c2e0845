/*
 * Runs a background thread, started by the constructor, that polls the shared input stream every
 * 200 ms. Each time it reads one framed packet: a short type, an int length, then that many bytes.
 * Non-empty payloads pass through PayloadDecoder before PacketDispatcher receives the type and
 * bytes. End of stream marks the connection closed. Other failures set Connection.failed, and no
 * packet is read while it stays set.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import ru.yapp.mobile.Yapp;

public final class PacketReader implements Runnable {
    /**
     * Clearing this stops the loop after its current pass, and the thread then closes input.
     */
    public static volatile boolean running = true;

    public static DataInputStream input;

    public PacketReader() {
        new Thread(this).start();
    }

    private static void readPacket() throws IOException {
        short packetType = input.readShort();
        System.out.println("<< " + packetType);
        int length;
        byte[] payload = new byte[length = input.readInt()];
        // Whole kilobytes for the progress text, at least 1: 3500 bytes give 3, 500 give 1.
        int totalKb = length / 1024 == 0 ? 1 : length / 1024;
        if (packetType == 66) {
            // Large packet: read in 1 KB chunks and report download progress
            int received = 0;
            while (received < length) {
                int chunk = 1024;
                if (length - received < 1024) {
                    chunk = length - received;
                }

                // read may return fewer bytes than requested, so received grows by the actual
                // count.
                received += input.read(payload, received, chunk);
                if (Yapp.browser.submitted) {
                    Yapp.browser.inputText = (received / 1024) + "/" + totalKb + Strings.get("kb");
                    Yapp.browser.needsRedraw = true;
                }
            }
        } else {
            input.readFully(payload);
        }

        // An empty payload skips decoding and is dispatched as a zero-length array.
        if (length > 0) {
            payload = PayloadDecoder.decode(payload);
        }

        PacketDispatcher.dispatch(packetType, payload);
    }

    /**
     * input is cleared only when close succeeds; on IOException it stays set.
     */
    public static void closeInput() {
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final void run() {
        while (running) {
            if (input != null && !Connection.failed) {
                // Captured before the read so a later failure can be tied to the connection it
                // happened on.
                int generation = ScreenConstants.connectionGeneration;

                try {
                    readPacket();
                } catch (EOFException ex) {
                    // End of stream does not set failed; the loop idles until input is set again.
                    Connection.connected = false;
                    closeInput();
                } catch (Exception e) {
                    e.printStackTrace();

                    // Only flag a failure if no reconnect happened meanwhile
                    synchronized (Connection.lock) {
                        if (generation == ScreenConstants.connectionGeneration) {
                            Connection.failed = true;
                            Connection.connected = false;
                        }
                    }
                }
            }

            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        closeInput();
    }
}
