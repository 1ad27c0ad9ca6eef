/*
 * Command-line client that dials a number through a capi server and then either just calls, faxes
 * a file, plays a sound file, sends DTMF tones or speaks text. main fills the allowed-value lists,
 * builds and parses the options into static fields, checks the input the chosen action needs, then
 * opens a SimpleCapi connection and dials. If the call connects, perform_action runs the action
 * once. A listen loop then waits for a hangup, a done event or, for fax and dtmf, a timeout. Every
 * validation or connection failure logs to stderr and exits with -1.
 */
package ixrilia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Opens a phone-line to CapiServer and tries to <ul>
 * <li>CALL<li>
 * <li>FAX<li>
 * <li>DTMF (TouchTone)<li>
 * <li>PLAY<li>
 * </ul>
 * 
 * 
 *
 */
public final class Main {

  /**
   * Object keeping the connection alive
   * @see  SimpleCapi
   *    */
  private static SimpleCapi capi = null;


    /**
     * Built by buildOptions and read by parseOptions and showUsage, so buildOptions must run
     * first.
     */
    private static Options options= null;
  
  
  /** return value indicating an error has been occured */
  private static final int ERRORCODE = -1;

  /**
   * Accepts an optional leading plus followed by digits and spaces, e.g. "+49 111 12341". The
   * empty string fails because at least one digit or space is required.
   */
  private static final String RX_NUMBER2CALLFORMAT = "[+]?[\\d ]+";
  /**
   * Digits, star and hash only, e.g. "12#*". It is checked against the first non-option argument.
   */
  private static final String RX_DTMFFORMAT = "[\\d*#]+";
  /**
   * One to nine digits, so Integer.parseInt cannot overflow, since 999999999 fits in an int. Used
   * for both the port and the timeout.
   */
  private static final String RX_NUMBERFORMAT = "[\\d]{1,9}";
  

  /**
   * Seconds to wait for the callee when -t is absent or malformed.
   */
  private static final int DEFAULTTIMEOUT = 60;
  
  private static final int DEFAULTPORT = 7474;
  private static final String DEFAULTHOST = "127.0.0.1";
  /**
   * Ports above this still parse but are replaced by DEFAULTPORT.
   */
  private static final int MAXPORT = 65535;
  
  /**
   * Upper bound on the byte length of a file read by readTextFile, and the size of its char
   * buffer.
   */
  private static final int MAXREADOUTLENGTH = 65535;
  /**
   * Codes stored in iAction and switched on in perform_action and in the listen loop.
   */
  private static final int CALL = 0;
  private static final int FAX = 1;
  private static final int PLAY = 2;
  private static final int DTMF = 3;
	private static final int READOUT = 4;

  /**
   * The code for the action to perform as given by the action option of the commandline
   * no action chosen yet => iAction=-1 CALL=0 FAX=1 PLAY=2 DTMF=3 READOUT=4
   */
  private static int iAction=-1;
  private static boolean debug = false;
  private static CommandLine line = null;
  
  private static String dtmf = null;
	private static String number2call = null;
	private static String action = null;
  
	/** time for waiting on an connection to number2call*/
	private static int callTimeout;
	
	private static String filename;
	
	/**
	 * First non-option argument: the DTMF digits or the text to speak. Empty when none was given.
	 */
	private static String leftOverArg0 = "";
  
  /** port the capi server is listening on */
  private static int serverPort;
  /** address of the capi server */
  private static String serverAddress;
  
  
  /**
   * Resolved in parseOptions; its host name is what SimpleCapi connects to.
   */
  private static InetAddress serverInetAddress;
  
  /**
   * Lowercase whitelists. Inputs are lowercased before lookup, so matching ignores case.
   */
  private static final ArrayList allowed_actions = new ArrayList();
  private static final ArrayList allowed_faxExtension = new ArrayList();
  private static final ArrayList allowed_playExtension = new ArrayList();
  
  /**
   * Set only for the fax and play actions respectively; perform_action reads them.
   */
  private static File faxFile = null;
  private static File playFile = null;
  
  
  public static void main(String argv[]) {
    // The lists must be filled before parseOptions, which checks the action against
    // allowed_actions.
    allowed_actions.add("call");
    allowed_actions.add("dtmf");
    allowed_actions.add("fax");
    allowed_actions.add("speak");
    allowed_actions.add("play");
    
    allowed_faxExtension.add("html");
    allowed_faxExtension.add("ps");
    allowed_faxExtension.add("sff");
    
    allowed_playExtension.add("wav");
    allowed_playExtension.add("la");
   
    buildOptions();
    parseOptions(argv);
	
    if (number2call.equalsIgnoreCase("")) {
    	log("Number2call not specified", true);
        System.exit(ERRORCODE);
    }
    
    // action already passed the whitelist, so one of these branches matches. call needs no further
    // input.
    if (action.equalsIgnoreCase("call")) {
    	iAction=CALL;
    }
    else if (action.equalsIgnoreCase("fax")) {
    	iAction=FAX;
        // filename comes from -f and defaults to "", which validFile rejects because it is not a
        // file.
        faxFile = new File(filename);
        if (!validFile(faxFile,allowed_faxExtension)) {
        	log("invalid file " + faxFile.getName() +" to fax", true);
        	System.exit(ERRORCODE);
        }
    }
    else if (action.equalsIgnoreCase("play")) {
    	iAction=PLAY;
        playFile = new File(filename);
        if (!validFile(playFile,allowed_playExtension)) {
        	log("invalid file " + playFile.getName() +" to play", true);
        	System.exit(ERRORCODE);
        }
    }
    else if (action.equalsIgnoreCase("dtmf")) {
    	iAction=DTMF;
    	if ((leftOverArg0.equals(""))||(!leftOverArg0.matches(RX_DTMFFORMAT))) {
    		log("DTMF " + leftOverArg0 + " has invalid format", true);
    		System.exit(ERRORCODE);
    	}
    }
	else if (action.equalsIgnoreCase("speak")) {
		// Any non-empty text is accepted. Only the first leftover argument is used, so text with
		// spaces must arrive as a single argument.
		iAction = READOUT;
		if (leftOverArg0.equals("")) {
			log("You have to specify text to speak to callee",true);
			System.exit(ERRORCODE);
		}
	}
    
    log("Connecting to " + serverInetAddress.getHostName() + " (" + serverInetAddress.getHostAddress() + ")" + " + Port: " +serverPort , false);
    try {
	// Throws NoLineFreeException if the server refuses to open a line. The connection uses the
	// resolved host name and the validated port.
	capi = new SimpleCapi(serverInetAddress.getHostName(),serverPort);
	// 0 means the call was connected
 	if (capi.call(number2call,callTimeout)==0) {
		// Runs the action exactly once. Errors inside it are printed, and the loop below still
		// runs.
		perform_action();

		// now just wait for a timeout or an hangup and then quit
    	while (true) {
			// Asks the server for the next event, passing 7 as the timeout.
			CapiEvent event = capi.listen(7);
    	  	log("Event: " + event, false);
			// On timeout, fax and dtmf count as finished and hang up. call, play and speak keep
			// waiting until the callee hangs up or a done event arrives.
			if (event.type==SimpleCapi.TIMEOUT) {
				if ((iAction==FAX)||(iAction==DTMF)) {
					capi.hangup();
					break;
				} else
					continue;
			}
			if (event.type==SimpleCapi.CAPI_EVENT_HANGUP) {
				break;
			}
			// A done event ends the action, so the client hangs up itself. Other types such as
			// dialtone or connected are only logged, and the loop goes on.
			if (event.type==SimpleCapi.CAPI_EVENT_DONE) {
				capi.hangup();
				break;
			}
  	   	}
  	  	log("Call to " + number2call + " ended", false);
  	}
	else {
    		// A nonzero result from call means no connection within callTimeout. main then returns
    		// without an error code.
    		log("Couldn't connect to " + number2call + " within " + callTimeout + " sec!", false);
	}
    } catch (IOException ex) {
    	log("IOException occured" , true);
    	ex.printStackTrace();
    	System.exit(ERRORCODE);
    } catch (NoLineFreeException ex) {
    	log("NoLineFreeException occured", true);
    	ex.printStackTrace();
    	System.exit(ERRORCODE);
    } catch (CommandFailedException ex) {
    	log("CommandFailedException occured", true);
	ex.printStackTrace();
	System.exit(ERRORCODE);
    }
  }
  
  /**
   * Uploads the file under its bare name, plays it on the line, then deletes the copy on the
   * server.
   */
  private static void play(File f) throws IOException,CommandFailedException {
	transferFile(f);
	log("playing file...",false);
	capi.play(f.getName());       // play file
	capi.del(f.getName());        // delete temporary file
  }

  private static void beep(String beepcode) throws IOException,CommandFailedException {
	log("sending " + beepcode,false);
	capi.beep(beepcode);
  }
	
	private static void readOut(String text) throws IOException,CommandFailedException {
		log("Speaking " + text,false);
		capi.speak(text);
	}
  
  /**
   * Same upload, act and delete sequence as play, with the dialled number as the fax target.
   */
  private static void fax(File f) throws IOException,CommandFailedException {
	transferFile(f);
	log("faxing file" + f.getName() + " to number " + number2call,false);
	capi.fax(number2call,f.getName());    // fax file to destination number
	log("file faxed", false);
	capi.del(f.getName());                // delete temporary file
  }
  
  /**
   * Upload failures end the program here instead of propagating, so callers only see errors from
   * the later commands.
   */
  private static void transferFile(File f) {
	log("Transfering file "+f.getAbsolutePath()+f.getName()+"...",false);
	try {
		capi.put(f.getAbsolutePath(),f.getName());   // transfers the file to the capi server
	  } catch (CommandFailedException ex) {
		  log("Transfer of File " + f.getName() + " failed", true);
		  System.exit(ERRORCODE);
	  } catch (IOException ex) {
		  log("IOException occured while transfering file " + f.getName(), true);
		  System.exit(ERRORCODE);
	  }
	  log("File transfered",false);
  }

	/**
	 * Always prints errors, other messages only in verbose mode
	 * @param message
	 */
    private static void log(String message, boolean is_error) {
    	if (is_error) {
    		System.err.println("ERROR - " + message);
    	} else if (debug) {
    		System.out.println("INFO - " + message);
    	}
    }
    
    /**
     * Takes the text after the last dot as the extension: "Report.PS" gives "ps", which fax
     * allows, and a name without a dot gives "", which fails. The file must also be an existing,
     * readable regular file.
     */
    private static boolean validFile(File f, ArrayList allowed_extensions) {
        boolean returncode=false;
        String filename = f.getName();
        String ext = (filename.lastIndexOf(".")==-1)?"":filename.substring(filename.lastIndexOf(".")+1,filename.length());

    	if ( (f.isFile()) && (f.canRead()) && (allowed_extensions.contains(ext.toLowerCase())) ){
    		returncode=true;
    		log(ext + " is a valid extension for action " + action,false);
    	}
    	return returncode;
    }

    private static void showUsage() {
	    HelpFormatter formatter = new HelpFormatter();
	    formatter.printHelp( "caiviarclient", options ); 
    }
    
    /**
     * Every option except -h and -v takes an argument. None is marked required, so parseOptions
     * checks for each one itself.
     */
    private static void buildOptions() {
    	options= new Options();
    	
        Option o_help = new Option( "h", "help", false, "print this message" );
    	Option o_file = new Option( "f", "file", true, "played to callee" );
    	o_file.setArgName("file");	    
    	Option o_debug = new Option("v","verbose",false,"show extended status messages");
    	Option o_action = new Option( "a", "action", true, "specifies action to perform\nmust be one of call|dtmf|play|fax|speak" );
    	o_action.setArgName("action");
    	Option o_number2call = new Option("n", "number", true, "number to call");
        o_number2call.setArgName("nr");
        Option o_serverport = new Option("p","port",true,"port capiserver is listening on");
        o_serverport.setArgName("port");
        Option o_serveraddress = new Option("s","server",true,"address of capiserver");
        o_serveraddress.setArgName("server");
        Option o_timeout = new Option("t","timeout",true,"number of seconds to wait for an answer while calling");
        o_timeout.setArgName("s");
        
        options.addOption(o_help);
        options.addOption(o_debug);
        options.addOption(o_action);
        options.addOption(o_number2call);
        options.addOption(o_file);
        options.addOption(o_serverport);
        options.addOption(o_serveraddress);
        options.addOption(o_timeout);
    }
    
    /**
     * Fills the static settings in order: help, verbose, action, number, port, server, timeout,
     * leftover argument and file. Verbose is read early so later INFO messages follow it.
     */
    private static void parseOptions(String argv[]) {
    	CommandLineParser parser = new GnuParser();
        try {
            // parse the command line arguments
            line = parser.parse( options, argv );

	    // check if 
	    // no arguments provided or called with -h/--help
            if ( ((line.getOptions().length==0)) || (line.hasOption("h") ) ){
            	showUsage();
            	System.exit(0);
            }
            
            if (line.hasOption("v")) {
            	debug=true;
            }
		    
		    action = line.getOptionValue("a", "");
		    // A missing -a gives "", which is not in the list, so usage is printed and the program
		    // exits.
		    if (allowed_actions.contains(action.toLowerCase()))
		    	log("performing action " + action,false);
		    else {
		    	log("action " + '"' + action + '"' + " not valid",true);
		    	showUsage();
		        System.exit(ERRORCODE);
		    }
		    
		    number2call = line.getOptionValue("n","");
		    log("number2call: " + number2call, false);
		    
            if (number2call.matches(RX_NUMBER2CALLFORMAT)) {
            	log("Calling " + number2call, false);
            }
            else {
	        	log("number " + number2call + " has wrong format\n" + "try something like [+] 49 111 12341 4231",true);
        	    System.exit(ERRORCODE);
            }
            
            // Example: "-p 70000" matches the digit pattern, parses to 70000 and falls back to
            // 7474. "-p 80a" fails the pattern and also gets 7474. Either way only a warning is
            // logged.
            if (line.hasOption("p")) {
            	if (line.getOptionValue("p").matches(RX_NUMBERFORMAT)) {
            		serverPort = Integer.parseInt(line.getOptionValue("p"));
        		    if (serverPort>MAXPORT) {
        		    	log("WARNING - Invalid server port: " + line.getOptionValue("p"),false);
        		    	log("          using default value: " + DEFAULTPORT , false);
        		    	serverPort=DEFAULTPORT;
        		    }
            	}
            	else {
        		    log("WARNING - Wrong format of server port: " + line.getOptionValue("p"),false);
        		    log("          using default value: " + DEFAULTPORT,false);
        		    serverPort=DEFAULTPORT;
            	}
            }
            else {
            	serverPort = DEFAULTPORT;
        		log("using default server port: " + DEFAULTPORT, false);
            }
            
            // Name resolution happens here, so an unknown host exits before any connection is
            // attempted.
            serverAddress = line.getOptionValue("s", DEFAULTHOST);
            try {
            	serverInetAddress = InetAddress.getByName(serverAddress);
            }
            catch (UnknownHostException ex) {
            	log("ERROR - Invalid server address",true);
            	System.exit(ERRORCODE);
            }
            
            if (line.hasOption("t")) {
            	// Any string of one to nine digits, including 0, is taken as the call timeout in seconds.
            	if (line.getOptionValue("t").matches(RX_NUMBERFORMAT)) {
            		callTimeout = Integer.parseInt(line.getOptionValue("t"));
            	}
            	else {
        		    log("WARNING - Wrong format of call timeout: " + line.getOptionValue("t"),false);
        		    log("          using default value: " + DEFAULTTIMEOUT + "s",false);
        		    callTimeout=DEFAULTTIMEOUT;
            	}
            }
            else {
            	callTimeout = DEFAULTTIMEOUT;
        		log("using default timeout for call: " + DEFAULTTIMEOUT + "s", false);
            }

            
            log("Connecting to " + serverPort + serverAddress + callTimeout, false);

            // Only the first leftover argument is kept; any further ones are ignored.
            if (line.getArgs().length>0) {
            	leftOverArg0 = line.getArgs()[0];
            }
            filename = line.getOptionValue("f", "");
          }
          catch( ParseException ex) {
            ex.printStackTrace();
        	showUsage();
            System.exit(ERRORCODE);
          }
    }
    
    /**
     * Dispatches on iAction once the call is connected. IO and command errors are printed and
     * swallowed, so main's listen loop still runs and can see the hangup.
     */
    private static void perform_action() {

        try {
          	switch (iAction) {
          		case CALL:
          			// nothing to do, the call is already established
          			log("call",true);
          			break;
      	  		case FAX:
      	  			log("faxing file " + faxFile.getName(),false);
      	  			fax(faxFile);
      	  			break;
      	  		case PLAY:
				    log("Play file " + playFile.getName(), false);
					play(playFile);
          			break;
      	  		case DTMF:
          			log("DTMF",true);
				    beep(leftOverArg0);
          			break;
				case READOUT:
					log("Reading out text " + leftOverArg0 + " to callee", false);
					readOut(leftOverArg0);
					break;
      	  		default:
          			log("unknown action", true);
          			break;
        	}
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (CommandFailedException e) {
        	e.printStackTrace();
	}
    }

    /**
     * Reads a text file with the platform default charset into one string. The program exits if
     * the file is longer than MAXREADOUTLENGTH bytes.
     */
    private static String readTextFile(File f) throws IOException{
    	String ret=null;
    	char[] buffer = new char[MAXREADOUTLENGTH];
    	Reader r = new InputStreamReader(new FileInputStream(f));
    	if (f.length()>MAXREADOUTLENGTH) {
    		log("File " + f + " to long to read out",true);
    		System.exit(ERRORCODE);
    	}
    	else {
    		r.read(buffer);
    		ret = new String(buffer);
    		log("Content to read out: "+ret,false);
    		r.close();
    	}
    	return ret;
    }
}
