/*
 * Keeps a room's users in Root keyed by display name, renaming a duplicate with a numeric suffix
 * on entry. send delivers a message either to every user in the room or, when private, only to the
 * sender and the recipient.
 */
import java.util.Enumeration;
import java.util.Hashtable;

class Room
{
	Hashtable Root = new Hashtable();
	String Room;
	String Name;
	String type;
	Room(String name, String type) {
		this.Name = name;
		this.Room = name;
		this.type = type;
	}
	boolean hasUser(String name) {
		return this.Root.containsKey(name);
	}
	boolean put(User User) {
		if (this.hasUser(User.Name)) {
			// Tries suffixes 1, 2, 3 in turn: with "ana" and "ana1" taken, the user becomes
			// "ana2".
			for (int i = 1; i > 0; i++) {
				if (!this.hasUser(User.Name + i)) {
					// Changes the User object's own Name, so the caller sees the name it was
					// stored under.
					User.Name = User.Name + i;
					break;
				}
			}
		}
		this.Root.put(User.Name, User);
		return true;
	}
	boolean dropUser(String U) {
		try {
			// Removing a name that is not present still returns true; only a null name throws from
			// Hashtable.remove and yields false.
			this.Root.remove(U);
			return true;
		} catch (NullPointerException e) {
			OpenCHAT.p(" User " + U + " not logged in!");
			return false;
		}
	}
	User getUser(String U) {
		try {
			return (User) this.Root.get(U);
		} catch (NullPointerException e) {
			return null;
		}
	}
	boolean sendAction(String from, String action) {
		return this.send(from, action, null, false, "");
	}
	boolean send(String from, String action, String to, boolean privateMsg, String msg) {
		if (privateMsg) {
			// Sender and recipient each get a copy; when they are the same user, the second check
			// prevents a duplicate.
			User tU = getUser(to);
			User fU = getUser(from);
			if (fU != null) {
				fU.send(from, action, to, privateMsg, msg);
			}
			if ((tU != null) && !(from.equals(to))) {
				tU.send(from, action, to, privateMsg, msg);
			}
		} else {
			// Broadcast reaches every user in the room, the sender included.
			Enumeration of = this.Root.keys();
			while (of.hasMoreElements()) {
				String U = (String) of.nextElement();
				this.getUser(U).send(from, action, to, privateMsg, msg);
			}
		}
		return true;
	}
}
