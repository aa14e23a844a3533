/*
 * Starts the chat server and holds the configuration every other class reads through getProperty.
 * main loads the properties, which also builds the domain tree through new Root(), lets the first
 * argument override the port, and starts CHAT_SERVER_WORKERS Worker threads. It then accepts
 * sockets forever and hands each to the first idle Worker in the threads Vector, or to a newly
 * started extra Worker when none is idle. p and log both print to standard output.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

class OpenCHAT {

    /**
     * Shared by all classes; filled once by loadProps and also written by main and
     * Root.loadDomains.
     */
    public static Properties props = new Properties();
    public static Root Root;
    /**
     * Idle Worker objects; main adds each initial worker here and, for every accepted socket,
     * removes the first one while holding this Vector's lock.
     */
    static Vector threads = new Vector();
    static File root;
	public static void p(String x) {
		System.out.println(x);
        }

        public static void log(String x) {
                System.out.println(x);
        }
	


	static void loadProps() {
		// When properties are already present, the files and defaults are skipped, but Root is
		// still rebuilt at the end.
		if (!props.isEmpty()) {

		} else {
			try {
				// Files load in this order and each load overwrites keys set earlier, so with
				// CHAT_SERVER_PORT=9000 in /etc/OpenCHAT.conf and 9090 in ./OpenCHAT.conf the port
				// ends up 9090.
				File F = new File("/etc/nomade.conf");
				if (F.exists()) {
					
					System.out.println("Loaded /etc/nomade.conf configuration file.");
					InputStream in = new BufferedInputStream(new FileInputStream(F));
					props.load(in);
					in.close();
				}
				F = new File("/etc/OpenCHAT.conf");
				
				if (F.exists()) {
					System.out.println("Loaded /etc/OpenCHAT.conf configuration file.");
					InputStream in = new BufferedInputStream(new FileInputStream(F));
					props.load(in);
					in.close();
				}
				F = new File("./OpenCHAT.conf");
				if (F.exists()) {
					System.out.println("Loaded ./OpenCHAT.conf configuration file.");
					InputStream in = new BufferedInputStream(new FileInputStream(F));
					props.load(in);
					in.close();
				}

				// aqui vai toda a configuração padrão.

				if (props.getProperty("CHAT_MAX_USERS") == null) {
					props.setProperty("CHAT_MAX_USERS", "1000");
				}
				if (props.getProperty("CHAT_ROOM_MAX_USERS") == null) {
					props.setProperty("CHAT_ROOM_MAX_USERS", "40");
				}
				if (props.getProperty("CHAT_FREE_ROOM_OPEN") == null) {
					props.setProperty("CHAT_FREE_ROOM_OPEN", "40");
				}
				if (props.getProperty("CHAT_SERVER_PORT") == null) {
					props.setProperty("CHAT_SERVER_PORT", "8080");
				}
				if (props.getProperty("CHAT_SERVER_WORKERS") == null) {
					props.setProperty("CHAT_SERVER_WORKERS", "5");
				}
				if (props.getProperty("CHAT_CLIENT_TIMEOUT") == null) {
					props.setProperty("CHAT_CLIENT_TIMEOUT", "30000");
				}
				if (props.getProperty("CHAT_WITH_NOMADE") == null) {
					props.setProperty("CHAT_WITH_NOMADE", "0");
				}
				if (props.getProperty("CHAT_WRITER_COLOR") == null) {
					props.setProperty("CHAT_WRITER_COLOR", "F7DBC6");
				}
				if (props.getProperty("CHAT_TOP_TEXT") == null) {
					props.setProperty("CHAT_TOP_TEXT", "<HEAD><TILE>OpenCHAT</TITLE></HEAD><BODY leftmargin=0 topmargin=0 margineidth=0 marginheight=0 bgcolor=000000><FONT FACE=Arial SIZE=4 color=ffffff><b><i>OpenCHAT</b> <font color=777777>chatvendor.example</font></BODY>");
				}
				if (props.getProperty("CHAT_READER_WELCOME_MESSAGE") == null) {
					props.setProperty("CHAT_READER_WELCOME_MESSAGE", "<font face=arial><b>Welcome to OpenCHAT</b></font><br>");
				}

			
			} catch (IOException e2) {
				// Ignora.
			}
		}
		// Built after the properties because Root.loadDomains reads CHAT_DEFAULT_DOMAIN and writes
		// the resolved value back into props.
		Root = new Root ();
	}
	
	/**
	 * Returns null for any key not present, so callers that parse the result need the key set by a
	 * file or a default.
	 */
	static String getProperty(String x) {		
		if (props.containsKey(x)) {
			return props.getProperty(x);
			
		} else {
			return null;
		}
	}
	
	static void printProps() {
		// Keys without a value, such as CHAT_FILESERVER_ROOT when no file sets it, print as
		// "null".
		p("OpenCHAT server up and running using Port " + getProperty("CHAT_SERVER_PORT") 
		               + ", "
		                +"Server Root: " + getProperty("CHAT_FILESERVER_ROOT") + ", "
		                +"Client Timeout: " + getProperty("CHAT_CLIENT_TIMEOUT") + ", "
		                +"Init Workers: " + getProperty("CHAT_SERVER_WORKERS"));
		p("Accepting HTTP connections on port " + getProperty("CHAT_SERVER_PORT") + "...");
	}
	/*
     * Aqui começo a executar o servidor.
     */

	public static void main(String[] args) throws Exception {

		loadProps(); // carrega as propriedades do servidor

		// A non-numeric port value throws NumberFormatException out of main before anything
		// starts.
		int port = Integer.parseInt(getProperty("CHAT_SERVER_PORT")); // pega a porta na configuração do servidor.
		if (args.length > 0) { // verifica se tem argumentos passados.
			port = Integer.parseInt(args[0]); // se sim. port = argumento
			// Written back so printProps and any later reader of CHAT_SERVER_PORT see the port
			// actually used.
			props.setProperty("CHAT_SERVER_PORT", args[0]);
		} // se não seguir em frente usando a porta que está lá na configuração
		printProps(); // imprime as propriedades.

		// The worker count is parsed again on every iteration; with the default of 5, workers #0
		// to #4 start.
		for (int i = 0; i < Integer.parseInt(getProperty("CHAT_SERVER_WORKERS")); i++) { // inicia vários processos de atendimento.
			Worker worker = new Worker(); //inicia o processo
			Thread t = new Thread(worker, "worker #" + i);//inicia o thread com o processo de atendimento

			t.start(); // executa o thread.
			// Only these initial workers enter the pool; the extra worker started below is never
			// added by main.
			threads.addElement(worker);
		}

		// Socket de escuta.
		ServerSocket server = new ServerSocket(port);

		// eternidade!
		while (true) {
			Socket sock = server.accept(); //fica morrendo aqui esperando algum pedido de atendimento

			// guarda e executa outro Worker.
			Worker worker = null;
			// Locks the pool so taking a worker cannot interleave with other code that changes the
			// same Vector under this lock.
			synchronized (threads) { // protege os threads.
				// With no idle worker, a new one gets the socket before its thread starts and is
				// run outside the pool.
				if (threads.isEmpty()) {
					worker = new Worker();
					worker.setSocket(sock);
					(new Thread(worker, "additional worker")).start();
				} else {
					// Takes the oldest idle worker first and removes it so no second socket is
					// handed to it.
					worker = (Worker) threads.elementAt(0);
					threads.removeElementAt(0);
					worker.setSocket(sock);
				}
			}
		}
	}
}
