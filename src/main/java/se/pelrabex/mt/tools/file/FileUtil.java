/*
 * deltree removes a file or a whole directory tree; copy overwrites the target with the source.
 */
package se.pelrabex.mt.tools.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Deletes the file, or the directory and all that it holds.
     */
    public static void deltree(File file) {
        // listFiles is null for a plain file, ending the recursion; children go first because a
        // directory must be empty to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deltree(child);
            }
        }
        file.delete();
    }

    public static void copy(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
