/*
 * Keeps a static registry of Domain objects keyed by upper-case name. Constructing Root, as
 * OpenCHAT.loadProps does, runs loadDomains: it creates one Domain for each key of
 * /etc/OpenCHAT/OpenCHAT.Domains.conf, picks the default domain and writes it back as
 * CHAT_DEFAULT_DOMAIN. getDomain, getType and getRoom resolve a domain name, falling back to the
 * default when the name is not registered.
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

class Root {

    /**
     * Static, so a second new Root() adds to the same table and skips names already loaded.
     */
    static Hashtable Root = new Hashtable();
    static String defaultDomain;

    Root () {
        
        // principal Hashtable.
        
        loadDomains();
        
    }


    static void loadDomains() {
        
        Properties p = new Properties();
        
        OpenCHAT.p("Loading Domains from /etc/OpenCHAT/OpenCHAT.Domains.conf.");
        
        // Upper-cased so it matches the upper-cased keys stored below.
        defaultDomain = OpenCHAT.getProperty("CHAT_DEFAULT_DOMAIN");
        if (defaultDomain != null) {
            defaultDomain = defaultDomain.toUpperCase();
        }
        File F = new File("/etc/OpenCHAT/OpenCHAT.Domains.conf");
    
        try {
    
            InputStream in = new BufferedInputStream(new FileInputStream (F));
            p.load(in);
            in.close();
            for (Enumeration e = p.keys(); e.hasMoreElements();) {
                // Keys are upper-cased, so "chat" and "CHAT" in the file map to one domain and the
                // second only logs that it is already loaded.
                String property = ((String) e.nextElement()).toUpperCase();
                if(!Root.containsKey(property)) {
                    Root.put(property, new Domain(property));
                } else {
                    OpenCHAT.p(" -> Domain " + property + " alredy loaded.");
                }
            }
    
        } catch (FileNotFoundException e2) {
    
            OpenCHAT.p("File /etc/OpenCHAT/OpenCHAT.Domains.conf not found. Loading single _DEFAULT_ Domain.");
            Root.put("_DEFAULT_", new Domain ("_DEFAULT_"));
            OpenCHAT.p(" -> Loaded Domain _DEFAULT_.");
            defaultDomain = "_DEFAULT_";
    
        } catch (IOException e2) {
            OpenCHAT.p("Error while reading from /etc/OpenCHAT/OpenCHAT.Domains.conf. Loading single _DEFAULT_ Domain.");
            Root.put("_DEFAULT_", new Domain ("_DEFAULT_"));
            OpenCHAT.p(" -> Loaded Domain _DEFAULT_.");
            defaultDomain = "_DEFAULT_";
        }
        
        // After this check the default is always a registered key: with CHAT_DEFAULT_DOMAIN=foo
        // and a file listing only BAR, a _DEFAULT_ domain is added next to BAR and becomes the
        // default.
        if (defaultDomain == null || !Root.containsKey(defaultDomain)) {
            Root.put("_DEFAULT_", new Domain ("_DEFAULT_"));
            defaultDomain = "_DEFAULT_";
        }
        
        // Written back so OpenCHAT.getProperty returns the resolved default rather than the
        // configured or missing one.
        OpenCHAT.props.put("CHAT_DEFAULT_DOMAIN", defaultDomain);
        OpenCHAT.p(" -> Default Domain set to " + defaultDomain + ".");
        
        
    }


    static Hashtable get () {
        return Root;
    }

    static Domain get (String D) {
        // No fallback here: an unknown name returns null.
        return (Domain) Root.get(D); 
    }
    
    
    static Domain getDomain (String D) {
        // Matching is case-sensitive, so getDomain("bar") returns the default domain even when BAR
        // is registered.
        if (Root.containsKey(D)) {
            return (Domain) Root.get(D);
        } else {
            return (Domain) Root.get(defaultDomain);
        }
    }

    static Hashtable getType (String D, String type) {
        // Never null for a registered or unknown name after loadDomains, since getDomain then
        // falls back to a registered default.
        return getDomain(D).getType(type); 
    }
    
    static Room getRoom (String D, String type, String R) {
        return getDomain(D).getRoom(type, R); 
    }
}
