/*
 * Holds a byte string parsed from hex text and compares instances by those bytes. Dashes are
 * removed before parsing, so "0a-1B" and "0a1b" are equal. Any non-hex character yields an empty
 * byte array. toString prints lowercase hex regrouped as 8-4-4-4 and the remainder, and matches
 * parses the argument and compares it with equals.
 */
package unnamed;

import java.util.Arrays;

public final class Uuid {
    private byte[] bytes;
    private static final char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    
    /**
     * Scans each character against the allowed set. An empty string has none invalid and yields
     * false.
     */
    private static boolean hasInvalidChar(String str) {
        final String validChars = "0123456789ABCDEFabcdef";
        final int nChar = str.length();
        for (int i = 0; i < nChar; ++i) {
            final char c = str.charAt(i);
            int j = 0;
            for (; j < validChars.length() && c != validChars.charAt(j); ++j) {}
            if (j == validChars.length()) return true;
        }
        return false;
    }
    
    public Uuid(String str) {
        // Every dash is removed wherever it appears, not only at group boundaries.
        str = str.replaceAll("-", "");
        if (hasInvalidChar(str)) {
            this.bytes = new byte[0];
        } else {
            // Two digits per byte, so an odd final digit is left out, e.g. "abc" gives the single
            // byte 0xab.
            this.bytes = new byte[str.length() / 2];
            // Example: "ff" parses to 255, and byteValue stores it as -1.
            for (int i = 0; i < this.bytes.length; ++i) this.bytes[i] = Integer.valueOf(str.substring(i << 1, (i << 1) + 2), 16).byteValue();
        }
    }
    
    private static int min(int a, int b) {
        return a < b ? a : b;
    }
    
    @Override
    public final String toString() {
        final int n = this.bytes.length;
        final char[] chars = new char[2 * n];
        for (int i = 0; i < n; ++i) {
            // Masking undoes sign extension: byte -1 becomes 255, giving "ff".
            final int v = this.bytes[i] & 0xff;
            chars[i << 1] = HEX_DIGITS[v >>> 4];
            chars[(i << 1) + 1] = HEX_DIGITS[v & 0xf];
        }
        String str = new String(chars);
        final StringBuilder uuid = new StringBuilder();
        // A 16-byte value gives 32 characters and the groups 8-4-4-4-12. Shorter values stop
        // early, e.g. 5 bytes → "xxxxxxxx-xx".
        uuid.append(str.substring(0, min(str.length(), 8)));
        if (8 < str.length()) {
            uuid.append("-");
            uuid.append(str.substring(8, min(str.length(), 12)));
            if (12 < str.length()) {
                uuid.append("-");
                uuid.append(str.substring(12, min(str.length(), 16)));
                if (16 < str.length()) {
                    uuid.append("-");
                    uuid.append(str.substring(16, min(str.length(), 20)));
                    if (20 < str.length()) {
                        uuid.append("-");
                        uuid.append(str.substring(20, str.length()));
                    }
                }
            }
        }
        return uuid.toString();
    }
    
    @Override
    public final boolean equals(Object o) {
        // Compares length, then each byte. Two strings that both had invalid characters both hold
        // empty arrays and compare equal.
        if (o instanceof Uuid) {
            Uuid other = (Uuid) o;
            final int n = this.bytes.length;
            if (n != other.bytes.length) return false;
            for (int i = 0; i < n; ++i) if (this.bytes[i] != other.bytes[i]) return false;
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same bytes that equals compares, so equal instances share a hash code.
        return Arrays.hashCode(this.bytes);
    }
    
    public final boolean matches(String str) {
        // The argument goes through the same dash removal and validation as the constructor.
        return this.equals(new Uuid(str));
    }
}
