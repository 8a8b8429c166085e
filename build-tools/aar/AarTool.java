/*
 * Prepares the classes, resources and config a Robolectric test build needs from a folder of AARs,
 * in one pass of main over the AARs in file-name order. Each pass explodes one AAR and may jetify
 * its classes.jar in place. Each pass also adds to three things that outlive the loop: the list of
 * staged res folders, the sorted set of library packages and the merged assets folder. After the
 * loop, the app's assets are copied over the merged ones and a single aapt call consumes the
 * collected folders and packages. The properties file is written only if aapt exits with zero.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step. args: aarFilesDir explodedDir classesOut jetifyPrefixes projectDir targetDir
 * Explodes every AAR, jetifies the ones named, unzips classes.jar and libs/*.jar into classesOut,
 * stages each AAR's res/ with the fixes Debian's aapt v1 needs, runs aapt over the app's res and
 * every AAR's res (R.java for the app and every library package, resource apk), merges every AAR's
 * assets/ with the app's (the app's win), and writes the test_config.properties that Robolectric reads.
 */
public class AarTool {
    public static void main(String[] a) throws Exception {
        File in = new File(a[0]), exploded = new File(a[1]), classes = new File(a[2]);
        List<String> jetify = Arrays.asList(a[3].split(","));
        File project = new File(a[4]), target = new File(a[5]);
        // in must be an existing directory; listFiles returns null otherwise, and the sort below
        // would then fail.
        File[] aars = in.listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting fixes the order, so jar entries from later names overwrite earlier ones in
        // classesOut and the res folders reach aapt in this order.
        Arrays.sort(aars);
        List<File> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        File staged = new File(target, "aar-res");
        File assets = new File(target, "merged-assets");
        for (File aar : aars) {
            // Drops the four-character .aar suffix, so foo-1.2.aar gives the folder name foo-1.2.
            String name = aar.getName().substring(0, aar.getName().length() - 4);
            File dir = new File(exploded, name);
            unzip(aar, dir, false);
            File cj = new File(dir, "classes.jar");
            // An empty jetify argument splits into a single empty string, and every name starts
            // with that, so without the isEmpty check it would jetify every AAR.
            if (cj.exists() && jetify.stream().anyMatch(p -> !p.isEmpty() && name.startsWith(p))) {
                File out = new File(dir, "classes-jetified.jar");
                Processor p = Processor.Companion.createProcessor(ConfigParser.INSTANCE.loadDefaultConfig(),
                        false, false, true, "latestReleased", null);
                p.transform(Set.of(new FileMapping(cj, out)), false);
                // The jetified jar replaces classes.jar, so the unzip below picks up the rewritten
                // classes.
                Files.move(out.toPath(), cj.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (cj.exists()) unzip(cj, classes, true);
            File[] lj = new File(dir, "libs").listFiles((d, n) -> n.endsWith(".jar"));
            if (lj != null) for (File j : lj) unzip(j, classes, true);
            String manifest = new String(Files.readAllBytes(new File(dir, "AndroidManifest.xml").toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (m.find()) packages.add(m.group(1));
            File res = new File(dir, "res");
            String[] entries = res.list();
            // res.list() is null when res is missing, so AARs with a missing or empty res add no
            // -S folder.
            if (entries != null && entries.length > 0) {
                File copy = new File(staged, name);
                stage(res.toPath(), copy.toPath());
                resDirs.add(copy);
            }
            File aarAssets = new File(dir, "assets");
            // Assets merge in AAR order, so a later AAR's file replaces an earlier one at the same
            // relative path.
            if (aarAssets.isDirectory()) copyTree(aarAssets.toPath(), assets.toPath());
        }
        File appAssets = new File(project, "src/main/assets");
        if (appAssets.isDirectory()) copyTree(appAssets.toPath(), assets.toPath());
        // The app's R.java comes from the -M manifest, so its package is kept out of the extra
        // list.
        packages.remove("eu.valtavik.sapporo");
        File gen = new File(target, "generated-sources/r");
        gen.mkdirs();
        // --auto-add-overlay lets later -S folders add resources the app's res lacks; aapt v1
        // gives the leftmost -S priority, so the app's res, listed first, wins over library res.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", new File(project, "src/main/AndroidManifest.xml").getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.getPath(), "-F", new File(target, "resources.ap_").getPath(),
                "-S", new File(project, "src/main/res").getPath(), "-A", assets.getPath()));
        for (File r : resDirs) { cmd.add("-S"); cmd.add(r.getPath()); }
        cmd.add("--extra-packages");
        // Joins the library packages with colons, e.g. {a.b, c.d} gives a.b:c.d, and aapt writes
        // an R.java for each.
        cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        File cfg = new File(target, "test-classes/com/android/tools/test_config.properties");
        cfg.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(cfg), StandardCharsets.UTF_8)) {
            w.write("android_merged_manifest=" + new File(project, "src/main/AndroidManifest.xml").getAbsolutePath() + "\n");
            w.write("android_resource_apk=" + new File(target, "resources.ap_").getAbsolutePath() + "\n");
            w.write("android_merged_assets=" + assets.getAbsolutePath() + "\n");
            w.write("android_custom_package=eu.valtavik.sapporo\n");
        }
        System.out.println("AarTool: " + aars.length + " AARs, " + resDirs.size() + " res dirs, " + packages.size() + " packages");
    }

    /** Copies an AAR's res/, rewriting what aapt v1 cannot read: id tags and the API 31 attribute lStar. */
    static void stage(Path from, Path to) throws IOException {
        // Files.walk yields the start path first and each folder before its contents, so
        // directories exist before their files are written.
        try (java.util.stream.Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                Path dest = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) { Files.createDirectories(dest); continue; }
                if (!f.toString().endsWith(".xml")) { Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING); continue; }
                String x = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                // E.g. <id name="x" /> becomes <item type="id" name="x"/>; the lStar declaration
                // turns into a local float attr, and each whitespace-led android:lStar="…"
                // attribute is removed.
                x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                     .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>")
                     .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
                Files.write(dest, x.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Merges from into to, creating folders as needed and replacing any file already at the same
     * relative path.
     */
    static void copyTree(Path from, Path to) throws IOException {
        try (java.util.stream.Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                Path dest = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(dest);
                else Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Extracts each entry of zip under dest. With skipMeta set, META-INF/ entries are skipped, and
     * entries whose canonical path leaves dest, such as ../x, are ignored.
     */
    static void unzip(File zip, File dest, boolean skipMeta) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (skipMeta && e.getName().startsWith("META-INF/")) continue;
                File f = new File(dest, e.getName());
                if (!f.getCanonicalPath().startsWith(dest.getCanonicalPath())) continue;
                if (e.isDirectory()) { f.mkdirs(); continue; }
                // Parent folders are made even when the archive has no directory entry for them.
                f.getParentFile().mkdirs();
                Files.copy(zin, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
