/*
 * Tests the Gradle plugin registered as "priravan" in process, using ProjectBuilder instead of a
 * real build. buildWar is also used by PriravanMainTest. It applies war and priravan, lets the
 * caller change the extension, writes one page, and runs the war task's actions directly while
 * capturing System.out. The tests then open build/app.war to check its manifest, its entries and
 * the generated priravan.ini. They also check the printed settings with passwords masked, and that
 * a failed write surfaces as GradleException.
 */
package priravan.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PriravanPluginTest {

    @org.junit.Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Applies war and priravan to a new project in dir, sets its settings, runs the war task's
     * actions and returns what they printed; the war is then build/app.war.
     */
    static String buildWar(File dir, Consumer<PriravanPluginExtension> settings) throws Exception {
        Project project = ProjectBuilder.builder().withProjectDir(dir).withName("app").build();
        project.getPluginManager().apply("war");
        project.getPluginManager().apply("priravan");
        // Settings must be changed before the task actions run, because the actions read them when
        // writing the war and its ini.
        settings.accept(project.getExtensions().getByType(PriravanPluginExtension.class));
        File webapp = new File(dir, "src/main/webapp");
        webapp.mkdirs();
        Files.write(new File(webapp, "index.html").toPath(), "<p>hello priravan</p>".getBytes(StandardCharsets.UTF_8));
        // The actions run without Gradle's own task execution, so this output folder is made here.
        new File(project.getBuildDir(), "libs").mkdirs();

        Task war = project.getTasks().getByName("war");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is swapped to collect what the actions print. The finally block restores it
        // even when an action throws, and failureToWriteTheExecutableWarFailsTheTask relies on
        // that exception passing through.
        System.setOut(new PrintStream(log, true));
        try {
            for (Action<? super Task> action : war.getActions()) {
                action.execute(war);
            }
        } finally {
            System.setOut(out);
        }
        return log.toString();
    }

    @Test
    public void warTaskWritesExecutableWar() throws Exception {
        buildWar(temp.getRoot(), settings -> { });
        try (JarFile war = new JarFile(new File(temp.getRoot(), "build/app.war"))) {
            assertEquals("PriravanMain", war.getManifest().getMainAttributes().getValue("Main-Class"));
            assertNotNull(war.getEntry("PriravanMain.class"));
            assertNotNull(war.getEntry("index.html"));
            // priravan.jar is a jar nested inside the war, so its entries are read by streaming
            // it, not by opening it as a file.
            try (JarInputStream launcher = new JarInputStream(war.getInputStream(war.getEntry("WEB-INF/priravan.jar")))) {
                boolean found = false;
                for (java.util.jar.JarEntry e; (e = launcher.getNextJarEntry()) != null;) {
                    found |= e.getName().equals("priravan/Launcher.class");
                }
                assertTrue(found);
            }
        }
    }

    @Test
    public void setSettingsBecomeIniLinesAndPasswordsAreMasked() throws Exception {
        String log = buildWar(temp.getRoot(), settings -> {
            settings.setHttpPort(9090);
            settings.setArgumentsRealmPasswd("secret");
            settings.setFileRealmConfigFile("users.xml");
        });
        try (JarFile war = new JarFile(new File(temp.getRoot(), "build/app.war"))) {
            String ini = new String(war.getInputStream(war.getEntry("WEB-INF/priravan.ini")).readAllBytes(), StandardCharsets.UTF_8);
            // Six lines means exactly three name/value pairs, one for each setting that was set.
            // Settings left unset add no lines.
            assertEquals(ini, 6, ini.split("\n").length);
            // Each pair must begin at the start of a line, so a match cannot fall inside another
            // value. The setter for fileRealmConfigFile yields the option name
            // fileRealm_configFile.
            for (String pair : new String[] { "--httpPort\n9090\n", "--argumentsRealm.passwd\nsecret\n", "--fileRealm_configFile\nusers.xml\n" }) {
                assertTrue(ini, ini.startsWith(pair) || ini.contains("\n" + pair));
            }
        }
        assertTrue(log, log.contains("priravan setting => httpPort=9090"));
        // The log shows each setting as name=value, with a password value printed as ****. The
        // next line checks that the real password appears nowhere in it.
        assertTrue(log, log.contains("priravan setting => argumentsRealm.passwd=****"));
        assertFalse(log, log.contains("secret"));
    }

    @Test
    public void failureToWriteTheExecutableWarFailsTheTask() throws Exception {
        // a folder where build/app.war should be written
        new File(temp.getRoot(), "build/app.war").mkdirs();
        // A folder at the war's path makes writing the war fail, and that failure must reach the
        // caller as a GradleException.
        assertThrows(GradleException.class, () -> buildWar(temp.getRoot(), settings -> { }));
    }
}
