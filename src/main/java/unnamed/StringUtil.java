package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Text helpers: token lists, user ids, links, e-mail addresses and phone numbers in message text,
 * base64, times, and a few integer helpers of the lists.
 */
public final class StringUtil {
    private static final String BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /** The fewest digits that make a phone number. */
    private static final int PHONE_DIGITS = 5;

    /** True when the text holds more than blanks. */
    public static boolean hasText(String text) {
        return text != null && text.trim().length() > 0;
    }

    /**
     * True when both ids name the same user: case, blanks and a leading "wv:" do not count, and
     * when either id has no domain ("name" against "name@domain") only the names are compared. Ids
     * compare alike in every account.
     */
    public static boolean isSameUser(String a, String b, int account) {
        a = userId(a);
        b = userId(b);
        if (a.indexOf('@') == -1 || b.indexOf('@') == -1) {
            a = a.indexOf('@') == -1 ? a : a.substring(0, a.indexOf('@'));
            b = b.indexOf('@') == -1 ? b : b.substring(0, b.indexOf('@'));
        }
        return a.equals(b);
    }

    private static String userId(String id) {
        if (id == null) {
            return "";
        }
        id = id.trim().toLowerCase();
        return id.startsWith("wv:") ? id.substring(3) : id;
    }

    /** Replaces every occurrence of what. */
    public static String replace(String text, String what, String with) {
        StringBuffer result = new StringBuffer();
        int from = 0;
        int index;
        while ((index = text.indexOf(what, from)) != -1) {
            result.append(text.substring(from, index)).append(with);
            from = index + what.length();
        }
        return result.append(text.substring(from)).toString();
    }

    /** The number of tokens; tokens are trimmed and empty ones do not count. */
    public static int countTokens(String list, char separator) {
        int count = 0;
        while (getToken(list, separator, count + 1) != null) {
            count++;
        }
        return count;
    }

    /** The token at a position counted from 1 (trimmed, empty ones skipped); null past the end. */
    public static String getToken(String list, char separator, int position) {
        int start = 0;
        while (start <= list.length()) {
            int end = list.indexOf(separator, start);
            if (end == -1) {
                end = list.length();
            }
            String token = list.substring(start, end).trim();
            if (token.length() > 0 && --position == 0) {
                return token;
            }
            start = end + 1;
        }
        return null;
    }

    /** An input fits an account when it is no longer than the account's "usernameCapacity". */
    public static boolean isValidFor(String input, int account) {
        return input.length() <= Settings.getInstance().getInt(account, "usernameCapacity", 64);
    }

    /** True when the text is a web link: it starts with "http://", "https://" or "www.". */
    public static boolean isLink(int account, String text) {
        String lower = text.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.");
    }

    /**
     * Where the first e-mail address within [start, end) begins, or -1: a name, '@' and a domain
     * with a dot that has a character on each side.
     */
    public static int indexOfEmail(String text, int start, int end) {
        for (int at = text.indexOf('@', start); at != -1 && at < end; at = text.indexOf('@', at + 1)) {
            int first = at;
            while (first > start && isAddressChar(text.charAt(first - 1))) {
                first--;
            }
            int last = at + 1;
            while (last < end && isAddressChar(text.charAt(last))) {
                last++;
            }
            if (first < at && text.lastIndexOf('.', last - 2) > at + 1) {
                return first;
            }
        }
        return -1;
    }

    private static boolean isAddressChar(char c) {
        return Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c)
                || ".-_+".indexOf(c) != -1;
    }

    /**
     * The first phone number within [start, end) as {first index, index after its last digit},
     * or {-1, -1}: it begins with '+', '(' or a digit, goes on with digits, blanks, '-', '(' and
     * ')', and holds at least five digits.
     */
    public static int[] findPhoneNumber(String text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c != '+' && c != '(' && !Character.isDigit(c)) {
                continue;
            }
            int digits = 0;
            int last = i;
            int j = i + 1;
            if (Character.isDigit(c)) {
                digits = 1;
            }
            for (; j < end; j++) {
                char d = text.charAt(j);
                if (Character.isDigit(d)) {
                    digits++;
                    last = j;
                } else if (" -()".indexOf(d) == -1) {
                    break;
                }
            }
            if (digits >= PHONE_DIGITS) {
                return new int[] {i, last + 1};
            }
            i = j;
        }
        return new int[] {-1, -1};
    }

    /** The digits of a phone number, with a leading '+' kept: "+1 (555) 123-4567" gives "+15551234567". */
    public static String normalizePhoneNumber(String text) {
        StringBuffer number = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c) || (c == '+' && number.length() == 0)) {
                number.append(c);
            }
        }
        return number.toString();
    }

    /** Base64 of the text's bytes (for HTTP Basic authentication). */
    public static String base64Encode(String text) {
        byte[] data = text.getBytes();
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xFF;
            }
            out.append(BASE64.charAt(n >> 18 & 63)).append(BASE64.charAt(n >> 12 & 63));
            out.append(i + 1 < data.length ? BASE64.charAt(n >> 6 & 63) : '=');
            out.append(i + 2 < data.length ? BASE64.charAt(n & 63) : '=');
        }
        return out.toString();
    }

    /**
     * Decodes base64 text (an avatar as the server sends it); characters outside the alphabet,
     * such as line breaks, are skipped, and '=' ends the data.
     */
    public static byte[] base64Decode(byte[] text) {
        byte[] out = new byte[text.length * 3 / 4];
        int size = 0;
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length && text[i] != '='; i++) {
            int value = BASE64.indexOf(text[i]);
            if (value == -1) {
                continue;
            }
            bits = bits << 6 | value;
            if (++count % 4 == 0) {
                out[size++] = (byte) (bits >> 16);
                out[size++] = (byte) (bits >> 8);
                out[size++] = (byte) bits;
            }
        }
        if (count % 4 == 2) {
            out[size++] = (byte) (bits >> 4);
        } else if (count % 4 == 3) {
            out[size++] = (byte) (bits >> 10);
            out[size++] = (byte) (bits >> 2);
        }
        byte[] result = new byte[size];
        System.arraycopy(out, 0, result, 0, size);
        return result;
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /** Integer division that gives 0 for a 0 divisor. */
    public static int divide(int a, int b) {
        return b == 0 ? 0 : a / b;
    }

    /** The index brought into [0, count): -1 becomes count - 1 and count becomes 0. */
    public static int wrap(int index, int count) {
        return (index % count + count) % count;
    }

    /** A time given as a Long, formatted as formatTime does; null for no time. */
    public static String format(Object time, int style) {
        return time == null ? null : formatTime(((Long) time).longValue(), style);
    }

    /**
     * Style 2 gives a name usable for a file, "yyyyMMdd_HHmmss"; any other style "dd/MM/yyyy
     * HH:mm".
     */
    public static String formatTime(long time, int style) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month = twoDigits(calendar.get(Calendar.MONTH) + 1);
        String day = twoDigits(calendar.get(Calendar.DAY_OF_MONTH));
        String hour = twoDigits(calendar.get(Calendar.HOUR_OF_DAY));
        String minute = twoDigits(calendar.get(Calendar.MINUTE));
        if (style == 2) {
            return year + month + day + "_" + hour + minute + twoDigits(calendar.get(Calendar.SECOND));
        }
        return day + "/" + month + "/" + year + " " + hour + ":" + minute;
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * Starts the MIDlet handed to Settings.init over: it pauses itself and asks to be resumed, so
     * the phone calls its startApp again.
     */
    public static void restart() {
        Settings.midlet.notifyPaused();
        Settings.midlet.resumeRequest();
    }
}
