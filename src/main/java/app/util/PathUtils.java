package app.util;

import org.apache.commons.io.FilenameUtils;

/**
 * Path helpers: the last part of a path, and a name made safe to use as a file name.
 */
public class PathUtils {
    public static String getFileName(String path) {
        return FilenameUtils.getName(path);
    }

    /** Characters a file name cannot hold become "_": "a/b:c" gives "a_b_c". */
    public static String sanitize(String name) {
        return name.replaceAll("[/\\\\:*?\"<>|]", "_").trim();
    }

    /** The folder of a file, ending with "/": "/d/general/general" gives "/d/general/". */
    public static String getDictDirectory(String path) {
        return FilenameUtils.getFullPath(path);
    }
}
