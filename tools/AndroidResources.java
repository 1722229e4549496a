// Build helper, run by Maven (exec-maven-plugin) as a single-file Java program in phase generate-sources.
// It does what the Android Gradle plugin would: unpacks the AAR dependencies, puts their classes where javac and
// surefire see them, makes their res readable by Debian's aapt (aapt1), and runs aapt to produce R.java files and
// the resource apk Robolectric loads. Arguments are key=value (see pom.xml).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    /**
     * Filled once in main from the key=value arguments; every later step looks up its paths here,
     * so main must run first.
     */
    static Map<String, String> arg = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Splits at the first '=', so a value may itself contain '='; a repeated key keeps the
        // last value, and an argument without '=' makes substring throw.
        for (String a : args) arg.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        Path work = Paths.get(arg.get("work"));
        List<Path> mainAars = list(Paths.get(arg.get("mainAars")));
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        // A test AAR whose file name equals a main AAR's is dropped, so its classes are extracted
        // only into the main classes folder.
        List<Path> testAars = list(Paths.get(arg.get("testAars"))).stream()
                .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());
        // Only main AARs are kept for aapt; test AARs contribute classes and nothing else.
        List<Path> mainDirs = new ArrayList<>();
        for (Path aar : mainAars) {
            Path dir = unpack(aar, work.resolve("main"));
            extractClasses(dir, Paths.get(arg.get("classes")));
            mainDirs.add(dir);
        }
        for (Path aar : testAars) extractClasses(unpack(aar, work.resolve("test")), Paths.get(arg.get("testClasses")));
        // Runs last because aapt needs every main AAR unpacked and its res already fixed.
        runAapt(mainDirs);
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting fixes the order of the -S arguments and of the fingerprint input from run to
            // run; a missing folder gives an empty list.
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Unzips an AAR unless the stamp says this very file was unpacked already; fixes its res for aapt1. */
    static Path unpack(Path aar, Path into) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = into.resolve(name), stamp = dir.resolve(".stamp");
        // The stamp is "size:mtime" of the AAR, e.g. "2048:5000"; any change to either forces a
        // fresh unpack.
        String want = Files.size(aar) + ":" + Files.getLastModifiedTime(aar).toMillis();
        if (Files.exists(stamp) && Files.readString(stamp).equals(want)) return dir;
        // Clearing first means files left by a previous AAR under the same name cannot survive.
        deleteTree(dir);
        unzip(aar, dir, e -> true);
        fixRes(dir.resolve("res"));
        // Written after unzip and fixRes succeed, so an interrupted unpack leaves no stamp and is
        // redone next time.
        Files.writeString(stamp, want);
        return dir;
    }

    static void extractClasses(Path aarDir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
            s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
        for (Path jar : jars) {
            boolean missing;
            try (ZipFile z = new ZipFile(jar.toFile())) {
                // A jar is unzipped only when at least one of its class files is absent from the
                // output folder; only existence is checked, not content.
                missing = z.stream().anyMatch(e -> !e.isDirectory() && e.getName().endsWith(".class")
                        && !Files.exists(classes.resolve(e.getName())));
            }
            if (missing) unzip(jar, classes, e -> e.getName().endsWith(".class"));
        }
    }

    static void unzip(Path zip, Path into, java.util.function.Predicate<ZipEntry> take) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !take.test(e)) continue;
                // Entries whose normalized path leaves the target folder, such as "../x.class",
                // are skipped by the next check.
                Path out = into.resolve(e.getName()).normalize();
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                // Copies only the bytes of the current entry, since the ZipInputStream ends each
                // entry before the next getNextEntry.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Two alternatives, self-closing or with an empty body; the name lands in group 1 or group 2
     * depending on which matched.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>|<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>");
    /**
     * Matches an android: attr with a format before or after its name; group 1 is everything up to
     * the format, groups 2 and 3 are "<attr" and the part after it, e.g. <attr format="color"
     * name="android:tint"/> becomes <attr name="android:tint"/>.
     */
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("(<attr\\s[^>]*?name=\"android:[^\"]+\"[^>]*?)\\s+format=\"[^\"]*\"|(<attr)\\s+format=\"[^\"]*\"(\\s[^>]*?name=\"android:[^\"]+\")");

    /** aapt1 rejects `<id name>` in values and a format given again for an android: attribute. */
    static void fixRes(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            // Only XML files whose own parent folder starts with "values" (values, values-v21 and
            // so on) are rewritten.
            files = s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String text = Files.readString(f, StandardCharsets.UTF_8);
            String fixed = ID_TAG.matcher(text).replaceAll(m ->
                    "<item type=\"id\" name=\"" + (m.group(1) != null ? m.group(1) : m.group(2)) + "\"/>");
            fixed = ANDROID_ATTR_FORMAT.matcher(fixed).replaceAll(m ->
                    Matcher.quoteReplacement(m.group(1) != null ? m.group(1) : m.group(2) + m.group(3)));
            // Files that need no change are not rewritten, so their modification time stays and
            // the fingerprint is not disturbed.
            if (!fixed.equals(text)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
        }
    }

    /**
     * Captures the name in "@+id/name", the form that creates an id.
     */
    static final Pattern NEW_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");

    static void runAapt(List<Path> libDirs) throws Exception {
        Path appRes = Paths.get(arg.get("res")), apk = Paths.get(arg.get("apk"));
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(appRes);
        List<String> packages = new ArrayList<>();
        for (Path dir : libDirs) {
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
            Path rtxt = dir.resolve("R.txt");
            // Only libraries with a non-empty R.txt have their manifest package passed to aapt,
            // which then writes an R class for that package too; repeated packages are added once.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        // Forward @id references (a view naming an id declared further down) fail in aapt1: declare every id first.
        Path ids = Paths.get(apk + ".ids-res");
        // A TreeSet drops duplicates and sorts, so the generated file is identical whenever the
        // set of ids is.
        Set<String> names = new TreeSet<>();
        for (Path dir : resDirs) try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = NEW_ID.matcher(Files.readString(f, StandardCharsets.UTF_8));
                while (m.find()) names.add(m.group(1));
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String n : names) xml.append("  <item type=\"id\" name=\"").append(n).append("\"/>\n");
        Files.createDirectories(ids.resolve("values"));
        // writeIfChanged leaves an unchanged file untouched, keeping its modification time and
        // with it the fingerprint.
        writeIfChanged(ids.resolve("values/generated_ids.xml"), xml.append("</resources>\n").toString());
        resDirs.add(ids);

        Path tmp = Paths.get(apk + ".r-tmp");
        // -f overwrites the apk, -m puts R.java in package folders under the -J folder, and
        // --auto-add-overlay lets later -S folders add resources the first lacks.
        List<String> cmd = new ArrayList<>(List.of(arg.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "--no-crunch", "-M", arg.get("manifest"), "-I", arg.get("framework"),
                "-J", tmp.toString(), "-F", apk.toString()));
        // aapt takes the extra packages as one colon-separated list.
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        for (Path d : resDirs) cmd.addAll(List.of("-S", d.toString()));
        Path assets = Paths.get(arg.get("assets"));
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));

        Path gen = Paths.get(arg.get("gen"));
        Path printFile = Paths.get(apk + ".fingerprint");
        String print = fingerprint(cmd, resDirs, assets, Paths.get(arg.get("manifest")));
        // The aapt run is skipped only when the fingerprint matches and both the apk and the gen
        // folder still exist.
        if (Files.exists(printFile) && Files.readString(printFile).equals(print) && Files.exists(apk)
                && Files.isDirectory(gen)) return;
        // Emptying the temporary folder keeps R.java files from an earlier run out of the copy
        // below.
        deleteTree(tmp);
        Files.createDirectories(tmp);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // stderr is merged into stdout and read fully before waitFor, so a full output pipe cannot
        // stall aapt.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            throw new IllegalStateException("aapt failed");
        }
        try (Stream<Path> s = Files.walk(tmp)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Each generated file goes through writeIfChanged, so unchanged R.java files keep
                // their modification time in gen.
                writeIfChanged(gen.resolve(tmp.relativize(f).toString()), Files.readString(f));
            }
        }
        // Stored only after aapt and the copy succeed, so a failed run is retried on the next
        // build.
        Files.writeString(printFile, print);
    }

    static String fingerprint(List<String> cmd, List<Path> dirs, Path assets, Path manifest) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The whole command is hashed, so changing any argument or path invalidates the cached
        // result.
        md.update(String.join(" ", cmd).getBytes(StandardCharsets.UTF_8));
        List<Path> all = new ArrayList<>(dirs);
        all.add(manifest);
        if (Files.isDirectory(assets)) all.add(assets);
        for (Path d : all) try (Stream<Path> s = Files.walk(d)) {
            for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                // Each file adds one line of path, size and modification time; file contents are
                // not read.
                md.update((f + ":" + Files.size(f) + ":" + Files.getLastModifiedTime(f).toMillis() + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        // SHA-256 gives 32 bytes, written as 64 lowercase hex characters.
        return HexFormat.of().formatHex(md.digest());
    }

    static void writeIfChanged(Path f, String text) throws IOException {
        if (Files.exists(f) && Files.readString(f).equals(text)) return;
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order visits children before their parent folder, so every folder is
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
