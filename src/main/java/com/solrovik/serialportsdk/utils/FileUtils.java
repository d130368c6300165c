/*
 * Reads a whole resource into bytes, trying the path as a local file first and otherwise as a URL.
 */
package com.solrovik.serialportsdk.utils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

public class FileUtils {

    /**
     * 读取路径或URL所指文件的内容，读取失败返回null
     */
    public static byte[] getUrlFile(String path) {
        try {
            File file = new File(path);
            // A directory or a missing file falls through to the URL attempt, which fails for a
            // plain path, so null comes back.
            if (file.isFile())
                return Files.readAllBytes(file.toPath());
            try (InputStream in = new URL(path).openStream()) {
                return in.readAllBytes();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
