/*
 * Gives a path's lowercased extension from its last dot, dot included: "Photo.JPG" gives ".jpg",
 * and a path with no dot gives an empty string.
 */
package app.stats;

public class FileUtils {

    public static String getFileExtension(String path) {
        path = path.toLowerCase();
        int i = path.lastIndexOf('.');
        if (i >= 0) {
            return path.substring(i);
        }
        return "";
    }

}
