/*
 * Holds one domain's rooms under its upper-cased name, as a Hashtable Root that maps a room type
 * to a Hashtable of Room objects keyed by room name. The constructor creates only the "preOpened"
 * type and fills it with one Room per key in /etc/OpenCHAT/<NAME>.rooms. If that file is missing
 * or unreadable, a single _DEFAULT_ room is created instead. getType, getRoom and getUser chain
 * these lookups, and each turns a broken link in the chain into null by catching
 * NullPointerException.
 */
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

class Domain {
    public Hashtable Root;
    public String Domain;
    public String Name;
	
    public Hashtable defaultRoom;
    
    Domain (String D) {
        Root = new Hashtable ();
        defaultRoom = new Hashtable();
        
        //A HashTable será escrita diretamente no campo preOpened da HashTable principal
        
        OpenCHAT.p(" -> Loading Domain " + D + ".");
        
        // The log line above still shows the name as passed in; from here on the file path and the
        // stored names use upper case, so "site" reads /etc/OpenCHAT/SITE.rooms.
        D = D.toUpperCase();
        
        /***************** Código adicional para carregar salas de chat pré abertas do arquivo de configuração. ********************************/

        OpenCHAT.p("    Loading preOpened CHAT rooms for this Domain.");
        // The preOpened table must exist before the load below, because each room is inserted
        // through getType("preOpened").
        Root.put("preOpened", new Hashtable());
        /*
         * aqui abre-se um arquivo para carregar as salas.
         */
        
        File F = new File ("/etc/OpenCHAT/"+D+".rooms");
        try {
    		Properties p = new Properties ();
    		InputStream in = new BufferedInputStream (new FileInputStream (F));
    		String property="";
    		p.load (in);
    		in.close ();
    		// Only the property keys become room names; their values are ignored.
    		for (Enumeration e = p.keys();e.hasMoreElements();) {
    			property = (String) e.nextElement ();
    			OpenCHAT.p("     -> Loading room: " + property + ".");
                	getType("preOpened").put(property, new Room (property, "preOpened"));
    		}
        } catch (FileNotFoundException e2) {
            OpenCHAT.p("    File /etc/OpenCHAT/" + D + ".rooms not found!");
            OpenCHAT.p("     -> Loading _DEFAULT_ room.");
            getType("preOpened").put("_DEFAULT_", new Room ("_DEFAULT_", "preOpened"));
        } catch (IOException e2) {
            OpenCHAT.p("    I/O Error on reading /etc/OpenCHAT/" + D + ".rooms!");
            OpenCHAT.p("     -> Loading _DEFAULT_ room.");
            getType("preOpened").put("_DEFAULT_", new Room ("_DEFAULT_", "preOpened"));
        } finally {
            // Runs whether or not the rooms file loaded, so Name and Domain are always the
            // upper-cased name.
            this.Name = D;
            this.Domain = D;
        }
	}

	Hashtable get () {
    	return Root;
    	
    }
    
    Hashtable getType (String type) {
        Hashtable T;
        try {
            // An unknown type yields null from Hashtable.get; a null type makes it throw, which
            // the catch also maps to null.
            T = (Hashtable) Root.get(type);
        } catch (NullPointerException e) {
            T = null;
        }
        return T; 
    }
    
    Room getRoom (String type, String R) {
        Room Room;
        try {
            // An unknown type makes getType return null, and dereferencing it lands in the catch,
            // so callers get null rather than an exception.
            Room = (Room) getType(type).get(R);
        } catch (NullPointerException e) {
            Room = null;
        }
        return Room;
    }
    
    User getUser (String type, String R, String U) {
        User User;
        try {
            // Null results for a missing type or room; Room.getUser returns null for an unknown
            // user name.
            User = getRoom(type, R).getUser(U);
        } catch (NullPointerException e) {
            User = null;
        }
        return User;
    }
}
