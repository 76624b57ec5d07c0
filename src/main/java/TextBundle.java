/*
 * Loads a resource of key=value lines into a table, storing each key after a "domain=" line as
 * "domain.key". The constructor reads the bytes, parses them and selects the first domain found.
 * getText looks a key up under the current domain, then as a bare key, and otherwise returns "No
 * Text!". setDomain accepts only domains that appear in the file and falls back to the first one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class TextBundle {
    /**
     * Maps full keys (with the domain prefix where one applied) to values.
     */
    private final Hashtable entries;
    /**
     * Reused by getText to build the prefixed key; getText is synchronized, which keeps calls from
     * sharing it at the same time.
     */
    private final StringBuffer domainBuffer;
    /**
     * Current domain; null means keys are looked up bare.
     */
    private String domain;
    /**
     * Domain names in file order, including duplicates; it stays null when the constructor gets a
     * null name.
     */
    private Vector domains;

    /**
     * Copies the resource byte by byte. Returns null when the resource is missing or reading fails
     * before the copy completes, and closes both streams either way.
     */
    public byte[] loadBundle(final String s) {
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] byteArray = null;
        try {
            inputStream = this.getClass().getResourceAsStream(BundleManager.rewriteResource1(s));
            if (inputStream == null) {
                return null;
            }
            byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            while ((read = inputStream.read()) >= 0) {
                byteArrayOutputStream.write(read);
            }
            byteArray = byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {}
        try {
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }
        catch (Exception ex2) {}
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        catch (Exception ex3) {}
        System.gc();
        return byteArray;
    }

    /**
     * With a null name nothing is loaded.
     */
    TextBundle(final String s) {
        this.entries = new Hashtable();
        this.domainBuffer = new StringBuffer();
        if (s == null) {
            return;
        }
        this.domains = new Vector(5, 3);
        final byte[] loadBundle = this.loadBundle(s);
        if (loadBundle != null) {
            this.parseBundle(loadBundle);
        }
        if (this.domains.size() != 0) {
            this.setDomain((String) this.domains.elementAt(0));
        }
        System.gc();
    }

    public void parseBundle(final byte[] array) {
        if (array == null) {
            return;
        }
        // The first two bytes are replaced by a length prefix so readUTF can decode the whole file.
        // The prefix counts the remaining length - 2 bytes, so the file must be at least 3 bytes
        // long and shorter than 65537. The first three file bytes are never read as text. Byte 2
        // becomes a space, which is trimmed off the first key.
        array[0] = (byte)(array.length - 2 >> 8);
        array[1] = (byte)(array.length - 2);
        array[2] = 32;
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            // readUTF decodes modified UTF-8 up to the written length.
            final String utf = dataInputStream.readUTF();
            if (utf != null) {
                this.parseEntries(utf);
            }
        }
        catch (Exception ex) {}
        try {
            dataInputStream.close();
        }
        catch (Exception ex2) {}
        try {
            byteArrayInputStream.close();
        }
        catch (Exception ex3) {}
    }

    /**
     * Each line is split at its first '='; the value runs to the end of the line, and following
     * runs of '\r' and '\n' are skipped. Parsing stops at the first entry with an empty key or
     * value, dropping the rest. Keys before any domain line are stored bare, and a repeated key
     * replaces the earlier value. For example, "domain=en" followed by "title=Hi" stores
     * "en.title" as "Hi".
     */
    private void parseEntries(final String s) {
        String s2 = null;
        final StringBuffer sb = new StringBuffer();
        final StringBuffer sb2 = new StringBuffer();
        int n = 0;
        while (n < s.length()) {
            sb.setLength(0);
            while (n < s.length() && s.charAt(n) != '=') {
                sb.append(s.charAt(n++));
            }
            ++n;
            sb2.setLength(0);
            while (n < s.length() && s.charAt(n) != '\n' && s.charAt(n) != '\r') {
                sb2.append(s.charAt(n++));
            }
            while (n < s.length() && (s.charAt(n) == '\n' || s.charAt(n) == '\r')) {
                ++n;
            }
            final String trim = sb.toString().trim();
            final String trim2 = sb2.toString().trim();
            if (trim.length() == 0 || trim2.length() == 0) {
                return;
            }
            if (trim.equals("domain")) {
                s2 = trim2;
                this.domains.addElement(trim2);
            }
            else {
                String s4 = trim;
                if (s2 != null) {
                    s4 = new StringBuffer().append(s2).append(".").append(trim).toString();
                }
                this.entries.put(s4, trim2);
            }
        }
    }

    /**
     * null clears the domain. A name that is not listed selects the first domain, and with no
     * domains nothing changes.
     */
    public void setDomain(final String domain) {
        if (domain == null) {
            this.domain = null;
            return;
        }
        int n = 0;
        while (n < this.domains.size() && !domain.equals(this.domains.elementAt(n))) {
            ++n;
        }
        if (n != this.domains.size()) {
            this.domain = domain;
            return;
        }
        if (this.domains.size() != 0) {
            this.setDomain((String) this.domains.elementAt(0));
        }
    }

    public String getDomain() {
        return this.domain;
    }

    /**
     * For example, with domain "en" and key "title", this looks up "en.title" and then "title".
     */
    public synchronized String getText(final String key) {
        String fullKey = key;
        if (this.domain != null) {
            this.domainBuffer.setLength(0);
            this.domainBuffer.append(this.domain);
            this.domainBuffer.append('.');
            this.domainBuffer.append(key);
            fullKey = new String(this.domainBuffer);
        }
        String text = (String) this.entries.get(fullKey);
        if (text == null) {
            // Falls back to the key without the domain prefix
            if (key == fullKey || (text = (String) this.entries.get(key)) == null) {
                text = "No Text!";
            }
            return text;
        }
        return text;
    }
}
