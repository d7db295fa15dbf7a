package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the Kingdee platform's encrypters: an encrypted value is "base64:" and the Base64 of the text.
 */
public class Encrypters {

    private static final String PREFIX = "base64:";

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    public static String decode(String value) {
        return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
