import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper: Maven puts no AAR on a class path, so this unpacks every AAR found under the
 * first folder: the classes of its classes.jar and libs/*.jar go into the second folder, and its
 * res/ into the third folder, one sub-folder per artifact, for aapt.
 * Usage: java tools/UnpackAars.java AAR_DIR CLASSES_DIR [RES_DIR]
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]);
        Path classes = Paths.get(args[1]);
        if (!Files.isDirectory(aars)) {
            return;
        }
        List<Path> found;
        try (Stream<Path> walk = Files.walk(aars)) {
            found = walk.filter(p -> p.toString().endsWith(".aar")).collect(Collectors.toList());
        }
        for (Path aar : found) {
            String name = aar.getParent().getParent().getFileName().toString();
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String entryName = entry.getName();
                    if (entryName.equals("classes.jar") || (entryName.startsWith("libs/") && entryName.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            unjar(in, classes);
                        }
                    } else if (args.length > 2 && entryName.startsWith("res/") && !entry.isDirectory()) {
                        Path target = Paths.get(args[2], name).resolve(entryName);
                        Files.createDirectories(target.getParent());
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    private static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                continue;
            }
            Path target = classes.resolve(entry.getName());
            Files.createDirectories(target.getParent());
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
