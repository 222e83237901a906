// The Android steps of the Maven build that Maven has no plugin for here, run as `java AndroidBuild.java`:
//   unpack <target>                  each target/aars/*.aar: classes.jar and libs/*.jar merged into
//                                    target/classes, res/ (made readable by aapt v1) into target/aar-res
//   resources <target> <src/main> <capacitor src/main> <deps target>... -- <class path>
//                                    aapt packs the resources and writes R for the library packages,
//                                    javac compiles them with Capacitor's Java, and Robolectric gets
//                                    its test_config.properties
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /** android.R.attr.lStar (API 31), unknown to aapt v1. */
    static final String LSTAR = "0x01010647";
    /** Their R classes are committed in src/main/java. */
    static final Set<String> COMMITTED_R = Set.of("com.wellatix.android", "androidx.coordinatorlayout");

    public static void main(String[] args) throws Exception {
        if (args[0].equals("unpack")) unpack(Path.of(args[1]));
        else resources(args);
    }

    static void unpack(Path target) throws IOException {
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path resOut = target.resolve("aar-res");
        Map<String, ByteArrayOutputStream> services = new TreeMap<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) { aars = s.sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            String pkg = null;
            boolean hasR = false;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        mergeJar(zip.getInputStream(e), classes, services);
                    } else if (n.startsWith("res/") && keepResDir(n)) {
                        Path out = resOut.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (n.endsWith(".xml")) data = fixXml(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(out, data);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        hasR = zip.getInputStream(e).readAllBytes().length > 0;
                    }
                }
            }
            if (hasR && pkg != null && Files.isDirectory(resOut.resolve(name))) Files.writeString(resOut.resolve(name).resolve("package"), pkg);
        }
        for (Map.Entry<String, ByteArrayOutputStream> s : services.entrySet()) {
            Path out = classes.resolve(s.getKey());
            Files.createDirectories(out.getParent());
            Files.write(out, s.getValue().toByteArray());
        }
    }

    static void mergeJar(InputStream jar, Path classes, Map<String, ByteArrayOutputStream> services) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
            if (n.startsWith("META-INF/services/")) {
                ByteArrayOutputStream buf = services.computeIfAbsent(n, k -> new ByteArrayOutputStream());
                buf.write(in.readAllBytes());
                buf.write('\n');
                continue;
            }
            Path out = classes.resolve(n);
            Files.createDirectories(out.getParent());
            Files.write(out, in.readAllBytes());
        }
    }

    /** aapt v1 knows API 29: resource folders for later versions are dropped. */
    static boolean keepResDir(String entry) {
        Matcher m = Pattern.compile("-v(\\d+)(-|/)").matcher(entry.split("/")[1] + "/");
        return !m.find() || Integer.parseInt(m.group(1)) <= 29;
    }

    static String fixXml(String xml) {
        return xml.replaceAll("<id(\\s[^>]*?)/>", "<item type=\"id\"$1/>")
            .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
            .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
    }

    static void resources(String[] args) throws Exception {
        Path target = Path.of(args[1]).toAbsolutePath(), main = Path.of(args[2]).toAbsolutePath(), capacitor = Path.of(args[3]).toAbsolutePath();
        int sep = Arrays.asList(args).indexOf("--");
        List<String> resDirs = new ArrayList<>(List.of(main.resolve("res").toString(), capacitor.resolve("res").toString()));
        Set<String> packages = new TreeSet<>(Set.of("com.getcapacitor.android"));
        for (int i = 4; i < sep; i++) {
            Path aarRes = Path.of(args[i]).resolve("aar-res");
            if (!Files.isDirectory(aarRes)) continue;
            try (Stream<Path> s = Files.list(aarRes)) {
                for (Path dir : s.sorted().collect(Collectors.toList())) {
                    if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res").toString());
                    if (Files.exists(dir.resolve("package"))) packages.add(Files.readString(dir.resolve("package")).trim());
                }
            }
        }
        packages.removeAll(COMMITTED_R);
        List<String> pkgs = new ArrayList<>(packages);

        Path assets = Files.createDirectories(target.resolve("assets"));
        for (Path from : List.of(capacitor.resolve("assets"), main.resolve("assets"))) copyTree(from, assets);
        Path rOut = target.resolve("generated-sources/r");
        deleteTree(rOut);
        Files.createDirectories(rOut);
        Path apk = target.resolve("resources.ap_");
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", main.resolve("AndroidManifest.xml").toString(), "-I", FRAMEWORK_RES, "-J", rOut.toString(),
            "-F", apk.toString(), "-A", assets.toString(),
            "--custom-package", pkgs.get(0), "--extra-packages", String.join(":", pkgs.subList(1, pkgs.size()))));
        for (String dir : resDirs) { aapt.add("-S"); aapt.add(dir); }
        run(aapt);

        List<File> sources = new ArrayList<>();
        try (Stream<Path> s = Stream.concat(Files.walk(rOut), Files.walk(capacitor.resolve("java")))) {
            for (Path p : s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList())) {
                if (p.getFileName().toString().equals("R.java")) Files.writeString(p, addLStar(Files.readString(p)));
                sources.add(p.toFile());
            }
        }
        compile(sources, args[sep + 1], target.resolve("classes"));

        // Robolectric reads the resources from here; the tests' manifest adds ui-test-manifest's activity.
        String manifest = Files.readString(main.resolve("AndroidManifest.xml")).replace("</application>",
            "    <activity android:name=\"androidx.activity.ComponentActivity\" android:exported=\"true\"/>\n    </application>");
        Path testManifest = Files.createDirectories(target.resolve("test-manifest")).resolve("AndroidManifest.xml");
        Files.writeString(testManifest, manifest);
        Path config = Files.createDirectories(target.resolve("test-classes/com/android/tools")).resolve("test_config.properties");
        Files.writeString(config, "android_merged_manifest=" + testManifest + "\nandroid_resource_apk=" + apk
            + "\nandroid_merged_assets=" + assets + "\nandroid_custom_package=com.wellatix.android\n");
    }

    /** Puts android:lStar back into ColorStateListItem, in sorted place, shifting the later indices. */
    static String addLStar(String r) {
        Matcher m = Pattern.compile("(public static final int)\\[\\] ColorStateListItem = \\{([^}]*)\\};").matcher(r);
        if (!m.find()) return r;
        List<String> ids = new ArrayList<>(List.of(m.group(2).trim().split("\\s*,\\s*")));
        int at = 0;
        while (at < ids.size() && Long.decode(ids.get(at)) < Long.decode(LSTAR)) at++;
        ids.add(at, LSTAR);
        final int pos = at;
        String shifted = Pattern.compile("(int ColorStateListItem_\\w+ = )(\\d+);").matcher(r.substring(m.end())).replaceAll(x -> {
            int i = Integer.parseInt(x.group(2));
            return x.group(1) + (i >= pos ? i + 1 : i) + ";";
        });
        return r.substring(0, m.start()) + m.group(1) + "[] ColorStateListItem = { " + String.join(", ", ids) + " };\n        "
            + m.group(1) + " ColorStateListItem_android_lStar = " + pos + ";" + shifted;
    }

    static void compile(List<File> sources, String classPath, Path out) throws IOException {
        javax.tools.JavaCompiler c = javax.tools.ToolProvider.getSystemJavaCompiler();
        try (javax.tools.StandardJavaFileManager fm = c.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            List<String> opts = List.of("-d", out.toString(), "-cp", classPath, "--release", "17", "-nowarn", "-proc:none", "-encoding", "UTF-8");
            if (!c.getTask(null, fm, null, opts, null, fm.getJavaFileObjectsFromFiles(sources)).call())
                throw new IllegalStateException("javac failed");
        }
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd.get(0));
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path out = to.resolve(from.relativize(p).toString());
                Files.createDirectories(out.getParent());
                Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
