/*
 * Appends log entries from any thread to one file per container, written by a single background
 * thread. Callers of log() only add a LogEntry to the queue and notify. run() waits on that same
 * queue, drains it and writes each entry with a time stamp. shutdown() sets the stop flag and
 * wakes the writer. Writing happens while holding the queue lock, so log() callers block during
 * disk writes, and nothing is written until start() has run the thread.
 */
package de.mibetix.launcher.logging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class Logger extends Thread implements ILog {

	private static final String LINE_SEPERATOR = "\n";
	private static final Charset CHARSET = StandardCharsets.UTF_8;
	/**
	 * SimpleDateFormat is not thread-safe. Each writer has its own formatters, used only inside its
	 * run().
	 */
	private final SimpleDateFormat fileFormat = new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat logFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	/**
	 * Pending entries in arrival order; also the monitor that log(), shutdown() and run() lock and
	 * wait on.
	 */
	private final Vector<LogEntry> queue;
	private final File directory;
	private final String container;
	private volatile boolean stop;

	public Logger(File directory, String container) {
		this.queue = new Vector<>();
		this.stop = false;
		this.directory = directory;
		this.container = container;
	}

	public void run() {
		this.directory.mkdirs();
		// one log file per container and day
		File logfile = new File(this.directory, this.container + "." + this.fileFormat.format(new Date()) + ".log");
		Path path = logfile.toPath();
		try {
			// Start marker; IOExceptions here and in the loop are ignored, so a failed write never
			// ends the writer.
			Files.write(path, ("[" + this.logFormat.format(new Date()) + "] Log Writer startup" + LINE_SEPERATOR).getBytes(CHARSET), StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
		} catch (java.io.IOException ioex) {
		}
		while (!this.stop) {
			try {
				synchronized (this.queue) {
					// stop is checked under the lock, so a shutdown made since the loop's check is not
					// waited past.
					if (this.queue.isEmpty() && !this.stop) {
						try {
							this.queue.wait();
						} catch (InterruptedException iex) {
						}
					}
					// Once stop is seen the loop exits without draining, so entries still queued
					// at shutdown are not written.
					if (this.stop) {
						break;
					}
					while (!this.queue.isEmpty()) {
						// Taking index 0 keeps FIFO order; an IOException mid-drain ends this
						// pass, losing that entry while later ones wait for the next pass.
						LogEntry entry = this.queue.remove(0);
						if (entry.getMessage() != null) {
							Files.write(path, ("[" + this.logFormat.format(new Date()) + "] " + entry.getMessage() + LINE_SEPERATOR).getBytes(CHARSET), StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
						}
						if (entry.getThrowable() != null) {
							// A throwable without a message is written as "null" by the string
							// concatenation.
							Files.write(path,
							    ("[" + this.logFormat.format(new Date()) + "] " + entry.getThrowable().getMessage() + LINE_SEPERATOR).getBytes(CHARSET), StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
							for (StackTraceElement stack : entry.getThrowable().getStackTrace()) {
								// One line per stack frame, prefixed so frames stand apart from
								// time-stamped lines.
								Files.write(path, (".  .  .  . \t" + stack.toString() + LINE_SEPERATOR).getBytes(CHARSET), StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
							}
						}
					}
				}
			} catch (IOException ex) {
			}
		}
		try {
			Files.write(path, ("[" + this.logFormat.format(new Date()) + "] Log Writer shutdown" + LINE_SEPERATOR).getBytes(CHARSET), StandardOpenOption.WRITE, StandardOpenOption.APPEND, StandardOpenOption.CREATE);
		} catch (java.io.IOException ioex) {
		}
	}

	public void log(String message) {
		LogEntry entry = new LogEntry(message, null);
		synchronized (this.queue) {
			this.queue.add(entry);
			this.queue.notifyAll();
		}
	}

	public void log(Throwable throwable) {
		LogEntry entry = new LogEntry(null, throwable);
		synchronized (this.queue) {
			this.queue.add(entry);
			this.queue.notifyAll();
		}
	}

	public void log(String message, Throwable throwable) {
		LogEntry entry = new LogEntry(message, throwable);
		synchronized (this.queue) {
			this.queue.add(entry);
			this.queue.notifyAll();
		}
	}

	public void shutdown() {
		// The flag is volatile and set before the notify, so the writer sees it whether it is
		// waiting or about to check.
		this.stop = true;
		synchronized (this.queue) {
			this.queue.notifyAll();
		}
	}

}
