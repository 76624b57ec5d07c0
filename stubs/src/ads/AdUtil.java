package ads;

/**
 * Stand-in for the outside ad SDK's helpers, written from their callers (EventReporter,
 * AdReporter, adwrap.UserIdStore).
 */
public final class AdUtil {
    private AdUtil() {
    }

    /** URL-encodes a parameter value: letters, digits and "-_.~" stay, other UTF-8 bytes become %XX. */
    public static String encode(String value) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = value.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) >= 0) {
                sb.append((char) b);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    }

    /** The platform's name. */
    public static String getDevice() {
        return System.getProperty("microedition.platform");
    }
}
