// Stand-in for the maker's shared-library FileUtil (file search).
package com.welteren.core.utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileUtil {

    /**
     * Adds every file under dir (recursively) whose name contains fileName to out, as a map with
     * "fileName" and "filePath".
     */
    public static void searchFile(String fileName, File dir, List<Map<String, Object>> out) {
        if (fileName == null || dir == null || out == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                searchFile(fileName, f, out);
            } else if (f.getName().contains(fileName)) {
                Map<String, Object> m = new HashMap<>();
                m.put("fileName", f.getName());
                m.put("filePath", f.getAbsolutePath());
                out.add(m);
            }
        }
    }
}
