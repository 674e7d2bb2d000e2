/*
 * Serves one accepted socket: init stores the socket and server, then run builds a line reader and
 * print writer over the socket streams, calls the preProcess hook, asks the server for a Processor
 * and hands itself to process. Afterwards clean closes output, input and socket under this
 * object's lock, and free returns a Reusable processor to the server and a Reusable connection to
 * ObjectPool. Terminators are applied on both sides: the input terminator is passed to the reader,
 * the output terminator is appended to every send.
 */
package com.evdelix.orderlycalls.io;

import com.evdelix.orderlycalls.base.ObjectPool;
import com.evdelix.orderlycalls.base.Reusable;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IOConnection implements ClientConnection {
	public static Logger log = Logger
			.getLogger("com.evdelix.orderlycalls.io.IOConnection");

	protected Socket socket;

	Server server;

	private String outputTerminator = "";

	private String inputTerminator = "";

	private char inputTerminatorFirstChar = 0;

	boolean lineInput = true;
	GeneralLineReader input;

	PrintWriter output;

	Processor processor;

	public String getInputTerminator() {
		return inputTerminator;
	}

	public void setInputTerminator(String inputTerminator) {
		this.inputTerminator = inputTerminator;
		// A newline or CRLF terminator switches to plain line input; any other string records its
		// first character, or 0 when null or empty.
		if (("\n".equals(inputTerminator)) || ("\r\n".equals(inputTerminator))) {
			lineInput = true;
		} else {
			lineInput = false;
			if ((inputTerminator != null) && (inputTerminator.length() > 0)) {
				inputTerminatorFirstChar = inputTerminator.charAt(0);
			} else {
				inputTerminatorFirstChar = 0;
			}
		}
		// Pushes the terminator into an existing reader, so it can be set before or after
		// createIO.
		if (input != null) {
			input.setInputTerminator(inputTerminator);
		}
	}

	public String getOutputTerminator() {
		return outputTerminator;
	}

	public void setOutputTerminator(String outputTerminator) {
		if (outputTerminator == null) {
			// A null terminator becomes a single NUL character, so send still appends something
			// after a null setting.
			this.outputTerminator = "\000";
		} else {
			this.outputTerminator = outputTerminator;
		}
	}

	public IOConnection() {
	}

	public void init(Socket socket, Server server) {
		setSocket(socket);
		this.server = server;
	}

	public void createIO() throws IOException {
		setInput(new GeneralLineReader(new InputStreamReader(socket
				.getInputStream())));

		setOutput(new PrintWriter(socket.getOutputStream()));
	}

	public void run() {
		try {
			createIO();
			preProcess();
			processor = server.getProcessor(this);
			if (processor == null) {
				throw new NullPointerException("No processor defined.");
			}
			processor.process(this);
		} catch (Exception e) {
			log.log(Level.WARNING, "Error while processing", e);
		}
		// Runs after success or any caught Exception, so the streams and socket are released once
		// run returns.
		clean();

	}

	public void preProcess() {
	}

	public void clean() {
		try {
			synchronized (this) {
				log.info("Closing output");
				if (output != null) {
					output.close();
					output = null;
				}
				log.info("Closing input");
				if (input != null) {
					input.close();
					input = null;
				}
				if (socket != null) {
					socket.close();
					socket = null;
					log.info("Closed socket");
				}
			}
		} catch (Exception e) {
			// An exception stops the remaining closes, but free still runs.
			log.log(Level.WARNING, "Error while cleaning: ", e);
		}
		free();
	}

	private void free() {
		if ((processor instanceof Reusable) && (server != null)) {
			server.freeProcessor((Reusable) processor);
		}
		server = null;
		processor = null;
		if ((this instanceof Reusable)) {
			ObjectPool.free(this);
		}
	}

	public Processor getProcessor() {
		return processor;
	}

	protected void send(String s) throws IOException {
		if (output == null) {
			throw new IOException("Null output.");
		}
		output.print(s + outputTerminator);
		output.flush();
	}

	protected String receive() throws IOException {
		String ret = null;
		int maxSize = 65535, num = 0;

		ret = input.readLine();
		return ret;
	}

	public GeneralLineReader getInput() {
		return input;
	}

	public void setInput(GeneralLineReader input) {
		synchronized (this) {
			this.input = input;
		}
		// Applies the current terminator to every newly set reader.
		input.setInputTerminator(getInputTerminator());
	}

	public PrintWriter getOutput() {
		return output;
	}

	public void setOutput(PrintWriter output) {
		synchronized (this) {
			this.output = output;
		}
	}

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		synchronized (this) {
			this.socket = socket;
		}
	}

	public Server getServer() {
		return server;
	}

	public void setServer(Server server) {
		this.server = server;
	}

}
