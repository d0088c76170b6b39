/*
 * Reads text lines from a stream and packs files and directory trees into a zip archive. readLines
 * decodes with a charset from the string table, keeps trimmed non-blank lines and returns whatever
 * it has read if an error occurs. zipFiles opens one buffered zip stream and hands each given file
 * to addToZip. addToZip recurses through directories, names each entry by its path below the
 * top-level file and copies file contents in 1 MiB chunks.
 */
package cn.jiguang.util;

import cn.jiguang.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUtils {
    private static final String[] strings;

    // Decodes the obfuscated string table
    static {
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            do {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 120;
                        break;
                    case 1:
                        key = 26;
                        break;
                    case 2:
                        key = 101;
                        break;
                    case 3:
                        key = 119;
                        break;
                    default:
                        key = 96;
                        break;
                }
                chars[i] = (char) (key ^ chars[i]);
                i++;
            } while (i < chars.length);
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Returns trimmed lines with blank ones dropped, so input "a\n  \n b " gives ["a", "b"].
     * Errors are logged, and the lines gathered so far are returned; the result is never null.
     */
    public static ArrayList<String> readLines(InputStream inputStream) {
        ArrayList<String> arrayList = new ArrayList<>();
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, strings[2]);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 2048);
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                String trim = readLine.trim();
                if (!"".equals(trim)) {
                    arrayList.add(trim);
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
            // The returned list keeps the lines read before the failure.
            Logger.i(strings[3], e.getMessage());
        } finally {
            // Closes the reader even when reading failed, which also closes the given stream.
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return arrayList;
    }

    private static void addToZip(File file, ZipOutputStream zipOutputStream, String parentPath) throws IOException {
        // The separator is skipped for a blank parent, so top-level items are named by their file
        // name alone: directory "logs" gives "logs", and its child "a.txt" gives "logs" +
        // File.separator + "a.txt".
        String entryPath = parentPath + (parentPath.trim().length() == 0 ? "" : File.separator) + file.getName();
        // Encodes the path with one charset from the table and decodes it with another; the
        // converted name is also passed on as the parent for any children.
        String entryName = new String(entryPath.getBytes(strings[1]), strings[0]);
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            // An empty directory adds no entry. When listFiles returns null, for example for an
            // unreadable directory, the directory is skipped as well.
            if (listFiles != null) {
                for (File child : listFiles) {
                    addToZip(child, zipOutputStream, entryName);
                }
                return;
            }
            return;
        }
        // A 1 MiB copy buffer, the same size as the input stream's internal buffer.
        byte[] buffer = new byte[1048576];
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file), buffer.length);
        zipOutputStream.putNextEntry(new ZipEntry(entryName));
        while (true) {
            int read = bufferedInputStream.read(buffer);
            if (read == -1) {
                break;
            }
            zipOutputStream.write(buffer, 0, read);
        }
        bufferedInputStream.close();
        zipOutputStream.flush();
        // Closes this entry so the next putNextEntry starts a new one.
        zipOutputStream.closeEntry();
    }

    public static void zipFiles(Collection<File> files, File zipFile) throws IOException {
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 1048576));
        for (File file : files) {
            // Each top-level file starts with an empty parent, so it sits at the archive root.
            addToZip(file, zipOutputStream, "");
        }
        // Closing writes the zip's central directory; the archive is incomplete until then.
        zipOutputStream.close();
    }
}
