package com.dravevo.core.utils;

import android.content.Context;

import com.valtaren.enterplorer.tools.FileTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers of the web container.
 */
public class FileUtils {

    /**
     * The text of a file (UTF-8), "" when it cannot be read.
     */
    public static String readFile(String path) {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The text of a file in the app's assets, "" when it cannot be read.
     */
    public static String readAssertResource(Context context, String fileName) {
        return FileTool.readAssertResource(context, fileName);
    }

    /**
     * Writes the stream, to its end, to the file name in dir (made if missing) and closes it;
     * false when that fails.
     */
    public static boolean writeToFile(String dir, String name, InputStream in) {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (InputStream source = in; FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unpacks a zip archive into dir; an entry that would land outside dir fails the whole
     * unpacking.
     */
    public static void unzip(InputStream zip, File dir) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(zip)) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(base)) {
                    throw new IOException("zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
