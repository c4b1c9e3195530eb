package notes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for IBM Notes (the Notes client, its mail file and its address book), a host program
 * that cannot be had here. It reads a folder that a person fills by hand:
 * <ul>
 * <li>one RFC822 file "UNID.eml" per mail document; its Notes data are header lines
 * "X-Notes-NoteID: 8FA" (optional), "X-Notes-Folders: ($Inbox); Projects\2026" and
 * "X-Notes-Read: no" (read when missing);</li>
 * <li>the address book "contacts.txt": one contact a line, "UNID;Full Name;e-mail;phone".</li>
 * </ul>
 */
public final class NotesDatabase {
	private static final String NOTES_HEADER = "X-Notes-";

	private final File folder;

	public NotesDatabase(String folder) throws IOException {
		this.folder = new File(folder);
		if (!this.folder.isDirectory()) {
			throw new IOException("IBM Notes mail file not found: " + folder);
		}
	}

	/**
	 * @return the mail documents, by UNID.
	 */
	public List<Document> getDocuments() throws IOException {
		ArrayList<Document> documents = new ArrayList<Document>();
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.getName().endsWith(".eml")) {
				documents.add(new Document(file));
			}
		}
		return documents;
	}

	/**
	 * Adds a mail document from its MIME text (restore).
	 */
	public void addDocument(String unid, String noteId, String[] folders, boolean read, byte[] mime)
			throws IOException {
		String head = NOTES_HEADER + "NoteID: " + noteId + "\r\n" + NOTES_HEADER + "Folders: "
				+ String.join("; ", folders) + "\r\n" + NOTES_HEADER + "Read: " + (read ? "yes" : "no") + "\r\n";
		String body = new String(mime, StandardCharsets.UTF_8).replaceFirst("(?im)^X-Lotus-UniversalID:.*\r?\n", "");
		Files.write(new File(folder, unid + ".eml").toPath(), (head + body).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the contacts of the address book.
	 */
	public List<Contact> getContacts() throws IOException {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		File file = new File(folder, "contacts.txt");
		if (file.exists()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					contacts.add(new Contact(Arrays.copyOf(line.split(";", -1), 4)));
				}
			}
		}
		return contacts;
	}

	/**
	 * A mail document.
	 */
	public static final class Document {
		private final String unid;
		private final List<String> lines;
		private final int headerEnd;

		Document(File file) throws IOException {
			this.unid = file.getName().substring(0, file.getName().length() - 4);
			this.lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			int end = lines.indexOf("");
			this.headerEnd = end < 0 ? lines.size() : end;
		}

		/**
		 * @return the value of the (unfolded) header, or null.
		 */
		private String header(String name) {
			for (int i = 0; i < headerEnd; i++) {
				String line = lines.get(i);
				if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
					StringBuilder value = new StringBuilder(line.substring(name.length() + 1).trim());
					while (i + 1 < headerEnd && (lines.get(i + 1).startsWith(" ") || lines.get(i + 1).startsWith("\t"))) {
						value.append(' ').append(lines.get(++i).trim());
					}
					return value.toString();
				}
			}
			return null;
		}

		public String getUniversalID() {
			return unid;
		}

		public String getNoteID() {
			String noteId = header(NOTES_HEADER + "NoteID");
			// Without an X-Notes-NoteID header, this stub derives the note ID from the UNID's
			// hash, masked to 28 bits, so two UNIDs can share one. Real Notes assigns each note ID
			// itself when the note is stored in the database.
			return noteId != null ? noteId : Integer.toHexString(unid.hashCode() & 0xfffffff).toUpperCase();
		}

		public String getMessageId() {
			return header("Message-ID");
		}

		public String[] getReferences() {
			String refs = header("References");
			return refs == null ? new String[0] : refs.trim().split("\\s+");
		}

		public String[] getFolders() {
			String folders = header(NOTES_HEADER + "Folders");
			return folders == null || folders.trim().length() == 0 ? new String[0] : folders.trim().split("\\s*;\\s*");
		}

		public boolean isRead() {
			return !"no".equalsIgnoreCase(header(NOTES_HEADER + "Read"));
		}

		/**
		 * Writes the document as MIME with its X-Lotus-UniversalID header into the file.
		 */
		public void exportMime(File target) throws IOException {
			StringBuilder mime = new StringBuilder("X-Lotus-UniversalID: " + unid + "\r\n");
			for (int i = 0; i < lines.size(); i++) {
				if (i >= headerEnd || !lines.get(i).regionMatches(true, 0, NOTES_HEADER, 0, NOTES_HEADER.length())) {
					mime.append(lines.get(i)).append("\r\n");
				}
			}
			Files.write(target.toPath(), mime.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * A contact of the address book.
	 */
	public static final class Contact {
		private final String[] fields;

		Contact(String[] fields) {
			for (int i = 0; i < fields.length; i++) {
				fields[i] = fields[i] == null ? "" : fields[i].trim();
			}
			this.fields = fields;
		}

		public String getUniversalID() {
			return fields[0];
		}

		public String getFullName() {
			return fields[1];
		}

		public String getEmail() {
			return fields[2];
		}

		public String getPhone() {
			return fields[3];
		}
	}
}
