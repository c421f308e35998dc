// Build step run by exec-maven-plugin (java build/Build.java) in generate-sources: unpacks the
// AARs listed in target/aars.txt (classes into target/classes, res/ into target/aar), rewrites what
// Debian's aapt 1 with the API-29 framework can't read, runs aapt to make the app's R and the
// resource package, gives each library package an R, and writes Robolectric's test_config.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Each step reads the state the previous one left. The unpacked AARs in target/aar/<index> feed
 * aapt. The app's R must be written before the library R classes, which subclass it.
 */
public class Build {
    static final Path TARGET = Paths.get("target");
    static final Path AARS = TARGET.resolve("aar");
    static final Path CLASSES = TARGET.resolve("classes");
    static final Path GEN = TARGET.resolve("generated-sources/r");
    static final String APP = "com.dalvatia.android";

    public static void main(String[] args) throws Exception {
        // aars.txt holds AAR paths joined by the platform path separator. An empty file means no
        // AARs, because splitting "" would give one empty path.
        String list = new String(Files.readAllBytes(TARGET.resolve("aars.txt"))).trim();
        List<String> aars = list.isEmpty() ? List.of() : Arrays.asList(list.split(File.pathSeparator));
        Path stamp = AARS.resolve("stamp");
        // Unpacking is skipped only when the stamp matches the whole list. The stamp is written
        // after every AAR is unpacked, so an interrupted run unpacks everything again.
        if (!Files.exists(stamp) || !new String(Files.readAllBytes(stamp)).equals(list)) {
            deleteTree(AARS);
            // The directory name is the AAR's position in the list. The loop below finds each
            // AAR's res and manifest by that same index.
            for (int i = 0; i < aars.size(); i++) unpack(Paths.get(aars.get(i)), AARS.resolve(String.valueOf(i)));
            Files.write(stamp, list.getBytes());
        }
        // aapt is run with -f (force overwrite), -m (make package dirs under -J) and
        // --non-constant-id (ids are not compile-time constants). The app's res is the first -S,
        // and the libraries' res directories follow in list order.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--non-constant-id", "--auto-add-overlay",
                "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", GEN.toString(), "-F", TARGET.resolve("resources.ap_").toString()));
        Set<String> packages = new TreeSet<>();
        for (int i = 0; i < aars.size(); i++) {
            Path dir = AARS.resolve(String.valueOf(i));
            if (Files.isDirectory(dir.resolve("res"))) {
                cmd.add("-S");
                cmd.add(dir.resolve("res").toString());
            }
            // The first package="..." in the library manifest names the library. The app's own
            // package is skipped because aapt already writes that R. The TreeSet drops duplicates.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(dir.resolve("AndroidManifest.xml")));
            if (m.find() && !m.group(1).equals(APP)) packages.add(m.group(1));
        }
        // Clearing GEN means an R left by a library that was dropped from the list cannot stay
        // behind.
        deleteTree(GEN);
        Files.createDirectories(GEN);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path appR = GEN.resolve(APP.replace('.', '/')).resolve("R.java");
        // Removing final from the inner classes lets the library R classes built below extend
        // them.
        String r = read(appR).replace("public static final class", "public static class");
        // fixXml strips android:lStar, so aapt emits no ColorStateListItem_android_lStar. This
        // alias points that name at the lStar index. If no lStar field is present, the text stays
        // as it was.
        r = r.replaceFirst("(public static int ColorStateListItem_lStar\\s*=\\s*\\d+;)",
                "$1\n        public static int ColorStateListItem_android_lStar = ColorStateListItem_lStar;");
        Files.write(appR, r.getBytes());
        // Every inner class of the app's R gets an empty subclass in each library R. For example,
        // a library's R.id then resolves to com.dalvatia.android.R.id, so all packages share one
        // id space.
        Matcher inner = Pattern.compile("public static class (\\w+)").matcher(r);
        StringBuilder body = new StringBuilder();
        while (inner.find()) body.append("    public static class ").append(inner.group(1))
                .append(" extends ").append(APP).append(".R.").append(inner.group(1)).append(" {}\n");
        for (String pkg : packages) {
            Path out = GEN.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.write(out, ("package " + pkg + ";\n\npublic final class R {\n" + body + "}\n").getBytes());
        }
        // Robolectric reads this file from the classpath to find the manifest, the resource
        // package aapt wrote, and the package of R.
        Path config = CLASSES.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, ("android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + TARGET.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_custom_package=" + APP + "\n").getBytes());
    }

    /**
     * There are two passes. Macros from all res/values* entries are collected first, so a use can
     * be inlined whatever the zip's entry order.
     */
    static void unpack(Path aar, Path dir) throws IOException {
        Map<String, String> macros = new HashMap<>();
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (!e.getName().startsWith("res/values")) continue;
                Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            if (c.isDirectory() || !c.getName().endsWith(".class")) continue;
                            Path out = CLASSES.resolve(c.getName());
                            Files.createDirectories(out.getParent());
                            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (name.equals("AndroidManifest.xml") || name.startsWith("res/") && keepResDir(name)) {
                    Path out = dir.resolve(name);
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only XML under res/ is rewritten, and the other files are copied byte for
                    // byte. fixXml may delete macro definitions because they were already
                    // collected.
                    if (name.endsWith(".xml") && name.startsWith("res/")) data = inlineMacros(fixXml(name, new String(data, "UTF-8")), macros).getBytes("UTF-8");
                    Files.write(out, data);
                }
            }
        }
    }

    /** Drops resource folders qualified for API 30 and up, which aapt's API-29 framework can't serve. */
    static boolean keepResDir(String name) {
        // The name is cut to its folder plus the slash, e.g. "res/values-v31/x.xml" becomes
        // "values-v31/". That has v31, so it is dropped, while "drawable-night-v29/" is kept.
        Matcher m = Pattern.compile("-v(\\d+)(/|-)").matcher(name.substring(4, name.indexOf('/', 4) + 1));
        return !m.find() || Integer.parseInt(m.group(1)) < 30;
    }

    /**
     * These are textual rewrites, so they match only the exact layouts written in the patterns.
     * For example, format is removed only after name in one pattern and only before it in the
     * other.
     */
    static String fixXml(String name, String xml) {
        xml = xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                .replaceAll("\\s*android:lStar=\"[^\"]*\"", "")
                .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<dimen name=\"([^\"]+)\">(-?[0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>")
                .replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1")
                .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
        if (name.startsWith("res/values")) {
            // Macro definitions are removed here, after unpack has already read them from the zip.
            xml = dropRepeatedAttrs(xml.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", ""));
        } else {
            // In non-values XML, "@id/" references become "@+id/", so aapt creates an id even when
            // no values file declares it.
            xml = xml.replaceAll("\"@id/", "\"@+id/");
        }
        return xml;
    }

    /** Material's macros (a newer aapt's feature): each use is replaced by the value it stands for. */
    static String inlineMacros(String xml, Map<String, String> macros) {
        Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(xml);
        StringBuffer out = new StringBuffer();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(macros.get(m.group(1))));
        m.appendTail(out);
        return out.toString();
    }

    /** Removes a second declaration of the same attr inside one declare-styleable. */
    static String dropRepeatedAttrs(String xml) {
        Matcher styleable = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>").matcher(xml);
        StringBuffer out = new StringBuffer();
        while (styleable.find()) {
            Set<String> seen = new HashSet<>();
            // An attr is either self-closing or runs to the first "</attr>". The first declaration
            // of a name is kept, and later ones are replaced by nothing.
            Matcher attr = Pattern.compile("(?s)<attr name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)").matcher(styleable.group());
            StringBuffer block = new StringBuffer();
            while (attr.find()) attr.appendReplacement(block, seen.add(attr.group(1)) ? Matcher.quoteReplacement(attr.group()) : "");
            attr.appendTail(block);
            styleable.appendReplacement(out, Matcher.quoteReplacement(block.toString()));
        }
        styleable.appendTail(out);
        return out.toString();
    }

    static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), "UTF-8");
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted.
            for (Path path : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(path);
        }
    }
}
