/**
 * Decides whether a user may join: login fails with an error message once the global session count
 * in User.book or the target room's user count reaches its configured maximum.
 */
class Auth {
	private User User;
	public String [] up;

	public String error;
	
	Auth () {
		up = new String [5];
		error = "";
	}

	Auth (User User) {
		this.User = User;
		up = new String [5];
		error = "";
	}
	
	boolean login ()  {
		int currentUsers = User.book.size();

		if (currentUsers >= Integer.parseInt(OpenCHAT.getProperty("CHAT_MAX_USERS")) || User.Room.Root.size() >= Integer.parseInt(OpenCHAT.getProperty("CHAT_ROOM_MAX_USERS"))) {
			error = "Excesso de usuários.";
			return false;
		}
			return true;
	}
}
