import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds name=value texts. A "domain" line prefixes the names that follow it, and lookups try the
 * current domain first.
 */
public class TextResources {
	private String domain;
	private Vector domains;
	private final Hashtable texts;
	private final StringBuffer keyBuffer;

	/**
	 * Returns null when the resource is missing or a read fails partway, since the result is set
	 * only after the whole stream is read.
	 */
	public byte[] readResourceBytes(String resPath) {
		byte[] logoData = null;
		InputStream inStream = null;
		ByteArrayOutputStream outStream = null;

		try {
			// Open the resource as a stream
			inStream = this.getClass().getResourceAsStream(BundleManager.rewriteResource2(resPath));
			if (inStream == null) {
				// If the resource is not found, return null
				return null;
			}

			// Create a ByteArrayOutputStream to hold the bytes from the resource
			outStream = new ByteArrayOutputStream();

			// Read the data byte by byte
			int data;
			while ((data = inStream.read()) >= 0) {
				outStream.write(data);
			}

			// Convert the output stream into a byte array
			logoData = outStream.toByteArray();
		}
		catch (Exception e) {
			// Ignored
		}

		// Clean up resources
		try {
			if (outStream != null) {
				outStream.close();
			}
		}
		catch (Exception e) {
			// Ignore exceptions during cleanup
		}

		try {
			if (inStream != null) {
				inStream.close();
			}
		}
		catch (Exception e) {
			// Ignore exceptions during cleanup
		}

		// Suggest garbage collection
		System.gc();

		return logoData; // Return the byte array, which may be null if loading failed
	}

	/**
	 * With a null path nothing is loaded and no domain list exists. getText then returns "No
	 * Text!" for any key.
	 */
	public TextResources(String resourcePath) {
		this.texts = new Hashtable<Object, Object>();
		this.keyBuffer = new StringBuffer(10);
		if (resourcePath == null) {
			return;
		}

		this.domains = new Vector<String>(5, 3);
		byte[] resourceData;
		if ((resourceData = this.readResourceBytes(resourcePath)) != null) {
			this.parseData(resourceData);
		}

		// The first domain in the file becomes the active one.
		if (this.domains.size() != 0) {
			this.setDomain((String)this.domains.elementAt(0));
		}

		System.gc();
	}

	// Parses the provided byte data as a single UTF string
	public void parseData(byte[] data) {
		if (data == null) {
			return; // Exit if data is null
		}

		// Overwrite the first bytes with a UTF length header and a space
		byte[] formattedData = data;
		formattedData[0] = (byte)(data.length - 2 >> 8);
		formattedData[1] = (byte)(data.length - 2);
		formattedData[2] = 32;

		// Create input streams for reading the data
		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);
		DataInputStream dataInputStream = new DataInputStream(byteInputStream);

		try {
			String readText;
			// Read the text and parse it
			if ((readText = dataInputStream.readUTF()) != null) {
				this.parseProperties(readText); // Parse the read text
			}
		}
		catch (Exception e) {
			// Ignored
		}

		// Clean up the streams
		try {
			dataInputStream.close();
		}
		catch (Exception e) {
			// Ignored
		}

		try {
			byteInputStream.close();
		}
		catch (Exception e) {
			// Ignored
		}
	}

	// Helper method to parse a text block and store its key-value pairs in the hash table
	private void parseProperties(String text) {
		String domainName = null;
		StringBuffer nameBuffer = new StringBuffer();
		StringBuffer valueBuffer = new StringBuffer();
		int pos = 0;

		// Loop through the text and parse domain and key-value pairs
		while (pos < text.length()) {
			nameBuffer.setLength(0);

			// Extract key until '=' is found
			while (pos < text.length() && text.charAt(pos) != '=') {
				nameBuffer.append(text.charAt(pos));
				++pos;
			}

			++pos; // Skip '='
			valueBuffer.setLength(0);

			// Extract value until newline
			while (pos < text.length() && text.charAt(pos) != '\n' && text.charAt(pos) != '\r') {
				valueBuffer.append(text.charAt(pos));
				++pos;
			}

			// Skip over any consecutive newline characters
			while (pos < text.length() && (text.charAt(pos) == '\n' || text.charAt(pos) == '\r')) {
				++pos;
			}

			// Trim the parsed name and value to remove any surrounding whitespace
			String trimmedDomain = nameBuffer.toString().trim();
			String trimmedValue = valueBuffer.toString().trim();

			// Exit if either key or value is empty
			if (trimmedDomain.length() == 0 || trimmedValue.length() == 0) {
				return;
			}

			// Handle domain assignment or store key-value pair in hashtable
			if (trimmedDomain.equals("domain")) {
				domainName = trimmedValue;
				this.domains.addElement(trimmedValue); // Add domain to the list
			}
			else {
				if (domainName != null) {
					trimmedDomain = new StringBuffer().append(domainName).append(".").append(trimmedDomain).toString();
				}

				this.texts.put(trimmedDomain, trimmedValue); // Store the key-value pair in hashtable
			}
		}
	}

	/**
	 * An unknown name falls back to the first listed domain. With no domains, the current one is
	 * left unchanged.
	 */
	public void setDomain(String newDomain) {
		if (newDomain == null) {
			this.domain = null;
			return;
		}

		// Check if the newDomain exists in the domain list
		int counter = 0;
		while (counter < this.domains.size() && !newDomain.equals((String)this.domains.elementAt(counter))) {
			++counter;
		}

		// If the domain exists, set it, otherwise set it to the first available domain
		if (counter != this.domains.size()) {
			this.domain = newDomain;
		}
		else if (this.domains.size() != 0) {
			this.setDomain((String)this.domains.elementAt(0));
		}
	}

	public String getDomain() {
		return this.domain;
	}

	// Retrieves text associated with the key and domain, or returns a default message if not found
	public synchronized String getText(String keyName) {
		String originalKey = keyName;

		// If a domain is set, prepend it to the key
		if (this.domain != null) {
			this.keyBuffer.setLength(0);
			this.keyBuffer.append(this.domain);
			this.keyBuffer.append('.');
			this.keyBuffer.append(keyName);
			keyName = new String(this.keyBuffer);
		}

		// Retrieve the text from the hashtable
		String retrievedText;
		if ((retrievedText = (String)this.texts.get(keyName)) == null) {
			String secondaryText;
			// The reference comparison is true only when a prefixed key was built above.
			if (originalKey != keyName && (secondaryText = (String)this.texts.get(originalKey)) != null) {
				return secondaryText;
			}

			// Default message if text is not found
			retrievedText = "No Text!";
		}

		return retrievedText;
	}
}
