/*
 * Prepares Android library archives and app resources so JVM tests can load them. main first
 * rewrites the Robolectric config, then compares a stamp file's time with the newest input and
 * returns early when nothing changed. Otherwise it clears the scratch folders with delete, unpacks
 * each archive's jars through unjar, copies and patches resource files, and collects library
 * package names. It then runs aapt once over every resource folder and compiles the generated R
 * sources into the class folder. The stamp is written only after both steps succeed, so a failed
 * run is retried next time.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Run by Maven (exec-maven-plugin, initialize phase) from the project folder, after the AARs were
 * copied to target/aars: puts each AAR's classes.jar and libs/*.jar into target/classes, builds the
 * resources (target/resources.ap_) and every R class with aapt, compiles the R classes into
 * target/classes, and writes Robolectric's test_config.properties. Skips the work when up to date.
 */
public class AarSetup {
    static final String PKG = "net.dalrivik.assistant";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get("").toAbsolutePath(), target = base.resolve("target");
        Path classes = target.resolve("classes"), work = target.resolve("aar"), gen = target.resolve("gen");
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), res = base.resolve("src/main/res");
        Path apk = target.resolve("resources.ap_"), stamp = work.resolve(".stamp");

        // Written before the up-to-date check, so the config is refreshed on every run, even when
        // the rest is skipped.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + PKG + "\n");

        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorting fixes the order in which each archive's resource folder is added to the aapt
            // command.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        List<Path> inputs = new ArrayList<>(aars);
        inputs.add(manifest);
        // The tool's own source counts as an input, so editing it forces a rebuild.
        inputs.add(base.resolve("tools/AarSetup.java"));
        // Files.walk also yields res itself and its subfolders, so their modification times count
        // as well.
        if (Files.isDirectory(res)) try (Stream<Path> s = Files.walk(res)) { s.forEach(inputs::add); }
        long newest = 0;
        for (Path p : inputs) newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
        // The stamp must be strictly newer than every input, and both the resource package and the
        // app's R.class must still exist; otherwise everything is rebuilt.
        if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).toMillis() > newest
                && Files.exists(apk) && Files.exists(classes.resolve(PKG.replace('.', '/') + "/R.class"))) {
            System.out.println("AarSetup: up to date");
            return;
        }

        long start = System.currentTimeMillis();
        // Clearing work and gen drops resources and R sources left by earlier runs; target/classes
        // is not cleared, so classes unpacked earlier stay.
        delete(work);
        delete(gen);
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        // -m places each R.java in package folders under the -J directory, and --auto-add-overlay
        // lets later -S folders add resources absent from earlier ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK));
        if (Files.isDirectory(res)) cmd.addAll(List.of("-S", res.toString()));
        Set<String> packages = new TreeSet<>();
        for (Path aar : aars) {
            // For example, aars/foo.aar extracts to target/aar/foo.
            Path dir = work.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // Every archive unpacks into the same folder, so a later archive replaces a
                    // same-named class from an earlier one.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                    } else if (n.startsWith("res/")) {
                        Path out = dir.resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] b = zip.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/values") && n.endsWith(".xml")) {
                            // aapt1 does not know <id name=".."/> nor the API 31 attribute android:lStar.
                            b = new String(b, StandardCharsets.UTF_8)
                                    .replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                    .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                                    .getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(out, b);
                    } else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        java.util.regex.Matcher pm = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        // Each library package other than the app's gets its own R class through
                        // --extra-packages; the TreeSet drops duplicates.
                        if (pm.find() && !pm.group(1).equals(PKG)) packages.add(pm.group(1));
                    }
                }
            }
            // Library resource folders follow the app's own -S folder, in sorted archive order.
            if (Files.isDirectory(dir.resolve("res"))) cmd.addAll(List.of("-S", dir.resolve("res").toString()));
        }
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero exit stops the run before the stamp is written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        List<File> sources;
        try (Stream<Path> s = Files.walk(gen)) {
            // One generated R.java per package: the app's plus each extra package.
            sources = s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // The R classes compile straight into target/classes, next to the unpacked library
            // classes; with a null writer, compiler messages go to standard error.
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn", "-encoding", "UTF-8"),
                    null, fm.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) throw new IllegalStateException("compiling R classes failed");
        }
        // The stamp's modification time is what later runs compare against the inputs.
        Files.writeString(stamp, "");
        System.out.printf("AarSetup: %d AARs, %d R classes in %d ms%n", aars.size(), sources.size(),
                System.currentTimeMillis() - start);
    }

    /**
     * Directory entries are skipped, as are entries whose normalized path would leave the target
     * folder. Parent folders are created on demand, and existing files are replaced.
     */
    static void unjar(InputStream in, Path into) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            Path out = into.resolve(e.getName()).normalize();
            if (e.isDirectory() || !out.startsWith(into)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reverse order lists children before their parents, so each folder is already empty when it
     * is deleted; a missing path is a no-op.
     */
    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
