/**
 * Every 20 seconds, writes a space to a user idle over 20 seconds. If the stream reports an error
 * it logs the user out. stop ends the loop.
 */
class keepAlive implements Runnable {
	private User User = null;
	private volatile boolean active = true;

	keepAlive(User User) {
		this.User = User;
	}

	public void run() {
		while (active) {
			try {
				doPing();
				Thread.sleep(20000);
			} catch (Exception e) {
			}
		}
	}

	boolean doPing() {
		if (System.currentTimeMillis() - User.lastTime > 20000) {
			User.ps.print(" ");
			if (User.ps.checkError()) {
				User.logout();
				return false;
			}
			User.lastTime = System.currentTimeMillis();
		}
		return true;
	}

	void stop() {
		active = false;
	}
}
