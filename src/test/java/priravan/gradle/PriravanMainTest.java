/*
 * Checks end to end that the war made by buildWar starts as an executable jar, serves its page
 * under the configured prefix, and reuses its work folder on a later start. startAndFetch runs the
 * war in a separate JVM on a free port, polls the page until it answers or the process dies, and
 * stops the process whatever happens. The test calls it twice against the same work folder,
 * planting a file in tmp/ between the calls that the second start must remove.
 */
package priravan.gradle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PriravanMainTest {

    @org.junit.Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Starts the war as java -jar does, waits until the page at the build's prefix answers on a
     * port given on the command line, stops it and returns what it printed.
     */
    private String startAndFetch(File war, File workDir) throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed before the child
        // starts so the child can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File log = temp.newFile();
        // Output and errors go to one log file, so every failed assertion can show what the child
        // printed.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DnotesWebServerDir=" + workDir,
                "-jar", war.getPath(), "--httpPort", String.valueOf(port), "--httpListenAddress", "127.0.0.1")
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            URL page = new URL("http://127.0.0.1:" + port + "/shop/index.html");
            // Polls every 250 ms for up to 60 s. A refused connection throws IOException and the
            // loop retries; a child that has exited fails at once with its log.
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(250)) {
                assertTrue(new String(Files.readAllBytes(log.toPath())), process.isAlive());
                try {
                    HttpURLConnection connection = (HttpURLConnection) page.openConnection();
                    try (InputStream in = connection.getInputStream()) {
                        assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("hello priravan"));
                        return new String(Files.readAllBytes(log.toPath()));
                    }
                } catch (java.io.IOException notYet) {
                    // not serving yet
                }
            }
            throw new AssertionError("no answer: " + new String(Files.readAllBytes(log.toPath())));
        } finally {
            // The child gets 20 s to stop before it is killed, so no server outlives the test.
            process.destroy();
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        }
    }

    @Test
    public void warStartsServesAndReusesItsWorkFolder() throws Exception {
        // The plus sign puts a character that has a meaning in URLs into the war's path.
        File project = temp.newFolder("a+b");
        PriravanPluginTest.buildWar(project, settings -> {
            // httpPort 1 is written into the war's settings, but the page must answer on the port
            // startAndFetch passes, so the command-line value has to win.
            settings.setPrefix("/shop");
            settings.setHttpPort(1);
        });
        File war = new File(project, "build/app.war");
        File workDir = temp.newFolder("work");

        String first = startAndFetch(war, workDir);
        assertTrue(first, first.contains("Extracting WEB-INF/priravan.jar"));
        assertTrue(new File(workDir, "priravan.jar").isFile());

        // A file left in tmp/ must be gone after the second start, which shows the work folder's
        // tmp/ is emptied on reuse.
        File stale = new File(workDir, "tmp/stale.txt");
        assertTrue(stale.createNewFile());
        String second = startAndFetch(war, workDir);
        assertTrue(second, second.contains("Already exists"));
        assertFalse(second, second.contains("Extracting"));
        assertFalse(stale.exists());
    }
}
