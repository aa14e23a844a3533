/*
 * Integration tests that boot the chat server on a daemon thread and drive it over raw HTTP/1.0
 * sockets. They cover login framesets, the endless reader stream, writes, the banner, status, file
 * serving and user limits. Each test logs in through get and join, and join records every Reader
 * in the per-instance list; logoutAll closes those readers after each test and waits until
 * User.book is empty, so the next test starts with no users. Server state such as props and Root
 * is shared by all tests, so a test that changes a property or adds a domain restores it in a
 * finally block.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the server once through OpenCHAT.main on a free port and speaks HTTP to it as a
 * browser would. Surefire runs it in target/test-run, where it writes the server's
 * ./OpenCHAT.conf; no /etc/OpenCHAT files are expected, so the _DEFAULT_ domain and room serve.
 */
class OpenCHATTest {
	/**
	 * Captures the frame name, the whole src URL, and the serial and pass numbers inside it, with
	 * serial expected before pass; name=TOP src="/T?serial=5&pass=42" gives TOP,
	 * /T?serial=5&pass=42, 5 and 42.
	 */
	static final Pattern FRAME = Pattern.compile("name=(\\w+) +src=\"([^\"]*serial=(\\d+)[^\"]*pass=(\\d+)[^\"]*)\"");
	/**
	 * Picked once in startServer and shared by every test and helper.
	 */
	static int port;
	/**
	 * Holds only the current test's readers, since JUnit creates a fresh instance for each test
	 * method.
	 */
	final List<Reader> readers = new ArrayList<>();

	@BeforeAll
	static void startServer() throws Exception {
		// Written before main runs, so the room limit of 3 and the banner are in place when the
		// server reads its settings.
		Files.writeString(Path.of("OpenCHAT.conf"), "CHAT_ROOM_MAX_USERS=3\nCHAT_TOP_TEXT=<b>test banner</b>\n");
		// Binding port 0 lets the system choose a free port, and closing the socket releases it
		// for the server.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		Thread server = new Thread(() -> {
			try {
				OpenCHAT.main(new String[] { String.valueOf(port) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// As a daemon, the server thread does not keep the JVM alive after the tests finish.
		server.setDaemon(true);
		server.start();
		// Polls every 100 ms and fails after about 100 refused connections, roughly ten seconds;
		// the first accepted connection shows the server is listening.
		for (int i = 0;; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (IOException e) {
				assertTrue(i < 100, "server did not start");
				Thread.sleep(100);
			}
		}
	}

	/** Closes this test's readers and waits until the server has logged them all out. */
	@AfterEach
	void logoutAll() throws Exception {
		for (Reader r : readers) {
			// Closing the socket is what makes the server log the user out, and that happens on
			// the server's side, hence the wait below.
			r.socket.close();
		}
		await(() -> User.book.isEmpty(), "readers were not logged out");
	}

	static void await(BooleanSupplier done, String failure) throws InterruptedException {
		// Rechecks every 50 ms and fails after 100 false answers, about five seconds.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue(i < 100, failure);
			Thread.sleep(50);
		}
	}

	static Socket open(String path, String host) throws IOException {
		Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
		// A 20-second read timeout turns a wait for text that never arrives into a failure instead
		// of a hang.
		s.setSoTimeout(20000);
		// The Host header selects the domain, so the same host must be used from login through to
		// the reader.
		s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes(UTF_8));
		return s;
	}

	static String get(String path, String host) throws IOException {
		try (Socket s = open(path, host)) {
			// readAllBytes returns only once the server closes the connection, so this suits
			// finite pages but not the reader stream.
			return new String(s.getInputStream().readAllBytes(), UTF_8);
		}
	}

	/**
	 * Returns the matcher still positioned on the named frame, so its groups describe that frame.
	 */
	static Matcher frame(String frameset, String name) {
		Matcher m = FRAME.matcher(frameset);
		while (m.find()) {
			if (m.group(1).equals(name)) {
				return m;
			}
		}
		throw new AssertionError("no " + name + " frame in " + frameset);
	}

	/** Opens the READER frame of a frameset, as the browser does, and reads up to the welcome. */
	Reader join(String frameset, String host) throws IOException {
		Matcher m = frame(frameset, "READER");
		// The READER URL is opened on the same host as the login, since the host decides the
		// domain.
		Reader r = new Reader(open(m.group(2), host), m.group(3), m.group(4));
		readers.add(r);
		r.until("Welcome to OpenCHAT");
		return r;
	}

	Reader login(String nick, String room) throws IOException {
		// The nick goes into the URL as given, so callers percent-encode it; %3Ccid%3E arrives as
		// <cid>.
		return join(get("/LOGIN?u=" + nick + "&room=" + room + "&type=preOpened", "localhost"), "localhost");
	}

	static Room room(String name) {
		// Looks the room up in the _DEFAULT_ domain under the preOpened type.
		return Root.getRoom("_DEFAULT_", "preOpened", name);
	}

	static class Reader {
		final Socket socket;
		/**
		 * One buffered reader per socket, so each call to until continues where the previous one
		 * stopped.
		 */
		final BufferedReader in;
		final String serial;
		final String pass;

		Reader(Socket socket, String serial, String pass) throws IOException {
			this.socket = socket;
			this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
			this.serial = serial;
			this.pass = pass;
		}

		/** Reads the endless response up to the first line holding text, and returns all it read. */
		String until(String text) throws IOException {
			StringBuilder read = new StringBuilder();
			// A null line means the server closed the stream, and the test then fails with
			// everything read so far.
			for (String line; (line = in.readLine()) != null;) {
				read.append(line).append('\n');
				if (line.contains(text)) {
					return read.toString();
				}
			}
			throw new AssertionError("no \"" + text + "\" in " + read);
		}

		String write(String query) throws IOException {
			// The query is appended right after pass, so it must begin with &.
			return get("/W?serial=" + serial + "&pass=" + pass + query, "localhost");
		}
	}

	@Test
	void startReadsTheSettingsFileKeepsDefaultsAndTakesThePortArgument() throws Exception {
		// 3 comes from the settings file, 1000 is a kept default and the port comes from main's
		// argument.
		assertEquals("3", OpenCHAT.getProperty("CHAT_ROOM_MAX_USERS"));
		assertEquals("1000", OpenCHAT.getProperty("CHAT_MAX_USERS"));
		assertEquals(String.valueOf(port), OpenCHAT.getProperty("CHAT_SERVER_PORT"));
		assertTrue(get("/", "localhost").startsWith("HTTP/1.0 200 OK"));
	}

	@Test
	void loginPageListsTheRoomsWithTheirUserCounts() throws Exception {
		login("ana", "_DEFAULT_");
		String page = get("/", "localhost");
		assertTrue(page.contains("<form method=get action=/LOGIN>"), page);
		assertTrue(page.contains("<input name=u"), page);
		assertTrue(page.contains("<option value=\"_DEFAULT_\">_DEFAULT_ (1)</option>"), page);
	}

	@Test
	void directLinkRedirectsIntoTheChat() throws Exception {
		// %20%26%20 decodes to " & ", so the nick is "Tom & Jerry".
		String redirect = get("/?u=Tom%20%26%20Jerry&room=_DEFAULT_", "localhost");
		assertTrue(redirect.startsWith("HTTP/1.0 302"), redirect);
		Matcher location = Pattern.compile("Location: (\\S+)").matcher(redirect);
		assertTrue(location.find(), redirect);
		join(get(location.group(1), "localhost"), "localhost");
		assertTrue(room("_DEFAULT_").hasUser("Tom & Jerry"));
		// An empty nick gets the login form back instead of a redirect.
		assertTrue(get("/?u=&room=_DEFAULT_", "localhost").contains("action=/LOGIN"));
	}

	@Test
	void loginGivesThreeFramesWithOneFreshSerialAndPassword() throws Exception {
		String frameset = get("/LOGIN?u=Tom+%26+Jerry&room=_DEFAULT_&type=preOpened", "localhost");
		Matcher top = frame(frameset, "TOP");
		for (String name : new String[] { "READER", "WRITER" }) {
			Matcher m = frame(frameset, name);
			assertEquals(top.group(3), m.group(3));
			assertEquals(top.group(4), m.group(4));
		}
		assertTrue(top.group(2).startsWith("/T?"));
		// The READER URL carries the nick re-encoded with + and %26.
		assertTrue(frame(frameset, "READER").group(2).contains("u=Tom+%26+Jerry&") && frameset.contains("type=preOpened"));
		assertTrue(frame(frameset, "WRITER").group(2).startsWith("/W?"));
		// A second login receives a different serial.
		assertNotEquals(top.group(3), frame(get("/LOGIN?u=ana&room=_DEFAULT_&type=preOpened", "localhost"), "TOP").group(3));
	}

	@Test
	void bannerNeedsTheUsersPassword() throws Exception {
		Reader ana = login("ana", "_DEFAULT_");
		assertTrue(get("/T?serial=" + ana.serial + "&pass=" + ana.pass, "localhost").contains("<b>test banner</b>"));
		// Putting 1 in front of the real password makes it wrong.
		assertTrue(get("/T?serial=" + ana.serial + "&pass=1" + ana.pass, "localhost").contains("User not found!"));
	}

	@Test
	void readersGetFreeNicksHearTheRoomAndItsLogouts() throws Exception {
		Reader ana = login("ana", "_DEFAULT_");
		// Repeated nicks get a numeric suffix, so the second and third ana become ana1 and ana2,
		// which fills the room limit of 3.
		Reader ana1 = login("ana", "_DEFAULT_");
		login("ana", "_DEFAULT_");
		assertTrue(room("_DEFAULT_").hasUser("ana1") && room("_DEFAULT_").hasUser("ana2"));
		assertTrue(ana.until(">ana1<").contains("logged in the room"));
		ana1.socket.close();
		assertTrue(ana.until("logged out the room").contains(">ana1<"));
		await(() -> !room("_DEFAULT_").hasUser("ana1"), "ana1 stayed in the room");
	}

	@Test
	void writerSendsToAllToOneAndPrivatelyAndListsTheUsers() throws Exception {
		Reader ana = login("ana", "_DEFAULT_");
		Reader bob = login("bob", "_DEFAULT_");
		Reader cid = login("%3Ccid%3E", "_DEFAULT_");
		// The form echoes the room value decoded from Sala+1 and lists the other users
		// HTML-escaped.
		String form = ana.write("&action=talks+to&to=&msg=hello&room=Sala+1");
		assertTrue(form.contains("<option>bob</option>") && form.contains("<option>&lt;cid&gt;</option>"), form);
		assertTrue(form.contains("name=room value=\"Sala 1\""), form);
		// The message is empty, so nothing is sent and the word skipped never reaches anyone.
		ana.write("&action=skipped&to=&msg=");
		ana.write("&action=talks+to&to=bob&msg=hi+bob");
		// privado=true limits the message to sender and recipient, so cid never sees secret.
		ana.write("&action=talks+to&to=bob&msg=secret&privado=true");
		ana.write("&action=talks+to&to=&msg=bye");
		// bye is sent last, so reading up to it covers every earlier message.
		String heard = cid.until(">bye<");
		assertTrue(heard.contains(">hello<") && heard.contains(">hi bob<"), heard);
		assertFalse(heard.contains("secret") || heard.contains("skipped"), heard);
		assertTrue(bob.until(">bye<").contains(">secret<"));
		assertTrue(ana.until(">bye<").contains(">secret<"));
		assertTrue(get("/W?serial=" + ana.serial + "&pass=1" + ana.pass, "localhost").contains("User not found!"));
	}

	@Test
	void statusListsDomainsTypesRoomsAndUsers() throws Exception {
		login("%3Cana%3E", "_DEFAULT_");
		String status = get("/S", "localhost");
		assertTrue(status.matches("(?s).*Domain: <b>_DEFAULT_</b>.*Type: <b>preOpened</b>.*Room: <b>_DEFAULT_</b>.*<TD>&lt;ana&gt;</TD>.*"), status);
	}

	@Test
	void fileServerServesOnlyFilesUnderItsRoot() throws Exception {
		Path files = Files.createDirectories(Path.of("files").toAbsolutePath());
		Files.writeString(files.resolve("page.html"), "<p>served</p>");
		// The property is read per request, so setting it at runtime turns the file server on.
		OpenCHAT.props.setProperty("CHAT_FILESERVER_ROOT", files.toString());
		try {
			// A path starting with // goes to the file server.
			String page = get("//page.html", "localhost");
			assertTrue(page.contains("Content-type: text/html\r\n\r\n<p>served</p>"), page);
			// A .. path that leaves the root is refused.
			assertTrue(get("//../OpenCHAT.conf", "localhost").contains("File not found!"));
			assertTrue(get("//missing.html", "localhost").contains("File not found!"));
		} finally {
			OpenCHAT.props.remove("CHAT_FILESERVER_ROOT");
		}
		// With the property removed, the file server reports that it is not set.
		assertTrue(get("//page.html", "localhost").contains("Param CHAT_FILESERVER_ROOT not set."));
	}

	@Test
	void otherMethodsGetThe305Line() throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.getOutputStream().write("POST / HTTP/1.0\r\nHost: localhost\r\n\r\n".getBytes(UTF_8));
			// The whole response is this single line, after which the server closes the
			// connection.
			assertEquals("HTTP/1.0 305 unsupported method type.\r\n", new String(s.getInputStream().readAllBytes(), UTF_8));
		}
	}

	@Test
	void hostHeaderPicksItsDomainInAnyCase() throws Exception {
		Domain b = new Domain("chat.b.example");
		// A domain created without a rooms file still gets the _DEFAULT_ room.
		assertTrue(b.getType("preOpened").containsKey("_DEFAULT_"), "a domain without a rooms file gets _DEFAULT_");
		b.getType("preOpened").put("lobby", new Room("lobby", "preOpened"));
		// Registered under its Name and removed in finally, so later tests do not see the extra
		// domain.
		Root.Root.put(b.Name, b);
		try {
			assertTrue(get("/", "chat.b.example").contains("<option value=\"lobby\">lobby (0)</option>"));
			// Any other host does not see the lobby room.
			assertFalse(get("/", "chat.c.example").contains("lobby"));
			join(get("/LOGIN?u=ana&room=lobby&type=preOpened", "chat.b.example"), "chat.b.example");
			assertTrue(b.getRoom("preOpened", "lobby").hasUser("ana"));
		} finally {
			Root.Root.remove(b.Name);
		}
	}

	@Test
	void readersPastTheRoomOrServerLimitAreTurnedAway() throws Exception {
		// Three logins reach the room limit of 3 from the settings file.
		for (int i = 0; i < 3; i++) {
			login("ana", "_DEFAULT_");
		}
		String frameset = get("/LOGIN?u=ana&room=_DEFAULT_&type=preOpened", "localhost");
		// The frameset is still issued; the refusal comes only when the READER frame is opened.
		assertTrue(get(frame(frameset, "READER").group(2), "localhost").contains("Excesso de usuários."));
		assertEquals(3, room("_DEFAULT_").Root.size());
		// Clears the three readers before lowering the server-wide limit.
		logoutAll();
		// With a server limit of 1, ana fills it and bob is refused even though the room has
		// space.
		OpenCHAT.props.setProperty("CHAT_MAX_USERS", "1");
		try {
			login("ana", "_DEFAULT_");
			frameset = get("/LOGIN?u=bob&room=_DEFAULT_&type=preOpened", "localhost");
			assertTrue(get(frame(frameset, "READER").group(2), "localhost").contains("Excesso de usuários."));
			assertFalse(room("_DEFAULT_").hasUser("bob"));
		} finally {
			// Puts back the default value that the first test checks.
			OpenCHAT.props.setProperty("CHAT_MAX_USERS", "1000");
		}
	}
}
