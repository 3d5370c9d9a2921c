/*
 * Reads two path-separated lists of AAR archives, unpacks each, and sends its jars to the runtime
 * or test class folder depending on whether it appears in both lists. Only archives in both lists
 * contribute assets, content-deduplicated res directories and manifest package names. These feed
 * one aapt command built after the loop. The helpers keep no state; main owns everything
 * collected.
 */
import java.io.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by the pom (generate-sources): unpacks the AARs that maven-dependency-plugin listed
 * in target/aar/main.txt and test.txt (classes into target/classes, test-only ones into
 * target/test-classes, res/ and assets/ into target/aar), then runs Debian's aapt to make R and the
 * resource package that Robolectric reads.
 */
public class Aar {
    public static void main(String[] args) throws Exception {
        // args[0] is the project base directory and args[1] the build output directory.
        Path base = Paths.get(args[0]), target = Paths.get(args[1]), aarDir = target.resolve("aar");
        List<String> main = list(aarDir.resolve("main.txt")), test = list(aarDir.resolve("test.txt"));
        Path assets = aarDir.resolve("assets");
        Files.createDirectories(assets);
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        Set<String> resDigests = new HashSet<>();
        // Only entries of test.txt are visited; main.txt serves purely as a membership test.
        for (String aar : test) {
            boolean runtime = main.contains(aar);
            // For example /repo/foo-1.0.aar gives the folder name foo-1.0.
            String name = Paths.get(aar).getFileName().toString().replace(".aar", "");
            Path out = aarDir.resolve(name);
            unzip(Paths.get(aar), out);
            Path classesOut = target.resolve(runtime ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
            if (Files.isDirectory(out.resolve("libs")))
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(out.resolve("libs"), "*.jar")) { ds.forEach(jars::add); }
            // Because unzip replaces existing files, a later jar overwrites same-named entries
            // from an earlier one.
            for (Path jar : jars) unzip(jar, classesOut);
            if (!runtime) continue;
            copyTree(out.resolve("assets"), assets);
            Path res = out.resolve("res");
            // Set.add returns false for a digest already seen, so of several byte-identical res
            // trees only the first is passed to aapt.
            if (Files.isDirectory(res) && resDigests.add(digest(res))) resDirs.add(res.toString());
            Path rtxt = out.resolve("R.txt");
            // Only libraries with a non-empty R.txt get their manifest package added to
            // --extra-packages. The first package attribute in the manifest is used, and repeated
            // packages are skipped.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(out.resolve("AndroidManifest.xml")));
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        // Runs after the library assets, so a project file replaces a library asset at the same
        // relative path.
        copyTree(base.resolve("src/main/assets"), assets);
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-A", assets.toString(), "-J", gen.toString(),
                "-F", aarDir.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages),
                "-S", base.resolve("src/main/res").toString()));
        // Library res directories follow the project's own -S, in the order their AARs were
        // listed.
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO shows aapt's output on this console; a non-zero exit aborts the build step.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    /**
     * Splits on File.pathSeparator (':' on Unix). A blank file yields an empty mutable list rather
     * than one empty string.
     */
    static List<String> list(Path f) throws IOException {
        String s = Files.readString(f).trim();
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(File.pathSeparator)));
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path f = out.resolve(e.getName()).normalize();
                // Parents are created per file, so directory entries are skipped. Entries whose
                // normalized path leaves out (such as ../x) are dropped, as is anything under
                // META-INF/.
                if (e.isDirectory() || !f.startsWith(out) || e.getName().startsWith("META-INF/")) continue;
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (var walk = Files.walk(from)) {
            for (Path f : (Iterable<Path>) walk::iterator) {
                if (Files.isDirectory(f)) continue;
                // Keeps the relative layout, so from/img/a.png lands at to/img/a.png.
                Path t = to.resolve(from.relativize(f).toString());
                Files.createDirectories(t.getParent());
                Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Hashes each relative path and each file's bytes in sorted walk order. The result therefore
     * depends on names and content, not on where the directory sits.
     */
    static String digest(Path dir) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (var walk = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) walk.sorted()::iterator) {
                md.update(dir.relativize(f).toString().getBytes());
                if (!Files.isDirectory(f)) md.update(Files.readAllBytes(f));
            }
        }
        return Base64.getEncoder().encodeToString(md.digest());
    }
}
