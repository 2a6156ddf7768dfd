/*
 * Static helpers for reading whole files, deleting, copying and moving files or directory trees,
 * formatting numbers with thousands grouping, and zipping a file or folder. Copying and zipping
 * walk directories recursively and stream through fixed-size buffers. moveFile is a copy followed
 * by a delete of the source and returns only the delete result. Copy and zip failures surface as
 * IOException, read failures as IllegalStateException, and delete failures as false results.
 */
package com.solnonia.vtlib.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    /**
     * Reads the whole file into memory and rethrows any I/O error as an unchecked
     * IllegalStateException that wraps the cause; java.nio.file is available on Android from API
     * 26.
     */
    public static byte[] readFileAsByteArray(String path) {
        try {
            return java.nio.file.Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns false for a missing file or a non-empty directory.
     */
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * With recursive false, this is a plain File.delete, which fails on a non-empty directory.
     * With it true, subdirectories are emptied depth-first before each entry is deleted. Only the
     * top-level delete result is returned.
     */
    public static boolean deleteFileOrDirectory(String fileName, boolean recursive) {
        boolean deleted = false;
        File file = null;
        if (recursive) {
            file = new File(fileName);
            if (file.isFile()) {
                deleted = file.delete();
            } else if (file.isDirectory()) {
                if (file.listFiles().length == 0) {
                    deleted = file.delete();
                } else {
                    int count = file.listFiles().length;
                    File[] files = file.listFiles();
                    for (int i = 0; i < count; i++) {
                        if (files[i].isDirectory()) {
                            deleteFileOrDirectory(files[i]
                                    .getAbsolutePath(), true);
                        }
                        // For a plain file this is its only delete; for a directory it removes the
                        // folder that the recursion above has just emptied.
                        files[i].delete();
                    }
                    deleted = file.delete();
                }
            }
        } else {
            deleted = new File(fileName).delete();
        }
        return deleted;
    }

    // With directory set, copies a directory tree; otherwise copies a single file.
    public static void copyFile(String originFile, String targetFile, boolean directory) throws IOException {
        // Creates the target tree, then copies each file child through a 1 KB buffer and recurses
        // into each directory child.
        if (directory) {
            File file = new File(targetFile);
            file.mkdirs();
            String[] list = new File(originFile).list();
            for (int index = 0; index < list.length; index++) {
                File source;
                // Avoids a doubled separator when originFile already ends with one.
                if (originFile.endsWith(File.separator)) {
                    source = new File(originFile + list[index]);
                } else {
                    source = new File(originFile + File.separator + list[index]);
                }
                if (source.isFile()) {
                    FileInputStream inputStream = new FileInputStream(source);
                    // Copied files keep their names under targetFile and overwrite any existing
                    // file of the same name.
                    FileOutputStream outputStream = new FileOutputStream(targetFile + "/" + source.getName().toString());
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int i = inputStream.read(buffer);
                        if (i == -1) {
                            break;
                        }
                        outputStream.write(buffer, 0, i);
                    }
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                }
                if (source.isDirectory()) {
                    copyFile(originFile + "/" + list[index], targetFile + "/" + list[index], true);
                }
            }
        } else {
            // A missing source file is skipped with no exception, and no target is created.
            File file = new File(originFile);
            if (file.exists()) {
                InputStream inputStream = new FileInputStream(originFile);
                file = new File(targetFile);
                // The target's parent directories are created first, so a deep target path works.
                file.getParentFile().mkdirs();
                file.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                while (true) {
                    int i = inputStream.read(buffer);
                    if (i == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, i);
                }
                inputStream.close();
                outputStream.close();
                return;
            }
        }
    }

    /**
     * Deletes the source only if the copy returns without throwing; since the result is only the
     * delete's, moving a missing file yields false.
     */
    public static boolean moveFile(String originFile, String targetFile, boolean directory) throws IOException {
        boolean returnFlag = false;
        copyFile(originFile, targetFile, directory);
        if (directory) {
            returnFlag = deleteFileOrDirectory(originFile, true);
        } else {
            returnFlag = deleteFile(originFile);
        }
        return returnFlag;
    }

    // Groups digits by thousands; with withDecimals set, the value is truncated and two decimals are appended.
    public static String formatNumber(double value, boolean withDecimals) {
        String integerPart = "";
        String decimals = "";
        String sign = "";
        String result = "";
        // Negative values keep their sign separately and are formatted by magnitude; nonzero
        // values below 0.1 return Double.toString as it is, so 0.05 gives "0.05" with no grouping
        // and no fixed decimals.
        if (value < 0.0D) {
            sign = "-";
        } else if ((value != 0.0D) && (value < 0.1D)) {
            return value + "";
        }
        // The plain digits (no scientific notation, as Double.toString gives from ten million on),
        // cut to two decimals, so 5.0 yields "00" and 5.5 yields "50".
        decimals = BigDecimal.valueOf(value).setScale(2, RoundingMode.DOWN).toPlainString();
        // Takes the two digits after the point; for -5.5 the scaled string is "-5.50", giving
        // "50".
        decimals = decimals.substring(decimals.lastIndexOf(".") + 1,
                decimals.lastIndexOf(".") + 3);
        if (withDecimals) {
            // With decimals the magnitude is floored to match the truncated decimals; without them
            // it is rounded half up, so 2.5 gives "3".
            integerPart = (int) Math.floor(Math.abs(value)) + "";
        } else {
            integerPart = Math.round(Math.abs(value)) + "";
        }
        // For "123456", leadingGroupSize is 0 and there is no leading group, so the loop alone
        // builds "123,456".
        int leadingGroupSize = integerPart.length() % 3;
        int groupCount = integerPart.length() / 3;
        // For 1234567 leadingGroupSize is 1, so the result starts "1," and the loop adds "234,"
        // and "567,".
        if (leadingGroupSize > 0) {
            result = integerPart.substring(0, leadingGroupSize) + ",";
        }
        for (int i = 0; i < groupCount; i++) {
            result = result + integerPart.substring(i * 3 + leadingGroupSize, i * 3 + 3 + leadingGroupSize) + ",";
        }
        // Drops the trailing comma; a value of 0 gives "0," here, which becomes "0".
        if (result.length() > 1) {
            result = result.substring(0, result.length() - 1);
        }
        if (withDecimals) {
            // For -1234.567 with decimals, the sign "-", "1,234" and "56" give "-1,234.56".
            result = sign + result + "." + decimals;
        } else {
            result = sign + result;
        }
        return result;
    }

    /**
     * Zips one file, or a folder's contents, into zipFileName by starting from the input's parent
     * directory and its name.
     */
    public static void zipFile(String inputFileName, String zipFileName)
            throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
                zipFileName));
        File inputFile = new File(inputFileName);
        Log.d("apollo", inputFile.getParent() + "===" + inputFile.getAbsolutePath());
        // The trailing separator lets addToZip build child paths by plain concatenation.
        addToZip(inputFile.getParent() + java.io.File.separator,
                inputFile.getName(), out);
        // finish writes the archive's central directory before the stream is closed.
        out.finish();
        out.close();
    }

    private static void addToZip(String folderString, String fileString,
                                 ZipOutputStream zipOutputSteam) throws IOException {
        Log.d("apollo", "folderString:" + folderString + "\nfileString:"
                + fileString + "\n==========================");
        if (zipOutputSteam == null) {
            return;
        }
        File file = new File(folderString + fileString);
        if (file.isFile()) {
            // The entry is named with only the file's own name, not the folders above it, so files
            // inside folders are placed at the archive root.
            ZipEntry zipEntry = new ZipEntry(fileString);
            FileInputStream inputStream = new FileInputStream(file);
            zipOutputSteam.putNextEntry(zipEntry);
            int len;
            byte[] buffer = new byte[4096];
            while ((len = inputStream.read(buffer)) != -1) {
                zipOutputSteam.write(buffer, 0, len);
            }
            inputStream.close();
            zipOutputSteam.closeEntry();
        } else {
            String fileList[] = file.list();
            // An empty folder still gets an entry, named with a trailing separator.
            if (fileList.length <= 0) {
                ZipEntry zipEntry = new ZipEntry(fileString
                        + java.io.File.separator);
                zipOutputSteam.putNextEntry(zipEntry);
                zipOutputSteam.closeEntry();
            }
            // Recurses with the folder's path appended to folderString while fileString is only
            // the child's name.
            for (int i = 0; i < fileList.length; i++) {
                addToZip(folderString + fileString + "/", fileList[i],
                        zipOutputSteam);
            }
        }
    }
}
