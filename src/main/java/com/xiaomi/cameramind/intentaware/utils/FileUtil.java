/*
 * Provides file system helpers: it collects policy files from a directory tree in a fixed order,
 * deletes and copies trees, lists directories in sorted order, and reads and writes small files.
 * The tree routines walk directories through listFiles, so they see regular files before
 * subdirectories, each group in name order. The copy and delete routines stop at the first failure
 * and leave the work partly done. Most methods report failure through a return value or a log line
 * instead of throwing.
 */
package com.xiaomi.cameramind.intentaware.utils;

import com.xiaomi.cameramind.CamLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Appends to pathes and returns it, creating the list when it is null; it comes back unchanged
     * if path is not an existing directory. For each directory the order is its policy.xml.enc,
     * its other files, app/policy.xml.enc, the other files in app, then every subdirectory except
     * app, recursively and depth-first; subdirectories inside app are never visited. For root with
     * b.xml, policy.xml.enc, app/a.xml and x/c.xml, the result is root/policy.xml.enc, root/b.xml,
     * root/app/a.xml, root/x/c.xml.
     */
    public static List<String> parsePolicyFileList(String path, List<String> pathes) {
        if (pathes == null) {
            pathes = new ArrayList<>();
        }

        File rootPolicyDir = new File(path);
        if (!rootPolicyDir.exists() || !rootPolicyDir.isDirectory()) {
            return pathes;
        }

        // 1. add default policy file of this folder.
        File rootFile = new File(rootPolicyDir, "policy.xml.enc");
        if (rootFile.exists() && rootFile.isFile()) {
            pathes.add(rootFile.getAbsolutePath());
        }

        // 2. add the other policy files of this folder.
        List<File> chipFileList = FileUtil.listFiles(rootPolicyDir);
        for (File f : chipFileList) {
            if (f.isFile() && f.exists() && "policy.xml.enc".equals(f.getName())) {
                continue;
            }
            if (!f.isFile() || !f.exists()) {
                continue;
            }
            pathes.add(f.getAbsolutePath());
        }

        // 3. add default policy file of the app folder.
        File appPolicyFile = new File(rootPolicyDir + "/app/", "policy.xml.enc");
        if (appPolicyFile.exists() && appPolicyFile.isFile()) {
            pathes.add(appPolicyFile.getAbsolutePath());
        }

        File appFolder = new File(rootPolicyDir, "app");
        List<File> appFileList = FileUtil.listFiles(appFolder);
        // 4. add the other policy files of the app folder.
        for (File f : appFileList) {
            if (f.isFile() && f.exists() && "policy.xml.enc".equals(f.getName())) {
                continue;
            }
            if (!f.isFile() || !f.exists()) {
                continue;
            }
            pathes.add(f.getAbsolutePath());
        }

        // 5. recurse into the sub folders except the app folder.
        for (File f : chipFileList) {
            if (f.isDirectory() && f.exists() && "app".equals(f.getName())) {
                continue;
            }
            if (!f.isDirectory()) {
                continue;
            }
            parsePolicyFileList(f.getAbsolutePath(), pathes);
        }

        return pathes;
    }

    public static boolean deleteFolder(String folderFile) {
        return deleteFolder(new File(folderFile));
    }

    /**
     * Empties a directory but keeps the directory itself. Files are deleted directly and
     * subdirectories go through deleteFolder. A path that is a plain file is left alone and
     * reported as success. Returns false at the first entry that can't be deleted.
     */
    public static boolean deleteFolderFile(File folderFile) {
        if (folderFile == null) {
            // no folder to delete, success
            return true;
        }

        if (!folderFile.exists()) {
            // no folder now, success
            return true;
        }

        if (folderFile.isDirectory()) {
            List<File> fileList = listFiles(folderFile);
            for (File file : fileList) {
                if (file.isFile() && !file.delete()) {
                    CamLog.e(TAG, "delete " + file.getAbsolutePath() + " failed.");
                    return false;
                }
                if (file.isDirectory() && !deleteFolder(file)) {
                    CamLog.e(TAG, "delete " + file.getAbsolutePath() + " failed.");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Deletes a file, or a directory and everything under it. Children are removed before their
     * directory because File.delete only removes empty directories. Null or missing paths count as
     * success.
     */
    public static boolean deleteFolder(File folderFile) {
        if (folderFile == null) {
            // no folder to delete, success
            return true;
        }

        if (!folderFile.exists()) {
            // no folder now, success
            return true;
        }

        if (folderFile.isFile()) {
            return folderFile.delete();
        }

        if (folderFile.isDirectory()) {
            List<File> fileList = listFiles(folderFile);
            for (File file : fileList) {
                if (file.isFile() && !file.delete()) {
                    CamLog.e(TAG, "delete " + file.getAbsolutePath() + " failed.");
                    return false;
                }
                if (file.isDirectory() && !deleteFolder(file)) {
                    CamLog.e(TAG, "delete " + file.getAbsolutePath() + " failed.");
                    return false;
                }
            }
        }

        return folderFile.delete();
    }

    public static boolean copyFolder(String srcFolder, String destFolder) {
        return copyFolder(new File(srcFolder), new File(destFolder));
    }

    /**
     * Copies the tree under srcFolder into destFolder, creates destFolder and any missing parents,
     * and overwrites files of the same name. Nothing is copied if srcFolder is not a directory or
     * destFolder exists as a file. Otherwise it returns false at the first file or subfolder that
     * fails and keeps what was already copied.
     */
    public static boolean copyFolder(File srcFolder, File destFolder) {
        if (srcFolder == null || destFolder == null) {
            CamLog.e(TAG, "copyFolder srcFolder or destFolder was null failed.");
            return false;
        }

        if (!srcFolder.isDirectory()) {
            CamLog.e(TAG, "copyFolder failed srcFolder not directory, path : " + srcFolder.getAbsolutePath());
            return false;
        }

        if (destFolder.exists() && !destFolder.isDirectory()) {
            CamLog.e(TAG, "copyFolder failed destFolder not directory, path : " + destFolder.getAbsolutePath());
            return false;
        }

        if (!destFolder.exists()) {
            if (!destFolder.mkdirs()) {
                CamLog.e(TAG, "copyFolder failed destFolder mkdirs failed, path : " + destFolder.getAbsolutePath());
                return false;
            }
        }

        List<File> fileList = listFiles(srcFolder);
        for (File file : fileList) {
            File destFile = new File(destFolder, file.getName());
            if (file.isFile()) {
                if (!copyFile(file, destFile)) {
                    CamLog.e(TAG, "copyFolder failed copyFile failed, src : " + file.getAbsolutePath() + ", dest : " + destFile.getAbsolutePath());
                    return false;
                }
                continue;
            }
            if (file.isDirectory()) {
                if (!copyFolder(file, destFile)) {
                    CamLog.e(TAG, "copyFolder failed src : " + file.getAbsolutePath() + ", dest : " + destFile.getAbsolutePath());
                    return false;
                }
            }
        }
        return true;
    }

    public static List<File> listFiles(String folderFile) {
        return listFiles(new File(folderFile));
    }

    /**
     * The sort puts files before directories and orders names with String.compareTo, so "B.xml"
     * comes before "a.xml". A missing path, a non-directory or an unreadable directory gives an
     * empty ArrayList. Otherwise the list wraps the array from File.listFiles and is fixed-size,
     * so callers can't add or remove entries.
     */
    public static List<File> listFiles(File folderFile) {
        List<File> list = new ArrayList<>();
        if (folderFile == null || !folderFile.exists() || !folderFile.isDirectory()) {
            return list;
        }

        File[] files = folderFile.listFiles();
        if (files != null && files.length > 0) {
            list = Arrays.asList(files);
            // files first, then folders, each by name
            Collections.sort(list, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    if (o1.isDirectory() && o2.isFile())
                        return 1;
                    if (o1.isFile() && o2.isDirectory())
                        return -1;
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }
        return list;
    }

    public static boolean copyFile(File src, File dest) {
        try (FileChannel srcChannel = new FileInputStream(src).getChannel();
             FileChannel destChannel = new FileOutputStream(dest).getChannel()) {
            long position = 0;
            long size = srcChannel.size();
            // transferTo can move fewer bytes than asked, so the call repeats from the advanced
            // position until the whole source size is written.
            while (position < size) {
                position += srcChannel.transferTo(position, size, destChannel);
            }
        } catch (IOException ex) {
            CamLog.e(TAG, "copyFile failed src : " + src.getAbsolutePath() + ", dest : " + dest.getAbsolutePath());
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean copyFile(String src, String dest) {
        return copyFile(new File(src), new File(dest));
    }

    /**
     * Replaces the file's content with content and creates the file if needed. PrintWriter hides
     * write errors, so checkError is checked after flush to turn them into a false result.
     */
    public static boolean writeLineToFile(String path, String content) {
        PrintWriter pr = null;
        try {
            pr = new PrintWriter(path);
            pr.print(content);
            pr.flush();
            if (pr.checkError()) {
                throw new IOException("write error");
            }
            CamLog.d(TAG, "content " + content + " written to " + path);
        } catch (Exception e) {
            CamLog.e(TAG, "writeLineToFile failed path : " + path + ", content : " + content);
            return false;
        } finally {
            if (pr != null) {
                try {
                    pr.close();
                } catch (Exception e) {
                }
            }
        }
        return true;
    }

    /***
     * read the name of a thread from /proc.
     * @param tid thread id
     * @return empty string for an invalid tid, null if the name can't be read
     */
    public static String readThreadName(int tid) {
        if (tid <= 0) {
            return "";
        }
        String comm = FileUtil.readLineFromFile(String.format(Locale.ENGLISH, "/proc/%d/comm", tid));
        return comm;
    }

    /**
     * check whether the file exists or can be created.
     * @param file file to check
     * @return exists or can be created
     */
    public static boolean validate(File file) {
        // Probes by creating an empty file and deleting it again, so the check needs write access
        // to the parent directory and fails if the parent does not exist.
        if (file.exists()) {
            return true;
        }

        boolean result;
        try {
            result = file.createNewFile();
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Unlike readLineFromFile, returns the first line trimmed, and returns "" instead of null when
     * the file is missing, empty or unreadable.
     */
    public static String readOneLine(String path) {
        BufferedReader br = null;
        String line = null;
        try {
            br = new BufferedReader(new FileReader(path));
            line = br.readLine();
            if (line != null) {
                line = line.trim();
            }
        } catch (Exception e) {
        } finally {
            safeClose(br);
        }
        return line == null ? "" : line;
    }

    public static void safeClose(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first line untrimmed, or null for any error or an empty file.
     */
    public static String readLineFromFile(String path) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path));
            return br.readLine();
        } catch (Exception e) {
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads the file as UTF-8 and adds "\n" after each line, so CRLF endings become LF and the
     * text always ends with a newline. On a read error it returns the text read so far, which is
     * "" if the file couldn't be opened.
     */
    public static String readFileContent(String path) {
        StringBuilder builder = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path, StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
        return builder.toString();
    }

    /**
     * Returns the path itself when it is an existing directory and its parent otherwise:
     * "/data/a.txt" gives "/data", and a nonexistent "/data/dir" also gives "/data". A relative
     * path with a single name has no parent and gives null.
     */
    public static Path getParentDirPath(String path) {
        Path thepath = Paths.get(path);
        Path dirpath;
        if (!Files.isDirectory(thepath)) {
            dirpath = thepath.getParent();
        } else {
            dirpath = thepath;
        }
        return dirpath;
    }

    public static boolean isDirectoryExists(Path path) {
        Path dirpath = path;
        boolean exist;
        if (Files.exists(dirpath) && Files.isDirectory(dirpath)) {
            exist = true;
        } else {
            exist = false;
        }
        return exist;
    }

    /**
     * Appends the number and a newline to the file and creates the file if it is missing. An
     * IOException from opening or writing is caught and printed here, so callers never see it.
     */
    public static void writeIntToFile(int pid, String filePath) throws IOException {
        try (FileWriter writer = new FileWriter(filePath, true)) {
            writer.write(pid + "\n");
            writer.flush();
            CamLog.d(TAG, "PID " + pid + " written to " + filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
