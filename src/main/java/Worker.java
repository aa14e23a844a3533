/*
 * Serves one HTTP/1.0 GET connection at a time on a pooled thread: run sleeps until setSocket
 * hands it a client, then handleClient reads the request line and headers, splits the target into
 * a route and query parameters, and dispatches on the route's first character to a file server,
 * the chat frames (T, R, W), the frameset (L), a status page (S) or a login form. The chat routes
 * share users and rooms through User, Room and Root lookups keyed by serial and pass. After each
 * client the thread puts itself back into the shared threads pool, or ends if the pool is full.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

class Worker extends OpenCHAT implements Runnable {
	/**
	 * CRLF written after bare status lines that are printed without printHeaders.
	 */
	static final byte[] EOL = { (byte) '\r', (byte) '\n' };

	/**
	 * Current client. Null means the thread is idle. It is read and written only under this
	 * object's monitor, because setSocket and run are both synchronized.
	 */
	private Socket socket = null;

	/**
	 * wait() in run releases the monitor, so this can enter and wake the idle thread. While a
	 * client is being handled, run holds the monitor, so a caller blocks here until the thread
	 * waits again.
	 */
	synchronized void setSocket(Socket socket) {
		this.socket = socket;
		this.notify();
	}

	public synchronized void run() {
		while (true) {
			// Idle until setSocket supplies a client. An interrupt restarts the loop, which checks
			// socket again.
			if (socket == null) {
				// nothing to do
				try {
					wait();
				} catch (InterruptedException e) {
					continue;
				}
			}
			// Exceptions from one client are printed and swallowed, so the thread survives for the
			// next client.
			try {
				handleClient();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// done with this client
			socket = null;
			// Uses the shared pool lock. The thread re-adds itself only while the pool is below
			// CHAT_SERVER_WORKERS. For example, with a limit of 5 and 5 threads already listed, it
			// breaks and run returns. A non-numeric property throws NumberFormatException out of
			// run.
			synchronized (threads) {
				// go back to the pool unless it is already full
				if (threads.size() >= Integer.parseInt(getProperty("CHAT_SERVER_WORKERS"))) {
					break;
				}
				threads.addElement(this);
			}
		}
	}

	void handleClient() throws IOException {
		PrintStream ps;

		// entrada ends up as the first non-empty line, the request line. linea is each line as it
		// is read.
		String entrada = "", linea = null;
		User User = null;
		// parameters maps query names to decoded values. headers maps header names to values.
		// cookies maps a cookie name to a String[] of its decoded pieces.
		Hashtable parameters = new Hashtable();
		Hashtable headers = new Hashtable();
		Hashtable cookies = new Hashtable();

		p("Client connected");

		// tiempo limite para que el cliente envie sus datos
		BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		ps = new PrintStream(socket.getOutputStream());

		// Timeout in milliseconds for each read. An expired read throws SocketTimeoutException, an
		// InterruptedIOException, which is caught at the end and logged as "Timed out".
		socket.setSoTimeout(Integer.parseInt(getProperty("CHAT_CLIENT_TIMEOUT")));
		socket.setTcpNoDelay(true);

		try {
			// read the request line and the headers
			while ((linea = br.readLine()) != null && !linea.equals("")) {
				if (entrada.equals("")) {
					entrada = linea;
				} else {
					// parsear linea
					String param = "";
					String valor = "";
					int x;

					// Splits at the first ": ". For example, "Host: a.b" gives param "Host" and
					// valor "a.b". A line without ": " becomes a header with an empty value.
					if (linea.indexOf(": ") >= 0) {
						x = linea.indexOf(": ");
					} else {
						x = linea.length();
					}

					param = linea.substring(0, x);
					valor = x != linea.length() ? linea.substring(x + 2, linea.length()) : "";

					if (!param.equals("Cookie")) {
						headers.put(param, valor);
					} else {

						String cook = "";
						int y, z;
						y = 0;
						if (valor.indexOf("=") >= 0) {
							y = valor.indexOf("=");
						} else {
							y = valor.length();
						}

						// The cookie name is the text before the first '='. The array gets one
						// slot per '&'-separated piece.
						cook = valor.substring(0, y);

						String valores[] = new String[valor.split("&", -1).length];
						int i = 0;
						// x starts just past the '=' and z at the first '&'. Each pass takes one
						// piece, URL-decodes it (keeping the raw text if decoding fails), then
						// moves both marks to the next '&'. Trace for "sid=a&b": x=4, z=5 gives
						// "a". Then x=6, z=7 gives "b". Then x=-1 ends the loop.
						x = cook.length() + 1;

						if (valor.indexOf("&") >= 0) {
							z = valor.indexOf("&");
						} else {
							z = valor.length();
						}

						while (x >= 0) {
							try {
								valores[i] = java.net.URLDecoder.decode(valor.substring(x, z));
							} catch (Exception e) {
								valores[i] = valor.substring(x, z);
							}

							i++;

							if (valor.indexOf("&", x + 1) >= 0) {
								x = valor.indexOf("&", x + 1) + 1;
							} else {
								x = -1;
							}

							if (valor.indexOf("&", z + 1) >= 0) {
								z = valor.indexOf("&", z + 1);
							} else {
								z = valor.length();
							}
						}
						// A later Cookie header with the same name replaces this entry.
						cookies.put(cook, valores);
					}
				}
			}

			// ahora analizar linea
			if (!entrada.startsWith("GET ")) {
				p("Client sent a header diferent than GET");
				p(" -> " + entrada);
				ps.print("HTTP/1.0 305 unsupported method type.");
				ps.write(EOL);
				ps.flush();
				socket.close();
				return;
			}

			int x;
			String param = "";
			String valor = "";

			// Keeps the request target: it drops "GET " and everything from the next space on. For
			// example, "GET /W?serial=1 HTTP/1.0" becomes "/W?serial=1", and then "W?serial=1"
			// after one leading slash is removed.
			entrada = entrada.substring(4, entrada.indexOf(" ", 4) > 0 ? entrada.indexOf(" ", 4) : entrada.length());

			if (entrada.startsWith("/")) {
				entrada = entrada.substring(1);
			}

			// param is the route before '?' and valor is the query string. For example,
			// "W?serial=1&pass=2" gives "W" and "serial=1&pass=2".
			if (entrada.indexOf("?") >= 0) {
				x = entrada.indexOf("?");
			} else {
				x = entrada.length();
			}

			param = entrada.substring(0, x);
			valor = x != entrada.length() ? entrada.substring(x + 1, entrada.length()) : "";

			int a = 0;
			int b = 0;

			// Same two-mark scan as for cookies, but each piece is split at '='. Trace: a=0, b=8
			// gives "serial=1". Then a=9, b=15 gives "pass=2". Then a=-1 ends the loop. An empty
			// query stores one entry with an empty name and value. For a repeated name, the last
			// value wins.
			if (valor.indexOf("&") >= 0) {
				b = valor.indexOf("&");
			} else {
				b = valor.length();
			}

			while (a >= 0) {
				String param2 = valor.substring(a, b);
				String valor2 = "";
				x = 0;
				if (param2.indexOf("=") >= 0) {
					x = param2.indexOf("=");
				} else {
					x = param2.length();
				}

				// A piece without '=' gets an empty value. If decoding fails, the raw value is
				// kept.
				valor2 = x != param2.length() ? param2.substring(x + 1, param2.length()) : "";
				param2 = param2.substring(0, x);

				try {
					valor2 = java.net.URLDecoder.decode(valor2);
				} catch (Exception e) {
				}

				parameters.put(param2, valor2);

				if (valor.indexOf("&", a + 1) >= 0) {
					a = valor.indexOf("&", a + 1) + 1;
				} else {
					a = -1;
				}

				if (valor.indexOf("&", b + 1) >= 0) {
					b = valor.indexOf("&", b + 1);
				} else {
					b = valor.length();
				}
			}

			// Upper-cased so domain lookups ignore case. A Host header is required: without one,
			// toUpperCase is called on null and the request ends in run's catch.
			headers.put("Host", ((String) headers.get("Host")).toUpperCase());
			Root.getDomain((String) headers.get("Host"));

			// One slash was already removed, so this route needs a target that starts with two
			// slashes. For example, "//img/a.jpg" gives param "/img/a.jpg".
			if (param.startsWith("/")) {

				if (getProperty("CHAT_FILESERVER_ROOT") == null) {
					printHeaders(ps, "Content-type: text/html\r\n\r\n");
					ps.print("<HTML>");
					ps.print("<!-- OpenCHAT (www.vendor.example) -->");
					ps.print("<HEAD><TITLE>Server error</TITLE></HEAD>");

					ps.print("<BODY><h1>Internal Server Error</h1><br><br>");
					ps.print("OpenCHAT file server nor enabled.<br><br>");
					ps.print("Param CHAT_FILESERVER_ROOT not set.");

					ps.print("</HTML>");
					return;
				} else {
					String fileRoot = getProperty("CHAT_FILESERVER_ROOT");
					String fullPath = fileRoot + File.separator + param;
					// Paths that canonicalize outside the root, for example through "..", get
					// "File not found!" instead of the file.
					if (!isWithin(new File(fileRoot + File.separator), new File(fullPath))) {
						printHeaders(ps, "Content-type: text/html\r\n\r\nFile not found!");
						ps.close();
						return;
					}
					new httpFile(fullPath).printTo(ps);
					ps.close();
					return;
				}
			}

			if (param.startsWith("T")) {
				// T route, the top frame: serial and pass must match an existing user.
				User = User.getUser((String) parameters.get("serial"), (String) parameters.get("pass"));
				if (User == null) {
					// This overload sends no blank line, so the Content-type line printed next
					// completes the headers.
					printHeaders(ps);
					ps.print("Content-type: text/html\r\n\r\n");
					ps.print("<h1>User not found!</h1>");
					socket.close();
					return;
				}

				printHeaders(ps, "Content-type: text/html\r\n\r\n");
				ps.print("<HTML>");
				ps.print("<!-- OpenCHAT (www.vendor.example) -->");

				ps.print(getProperty("CHAT_TOP_TEXT"));

				ps.print("</HTML>");
				socket.close();
				return;
			}

			// R route, the reader frame: the User is given ps, so this connection's stream stays
			// attached to the user.
			if (param.startsWith("R")) {
				// es completamente nuevo
				User = new User((String) headers.get("Host"), (String) parameters.get("type"), (String) parameters.get("room"), (String) parameters.get("u"), (String) parameters.get("serial"), (String) parameters.get("pass"), ps);

				if (User.error != null) {
					printHeaders(ps, "Content-type: text/html\n\n");
					ps.print(User.error);
					socket.close();
					return;

				}

				p(" Domain:" + User.Domain.Name + "/" + User.type + " : " + User.Name + " logged in the room: " + User.Room.Name);

				// mandar el header de conexion ok

				printHeaders(ps, "Content-type: text/html\r\n\r\n");

				ps.print("<HTML>");
				ps.println("<!-- OpenCHAT Server -->");
				ps.println("<!-- OpenCHAT is a free opensource enterprise level chat server -->");
				ps.println("<!-- Visit us at: http://www.vendor.example/ -->");
				ps.println("\n");
				ps.println("<HEAD><TITLE>OpenCHAT</TITLE></HEAD>");
				ps.println("<BODY bgcolor=FFFFFF>");
				ps.println(getProperty("CHAT_READER_WELCOME_MESSAGE"));

				User.Room.sendAction(User.Name, "logged in the room");

				// no timeout
				socket.setSoTimeout(0);

				// mantener la conexion mientras el usuario siga activo
				try {
					while (User.isAlive()) {
						if (br.readLine() == null)
							break;
					}
				} catch (SocketException e) {
				}

				User.logout();
				socket.close();
				return;
			}

			// W route, the writer frame. The form below has no action, so the browser resubmits to
			// this route. The hidden fields carry serial, type, room and pass into the next post.
			if (param.startsWith("W")) {

				User = User.getUser((String) parameters.get("serial"), (String) parameters.get("pass"));
				if (User != null) {

					// check for message

					if (parameters.containsKey("to") && parameters.containsKey("msg") && ((String) parameters.get("msg")).length() > 0) {
						// Any "privado" parameter marks the message private; its value is not
						// checked.
						User.Room.send(User.Name, (String) parameters.get("action"), (String) parameters.get("to"), parameters.containsKey("privado"), (String) parameters.get("msg"));
					}

					// get the participants list
					String form = "";
					String participants = "";
					String Selected;

					// Lists the room's participants and preselects the current "to", so the
					// recipient persists between posts.
					Enumeration e = User.Room.Root.keys();
					while (e.hasMoreElements()) {
						String user = (String) e.nextElement();
						if (user.equals(parameters.get("to"))) {
							Selected = " selected";
						} else {
							Selected = "";
						}
						participants += "<option" + Selected + ">" + User.escapeHtml(user) + "</option>";
					}

					// write
					printHeaders(ps);
					ps.print("Content-type: text/html\n\n");

					ps.print("<HTML>");
					ps.print("<!-- OpenCHAT (www.vendor.example) -->");
					ps.print("<HEAD><TITLE>OpenCHAT</TITLE></HEAD>");

					ps.print("<BODY BGCOLOR=" + getProperty("CHAT_WRITER_COLOR") + "><font face=arial><b>");

					ps.print("<form method=get name=writer>");

					ps.print("<input type=hidden name=serial value=\"" + User.escapeHtml((String) parameters.get("serial")) + "\">");
					ps.print("<input type=hidden name=type value=\"" + User.escapeHtml((String) parameters.get("type")) + "\">");
					ps.print("<input type=hidden name=room value=\"" + User.escapeHtml((String) parameters.get("room")) + "\">");
					ps.print("<input type=hidden name=pass value=\"" + User.escapeHtml((String) parameters.get("pass")) + "\">");

					ps.print("<select name=action><option value=\"talks to\">Talk</option></select> ");

					ps.print("<input name=msg size=35> ");

					ps.print(" to <select name=to>" + "<option value=\"\">ALL</option>" + participants + "</select> ");
					ps.print("<input type=checkbox name=privado value=true" + (parameters.containsKey("privado") ? " checked" : "") + "> Reserved ");
					ps.print("<input type=submit value=send>");

					ps.print("</form>");

					ps.print("</BODY>");

					ps.print("</HTML>");

					ps.print("<SCRIPT NAME=\"JavaScript\">document.writer.msg.focus();</SCRIPT>");
					return;
				} else {
					printHeaders(ps);
					ps.print("Content-type: text/html\r\n\r\n");
					ps.print("<h1>User not found!</h1>");
					socket.close();
					return;
				}
			}

			// L route: makes a fresh serial and random pass and embeds both in all three frame
			// URLs. The R frame creates the user with them, and T and W look the user up by them.
			if (param.startsWith("L")) {
				// frameset con las tres ventanas del chat
				String serial = User.newSerial();
				String pass = String.valueOf(Math.abs(new SecureRandom().nextInt()));

				printHeaders(ps);
				ps.print("Content-type: text/html\n\n");

				ps.print("<HTML>");
				ps.print("<!-- OpenCHAT (www.vendor.example) -->");
				ps.print("<HEAD>");
				ps.print("<TITLE>OpenCHAT</TITLE>");
				ps.print("<FRAMESET rows=\"27,*,70\">");
				ps.print("<FRAME name=TOP    src=\"/T?serial=" + serial + "&pass=" + pass + "\">");
				// String.valueOf turns a missing parameter into the text "null" before encoding.
				ps.print("<FRAME name=READER src=\"/R?u=" + java.net.URLEncoder.encode(String.valueOf(parameters.get("u"))) + "&serial=" + serial + "&room=" + java.net.URLEncoder.encode(String.valueOf(parameters.get("room"))) + "&pass=" + pass + "&type=" + java.net.URLEncoder.encode(String.valueOf(parameters.get("type"))) + "\">");
				ps.print("<FRAME name=WRITER src=\"/W?serial=" + serial + "&pass=" + pass + "\">");
				ps.print("</FRAMESET>");
				ps.print("<NOFRAMES><h2>Your browser does not support frames!</h2></NOFRAMES>");
				ps.print("</HEAD>");
				ps.print("</HTML>");

				return;
			}

			// Builds nested tables by walking domains, then types, then rooms, then user names
			// from the Root tables.
			if (param.startsWith("S")) {
				p("Status Page request from .");

				String sRoot = "\n<TABLE width=100%>\n";

				Enumeration dominios = Root.Root.keys();
				while (dominios.hasMoreElements()) {
					String n = (String) dominios.nextElement();
					Domain objDominio = Root.getDomain(n);
					sRoot += "<TR bgcolor=aaaaff><TD>Domain: <b>" + n + "</b></TD></TR>\n";
					sRoot += "<TR>\n";
					Enumeration tipos = objDominio.Root.keys();
					while (tipos.hasMoreElements()) {
						String t = (String) tipos.nextElement();
						sRoot += "<TD><TABLE width=100%>\n";
						sRoot += "<TR bgcolor=bbbbcc><TD>Type: <b>" + t + "</b></TD></TR>\n";

						Enumeration rooms = Root.getType(n, t).keys();
						while (rooms.hasMoreElements()) {
							String r = (String) rooms.nextElement();
							sRoot += "<TR bgcolor=cccccc><TD>Room: <b>" + r + "</b></TD></TR>\n";
							Enumeration Users = Root.getRoom(n, t, r).Root.keys();

							while (Users.hasMoreElements()) {
								String pr = (String) Users.nextElement();
								sRoot += "<TR bgcolor=dddddd><TD>" + User.escapeHtml(pr) + "</TD></TR>\n";
							}
						}
						sRoot += "</TABLE></TD>\n";
					}
					sRoot += "</TR>\n";
				}

				sRoot += "</TABLE>\n";

				printHeaders(ps);
				ps.print("Content-type: text/html\n\n");

				ps.print("<HTML>");
				ps.print("<!-- OpenCHAT (www.vendor.example) -->");
				ps.print("<HEAD><TITLE>OpenCHAT Status</TITLE></HEAD>");

				ps.print("<BODY>");
				ps.print("<b>OpenCHAT Status</b><br><br>");
				ps.print(sRoot);
				ps.print("</BODY>");

				ps.print("</HTML>");

				return;
			}

			// Reached only when the route matched none of the branches above. For example, "GET
			// /?u=bob&room=lobby" redirects to /LOGIN, which takes the L branch.
			if (parameters.containsKey("u") && parameters.containsKey("room") && ((String) parameters.get("u")).length() > 0 && ((String) parameters.get("room")).length() > 0) {
				ps.print("HTTP/1.0 302 Found");
				ps.write(EOL);
				ps.print("Location: /LOGIN?u=" + java.net.URLEncoder.encode((String) parameters.get("u")) + "&room=" + java.net.URLEncoder.encode((String) parameters.get("room")) + "&type=preOpened\n\n");
				return;
			}

			String rooms = "";

			// Otherwise it shows the login form, listing the preOpened rooms of the request's Host
			// domain with each room's Root size.
			Enumeration salas = Root.getType((String) headers.get("Host"), "preOpened").elements();
			while (salas.hasMoreElements()) {
				Room r = (Room) salas.nextElement();
				rooms += "<option value=\"" + r.Name + "\">" + r.Name + " (" + r.Root.size() + ")</option>";
			}

			printHeaders(ps);
			ps.print("Content-type: text/html\n\n");

			ps.print("<HTML>");
			ps.print("<!-- OpenCHAT (www.vendor.example) -->");
			ps.print("<HEAD><TITLE>OpenCHAT</TITLE></HEAD>");

			ps.print("<BODY>");

			ps.print("<center><br><br>");
			ps.print("<form method=get action=/LOGIN>");
			ps.print("<table border=0 cellpadding=5 cellspacing=2 width=300>");
			ps.print("<tr bgcolor=5B7DA7><td align=center><font color=ffffff size=2 face=arial><b>Welcome to OpenCHAT</b></font></td></tr>");
			ps.print("<tr><td bgcolor=cccccc>");

			ps.print("<font face=arial size=2>");

			ps.print("Nick name:<br><input name=u size=12><br><br>");
			ps.print("Room:<br><select name=room>" + rooms + "</select><br><br>");

			ps.print("<input type=submit value=Login>");
			ps.print("<input type=hidden name=type value=\"preOpened\">");

			ps.print("</td></tr>");
			ps.print("<tr><td align=center><a href=\"http://vendor.example\"><img src=\"http://vendor.example/img/logo.png\" border=0></a></td></tr>");

			ps.print("</table>");
			ps.print("</form>");

			ps.print("</BODY>");
			ps.print("</HTML>");

			return;

		} catch (InterruptedIOException iioe) {
			p("Timed out");
		} finally {
			// Runs on every path, including the early returns above.
			socket.close();
		}

	} // handleClient

	/**
	 * Writes headers without the terminating blank line; the caller must finish them.
	 */
	boolean printHeaders(PrintStream ps) throws IOException {
		return printHeaders(ps, "");
	}

	/**
	 * Compares canonical paths. The trailing separator stops "/srv/www" from matching
	 * "/srv/www2/x". For example, "/srv/www/../etc" canonicalizes to "/srv/etc", which fails the
	 * prefix "/srv/www/".
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		File canonicalBase = base.getCanonicalFile();
		File canonicalTarget = target.getCanonicalFile();
		String basePath = canonicalBase.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return canonicalTarget.equals(canonicalBase) || canonicalTarget.getPath().startsWith(basePath);
	}

	/**
	 * Status line and fixed headers, followed by the caller's text verbatim. The caller's text
	 * should end with a blank line. Always returns true.
	 */
	boolean printHeaders(PrintStream ps, String everythingAfterCacheControl) {
		String buf = "HTTP/1.0 200 OK\r\n" + "Server: OpenCHAT Server\r\n" + "Date: " + new Date() + "\r\n" + "Connection: keep-alive\r\n" + "Cache-Control: no-cache,no-store,max-age=0\r\n" + "Pragma: no-cache\r\n" + everythingAfterCacheControl;
		ps.write(buf.getBytes(), 0, buf.length());
		return true;
	}

	/**
	 * Maps a lower-case extension to a MIME type. It is refilled each time an httpFile is built;
	 * repeated puts leave it unchanged.
	 */
	public static Hashtable mimeTypes = new Hashtable();

	static void loadMimeTypes() {
		mimeTypes.put("", "text/plain");
		mimeTypes.put("html", "text/html");
		mimeTypes.put("jpg", "image/jpeg");
	}

	class httpFile {
		File file;
		String fileName;
		String fileExt;

		httpFile(String fullPath) {
			loadMimeTypes();

			file = new File(fullPath);
			fileName = file.getName();
			// The extension is the lower-cased text after the last dot, or "" if there is none.
			// For example, "Photo.JPG" gives "jpg", which maps to image/jpeg.
			fileExt = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
		}

		boolean printTo(PrintStream toPrintStream) {
			boolean ret = false;
			String tipo;
			if (mimeTypes.containsKey(fileExt)) {
				tipo = (String) mimeTypes.get(fileExt);
			} else {
				tipo = "text/plain";
			}

			try {
				byte[] buf = new byte[2048];
				int n = 0;
				FileInputStream fi = new FileInputStream(file);

				// Headers go out only after the file has opened, so a missing file gets the "File
				// not found!" page instead.
				printHeaders(toPrintStream, "Content-type: " + tipo + "\r\n\r\n");
				while ((n = fi.read(buf)) > 0) {
					toPrintStream.write(buf, 0, n);
				}
				fi.close();

				ret = true;
			} catch (FileNotFoundException ke) {
				printHeaders(toPrintStream, "Content-type: text/html\r\n\r\nFile not found!");
				ret = false;
			} catch (IOException ke) {
				printHeaders(toPrintStream, "Content-type: text/html\r\n\r\nCouldn't read from file!");
				ret = false;
			}
			if (ret) {
				p("SENT " + tipo + " " + fileName + " OK");
			}
			return ret;
		}
	}
}
