/*
 * Drives one AGI session over a socket and offers one method per AGI command. run reads the
 * caller's "name: value" header lines into agiProperties until a blank line. It then asks the
 * server for a processor, splits the uri query (when set) into multi-valued parameters, and passes
 * this connection to processor.process. Each command method sends a single line through send, then
 * reads one reply line through readLine and parses the text after "=" in replies like "200
 * result=1". Commands also update the shared timedOut and sampleOffset fields. init must come
 * before run, commands work only while run is inside process (pout is non-null), and run always
 * ends with clean, which closes the streams and returns the instance to ObjectPool.
 */
package com.evdelix.orderlycalls.asterisk.agi;

import com.evdelix.orderlycalls.base.ObjectPool;
import com.evdelix.orderlycalls.base.Reusable;
import com.evdelix.orderlycalls.io.ClientConnection;
import com.evdelix.orderlycalls.io.Server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class encapsulates the connection between a caller (AGI) and the
 * receipient (the Java Application), and provides some convenience methods for
 * sending commands (e.g GetData, StreamFile, etc.)
 * 
 * This class uses an underlying pool of AGIConnections, so refrain from
 * constructing AGIConnection objects directly. Use the static getAGIConnection()
 * methods.
 */
public class AGIConnection implements Runnable, ClientConnection {
	
	/**
	 * Maps each query parameter name to an ArrayList of its String values in query order; run
	 * builds it, and it is null before run and after free.
	 */
	HashMap parameters;
	
	public static Logger log = Logger.getLogger("com.evdelix.orderlycalls.agi.AGIConnection");
	
	/**
	 * Bound by init and closed and nulled by clean; in and pout below are opened from it only when
	 * run starts.
	 */
	Socket socket;
	BufferedReader in;
	PrintWriter pout;
	AGIProcessor processor;	
	AGIServer server;	
	HashMap agiProperties;
	
	/**
	 * If true, send commands will throw PressedException if user presses a digit (escape).
	 */
	boolean throwPressedExceptions = false; 
	/**
	 * Reset to false at the start of waitForDigit, getData, receiveChar and recordFile; the first
	 * three set it to true when the reply shows a timeout.
	 */
	boolean timedOut;
		
	/**
	 * Holds the endpos value from the last streamFile reply that carried one, and keeps its old
	 * value otherwise; free does not reset it, so a pooled instance keeps it.
	 */
	long sampleOffset;
	
	/**
	 * Source of the query string that run splits into parameters; free resets it to null.
	 */
	URI uri=null;
	
	/**
	 * @return the AGI properties sent by the caller at connection start
	 */
	public HashMap getAGIProperties() {
		// Returns the live map that run fills, not a copy; it is null once free has run.
		return agiProperties;
	}

	/**
	 * Leaves every field unset; init must be called before run, because run reads socket and
	 * server straight away.
	 */
	public AGIConnection() {
		
	}
	
    /**
     * Returns a Map of the parameters of this request.
     * Request parameters are extra information sent with
     * the request.
     *
     * @return a <code>Map</code> containing parameter names as
     * keys and parameter values as map values. The keys in the parameter
     * map are of type String. The values in the parameter map are
     * lists of Strings.
     */
    public HashMap getParameters() {
    	// Returns the live map, which stays null until run reaches the query parsing step.
    	return parameters;
    }

    /**
     * Returns the value of a request parameter as a String,
     * or null if the parameter does not exist. Request parameters
     * are extra information sent with the request.
     * <p>You should only use this method when you are sure the
     * parameter has only one value. If the parameter might have
     * more than one value, use {@link #getParameterValues}.
     *
     * @param name a String specifying the name of the parameter
     *
     * @return a String representing the single value of the parameter
     *
     * @see #getParameterValues
     */
    public String getParameter(String name) {    	 
    	// Returns only the first value; lists are created only when a value is added, so get(0)
    	// never meets an empty list, but a call before run throws NullPointerException because
    	// parameters is still null.
    	ArrayList values = (ArrayList) parameters.get(name);
    	if (values == null) return null;
    	return (String)values.get(0);
    }


    /**
     * Returns an Enumeration of String objects containing the names
     * of the parameters contained in this request. If the request has
     * no parameters, the method returns an empty Enumeration.
     *
     * @return an Enumeration of String objects, each String containing
     * the name of a request parameter; or an empty Enumeration if the
     * request has no parameters
     */
    public Enumeration getParameterNames() {
    	// The enumeration is backed by the live key set.
    	return Collections.enumeration(parameters.keySet());
    }

    /**
     * Zero-length template passed to toArray so that the result has the runtime type String[];
     * because it is empty, toArray allocates a new array, so sharing it between calls is harmless.
     */
    private static String[] stringArrType = new String[0];
    /**
     * Returns an array of String objects containing all of the
     * values the given request parameter has, or null if the
     * parameter does not exist.
     *
     * <p>If the parameter has a single value, the array has a length
     * of 1.
     *
     * @param name a String containing the name of the parameter whose
     * value is requested
     *
     * @return an array of String objects containing the parameter's values
     *
     * @see #getParameter
     */
    public String[] getParameterValues(String name) {
    	ArrayList values = (ArrayList) parameters.get(name);
    	if (values == null) return null;
    	// For a query "a=1&a=2", returns {"1", "2"} in query order.
    	return (String[]) values.toArray(stringArrType);
    }


    /**
     * Convenience Method.
     * Returns the parameter Map, keyed by parameter name, with the
     * list of values of each parameter.
     * 
     * @return a Map with the parameters
     */
    public Map getParameterMap() {
    	// Same live map as getParameters, typed as Map.
    	return parameters;
    }
	
	
	public AGIConnection(Socket connection, AGIServer server ){
		init(connection,server);
	}
	
	public void init(Socket connection, AGIServer server){
		// A fresh agiProperties map is needed on every init because free sets it to null when the
		// instance goes back to the pool.
		this.socket = connection;
		this.server = server;

		agiProperties = new HashMap();
	}

	public void init(Socket connection, Server server) {
		
	}

	public static AGIConnection getAGIConnection(Socket connection, AGIServer server) {
		// Takes a pooled instance and binds it to the socket and server at once; the caller still
		// has to start run.
		AGIConnection instance = (AGIConnection) ObjectPool.getInstance(AGIConnection.class);
		instance.init(connection, server);
		return instance;
	}

	/**
	 * Obtains an instance of AGIConnection from the underlying pool.
	 * @return the AGIConnection instance.
	 */
    public static AGIConnection getAGIConnection() {
        // Returns a pooled instance without calling init, so the caller must call init(Socket,
        // AGIServer) before run.
        AGIConnection instance = (AGIConnection) ObjectPool.getInstance(AGIConnection.class);
        return instance;
	}

	public String getAGIProperty(String name) {
		// Keys are the header text before the first colon, exactly as sent; the result is null for
		// an unknown name.
		return (String)agiProperties.get(name);
	}

	/**
	 * Indicates if last command has timed out
	 * @return true if the last command timed out
	 */
	public boolean isTimedOut() {
		return timedOut;
	}

	private String readLine() throws IOException {		
	    // Every reply is read here, so a closed socket or a hangup notice turns into an
	    // IOException in whichever command is waiting for it.
	    String line = in.readLine();
	    if (line == null) {
	        throw new IOException("Socket Closed (Probably Caller HangUp)");
	    }
	    if (line.startsWith("HANGUP")) {
	        throw new IOException("HANGUP received.");
	    }
	    // A reply starting with "511 " is treated like a hangup, so callers never get to parse it
	    // as a result.
	    if (line.startsWith("511 ")) {
	        throw new IOException("HANGUP received (dead channel).");
	    }
	    return line;
	}

	public void run() {
	    try {
	        in = new BufferedReader (new InputStreamReader (socket.getInputStream()));
	        pout = new PrintWriter(socket.getOutputStream());
			
	        // Non-empty seed value so that the header loop runs at least once.
	        String line = "empty";
			
	        // read "name: value" header lines until the empty line
	        while(line != null && line.length() != 0) {
				line = readLine();
				// A blank line has no colon and is skipped, and its zero length then ends the
				// loop.
				int colon = line.indexOf(":");
				if (colon != -1) {
					String name = line.substring(0, colon);
					// Skips the colon and the following space; for "agi_x: abc" the name is
					// "agi_x" and the value is "abc".
					String value = line.substring(colon+2);
					agiProperties.put(name, value);
				}							
	        }
			
	        // The processor is requested only after all headers are stored, so agiProperties is
	        // already filled when the server receives this connection.
	        processor = server.getAGIProcessor( this );

	        parameters = new HashMap();
	        if( uri != null) {
		        // URI.getQuery returns the decoded query without the leading "?", and null when
		        // there is none.
		        String queryStr = uri.getQuery();
		        if( queryStr != null ) {
			        if(queryStr.startsWith("?")) {
			        	queryStr = queryStr.substring(1);
			        }
	
		            // Trace for "a=1&b=&=x&c": a gets ["1"], b gets [""], "=x" is skipped because
		            // eqPos is 0, and "c" is skipped because eqPos is -1.
		            StringTokenizer st = new StringTokenizer(queryStr, "&");
		            while (st.hasMoreTokens()) {
		                String pair = st.nextToken();
		                int eqPos=pair.indexOf("=");
		                if( eqPos < 1 ) continue;
		                String name = pair.substring(0,eqPos);
		                String value = pair.substring(eqPos+1);
		    	        ArrayList parameterValues = (ArrayList) parameters.get(name);
		    	        if( parameterValues == null ) {
		    	        	parameterValues = new ArrayList();
		    	        	parameters.put(name,parameterValues);
		    	        }
		    	        parameterValues.add(value);
		            }		            
		        }
	        }

	        // A missing processor is turned into an exception so that it is logged by the catch
	        // below and cleanup still runs.
	        if (processor == null) throw new NullPointerException("No processor defined.");
	        processor.process( this );
	    } catch (Exception exc) {
	        log.log(Level.SEVERE, "Error while processing", exc);
	    }
	    clean();
	}
	
	/**
	 * Sends the ANSWER command.
	 * @return the result code
	 * @throws IOException
	 */ 
	public int answer() throws IOException {

		send("ANSWER");
		return getIntResult();
	}
	
	/**
	 * Sends the HANGUP command.
	 * @return the result code
	 * @throws IOException
	 */ 
	public int hangUp() throws IOException {
		return hangUp( null );
	}

	/**
	 * Sends the HANGUP command, hanging up a specific channel, optionally.
	 * @return the result code
	 * @throws IOException
	 */ 
	public int hangUp( String channelName ) throws IOException {
		// Without a channel name the command goes out as "HANGUP " with a trailing space.
		String msg = "HANGUP ";

		if( channelName != null ) 
			msg += channelName;

		send(msg);
		return getIntResult();
	}

	
	/**
	 * Sets AUTOHANGUP
	 * @param seconds the number of seconds in which autohangup will occur
	 * @return the result code
	 * @throws IOException
	 */ 
	public int setAutoHangup( int seconds ) throws IOException {
		send("AUTOHANGUP "+seconds);
		return getIntResult();
	}
	
	/**
	 * Sends no-operation command
	 * @throws IOException
	 */
	public void noop() throws IOException {
		send("NOOP");
		getResult();
	}

	
	/**
	 * Checks channel status.
	 * @return the result code
	 * @throws IOException
	 */ 
	public int channelStatus() throws IOException {
		return channelStatus( null);
	}

	/**
	 * Checks channel status.
	 * @return the result code
	 * @throws IOException
	 */ 
	public int channelStatus( String channelName ) throws IOException {
		
		String msg = "CHANNEL STATUS";

		if( channelName != null ) 
			msg += " "+channelName;
		send(msg);		
		return getIntResult();
	}

	
	/**
	 * Executes an application with the specified arguments
	 * @param application an application name
	 * @param options arguments
	 * @return the result
	 * @throws IOException
	 */
    public String exec(String application, String options) throws IOException {
        // Both parts are optional; the return value is the raw reply text after the first "=", for
        // example "0" from "200 result=0", or "-1" if the reply has no "=".
        String msg = "EXEC";

        if (application != null)
            msg += " " + application;
        
        if (options != null)
            msg += " " + options;

        send(msg);
        return getResult();
    }

	/**
	 * Waits for the user to press a digit.
	 * @param timeout maximum number of miliseconds to wait
	 * @return the ASCII code of the pressed digit, or 0 if the timeout was reached
	 * @throws IOException
	 * @throws PressedException
	 */
	public int waitForDigit( long timeout ) throws IOException, PressedException {
		String msg = "WAIT FOR DIGIT "+timeout;
		send(msg);
		// timedOut is cleared before reading, so it reflects only this call; a result of 0 means
		// the wait ran out, while a positive result is the ASCII code of the digit, such as 35 for
		// '#'.
		timedOut = false;
		int result = getIntResult();
		if( result == 0 )
			timedOut = true;

		considerPressedException(result);
		return result;
	}
	

	/**
	 * The Database Put command stores <value> in the Asterisk database
	 * @param family The family or category containing the key.
	 * @param key The key to add into the database.
	 * @param value The value to add into the database. Can n ot have spaces.
	 * @return the result code
	 * @throws IOException
	 */
	public int databasePut(String family, String key, String value) throws IOException {
		// The parts are joined with single spaces and not quoted, so a space inside any part
		// shifts the arguments the channel sees.
		String msg = "DATABASE PUT " + family + " " + key + " " + value;
		send(msg);
		return getIntResult();
	}


	/**
	 * The Database Get command retrieves a value from the Asterisk database
	 * @param family The family or category containing the key.
	 * @param key The key to look up in the database.
	 * @return The value obtained from the database.
	 * @throws IOException
	 */
	public String databaseGet(String family, String key) throws IOException {
		String msg = "DATABASE GET " + family + " " + key;

		send(msg);
		// Reads the reply directly instead of through getIntResult, because the value sits in
		// parentheses after the result code.
		String response = readLine();

		// response = 200 result=0			key not found
		// response = 200 result=1 (value1) key exists
		return getVariableResponse(response);
	}


	/**
	 * The Database Del command deletes a family or specific keyname from
	 * the Asterisk database
	 * @param family The family or category containing the key.
	 * @param key The key to delete from the database.
	 * @return the response code
	 * @throws IOException
	 */
	public int databaseDel(String family, String key) throws IOException {
		String msg = "DATABASE DEL " + family + " " + key;
		send(msg);
		return getIntResult();
	}


	/**
	 *  The Database Deltree command deletes an entire family or keytree from
	 *  the Asterisk database
	 * @param family The family or category containing the key.
	 * @return the response code
	 * @throws IOException
	 */
	public int databaseDelTree(String family) throws IOException {
		return databaseDelTree(family, null);
	}


	/**
	 *  The Database Deltree command deletes an entire family or keytree from
	 *  the Asterisk database
	 * @param family The family or category containing the key.
	 * @param keyTree a keytree in the family to delete without deleting the family
	 * @return the response code
	 * @throws IOException
	 */
	public int databaseDelTree(String family, String keyTree) throws IOException {
		// A null keyTree leaves the argument out, which removes the whole family.
		String msg = "DATABASE DELTREE " + family;

		if( keyTree != null ) 
			msg += " " + keyTree;
		send(msg);
		return getIntResult();
	}

	
	/**
	 * Cleans up and frees resources.
	 * This function is called automatically by run() after processing
	 * has finished. Do not ever call this function yourself.
	 */
	public void clean() {
		log.info("Cleaning "+this);
		// Each stream is nulled after closing, so a later send fails with "Null output."; if one
		// close throws, the remaining closes are skipped, but free below still runs.
		try {
			if( pout != null ) {
				pout.close();
				pout = null;
			}
			if( in != null ) {
				in.close();
				in = null;
			}
			if( socket != null ) {
				socket.close();
				socket = null;
			}
		} catch( Exception e ) {
			log.warning("Error while cleaning: "+e.getMessage());
		}
		// Called outside the try, so the instance goes back to the pool even when closing fails.
		free();
	}
	
	/**
	 * Return the instance to the pool, after cleaning everything.
	 */
	private void free() {
		// Only processors that implement Reusable are handed back to the server for reuse.
		if( processor instanceof Reusable ) 
			server.freeAGIProcessor(((Reusable) processor));
		
		// Clears per-session state so that a reused instance starts clean at its next init;
		// sampleOffset is not reset here.
		server = null;
		throwPressedExceptions = false;
		processor = null;
		agiProperties = null;
		parameters = null;
		uri = null;
		timedOut = false;
				
		// Returned to the pool last, after every field is reset.
		ObjectPool.free(this);	
	}

	/**
	 * Sends a line of data to the caller.
	 * The message is terminated by a newline and the output is flushed.
	 * @param message the line of text.
	 * @throws IOException
	 */
	private void send(String message) throws IOException {
	    // pout is null before run opens it and after clean closes it.
	    if (pout == null) throw new IOException("Null output.");
	    // A bare "\n" is written instead of println, so the line ending does not depend on the
	    // platform.
	    pout.print(message + "\n");
	    pout.flush();
	}

	private String getVariableResponse(String response) {

		// 200 result=0          -- not found
		// 200 result=1 (value)  -- found

		// See if we got a result
		int index = response.indexOf("=");

		if ( index == -1)
			return null;

		// A result of 0 means the key or variable does not exist, so null is returned without
		// looking for parentheses.
		char result = response.charAt(index+1);

		if ( result == '0' )
			return null;

		int lb = response.indexOf("(", index);
		// lastIndexOf keeps inner parentheses, so "(a(b))" yields "a(b)".
		int rb = response.lastIndexOf(")");

		if( lb != -1 && rb != -1 ) {
			return (response.substring( lb+1, rb ));
		} else {
			return null;
		}
	}
	

	/**
	 * Gets the value of a variable
	 * @param variableName the variable to look for
	 * @return value of the variable, or null if not found
	 * @throws IOException
	 */	
	public String getVariable( String variableName ) throws IOException {
		send("GET VARIABLE "+variableName);

		String response = readLine();

		// response = 200 result=0			Variable is undefined
		// response = 200 result=1 (value1) Variable exists

		return getVariableResponse(response);
	}

	/**
	 * Plays the given file and waits for the user to input DTMF codes.
	 * Stops playback if the user begins to type.
	 * @param filename the filename to be played
	 * @return string containing hits
	 * @throws IOException
	 */
	public String getData( String filename ) throws IOException {		
		// Passing -1 leaves the timeout argument out of the command.
		return getData( filename, -1 );
	}

	/**
	 * @param filename the filename to be played
	 * @param timeout maximum number of miliseconds to wait for DTMF
	 * @return string containing hits
	 * @throws IOException
	 */
	public String getData( String filename, long timeout ) throws IOException {		
		return getData(filename, timeout, -1);
	}

	/**
	 * @param filename the filename to be played
	 * @param timeout maximum number of miliseconds to wait for DTMF
	 * @param digits maximum number of DTMF digits to have
	 * @return string containing hits
	 * @throws IOException
	 */
	public String getData(String filename, long timeout, int digits) throws IOException {		
		timedOut = false;
		String msg = "GET DATA "+filename;

		// A value of -1 leaves that argument out; because arguments are positional, a digit limit
		// sent without a timeout takes the timeout's place.
		if( timeout != -1 )
			msg += " "+timeout;

		if( digits != -1 )
			msg += " "+digits;

		send(msg);
		String line = readLine();
		// Trace for "200 result=123 (timeout)": "(timeout)" starts at 15, so the line is cut to
		// "200 result=123", and the text after "=" gives "123".
		int timedpos = line.indexOf("(timeout)");
		if( timedpos != -1 ) {
			timedOut = true;
			// The -1 also drops the space in front of "(timeout)".
			line = line.substring(0, timedpos-1);
		}
		int equalPos = line.indexOf("=");
		if( equalPos != -1 )
			line = line.substring(equalPos+1);
		return line;
	}

	/** Gets a char from the caller.
	 * @throws IOException if the channel hangs up
	 * @throws PressedException
	 * @return The character received, or the char with code <b>0</b> if the timeout was reached.
	 */
	public char receiveChar( long timeout ) throws IOException, PressedException {
        timedOut = false;
        String msg = "RECEIVE CHAR";

        if (timeout != -1)
            msg += " "+ timeout;

        send(msg);
        // Parsed the same way as getData, but the text is then turned into an int, so a
        // non-numeric result makes Integer.parseInt throw NumberFormatException.
        String line = readLine();
        int timedPos = line.indexOf("(timeout)");
        if (timedPos != -1) {
            timedOut = true;
            line = line.substring(0, timedPos - 1);
        }
        int equalPos = line.indexOf("=");
        if (equalPos != -1)
            line = line.substring(equalPos + 1);
        // For "200 result=35" this is 35, which becomes '#'; 0 means a timeout.
        int asciiCharCode = Integer.parseInt(line);
                
        considerPressedException(asciiCharCode);
        
        char c=(char) asciiCharCode;
        return c;
	}
	
	public int recordFile( String filename, String format,
			String escapeDigits, long timeout, boolean beep ) 
			throws IOException, PressedException {
		// Fills offsetSamples and silence with -1 so that both are left out of the command.
		return recordFile( filename, format, escapeDigits, timeout, -1, beep );
	}

	/**
	 * Records from the channel to a file.
	 * Parameters specify filename and format specifiers, escape digits, etc.
	 * @param filename file to be recorded, without extension
	 * @param format file format like gsm/wav/wav49
	 * @param escapeDigits a string containing digits that will stop the recording (if pressed)
	 * @param timeout maximum execution time
	 * @param offsetSamples sample offset, or -1 to leave it out
	 * @param beep Wether a beep will be played before recording
	 * @return the result code
	 * @throws IOException
	 * @throws PressedException
	 */
	public int recordFile( String filename, String format,
			String escapeDigits, long timeout, long offsetSamples, boolean beep ) 
			throws IOException, PressedException {
	return recordFile( filename, format, escapeDigits, timeout, offsetSamples, beep, -1 );
	}

	public int recordFile( String filename, String format,
			String escapeDigits, long timeout, boolean beep, int silence ) 
			throws IOException, PressedException {
		return recordFile( filename, format, escapeDigits, timeout, -1, beep, silence );
	}

	/**
	 * Records from the channel to a file.
	 * @param silence Cease recording after <b>silence</b> seconds of silence have elapsed, or -1 to leave it out.
	 * @return the result code, or -1 on hangup or an unexpected response
	 * @throws IOException
	 * @throws PressedException
	 */
	public int recordFile( String filename, String format,
			String escapeDigits, long timeout, long offsetSamples, boolean beep, 
			int silence ) throws IOException, PressedException {				
		timedOut = false;
		String msg = "RECORD FILE";

		// A null escapeDigits is skipped entirely, while "" goes through handleEscape and is sent
		// as a pair of quotes.
		if( filename != null )
			msg += " "+filename;

		if( format != null )
			msg += " "+format;

		if( escapeDigits != null )
			msg += " "+handleEscape(escapeDigits);

		// The timeout is always sent, even when it is -1.
		msg += " "+timeout;

		if( offsetSamples != -1 )
			msg+= " "+offsetSamples;

		if( beep )
			msg += " BEEP";

		if( silence != -1)
			msg += " s=" + silence;
		
		send(msg);
		String line = readLine();
		/*
		example responses:
		line = 200 result=-1 (hangup) endpos=9999
		line = 200 result=1  (timeout)
		line = 200 result=27 endpos=3230

		drop from the first "(" including it
		*/		
		int equalPos = line.indexOf("=");
		// A reply with no "=" returns -1, the same value as a hangup.
		if( equalPos == -1 )
			return -1;
		
		int hangupPos = line.indexOf("(hangup)");
		if (hangupPos != -1)
			return -1;
		
		// Trace for "200 result=1 (timeout)": "=" is at 10 and "(" at 13, so the line becomes "200
		// result=1" and the text after "=" parses to 1.
		int lb=line.indexOf("(");
		if (lb!=-1)
			line=line.substring(0,lb-1);
					
		String value = line.substring(equalPos+1).trim();
		int spacePos = value.indexOf(" ");
		if (spacePos != -1)
			value = value.substring(0, spacePos);
		int result = Integer.parseInt( value );
		
		considerPressedException(result);
		return result;
	}

	/**
	 * Says each of the digits in the specified string
	 * @param digits a string containing the digits to be played
	 * @param escapeDigits a string containing digits that will stop the playback (if pressed)
	 * @return the result code
	 * @throws IOException
	 * @throws PressedException
	 */
	public int sayDigits( String digits, String escapeDigits ) 
		throws IOException, PressedException {
		// handleEscape makes sure the escape argument is always present, as "" when no digits are
		// given.
		String msg = "SAY DIGITS "+digits+" "+handleEscape(escapeDigits);
		send(msg);
		int result = getIntResult();
		
		considerPressedException(result);
		return result;
	}

	/**
	 * Says a string of a number
	 * @param number a string containing the number to be played
	 * @param escapeDigits a string containing digits that will stop the playback (if pressed)
	 * @return the result code
	 * @throws IOException
	 * @throws PressedException
	 */
	public int sayNumber( String number, String escapeDigits ) 
		throws IOException, PressedException {
		String msg = "SAY NUMBER "+number+" "+handleEscape(escapeDigits);
		send(msg);
		int result = getIntResult();
		
		considerPressedException(result);
		return result;
	}

	/**
	 * Handles escape digits string.
	 * @param escapeDigits the escape digits
	 * @return a valid escape digit string
	 */
	private static String handleEscape(String escapeDigits) {
		// Null or empty becomes the two-character string of two double quotes, so the command
		// still has an escape argument in its position.
		if (escapeDigits == null || escapeDigits.equals("")) return "\"\"";		
		return escapeDigits;
	}

	/**
	 * Says a phonetic version of the given string
	 * @param text string containing the characters
	 * @param escapeDigits a string containing digits that will stop the playback (if pressed)
	 * @return the result code
	 * @throws IOException
	 * @throws PressedException
	 */
	public int sayPhonetic( String text, String escapeDigits ) 
		throws IOException, PressedException {
		// The text is wrapped in double quotes so that it travels as one argument even when it
		// contains spaces.
		String msg = "SAY PHONETIC \""+text+"\" "+handleEscape(escapeDigits);
		send(msg);
		int result = getIntResult();
		
		considerPressedException(result);
		return result;
	}


	/**
	 * Says a given time
	 * @param time time in seconds
	 * @param escapeDigits a string containing digits that will stop the playback (if pressed)
	 * @return the result code
	 * @throws IOException
	 * @throws PressedException
	 */
	public int sayTime( long time, String escapeDigits ) 
		throws IOException, PressedException {
		// time is sent as a plain number of seconds.
		String msg = "SAY TIME "+time+" "+handleEscape(escapeDigits);
		send(msg);
		int result = getIntResult();
		
		considerPressedException(result);
		return result;
	}	

	
	/**
	 * Returns the first integer of the response string.
	 * @return the result code
	 * @throws IOException
	 */
	private int getIntResult() throws IOException{
		// Trace for "200 result=-1 (hangup) endpos=2280": getResult gives "-1 (hangup)
		// endpos=2280", which is cut at the first space to "-1" and parsed to -1.
		String result = getResult();
		
		/*
		Example result:
		"200 result=-1 (hangup) endpos=2280"

		drop from the first space (after the first digit )
		*/
		int spacePos = result.indexOf(" ");
		if( spacePos != -1)
			result = result.substring(0,spacePos);
		
		// A reply with no "=" reaches this point as "-1"; non-numeric text makes Integer.parseInt
		// throw NumberFormatException.
		return Integer.parseInt( result );
		
	}

	private String getResult() throws IOException {
		// Returns everything after the first "=", so later fields such as "endpos=" remain in the
		// string for callers to parse.
		String line = readLine();
		int equalPos = line.indexOf("=");
		
		if( equalPos == -1 )
			return "-1";
		
		line = line.substring(equalPos+1);
		return line;
	}

	
	/**
	 * The SEND IMAGE command sends images, <image>, to the channel.
	 * @param image Name of image, without extension.
	 * @return the response code. 0 if it could not send, 1 if it could
	 * @throws IOException
	 */
	 public int sendImage(String image) throws IOException
	 {
		// The image name is sent unquoted.
		String msg = "SEND IMAGE "+image;

		send(msg);
		return getIntResult();
	 }
	 
	 
		/**
		 * The SEND TEXT command sends the given <text> on a channel
		 * @param text the text to send.
		 * @return the response code. 0 if it could not send, 1 if it could
		 * @throws IOException
		 */
		public int sendText(String text) throws IOException
		{
			// The text is quoted so that it is sent as one argument.
			String msg = "SEND TEXT \"" + text + "\"";
			send(msg);
			return getIntResult();
		}
	 

 
	/**
	 * The SET CALLERID command changes the callerid of the current channel
	 * @param idSpecification meant to be either a number of a name <number>
	 * @return the response code. 0 if it could not send, 1 if it could
	 * @throws IOException
	 */
	public int setCallerID(String idSpecification) throws IOException
	{
		// The caller ID is quoted as one argument, so a spec like a name followed by a number in
		// angle brackets can contain spaces.
		String msg = "SET CALLERID \"" + idSpecification + "\""; 
		send(msg);
		return getIntResult();
	}
	 
	 
	/**
	 * The SET CONTEXT command sets the context for continuation upon exiting the application.
	 * @param newContext The new context.
	 * @return the response code. 0 if it could not send, 1 if it could
	 * @throws IOException
	 */
	public int setContext(String newContext) throws IOException
	{
		// The context name is sent unquoted, so it must not contain spaces.
		String msg = "SET CONTEXT " + newContext;
		send(msg);
		return getIntResult();
	}
 

	/**
	 * The SET EXTENSION command changes the extension for continuation upon exiting the application.
	 * @param newExtension The destination extension for priority continuation.
	 * @return the response code. 0 if it could not send, 1 if it could
	 * @throws IOException
	 */
	public int setExtension(String newExtension) throws IOException
	{
		String msg = "SET EXTENSION " + newExtension;
		send(msg);
		return getIntResult();
	}
	 
	/**
	 * The SET PRIORITY command changes the priority that will be used to continue
	 * after the completion of the application.
	 * @param newPriority The priority for continuation.
	 * @return the response code. 0 if it could not send, 1 if it could
	 * @throws IOException
	 */
	public int setPriority(String newPriority) throws IOException
	{
		// newPriority is a String and is sent unquoted.
		String msg = "SET PRIORITY " + newPriority;
		send(msg);
		return getIntResult();
	}
 
	
	/**
	 * The SET MUSIC command enables/disables the music on hold generator on the current channel.
	 * @param enable wether or not to enable MOH on a channel
	 * @return the response code. 0 if it could not send, 1 if it could
	 * @throws IOException
	 */
	public int setMusic(boolean enable) throws IOException {		
		return setMusic(enable, null);
	}


	/**
	 * The SET MUSIC command enables/disables the music on hold generator on the current channel.
	 * @param enable wether or not to enable MOH on a channel
	 * @param music if provided, enables the given music class for this channel
	 * @return the response code. 0 if it could not send, 1 if it could
	 * @throws IOException
	 */
	public int setMusic(boolean enable, String music) throws IOException {			
		String msg = "SET MUSIC ";

		// Sends upper-case "ON" or "OFF", followed by the music class when one is given.
		if( enable )
			msg += "ON";
		else
			msg += "OFF";

		if( music != null )
			msg += " "+music;

		send(msg);
		return getIntResult();
	}

	/**
	 * The SET VARIABLE command sets a channel variable.
	 * @param name name of variable.
	 * @param value the value of the variable
	 * @return the response code. 0 if it could not send, 1 if it could
	 * @throws IOException
	 */
	public int setVariable(String name, String value) throws IOException {

		// The value is unquoted, so only the text up to the first space is its own argument.
		String msg = "SET VARIABLE "+name+" "+value;

		send(msg);
		return getIntResult();
	}



	/**
	 * Streams the given file without trying to interpret digits
	 * @param filename the name of the file to be streamed
	 * @return the result code
	 * @throws IOException
	 * @throws PressedException
	 */
	public int streamFile( String filename ) 
	throws IOException, PressedException {		
		// A null escape list becomes "" through handleEscape, so no digit stops playback.
		return streamFile(filename, null);
	}


	/**
	 * Streams the given file while trying to interpret digits
	 * @param filename the name of the file to be streamed
	 * @param escapeDigits a string containing digits that will stop the streaming (if pressed)
	 * @return the result code
	 * @throws IOException
	 * @throws PressedException
	 */
	public int streamFile( String filename, String escapeDigits ) 
	throws IOException, PressedException {		
		return streamFile( filename, escapeDigits, -1 );
	}
	
	
	/**
	 * Streams the given file while trying to interpret digits and with a sampleOffset.
	 * @param filename the name of the file to be streamed
	 * @param escapeDigits a string containing digits that will stop the streaming (if pressed)
	 * @param sampleOffset sample at which to start (if other than zero) or -1 to play the whole file
	 * @return the result code
	 * @throws IOException
	 * @throws PressedException
	 */
	public int streamFile( String filename, String escapeDigits, 
		long sampleOffset ) throws IOException, PressedException {		
		String msg = "STREAM FILE "+filename;
		msg += " "+handleEscape(escapeDigits);
		// -1 leaves the offset out, so playback starts at the beginning.
		if( sampleOffset != -1 ) 
			msg += " "+sampleOffset;
		send(msg);
		String result = getResult();
		
		/*
		the result code is up to the first space,
		the end position follows "endpos="
		*/
		int spacePos = result.indexOf(" ");
		int ret=-1;
		if( spacePos != -1)
			ret = Integer.parseInt( result.substring(0,spacePos) );
		
		int equalPos = result.indexOf("endpos=");
		if( equalPos != -1 ) {
			equalPos+=7;
			// this is needed because the sampleOffset parameter hides the field.
			this.sampleOffset = Long.parseLong( result.substring(equalPos) );
		}
		considerPressedException(ret);	
		return ret;
	}


	/**
	 * @return the sampleOffset
	 */
	public long getSampleOffset() {
		// Returns the end position from the most recent streamFile reply that carried one.
		return sampleOffset;
	}

	/**
	 * Enables transmission of TDD messages over voice lines
	 * @param enable wether to enable or disable TDD transmission
	 * @return the response code. 0 if it could not send, 1 if it could
	 * @throws IOException
	 */
	public int tddMode( boolean enable ) throws IOException {

		String msg = "TDD MODE ";

		// Lower-case "on" and "off", unlike setMusic.
		if( enable )
			msg += "on";
		else
			msg += "off";

		send(msg);
		return getIntResult();

	}

	/**
	 * Sends an arbitrary text message to the verbose interface at a given verbose level
	 * @param message text to be sent
	 * @param level verbose level
	 * @return the result code
	 * @throws IOException
	*/
	public int verbose( String message, String level )  throws IOException 
	{
		// The message is quoted; level is sent after it only when it is non-null.
		String msg = "VERBOSE \""+message+"\"";

		if( level != null )
			msg += " "+level;

		send(msg);
		return getIntResult();
	}

	/**
	 * Gets the parent server
	 * @return the parent agi server
	 */
	public AGIServer getServer() {
		return server;
	}

	/**
	 * Sets the parent server
	 * @param server the parent agi server
	 */
	public void setServer(AGIServer server) {
		this.server = server;
	}

	/**
	 * Gets the encapsulated socket (for this AGI send)
	 * @return the socket
	 */
	public Socket getSocket() {
		return socket;
	}

	/**
	 * Sets the socket
	 * @param socket the socket to set
	 */
	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Gets if the instance is set to throw PressedExceptions when the user presses a digit (when applicable). Default is false.
	 * @return <b>True</b> if the instance is set to throw <code>PressedException</code>s, <b>false</b> otherwise.
	 */
	public boolean isThrowPressedExceptions() {
		return throwPressedExceptions;
	}

	/**
	 * Sets if the instance will throw PressedExceptions when the user presses a digit (when applicable).
	 * @param throwPressedExceptions <b>True</b> to throw <code>PressedException</code>s, <b>false</b> to not throw them.
	 */
	public void setThrowPressedExceptions(boolean throwPressedExceptions) {
		this.throwPressedExceptions = throwPressedExceptions;
	}


	/**Throws a <code>PressedException</code> if 
	 * a)the user has pressed a digit (result > 0) and 
	 * b)the instance is set to throw <code>PressedException</code>s.
	 * @param result The result value.
	 * @throws PressedException
	 */
	void considerPressedException(int result) throws PressedException {
		// Only a positive result, meaning a digit was pressed, throws; 0 (timeout) and negative
		// values (failure or hangup) never do.
		if( !isThrowPressedExceptions() ) return;
        if (result>0) {
        	char c=asciiToChar(result);
            throw new PressedException(c);
        }
	}
	
	/**
	 * Converts the given ascii value (e.g. 35) into a char (e.g. '#')
	 * @param asciiValue
	 * @return the char equivalent of the ascii value given
	 */
	public static char asciiToChar( int asciiValue ) {
		// A plain cast, so 35 becomes '#' and 48 becomes '0'.
		return (char) asciiValue; 
	}
	
	/**
	 * Converts the given char (e.g <b>'0'</b>) to it's int equivalent (<b>0</b>). Allowed values are 0-9, <b>*</b> and <b>#</b>.<br/><b>*</b> returns 10, <b>#</b> returns 11.<br/>If it cannot convert the value, it returns -3. 
	 * @param c the char to convert.
	 * @return the int value of the char, -3 if it cannot convert
	 */
	public static int charToInt(char c){
		// Trace: '7' gives 7, '*' gives 10, '#' gives 11, and 'A' fails Integer.parseInt and gives
		// -3.
		if(c=='*') return 10;
		if(c=='#') return 11;
		try {
			// if the parse raises an exception, we return -3
			return Integer.parseInt(""+c);
		} catch(Exception e) {
			return -3;
		}
	}
	

}
