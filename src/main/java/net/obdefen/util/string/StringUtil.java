/*
 * Static string helpers for checking that a string is all digits, trimming that also strips the
 * ideographic space, and SHA-256 password hashing.
 */
package net.obdefen.util.string;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文字列のユーティリティ
 */
public class StringUtil
{
    /**
     * 数字だけの文字列か判定する。空文字とnullは数字ではない。
     */
    public static boolean isNumber(String str)
    {
        // matches tests the whole string, so both "12a" and "" fail.
        return str != null && str.matches("[0-9]+");
    }

    /**
     * 前後の空白を取り除く。全角スペース(U+3000)も空白として扱う。
     */
    public static String trimUni(String str)
    {
        return str.replaceAll("^[\\s\\u3000]+|[\\s\\u3000]+$", "");
    }

    /**
     * パスワードをSHA-256でハッシュ化し、小文字の16進文字列で返す。サーバも同じハッシュで照合する。
     */
    public static String encryptionPassword(String password) throws NoSuchAlgorithmException
    {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] digest = messageDigest.digest(password.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest)
        {
            // Masking with 0xff keeps each byte non-negative, and %02x pads it, so byte -1 gives
            // "ff" and 5 gives "05"; the 32 bytes give 64 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
