/*
 * Hashes a byte array with MD5 and returns the digest as 32 lowercase hex characters, two for each
 * of the 16 digest bytes.
 */
package tech.cylavik.component.upgrade.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具类
 */
public final class Md5Utils {

    private Md5Utils() {
    }

    /**
     * @return 数据MD5值的32位小写十六进制字符串
     */
    public static String toMd5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // Masking with 0xff turns the signed byte into 0..255, so each byte prints as
                // exactly two digits; for example, -1 becomes "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 must be present in every Java platform, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
