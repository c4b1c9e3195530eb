/*
 * Keeps Gmail messages, labels, pending uploads and contacts in memory maps under the instance
 * lock, and serves them over HTTP. handle unpacks each request (gzip body, method override, batch)
 * and passes it to answer, which routes it to the upload, gmail, people or file branch. Tests read
 * the maps through copying getters, and can change the mailbox with delete or the one-shot
 * beforeUpload hook.
 */
package google;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.gmail.model.ModifyMessageRequest;
import com.google.api.services.gmail.model.Thread;
import com.google.api.services.people.v1.model.ListConnectionsResponse;
import com.google.api.services.people.v1.model.Person;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * STAND-IN for Google's servers, which cannot be had here: a small HTTP server on 127.0.0.1 that
 * answers the calls the program makes through the Google client libraries, from what it was sent
 * while it runs (nothing is stored on disk, sign-in is not rebuilt: no credentials are asked for):
 * <ul>
 * <li>Gmail API: messages insert (resumable upload), list (q=rfc822msgid:), get (minimal,
 * metadata, full, raw), delete, modify; labels list and create; threads get; the batch
 * endpoint;</li>
 * <li>People API: connections list, createContact, updateContact, deleteContact;</li>
 * <li>any other GET: a file of its folder, such as the update file the update check reads.</li>
 * </ul>
 * Start: java -cp target/mailsync.jar google.GoogleServer PORT [FOLDER]
 */
public final class GoogleServer implements HttpHandler {
	private static final String GMAIL = "/gmail/v1/users/me/";
	private static final String UPLOAD = "/upload/gmail/v1/users/me/messages";

	private final JsonFactory json = GsonFactory.getDefaultInstance();
	private final HttpServer server;
	private final File folder;
	private final Map<String, Label> labels = new LinkedHashMap<String, Label>();
	private final Map<String, Message> messages = new LinkedHashMap<String, Message>();
	private final Map<String, byte[]> raws = new HashMap<String, byte[]>();
	private final Map<String, Message> uploads = new HashMap<String, Message>();
	private final Map<String, Person> people = new LinkedHashMap<String, Person>();
	private long counter = 1000;

	/**
	 * Run once before the next upload starts (a test's way to change the mailbox meanwhile).
	 */
	public volatile Runnable beforeUpload;

	/**
	 * An answer: status, content type and body.
	 */
	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		String location;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	public GoogleServer(int port, File folder) throws IOException {
		this.folder = folder;
		for (String id : new String[] { "INBOX", "SENT", "TRASH", "SPAM", "DRAFT", "UNREAD", "STARRED", "IMPORTANT" }) {
			labels.put(id, new Label().setId(id).setName(id).setType("system"));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		GoogleServer server = new GoogleServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
		System.out.println("Google stand-in listening on 127.0.0.1:" + server.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized Map<String, Message> getMessages() {
		return new LinkedHashMap<String, Message>(messages);
	}

	public synchronized void delete(String id) {
		messages.remove(id);
		raws.remove(id);
	}

	public synchronized Map<String, Label> getLabels() {
		return new LinkedHashMap<String, Label>(labels);
	}

	public synchronized Map<String, Person> getPeople() {
		return new LinkedHashMap<String, Person>(people);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = read(exchange.getRequestBody(), exchange.getRequestHeaders().getFirst("Content-Encoding"));
			String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			method = method != null ? method : exchange.getRequestMethod();
			String uri = exchange.getRequestURI().toString();
			Reply reply = uri.startsWith("/batch")
					? batch(exchange.getRequestHeaders().getFirst("Content-Type"), body)
					: answer(method, uri, body);
			if (reply.location != null) {
				exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + getPort() + reply.location);
			}
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply.body);
			out.close();
		} finally {
			exchange.close();
		}
	}

	private static byte[] read(InputStream in, String encoding) throws IOException {
		if ("gzip".equalsIgnoreCase(encoding)) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private Reply ok(Object value) throws IOException {
		return new Reply(200, "application/json; charset=UTF-8", json.toString(value).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply error(int code, String message) {
		String text = "{\"error\":{\"code\":" + code + ",\"message\":\"" + message.replace("\"", "'")
				+ "\",\"errors\":[{\"message\":\"" + message.replace("\"", "'") + "\",\"reason\":\"failed\"}]}}";
		return new Reply(code, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(String uri) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		int start = uri.indexOf('?');
		if (start >= 0) {
			for (String pair : uri.substring(start + 1).split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return values;
	}

	private String next() {
		return Long.toHexString(++counter);
	}

	/**
	 * Answers one request (also one part of a batch).
	 */
	private synchronized Reply answer(String method, String uri, byte[] body) throws IOException {
		String path = URLDecoder.decode(uri.split("\\?")[0], "UTF-8");
		Map<String, String> query = query(uri);
		String text = new String(body, StandardCharsets.UTF_8);
		if (path.equals(UPLOAD) && method.equals("POST")) {
			Runnable hook = beforeUpload;
			beforeUpload = null;
			if (hook != null) {
				hook.run();
			}
			Message meta = text.length() == 0 ? new Message() : json.fromString(text, Message.class);
			if (meta.getThreadId() != null && !hasThread(meta.getThreadId())) {
				return error(404, "Requested entity was not found.");
			}
			for (String label : meta.getLabelIds() == null ? new ArrayList<String>() : meta.getLabelIds()) {
				if (!labels.containsKey(label)) {
					return error(400, "Invalid label: " + label);
				}
			}
			String id = next();
			uploads.put(id, meta);
			Reply reply = new Reply(200, "text/plain", new byte[0]);
			reply.location = UPLOAD + "?uploadType=resumable&upload_id=" + id;
			return reply;
		}
		if (path.equals(UPLOAD) && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
			return ok(view(insert(uploads.remove(query.get("upload_id")), body), "minimal"));
		}
		if (path.startsWith(GMAIL)) {
			return gmail(method, path.substring(GMAIL.length()).split("/"), query, text);
		}
		if (path.startsWith("/v1/people")) {
			return people(method, path.substring("/v1/".length()), query, text);
		}
		File file = new File(folder, path);
		if (method.equals("GET") && file.isFile()) {
			return new Reply(200, "text/plain; charset=UTF-8", Files.readAllBytes(file.toPath()));
		}
		return error(404, "Not found: " + path);
	}

	private boolean hasThread(String threadId) {
		for (Message m : messages.values()) {
			if (m.getThreadId().equals(threadId)) {
				return true;
			}
		}
		return false;
	}

	private Message insert(Message meta, byte[] raw) {
		Message message = new Message().setId(next());
		message.setThreadId(meta.getThreadId() != null ? meta.getThreadId() : message.getId());
		message.setLabelIds(new ArrayList<String>(new LinkedHashSet<String>(
				meta.getLabelIds() == null ? new ArrayList<String>() : meta.getLabelIds())));
		message.setHistoryId(BigInteger.valueOf(++counter));
		message.setSizeEstimate(raw.length);
		// the headers of the message, unfolded
		ArrayList<MessagePartHeader> headers = new ArrayList<MessagePartHeader>();
		for (String line : new String(raw, StandardCharsets.UTF_8).split("\r?\n\r?\n", 2)[0].split("\r?\n(?![ \t])")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.add(new MessagePartHeader().setName(line.substring(0, colon).trim())
						.setValue(line.substring(colon + 1).replaceAll("\\s+", " ").trim()));
			}
		}
		message.setPayload(new MessagePart().setMimeType("message/rfc822").setHeaders(headers));
		long date = System.currentTimeMillis();
		for (MessagePartHeader header : headers) {
			if (header.getName().equalsIgnoreCase("Date")) {
				try {
					// The internal date always comes from the Date header when that parses.
					// Gmail's insert, unlike this stub, by default uses the time of receipt unless
					// dateHeader is asked for as the internal date source.
					date = ZonedDateTime.parse(header.getValue(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
				} catch (RuntimeException unparsed) {
					// the upload time stays
				}
			}
		}
		message.setInternalDate(date);
		messages.put(message.getId(), message);
		raws.put(message.getId(), raw);
		return message;
	}

	private Message view(Message message, String format) {
		Message view = new Message().setId(message.getId()).setThreadId(message.getThreadId())
				.setLabelIds(message.getLabelIds()).setHistoryId(message.getHistoryId())
				.setInternalDate(message.getInternalDate()).setSizeEstimate(message.getSizeEstimate());
		if ("raw".equals(format)) {
			view.encodeRaw(raws.get(message.getId()));
		} else if (!"minimal".equals(format)) {
			view.setPayload(message.getPayload());
		}
		return view;
	}

	private static String header(Message message, String name) {
		for (MessagePartHeader header : message.getPayload().getHeaders()) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header.getValue();
			}
		}
		return null;
	}

	private Reply gmail(String method, String[] path, Map<String, String> query, String body) throws IOException {
		String kind = path[0];
		Message message = path.length > 1 && kind.equals("messages") ? messages.get(path[1]) : null;
		if (kind.equals("labels") && path.length == 1) {
			if (method.equals("GET")) {
				return ok(new ListLabelsResponse().setLabels(new ArrayList<Label>(labels.values())));
			}
			Label label = json.fromString(body, Label.class);
			for (Label known : labels.values()) {
				if (known.getName().equalsIgnoreCase(label.getName())) {
					return error(409, "Label name exists or conflicts");
				}
			}
			label.setId("Label_" + next()).setType("user");
			labels.put(label.getId(), label);
			return ok(label);
		}
		if (kind.equals("messages") && path.length == 1 && method.equals("GET")) {
			// In this stub, a q without rfc822msgid matches every message, and the list has no
			// paging. Gmail applies its full search syntax and splits long results into pages with
			// a next page token.
			Matcher msgid = Pattern.compile("rfc822msgid:\"?<?([^\">]*)>?\"?").matcher(query.getOrDefault("q", ""));
			boolean all = "true".equals(query.get("includeSpamTrash"));
			ArrayList<Message> found = new ArrayList<Message>();
			for (Message m : messages.values()) {
				String id = header(m, "Message-ID");
				boolean matches = !msgid.find(0)
						|| id != null && id.replaceAll("[<>]", "").trim().equalsIgnoreCase(msgid.group(1).trim());
				if (matches && (all || !m.getLabelIds().contains("TRASH") && !m.getLabelIds().contains("SPAM"))) {
					found.add(new Message().setId(m.getId()).setThreadId(m.getThreadId()));
				}
			}
			return ok(new ListMessagesResponse().setMessages(found.isEmpty() ? null : found)
					.setResultSizeEstimate((long) found.size()));
		}
		if (kind.equals("messages") && message == null || kind.equals("threads") && !hasThread(path[1])) {
			return error(404, "Requested entity was not found.");
		}
		if (kind.equals("threads")) {
			Thread thread = new Thread().setId(path[1]).setMessages(new ArrayList<Message>());
			for (Message m : messages.values()) {
				if (m.getThreadId().equals(path[1])) {
					thread.getMessages().add(view(m, query.get("format")));
					thread.setHistoryId(m.getHistoryId());
				}
			}
			return ok(thread);
		}
		if (path.length == 3 && path[2].equals("modify")) {
			ModifyMessageRequest modify = json.fromString(body, ModifyMessageRequest.class);
			ArrayList<String> add = new ArrayList<String>(modify.getAddLabelIds() == null ? new ArrayList<String>() : modify.getAddLabelIds());
			for (String label : add) {
				if (!labels.containsKey(label)) {
					return error(400, "Invalid label: " + label);
				}
			}
			LinkedHashSet<String> now = new LinkedHashSet<String>(message.getLabelIds());
			now.addAll(add);
			if (modify.getRemoveLabelIds() != null) {
				now.removeAll(modify.getRemoveLabelIds());
			}
			message.setLabelIds(new ArrayList<String>(now)).setHistoryId(BigInteger.valueOf(++counter));
			return ok(view(message, "minimal"));
		}
		if (method.equals("DELETE")) {
			delete(message.getId());
			return new Reply(204, "application/json", new byte[0]);
		}
		return ok(view(message, query.get("format")));
	}

	private Reply people(String method, String path, Map<String, String> query, String body) throws IOException {
		if (path.equals("people/me/connections")) {
			// Every contact comes back in one reply, whatever personFields or page size is asked
			// for. The People API, by contrast, requires personFields and pages the connections.
			return ok(new ListConnectionsResponse().setConnections(new ArrayList<Person>(people.values()))
					.setTotalPeople(people.size()));
		}
		if (path.equals("people:createContact")) {
			Person person = json.fromString(body, Person.class);
			person.setResourceName("people/c" + next()).setEtag("e" + next());
			people.put(person.getResourceName(), person);
			return ok(person);
		}
		String name = path.split(":")[0];
		Person person = people.get(name);
		if (person == null) {
			return error(404, "Requested entity was not found.");
		}
		if (path.endsWith(":deleteContact")) {
			people.remove(name);
			return new Reply(200, "application/json; charset=UTF-8", "{}".getBytes(StandardCharsets.UTF_8));
		}
		// The etag sent with the update is not checked here, while the People API refuses an
		// update whose etag is out of date.
		Person update = json.fromString(body, Person.class);
		for (String field : query.getOrDefault("updatePersonFields", "").split(",")) {
			person.set(field, update.get(field));
		}
		person.setEtag("e" + next());
		return ok(person);
	}

	/**
	 * Answers each request of a multipart/mixed batch in turn.
	 */
	private Reply batch(String contentType, byte[] body) throws IOException {
		String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		StringBuilder out = new StringBuilder();
		String[] parts = text.split(Pattern.quote("--" + boundary));
		for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
			String inner = parts[i].substring(parts[i].indexOf("\r\n\r\n") + 4);
			int split = inner.indexOf("\r\n\r\n");
			String[] head = inner.substring(0, split).split("\r\n");
			byte[] content = inner.substring(split + 4).replaceFirst("\r\n$", "").getBytes(StandardCharsets.ISO_8859_1);
			String encoding = null;
			for (String line : head) {
				if (line.toLowerCase().startsWith("content-encoding:")) {
					encoding = line.substring(line.indexOf(':') + 1).trim();
				}
			}
			String[] request = head[0].split(" ");
			Reply reply = answer(request[0], request[1].replaceFirst("^https?://[^/]+", ""),
					read(new ByteArrayInputStream(content), encoding));
			out.append("--batch_part\r\nContent-Type: application/http\r\nContent-ID: <response-").append(i)
					.append(">\r\n\r\nHTTP/1.1 ").append(reply.status).append(" OK\r\nContent-Type: ").append(reply.type)
					.append("\r\nContent-Length: ").append(reply.body.length).append("\r\n\r\n")
					.append(new String(reply.body, StandardCharsets.ISO_8859_1)).append("\r\n");
		}
		out.append("--batch_part--\r\n");
		return new Reply(200, "multipart/mixed; boundary=batch_part", out.toString().getBytes(StandardCharsets.ISO_8859_1));
	}
}
