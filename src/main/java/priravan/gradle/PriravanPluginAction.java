/*
 * Rebuilds the archive from the war task into an executable war. execute reads the task's archive
 * and opens a JarOutputStream that carries a fresh manifest whose Main-Class is PriravanMain. It
 * copies every source entry except the old manifest, then appends entries in order through
 * addStringToFile, addClass and addJar, all writing into that one stream. formatArguments turns
 * the project's PriravanPluginExtension into the text of WEB-INF/priravan.ini, which PriravanMain
 * later hands to the launcher with --confUrl. Any failure is rethrown as a GradleException.
 */
package priravan.gradle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.tasks.bundling.War;

import priravan.Launcher;

/**
 * Runs after the war task. It copies the built war into the build directory as <project>.war, with
 * a new manifest, the priravan.ini settings, PriravanMain and the launcher jar.
 */
public class PriravanPluginAction implements Action<War> {

    @Override
    public void execute(War war) {
        Project project = war.getProject();
        File archivePath = war.getArchivePath();
        // The try-with-resources closes the source war even when writing fails; the output stream
        // is nested inside, so it closes first.
        try (JarFile jarFileSource = new JarFile(archivePath)) {
            Manifest manifest = new Manifest();

            Attributes attr = manifest.getMainAttributes();

            attr.put(Attributes.Name.MANIFEST_VERSION, "1.0");
            // PriravanMain is in the default package, so its plain name is the Main-Class.
            attr.put(Attributes.Name.MAIN_CLASS, "PriravanMain");

            // The name comes only from the project name, e.g. a project named demo gives
            // build/demo.war, whatever the war task called its own archive.
            File outFile = new File(project.getBuildDir(), project.getName() + ".war");
            System.out.printf("Executable war file name:%s\n", outFile.getAbsolutePath());

            // Passing the manifest to the constructor writes it as META-INF/MANIFEST.MF before any
            // copied entry.
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(outFile), manifest)) {

                JarEntry jarEntry;

                Enumeration<JarEntry> en = jarFileSource.entries();
                while (en.hasMoreElements()) {
                    jarEntry = en.nextElement();
                    System.out.printf("entry:%s\n", jarEntry.getName());
                    // The source manifest is skipped because the stream already holds one; a
                    // second entry with that name would make putNextEntry throw a duplicate-entry
                    // ZipException. The comparison ignores case.
                    if (!jarEntry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) {
                        // Reusing the source entry keeps its timestamp, which PriravanMain compares
                        // with the unpacked file's modification time.
                        out.putNextEntry(jarEntry);

                        InputStream in = jarFileSource.getInputStream(jarEntry);
                        byte[] buf = new byte[1024];
                        // read returns -1 at the end of the entry, which ends the loop; the entry
                        // is closed by the next putNextEntry.
                        int cnt = in.read(buf);
                        while (cnt > 0) {
                            out.write(buf, 0, cnt);
                            cnt = in.read(buf);
                        }
                    }
                }

                // These entries are added after the copy, so if the source war already has one of
                // these names, putNextEntry throws and the catch below fails the build.
                addStringToFile(out, "WEB-INF/priravan.ini", formatArguments(project));

                // With an empty prefix the class lands at the archive root as PriravanMain.class,
                // where the Main-Class attribute expects it.
                addClass(out, "", Class.forName("PriravanMain"));

                // The whole jar that holds Launcher is stored as WEB-INF/priravan.jar.
                addJar(out, "WEB-INF/", "priravan", Launcher.class);

            }
        } catch (Exception e) {
            // The cause is kept so the Gradle error shows the underlying I/O or reflection
            // failure.
            throw new GradleException("Cannot write the executable war from " + archivePath, e);
        }
        System.out.printf("archive Name:%s\n", war.getArchivePath());


    }

    /**
     * Copies the whole jar file that contains inJarClass into one entry named prefix + jarName +
     * .jar. The class must have been loaded from a jar: a class from a directory gives a file: URL
     * with no "!/", so indexOf returns -1 and substring throws.
     */
    private void addJar(JarOutputStream out, String prefix, String jarName, Class<?> inJarClass) throws IOException {
        JarEntry newJar = new JarEntry(prefix + jarName + ".jar");

        out.putNextEntry(newJar);
        // For example, jar:file:/libs/w.jar!/priravan/Launcher.class yields file:/libs/w.jar.
        URL url = inJarClass.getResource(String.format("/%s.class", inJarClass.getName().replace('.', '/')));

        // strip the leading "jar:" and the entry path to get the URL of the jar itself
        String jarPath = url.toString().substring(4, url.toString().indexOf("!/"));
        System.out.printf("jarPath:%s\n", jarPath);
        // The stripped string is itself a URL, so openStream reads the jar's raw bytes, which are
        // written as they are into the new entry.
        InputStream in = new URL(jarPath).openStream();

        byte[] buf = new byte[1024];
        int cnt = in.read(buf);
        while (cnt > 0) {
            out.write(buf, 0, cnt);
            cnt = in.read(buf);
        }
        in.close();
    }

    private void addClass(JarOutputStream out, String prefix, Class<?> classType) throws IOException, ClassNotFoundException {
        JarEntry newClass = new JarEntry(prefix + classType.getName().replace('.', '/') + ".class");
        out.putNextEntry(newClass);

        // The resource path is the class name with dots turned into slashes; for PriravanMain, in
        // the default package, it is /PriravanMain.class.
        InputStream in = classType.getResourceAsStream(String.format("/%s.class", classType.getName().replace('.', '/')));
        byte[] buf = new byte[1024];
        int cnt = in.read(buf);
        while (cnt > 0) {
            out.write(buf, 0, cnt);
            cnt = in.read(buf);
        }
        in.close();
    }

    private void addStringToFile(JarOutputStream out, String pathName, String content) throws IOException, ClassNotFoundException {
        JarEntry newFile = new JarEntry(pathName);
        out.putNextEntry(newFile);
        byte[] buf = content.getBytes();
        out.write(buf);
    }

    private String formatArguments(Project project) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        StringBuilder buf = new StringBuilder();

        // getByType finds the single extension registered by PriravanPlugin.apply, holding
        // whatever the build script set before the war task ran.
        PriravanPluginExtension config = project.getExtensions().getByType(PriravanPluginExtension.class);

        List<String> args = config.toArguments();
        for (String arg : args) {
            // Each option and each value goes on its own line, e.g. httpPort 8080 becomes the
            // lines --httpPort and 8080, with a newline after the last.
            buf.append(arg).append("\n");
        }

        // the content may hold passwords, so only its size is logged
        System.out.printf("config:%d lines\n", args.size());
        return buf.toString();
    }

}
