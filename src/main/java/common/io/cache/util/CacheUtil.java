/*
 * Recursively prunes a cache folder by file age, then deletes any sub-folder left empty, even one
 * that was already empty.
 */
package common.io.cache.util;

import java.io.File;

public class CacheUtil {
    // deletes the files of dir older than the given days, sub-folders included; 0 deletes all
    public static void trimCache(File dir, int days) {
        File[] files = dir.listFiles();
        if (files == null) return;
        // The 24L makes the product long, so large day counts don't overflow int; 7 days puts the
        // cutoff 604,800,000 ms back.
        long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        for (File file : files) {
            if (file.isDirectory()) {
                trimCache(file, days);
                String[] left = file.list();
                if (left != null && left.length == 0) file.delete();
            } else if (days == 0 || file.lastModified() < limit) {
                file.delete();
            }
        }
    }
}
