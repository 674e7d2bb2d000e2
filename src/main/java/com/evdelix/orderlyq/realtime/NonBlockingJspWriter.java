/*
 * Wraps a page's JspWriter so that output is collected in memory instead of reaching the
 * underlying writer. getJspWriter() installs the wrapper when preventBlocks is set. From then on,
 * every print, println, newLine and write call appends to a StringBuffer until allowBlocking()
 * copies the collected text to the inner writer, flushes it and switches to passing calls straight
 * through. handleException() writes an error report to the inner writer of a wrapped page; text
 * still held in the buffer is not written.
 */
package com.evdelix.orderlyq.realtime;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class NonBlockingJspWriter extends JspWriter {

	static Logger log = Logger.getLogger("NonBlockingJspWriter");

	
	private JspWriter inner;
	
	/**
	 * False while output is collected in sb; true after allowBlocking(), when calls go straight to
	 * inner.
	 */
	private boolean blocking = false;
	
	/**
	 * Collected output. It is set to null by allowBlocking(), which is why the clear methods touch
	 * it only while not blocking.
	 */
	StringBuffer sb = new StringBuffer();

	/**
	 * Static switches shared by all pages: logRequests logs each request in getJspWriter(), and
	 * preventBlocks decides whether pages get the wrapper at all.
	 */
	public static boolean logRequests = true;
	public static boolean preventBlocks = true;
	
	private static boolean logOps = false;
	
	public NonBlockingJspWriter(int bufferSize, boolean autoFlush) {
		super(bufferSize, autoFlush);
		if(logOps) log.info("Created.");
	}

	/**
	 * Empties the collected text and also clears the inner writer's own buffer.
	 */
	public void clear() throws IOException {
		if(logOps) log.info("Clear.");
		if(!blocking)
			sb.setLength(0);
		inner.clear();
	}

	public void clearBuffer() throws IOException {
		if(logOps) log.info("Clear Buffer.");
		if(!blocking)
			sb.setLength(0);
		inner.clearBuffer();
	}

	public void close() throws IOException {
		if(logOps) log.info("Close.");
		inner.close();
	}

	/**
	 * Flush and close go to the inner writer even while collecting, so they do not push out the
	 * text held in sb.
	 */
	public void flush() throws IOException {
		if(logOps) log.info("Flush.");
		inner.flush();		
	}

	/**
	 * Reports the inner writer's free space; text held in sb is not counted.
	 */
	public int getRemaining() {
		if(logOps) log.info("getRemainging.");
		return inner.getRemaining();
	}

	/**
	 * While collecting, a bare newline character is appended instead of whatever line separator
	 * the inner writer would use.
	 */
	public void newLine() throws IOException {
		if(logOps) log.info("New Line.");
		if(!blocking)
			sb.append("\n");
		else
			inner.newLine();
	}

	public void print(boolean value) throws IOException {
		if(logOps) log.info("Print " + value);
		if(!blocking)
			sb.append(value);
		else
			inner.print(value);
	}

	public void print(char value) throws IOException {
		if(logOps) log.info("Print " + value);
		if(!blocking)
			sb.append(value);
		else
			inner.print(value);
	}

	public void print(int value) throws IOException {
		if(logOps) log.info("Print " + value);
		if(!blocking)
			sb.append(value);
		else 
			inner.print(value);
	}

	public void print(long value) throws IOException {
		if(logOps) log.info("Print " + value);
		if(!blocking)
			sb.append(value);
		else 
			inner.print(value);
	}

	public void print(float value) throws IOException {
		if(logOps) log.info("Print " + value);
		if(!blocking)
			sb.append(value);
		else
			inner.print(value);
	}

	public void print(double value) throws IOException {
		if(logOps) log.info("Print " + value);
		if(!blocking)
			sb.append(value);
		else
			inner.print(value);
	}

	public void print(char[] chars) throws IOException {
		if(logOps) log.info("Print " + chars);
		if(!blocking)
			sb.append(chars);
		else
			inner.print(chars);
	}

	public void print(String value) throws IOException {
		if(logOps) log.info("Print " + value);
		if(!blocking)
			sb.append(value);
		else
			inner.print(value);
	}

	public void print(Object value) throws IOException {
		if(logOps) log.info("Print " + value);
		if(!blocking)
			sb.append(value);
		else
			inner.print(value);
	}

	public void println() throws IOException {
		if(logOps) log.info("Println");
		if(!blocking)
			sb.append("\n");
		else
			inner.println();			
	}

	public void println(boolean value) throws IOException {
		if(logOps) log.info("Println " + value);
		if(!blocking) {
			sb.append(value);
			sb.append("\n");
		} else
			inner.println(value);
	}

	public void println(char value) throws IOException {
		if(logOps) log.info("Println " + value);
		if(!blocking) {
			sb.append(value);
			sb.append("\n");
		} else
			inner.println(value);
	}

	public void println(int value) throws IOException {
		if(logOps) log.info("Println " + value);
		if(!blocking) {
			sb.append(value);
			sb.append("\n");
		} else
			inner.println(value);
	}

	public void println(long value) throws IOException {
		if(logOps) log.info("Println " + value);
		if(!blocking) {
			sb.append(value);
			sb.append("\n");
		} else
			inner.println(value);
	}

	public void println(float value) throws IOException {
		if(logOps) log.info("Println " + value);
		if(!blocking) {
			sb.append(value);
			sb.append("\n");
		} else
			inner.println(value);
	}

	public void println(double value) throws IOException {
		if(logOps) log.info("Println " + value);
		if(!blocking) {
			sb.append(value);
			sb.append("\n");
		} else
			inner.println(value);
	}

	public void println(char[] chars) throws IOException {
		if(logOps) log.info("Println " + chars);
		if(!blocking) {
			sb.append(chars);
			sb.append("\n");
		} else
			inner.println(chars);
	}

	public void println(String value) throws IOException {
		if(logOps) log.info("Println " + value);
		if(!blocking) {
			sb.append(value);
			sb.append("\n");
		} else
			inner.println(value);
	}

	public void println(Object value) throws IOException {
		if(logOps) log.info("Println " + value);
		if(!blocking) {
			sb.append(value);
			sb.append("\n");
		} else
			inner.println(value);
	}

	/**
	 * Only the len characters starting at off are collected; for example, off 2 and len 3 over
	 * "abcdef" collect "cde".
	 */
	public void write(char[] cbuf, int off, int len) throws IOException {

		if(logOps) log.info("write " + cbuf + " " + off + " " + len + " " + new String(cbuf, off, len));
		if(!blocking)
			sb.append(new String(cbuf, off, len));
		else
			inner.write(cbuf, off, len);
	}

	/**
	 * Logs the request when enabled, then returns out unchanged if preventBlocks is off and
	 * otherwise wraps it. The private inner field is set only here, so a wrapper built any other
	 * way has no inner writer.
	 */
	public static JspWriter getJspWriter(HttpServletRequest request, JspWriter out) {
		if(NonBlockingJspWriter.logRequests && request != null) {
			log.info("Page request " + Thread.currentThread().getName() + " from " + request.getRemoteAddr() + " of " + request.getServletPath());
		}

		if(!NonBlockingJspWriter.preventBlocks)
			return out;

		NonBlockingJspWriter nbout = new NonBlockingJspWriter(1024, true);
		nbout.inner = out;
		return nbout;
	}

	/**
	 * Pages without the wrapper get the exception rethrown. Otherwise the exception is logged, and
	 * a preformatted message with the stack trace goes to the inner writer, which is returned so
	 * the page can keep writing to it.
	 */
	public static JspWriter handleException(Exception e, JspWriter out) throws Exception {
		if(!(out instanceof NonBlockingJspWriter)) {
			throw e;
		}
		log.log(Level.SEVERE, "Exception in JSP page!", e);
		out = ((NonBlockingJspWriter) out).inner;

		out.println("<pre>Oops! Something went wrong.  Please email the error message below to <a href=\"mailto:support@helpdesk.example\">support@helpdesk.example</a> and we'll fix it for you: \n");
		e.printStackTrace(new PrintWriter(out));
		out.println("</pre>");
		
		return out;
	}

	/**
	 * Writes the collected text to the inner writer and flushes it before switching to
	 * pass-through, so earlier output comes out ahead of anything written afterwards. It returns
	 * the inner writer for direct use.
	 */
	public JspWriter allowBlocking() throws IOException {
		inner.print(sb);
		inner.flush();
		sb = null;
		blocking = true;
		return inner;
	}
	
}
