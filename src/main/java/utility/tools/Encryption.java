/*
 * Provides static helpers to hash text with MD5 and to decode Base64 text, both working on UTF-8
 * bytes.
 */
package utility.tools;

import common.YosException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class Encryption {

    /**
     * MD5加密，返回大写十六进制串
     */
    public static String Encode_MD5(String str) throws YosException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02X keeps a leading zero, so each of the 16 digest bytes becomes two characters
                // and the result is always 32 characters long.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new YosException(e);
        }
    }

    /**
     * Base64解码为UTF-8文本（忽略换行）
     */
    public static String Decode_Base64(String str) {
        return new String(Base64.getMimeDecoder().decode(str), StandardCharsets.UTF_8);
    }
}
