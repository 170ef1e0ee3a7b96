/*
 * Writes the given files into a new zip file at zipFilePath, copying each one through a shared 8
 * KB buffer.
 */
package utility.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * 将文件压缩到zip文件中
     */
    public static void zip(File[] files, String zipFilePath) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                // Entries use only the file name, so folders are flattened and two files with the
                // same name make putNextEntry throw a ZipException.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
