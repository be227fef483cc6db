// Build-time helper, run by maven-antrun-plugin in generate-sources. Maven puts no AAR on a class
// path: this copies each AAR's classes into target/classes (test-only AARs into
// target/test-classes), rewrites android.support references to androidx with jetifier, and runs
// Debian's aapt over the app's res and the AARs' res to make R and target/resources.ap_, which
// Robolectric reads through com/android/tools/test_config.properties.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AarUnpacker {
    /**
     * Expects four arguments in order: the build output directory, the app's main source directory
     * holding AndroidManifest.xml and res, the framework resource file handed to aapt as -I, and
     * the directory for generated R sources. Fewer arguments end in
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path appMain = Path.of(args[1]);
        String frameworkRes = args[2];
        Path genDir = Path.of(args[3]);
        // Both list files must already exist in the output directory, or readList throws and the
        // build stops.
        Set<String> mainAars = readList(target.resolve("aar-main.txt"));
        Set<String> testAars = readList(target.resolve("aar-test.txt"));
        // An AAR named in both lists counts as main only, so its classes go to classes and are not
        // copied a second time into test-classes.
        testAars.removeAll(mainAars);

        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        for (String aar : mainAars) {
            unpack(target, aar, target.resolve("classes"), resDirs, packages);
        }
        // Test AARs pass null for both collectors, so their res directories and packages never
        // reach aapt; only their classes are unpacked.
        for (String aar : testAars) {
            unpack(target, aar, target.resolve("test-classes"), null, null);
        }

        Files.createDirectories(genDir);
        // The app's own res directory is the first -S, and AAR res directories follow in list
        // order. --auto-add-overlay lets those later directories add resources the app does not
        // define instead of failing.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", appMain.resolve("AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-J", genDir.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--custom-package", "com.eltetia.secure.otaclient", "-S", appMain.resolve("res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        // The library manifest packages are joined with colons so that aapt writes an R class for
        // each of them as well as for the app. With no library packages the argument is empty.
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        // aapt's output goes straight to the build log, and a non-zero exit stops the build before
        // the properties file is written.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Paths are written as absolute paths, so the file resolves whichever directory the tests
        // run from.
        Files.writeString(config, "android_merged_manifest=" + appMain.resolve("AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_custom_package=com.eltetia.secure.otaclient\n");
    }

    /**
     * Reads one file whose entries are separated by the platform path separator, trimming each
     * entry and skipping blanks. The LinkedHashSet keeps file order and drops repeats, so
     * "a.aar:b.aar:a.aar" on Unix gives [a.aar, b.aar], and that order later fixes the -S order.
     */
    private static Set<String> readList(Path file) throws IOException {
        Set<String> out = new LinkedHashSet<>();
        for (String entry : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!entry.isBlank()) {
                out.add(entry.trim());
            }
        }
        return out;
    }

    private static void unpack(Path target, String aar, Path classesDir, List<String> resDirs, Set<String> packages)
            throws Exception {
        // Only a trailing .aar is stripped, so the directory name is the file name. Two AARs with
        // the same file name in different folders share one directory, and only the first is
        // extracted.
        String name = Path.of(aar).getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aars").resolve(name);
        // An existing directory counts as done, so extraction, jetifying and resource fixes run
        // only on the first build. Redoing them means deleting target/aars/<name>, and a
        // half-extracted directory is reused as it stands.
        if (!Files.isDirectory(dir)) {
            unzip(Path.of(aar), dir);
            for (Path jar : jarsOf(dir)) {
                if (needsJetifier(jar)) {
                    // Jetifier writes to a sibling file that then replaces the jar, so jarsOf
                    // below still finds it under its original name.
                    Path out = jar.resolveSibling(jar.getFileName() + ".jetified.jar");
                    Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                            false, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
                    processor.transform2(Set.of(new FileMapping(jar.toFile(), out.toFile())), true, false);
                    Files.move(out, jar, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            fixResources(dir.resolve("res"));
        }
        // The jars are copied into the classes directory on every run, overwriting earlier copies
        // of the same entries.
        for (Path jar : jarsOf(dir)) {
            unzip(jar, classesDir);
        }
        Path res = dir.resolve("res");
        if (resDirs != null && Files.isDirectory(res)) {
            resDirs.add(res.toString());
        }
        Path rTxt = dir.resolve("R.txt");
        // A package is recorded only for AARs whose R.txt is non-empty, and it is taken from the
        // first package="..." in the AAR manifest; no match adds nothing.
        if (packages != null && Files.exists(rTxt) && Files.size(rTxt) > 0) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) {
                packages.add(m.group(1));
            }
        }
    }

    /**
     * Lists classes.jar first and then every .jar in libs in the order Files.list returns them.
     * Since unzip replaces existing files, a later jar wins when two carry the same class.
     */
    private static List<Path> jarsOf(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) {
            jars.add(dir.resolve("classes.jar"));
        }
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    /** Only jars outside androidx that name android/support/ classes other than the annotations. */
    private static boolean needsJetifier(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            // Any entry under androidx/ marks the jar as already migrated, so it is left
            // untouched.
            if (zip.stream().anyMatch(e -> e.getName().startsWith("androidx/"))) {
                return false;
            }
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                if (!e.getName().endsWith(".class")) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(e)) {
                    // ISO-8859-1 turns each byte into exactly one char, so class-file bytes become
                    // searchable text without decoding errors.
                    String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                    // Annotation references are erased first, so a class whose only support
                    // reference is android/support/annotation/NonNull does not trigger jetifying.
                    if (text.replace("android/support/annotation", "").contains("android/support/")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** aapt v1 reads neither {@code <id name>} elements nor the API 31 attribute android:lStar. */
    private static void fixResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            // Every .xml file under res is read, layouts and drawables included, not just values
            // files.
            files = s.filter(p -> p.toString().endsWith(".xml")).toList();
        }
        for (Path file : files) {
            String text = Files.readString(file);
            // The first rewrite turns <id name="x"/> into <item type="id" name="x"/>. The second
            // matches only the exact text <attr name="android:lStar"/> and turns it into a float
            // attribute named android_lStar.
            String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            // Files are written back only when a rewrite changed them, so untouched files keep
            // their timestamps.
            if (!fixed.equals(text)) {
                Files.writeString(file, fixed);
            }
        }
    }

    private static void unzip(Path zipFile, Path outDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                Path out = outDir.resolve(e.getName()).normalize();
                // Directory entries are skipped because parent directories are created for each
                // file. META-INF entries are skipped so that manifests and signature files from
                // different jars never land in the output.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
