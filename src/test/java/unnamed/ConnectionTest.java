package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Against a server of the test's own that drops the connection in the middle of a page. */
public class ConnectionTest {

    /** Reads the hello and one packet; returns the packet's command. */
    private static short readRequest(DataInputStream in) throws Exception {
        // The hello is a short 0 followed by an int-length body, which is read and dropped.
        assertEquals(0, in.readShort());
        in.readFully(new byte[in.readInt()]);
        short command = in.readShort();
        in.readFully(new byte[in.readInt()]);
        return command;
    }

    @Test
    public void aConnectionLostMidPageIsReopenedByTheNextRequest() throws Exception {
        ServerSocket server = new ServerSocket(0);
        AppHost.port = server.getLocalPort();
        AppHost.startMidlet();
        // Handed to handleMessage as a message from a page; the assertions show it reaches the
        // server as command 1100.
        byte[] request = {0, 0x04, 0x4C};

        PacketDispatcher.handleMessage(request);
        Socket first = server.accept();
        assertEquals(1100, readRequest(new DataInputStream(first.getInputStream())));
        DataOutputStream out = new DataOutputStream(first.getOutputStream());
        out.writeShort(66);
        // 5000 bytes are announced but only 100 sent before the close, so the client's reader
        // meets end of stream in the middle of a body.
        out.writeInt(5000);
        out.write(new byte[100]);
        out.flush();
        first.close();
        // connected must turn false first, so the next handleMessage opens a new connection
        // instead of writing to the dead one.
        AppHost.waitFor(() -> !Connection.connected);

        PacketDispatcher.handleMessage(request);
        Socket second = server.accept();
        assertEquals(1100, readRequest(new DataInputStream(second.getInputStream())));
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(page);
        // A minimal page for the second connection: title, an int, two bytes, an int 1 and three
        // zero shorts.
        p.writeUTF("Снова");
        p.writeInt(1);
        p.write(new byte[]{1, 0});
        p.writeInt(1);
        p.writeShort(0);
        p.writeShort(0);
        p.writeShort(0);
        out = new DataOutputStream(second.getOutputStream());
        out.writeShort(66);
        out.writeInt(page.size());
        out.write(page.toByteArray());
        out.flush();
        // The title shows the page from the second connection was read and displayed.
        AppHost.waitFor(() -> "Снова".equals(AppHost.page().title));
        second.close();
        server.close();
    }
}
