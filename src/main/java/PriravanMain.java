import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Entry point of the executable war. It unpacks the bundled priravan entries into a work directory,
 * then starts priravan.Launcher from the unpacked jar through a child class loader.
 */
public class PriravanMain {

    public static void main(String[] args) throws Exception {

        // The notesWebServerDir system property overrides the default, which is the .priravan
        // folder under the current working directory.
        String webserverDirStr = System.getProperty("notesWebServerDir", System.getProperty("user.dir") + "/.priravan");
        File webserverDir = new File(webserverDirStr);

        if (!webserverDir.exists()) {
            webserverDir.mkdirs();
        }

        System.out.println("Preparing " + webserverDirStr + " directory to unpack and run web application.");

        URL url = PriravanMain.class.getProtectionDomain().getCodeSource().getLocation();
        // The code source URL is percent-encoded (a space in the path arrives as %20), so it is
        // turned into a path through its URI, which keeps a '+' as it is.
        String war = new File(url.toURI()).getPath();
        JarFile jarFile = new JarFile(war);
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String entryName = entry.getName();
            if (entryName.startsWith("WEB-INF/priravan") && entryName.endsWith(".jar") && !entry.isDirectory()) {
                // The directory part of the entry name is dropped, so the file lands directly in
                // the work directory.
                String baseName = new File(entryName).getName();
                File entryFile = new File(webserverDir, baseName);
                // only extract when missing or older than the entry in the war
                if (!entryFile.exists() || entry.getLastModifiedTime().toMillis() > entryFile.lastModified()) {
                    System.out.println("Extracting " + entryName);
                    InputStream inStream = jarFile.getInputStream(entry);
                    FileOutputStream outStream = new FileOutputStream(entryFile);

                    while (inStream.available() > 0) {
                        outStream.write(inStream.read());
                    }

                    inStream.close();
                    outStream.close();
                } else {
                    System.out.println("Already exists: " + entryFile);
                }
            }

        }
        jarFile.close();

        // The tmp subdirectory is removed on every start, before the launcher runs.
        File tmpDir = new File(webserverDir, "/tmp");
        if (tmpDir.isDirectory() && tmpDir.exists()) {
            System.out.println("Cleaning up temp directory: " + tmpDir);
            deleteDir(tmpDir);
        }

        File priravanJar = findPriravanJar(webserverDir);

        URL[] urls = new URL[] { priravanJar.toURI().toURL() };
        // The parent is this class's loader, so classes missing from the unpacked jar resolve
        // through the war's own loader.
        URLClassLoader child = new URLClassLoader(urls, PriravanMain.class.getClassLoader());
        Class<?> priravanLauncher = Class.forName("priravan.Launcher", true, child);

        Method method = priravanLauncher.getDeclaredMethod("main", String[].class);
        System.out.println("Starting Priravan Servlet Container with " + war);
        List<String> serverArgsList = new ArrayList<String>();
        serverArgsList.add("--confUrl");
        // This points inside the running war, e.g. jar:file:/srv/app.war!/WEB-INF/priravan.ini, the
        // file the build plugin writes.
        String confUrl = String.format("jar:%s!/WEB-INF/priravan.ini", url.toString());
        serverArgsList.add(confUrl);
        serverArgsList.add("--warfile");
        serverArgsList.add(war);
        // Command-line arguments come after the fixed ones.
        serverArgsList.addAll(Arrays.asList(args));
        System.out.println("Server args: " + serverArgsList);
        String[] serverArgs = serverArgsList.toArray(new String[0]);
        method.invoke(null, new Object[] { serverArgs });
    }

    /**
     * Children are deleted first because a directory must be empty before it can be deleted. The
     * caller passes only an existing directory.
     */
    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDir(file);
            } else {
                file.delete();
            }
        }
        dir.delete();
    }

    /**
     * Returns the first match in listFiles order, which is unspecified, so with several matches
     * the pick is not fixed. Throws if nothing matches.
     */
    private static File findPriravanJar(File dir) {
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.getName().startsWith("priravan")) {
                return file;
            }
        }
        throw new RuntimeException("Unable to find priravan jar.");
    }
}
