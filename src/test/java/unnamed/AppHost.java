package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.microemu.app.Headless;

import ru.yapp.mobile.Yapp;

/**
 * Test helper: starts the server stand-in on a free loopback port (with a copy of its accounts)
 * and the MIDlet in MicroEmulator the way Headless does, with a JAD pointing at that port.
 * Each test class runs in its own JVM (surefire reuseForks=false), since the program is static.
 */
final class AppHost {
    static Process server;
    static int port;
    static File accounts;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void startServer() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        accounts = File.createTempFile("accounts", ".txt");
        accounts.deleteOnExit();
        Files.copy(new File("stubs/accounts.txt").toPath(), accounts.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = new ProcessBuilder("java", "stubs/StubServer.java", Integer.toString(port), accounts.getPath())
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("listening on")) {
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (Exception e) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** Starts the MIDlet and waits for the login page. */
    static void startMidlet() throws Exception {
        File jad = File.createTempFile("yapp", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Yapp!, /img/icon.png, ru.yapp.mobile.Yapp\nMIDlet-Name: Yapp!\nMIDlet-Vendor: Yapp\n"
                + "MIDlet-Version: 1.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "Server-Address: socket://127.0.0.1:" + port + "\n");
        w.close();
        Headless.main(new String[]{"--rms", "memory", "--usesystemclassloader", "--propertiesjad", jad.getPath(), "ru.yapp.mobile.Yapp"});
        waitFor(() -> Yapp.browser != null && Yapp.browser.currentPage != null && MainCanvas.screenIndex == 1);
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** A key press and release as the device sends them; waits until the canvas thread took it. */
    static void press(int keyCode) throws Exception {
        Field pending = MainCanvas.class.getDeclaredField("pendingKey");
        pending.setAccessible(true);
        MainCanvas.instance.keyPressed(keyCode);
        MainCanvas.instance.keyReleased(keyCode);
        waitFor(() -> pending.getInt(MainCanvas.instance) == 0);
        Thread.sleep(100);
    }

    static Page page() {
        return Yapp.browser.currentPage;
    }
}
