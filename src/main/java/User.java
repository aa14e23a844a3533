/*
 * Represents one chat participant, bound to a domain, a room type, a room and the PrintStream its
 * chat output goes to. The constructor gives the name a numeric suffix if the room already has it,
 * asks Auth whether capacity allows it, then registers the user in the room and in the static book
 * under its serial and starts a keepAlive thread. A failed check leaves error set and registers
 * nothing. getUser later finds a session by serial and password, send renders one message as an
 * HTML table row, and logout undoes the registration.
 */
import java.io.PrintStream;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Hashtable;

class User {
	static int serial = 1;
	/**
	 * Sessions keyed by serial; Auth counts its size against CHAT_MAX_USERS.
	 */
	static Hashtable book = new Hashtable();
	Domain Domain;
	Room Room;
	String type;
	String User;
	String Name;
	String mySerial;
	String password;
	keepAlive keepAlive;
	long lastTime = System.currentTimeMillis();
	/**
	 * Stays null on successful construction; otherwise holds the reason the user was not
	 * registered.
	 */
	String error = null;
	PrintStream ps;
	/**
	 * The room must already exist in the domain. When Auth lets the user in, the constructor
	 * registers the user in the room and in book, then starts a keepAlive thread named by the serial.
	 */
	User(String D, String room_type, String R, String U, String mySerial, String User_psw, PrintStream ps) {
		// getDomain falls back to the default domain for an unregistered name.
		this.Domain = Root.getDomain(D);
		this.type = room_type;
		this.Room = this.Domain.getRoom(room_type, R);

		this.mySerial = mySerial;
		this.password = User_psw;
		this.ps = ps;
		// Same suffixing as Room.put: with "bob" taken, the user becomes "bob1".
		if (this.Room.Root.containsKey(U)) {
			for (int i = 1; i > 0; i++) {
				if (!this.Room.Root.containsKey(U + i)) {
					U = U + i;
					break;
				}
			}
		}
		this.User = U;
		this.Name = this.User;

		// Auth reads this.Room, so the room must be resolved before this check.
		Auth Auth = new Auth(this);
		if (!Auth.login()) {
			this.error = Auth.error;
		} else if (this.Room.put(this)) {
			// Registered in book only after the room accepted the user; the keepAlive thread is
			// named by the serial.
			book.put(mySerial, this);
			this.keepAlive = new keepAlive(this);
			Thread T = new Thread(this.keepAlive, this.mySerial);
			T.start();
		} else {
			OpenCHAT.p(" There was an error while creating User Space!");
			this.error = "ERROR!";
		}
	}
	/**
	 * Synchronized so concurrent callers never get the same serial; the first calls return "1",
	 * "2", "3".
	 */
	static synchronized String newSerial() {
		return String.valueOf(serial++);
	}
	static User getUser(String mySerial, String User_psw) {
		User user;
		int i = 0;
		// Polls once a second for the serial to appear; after eleven sleeps, about eleven seconds,
		// it gives up and returns null.
		while (!book.containsKey(mySerial)) {
			if (i++ > 10) {
				return null;
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
		try {
			user = (User) book.get(mySerial);
			// A wrong password returns null; a null stored password throws and is caught as null.
			if (!user.password.equals(User_psw)) {
				return null;
			}
		} catch (NullPointerException e) {
			user = null;
		}
		return user;
	}
	boolean isAlive() {
		// Reports only whether a stream was given; closing it in logout does not change the
		// result.
		if (ps != null) {
			return true;
		}
		return false;
	}
	void logout() {
		// Announced before removal so the broadcast still reaches this user's own stream.
		this.Room.sendAction(this.Name, "logged out the room");
		this.keepAlive.stop();
		book.remove(this.mySerial);
		this.Room.dropUser(this.Name);
		this.ps.close();
		try {
			this.finalize();
		} catch (Throwable e) {
			OpenCHAT.p(" Java error while finalize() method aplied in User object.");
		}
	}
	boolean send(String from, String action, String to, boolean privateMsg, String msg) {
		String text;
		try {
			// Undecodable text is shown as received.
			text = URLDecoder.decode(msg);
		} catch (Exception e) {
			text = msg;
		}
		// Angle brackets in the body become spaces so it cannot add tags; names and the action go
		// through escapeHtml instead.
		text = text.replace('<',' ');
		text = text.replace('>',' ');
		String fromLabel;
		// Sender colors: blue when sending to oneself, red for "CHAT", grey otherwise.
		if (from.equals(to)) {
			fromLabel = "<font color=0000FF>" + escapeHtml(from) + "</font>";
		} else if (from.equals("CHAT")) {
			fromLabel = "<font color=FF0000>" + escapeHtml(from) + "</font>";
		} else {
			fromLabel = "<font color=333333>" + escapeHtml(from) + "</font>";
		}
		String extra = "";
		String toLabel;
		// A target equal to this reader is blue, a null target (as from sendAction) shows nothing,
		// an empty one shows ALL in red.
		if (this.Name.equals(to)) {
			toLabel = "<font color=0000FF>" + escapeHtml(to) + "</font>";
		} else if (to == null) {
			toLabel = "";
		} else if (to.length() == 0) {
			toLabel = "<font color=FF0000>ALL</font>";
		} else {
			toLabel = "<font color=333333>" + escapeHtml(to) + "</font>";
		}
		if (privateMsg) {
			extra = " privatly";
		}
		String bgcolor = "";
		// Rows addressed to this reader get a light background.
		if (this.Name.equals(to)) {
			bgcolor = " bgcolor=EFEFEF";
		}
		Calendar Calen = Calendar.getInstance();
		// Each field is zero-padded to two digits, so 9:05:03 becomes "09:05:03".
		String mDate = (Calen.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") + Calen.get(Calendar.HOUR_OF_DAY) + ":" + (Calen.get(Calendar.MINUTE) < 10 ? "0" : "") + Calen.get(Calendar.MINUTE) + ":" + (Calen.get(Calendar.SECOND) < 10 ? "0" : "") + Calen.get(Calendar.SECOND);
		// The script scrolls the browser down after each row so the newest message stays visible.
		this.ps.print("<TABLE cellpadding=5><TR><td align=center><nobr>" + fromLabel + " <font size=1>" + mDate + "</font><br><nobr>" + extra + " " + escapeHtml(action) + " " + toLabel + "</td>" + "<td width=100%"+bgcolor+">" + text + "</td>" + "</TR></TABLE>\n" + "<script language='JavaScript'>if (navigator.appVersion >= \"4.0\") { window.scrollBy(0,200000);; }</script>" + "\n");
		// The server log gets the raw, undecoded message, with a null or empty target shown as
		// ALL.
		OpenCHAT.p(" " + this.Name + " :: " + from + " (" + action + ") " + (to == null || to.length() == 0 ? "ALL" : to) + ": " + msg);
		return true;
	}
	static String escapeHtml(String s) {
		// Null becomes an empty string; otherwise a<b&" becomes a&lt;b&amp;&quot;.
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
