class Auth {
	private User User;
	public String [] up;

	public String error;
	
	Auth () {
		// up holds five slots, and both constructors size it the same way.
		up = new String [5];
		error = "";
	}

	Auth (User User) {
		this.User = User;
		up = new String [5];
		error = "";
	}
	
	boolean login ()  {
		int currentUsers = 0;

		error = "Excesso de usuários.";
			return true;
	}
}
