package com.solnonia.vtlib.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    public static byte[] readFileAsByteArray(String path) {
        try {
            return java.nio.file.Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * With paramBoolean false, this is a plain File.delete, which fails on a non-empty directory.
     * With it true, subdirectories are emptied depth-first before each entry is deleted. Only the
     * top-level delete result is returned.
     */
    public static boolean deleteFileOrDirectory(String fileName, boolean paramBoolean) {
        boolean flag = false;
        File file = null;
        if (paramBoolean) {
            file = new File(fileName);
            if (file.isFile()) {
                flag = file.delete();
            } else if (file.isDirectory()) {
                if (file.listFiles().length == 0) {
                    flag = file.delete();
                } else {
                    int m = file.listFiles().length;
                    File[] arrayOfFile = file.listFiles();
                    for (int i = 0; i < m; i++) {
                        if (arrayOfFile[i].isDirectory()) {
                            deleteFileOrDirectory(arrayOfFile[i]
                                    .getAbsolutePath(), true);
                        }
                        arrayOfFile[i].delete();
                    }
                    flag = file.delete();
                }
            }
        } else {
            flag = new File(fileName).delete();
        }
        return flag;
    }

    // With flag set, copies a directory tree; otherwise copies a single file.
    public static void copyFile(String originFile, String targetFile, boolean flag) throws IOException {
        if (flag) {
            File file = new File(targetFile);
            file.mkdirs();
            String[] list = new File(originFile).list();
            for (int m = 0; m < list.length; m++) {
                File file2;
                if (originFile.endsWith(File.separator)) {
                    file2 = new File(originFile + list[m]);
                } else {
                    file2 = new File(originFile + File.separator + list[m]);
                }
                if (file2.isFile()) {
                    FileInputStream inputStream = new FileInputStream(file2);
                    FileOutputStream outputStream = new FileOutputStream(targetFile + "/" + file2.getName().toString());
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
                if (file2.isDirectory()) {
                    copyFile(originFile + "/" + list[m], targetFile + "/" + list[m], true);
                }
            }
        } else {
            // A missing source file is silently ignored, with no exception and no target created.
            File file = new File(originFile);
            if (file.exists()) {
                InputStream inputStream = new FileInputStream(originFile);
                file = new File(targetFile);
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
     * The source is deleted only after copyFile returns. If the copy throws, the IOException
     * propagates and the source is left in place. A missing single source copies nothing, and the
     * delete then returns false.
     */
    public static boolean moveFile(String originFile, String targetFile, boolean paramBoolean) throws IOException {
        boolean returnFlag = false;
        copyFile(originFile, targetFile, paramBoolean);
        if (paramBoolean) {
            returnFlag = deleteFileOrDirectory(originFile, true);
        } else {
            returnFlag = deleteFile(originFile);
        }
        return returnFlag;
    }

    // Groups digits by thousands; with paramBoolean the value is truncated and two decimals are appended.
    public static String formatNumber(double paramDouble, boolean paramBoolean) {
        String str1 = "";
        String str2 = "";
        String str3 = "";
        String str4 = "";
        if (paramDouble < 0.0D) {
            str3 = "-";
        } else if ((paramDouble != 0.0D) && (paramDouble < 0.1D)) {
            return paramDouble + "";
        }
        // Appending "00" ensures at least two characters after the point, so 5.0 yields "00" and
        // 5.5 yields "50".
        str2 = paramDouble + "00";
        str2 = str2.substring(str2.lastIndexOf(".") + 1,
                str2.lastIndexOf(".") + 3);
        if (paramBoolean) {
            str1 = (int) Math.floor(Math.abs(paramDouble)) + "";
        } else {
            str1 = Math.round(Math.abs(paramDouble)) + "";
        }
        // m is the size of the leading group. For "123456", m is 0 and there is no leading group,
        // so the loop alone builds "123,456".
        int m = str1.length() % 3;
        int n = str1.length() / 3;
        if (m > 0) {
            str4 = str1.substring(0, m) + ",";
        }
        for (int i = 0; i < n; i++) {
            str4 = str4 + str1.substring(i * 3 + m, i * 3 + 3 + m) + ",";
        }
        if (str4.length() > 1) {
            str4 = str4.substring(0, str4.length() - 1);
        }
        if (paramBoolean) {
            str4 = str3 + str4 + "." + str2;
        } else {
            str4 = str3 + str4;
        }
        return str4;
    }

    public static void zipFile(String inputFileName, String zipFileName)
            throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(
                zipFileName));
        File inputFile = new File(inputFileName);
        Log.d("apollo", inputFile.getParent() + "===" + inputFile.getAbsolutePath());
        // Entry names are relative to the input's parent folder, so the archive's top entry is the
        // input's own name.
        addToZip(inputFile.getParent() + java.io.File.separator,
                inputFile.getName(), out);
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
            ZipEntry zipEntry = new ZipEntry(fileString);
            FileInputStream inputStream = new FileInputStream(file);
            zipOutputSteam.putNextEntry(zipEntry);
            int len;
            byte[] buffer = new byte[4096];
            while ((len = inputStream.read(buffer)) != -1) {
                zipOutputSteam.write(buffer, 0, len);
            }
            zipOutputSteam.closeEntry();
        } else {
            String fileList[] = file.list();
            // An empty directory gets its own entry with a trailing separator, so it still appears
            // in the archive.
            if (fileList.length <= 0) {
                ZipEntry zipEntry = new ZipEntry(fileString
                        + java.io.File.separator);
                zipOutputSteam.putNextEntry(zipEntry);
                zipOutputSteam.closeEntry();
            }
            for (int i = 0; i < fileList.length; i++) {
                addToZip(folderString + fileString + "/", fileList[i],
                        zipOutputSteam);
            }
        }
    }
}
