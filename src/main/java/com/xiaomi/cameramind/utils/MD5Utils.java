/*
 * Hashes a file's bytes with MD5 by streaming them through a 1024-byte buffer, then turns the
 * 16-byte digest into a 32-character lowercase hex string; any failure is logged and the method
 * returns null.
 */
package com.xiaomi.cameramind.utils;

import com.xiaomi.cameramind.CamLog;
import com.xiaomi.cameramind.intentaware.utils.FileUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

public class MD5Utils {
    private static final String TAG = "MD5Utils";

    /**
     * md5 file
     */
    public static String getMD5(String path) {
        InputStream fis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = Files.newInputStream(Paths.get(path));
            byte[] buffer = new byte[1024];
            int numRead = 0;
            // read returns -1 at end of file, so the loop stops there; an empty file gives the
            // digest of no bytes.
            while ((numRead = fis.read(buffer)) > 0) {
                md.update(buffer, 0, numRead);
            }
            fis.close();
            byte[] md5bytes = md.digest();
            // Since we just want a String version, so call this method
            return convertHashToString(md5bytes);
        } catch (Exception e) {
            CamLog.e(TAG, "getMD5 failed", e);
        } finally {
            FileUtil.safeClose(fis);
        }
        return null;
    }

    private static String convertHashToString(byte[] md5Bytes) {
        StringBuilder stringValue = new StringBuilder();
        for (byte md5Byte : md5Bytes) {
            int val = md5Byte & 0xff;
            // Pads single-digit values so each byte takes two characters, e.g. 0x0a becomes "0a"
            // rather than "a".
            if (val < 16) {
                stringValue.append("0");
            }
            stringValue.append(Integer.toString(val, 16));
        }
        return stringValue.toString();
    }
}
