package eu.pelviria.praxis.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * Runs a command line in a working directory and captures the beginning of its outputs.
 */
public class SystemExecution {

	private final String commandLine;

	private final File workingDirectory;

	private Process process;

	/**
	 * Volatile because execute reads it after the process ends, outside the lock.
	 */
	private volatile boolean cancelled = false;

	public SystemExecution(String commandLine, File workingDirectory) {
		this.commandLine = commandLine;
		this.workingDirectory = workingDirectory;
	}

	/**
	 * Runs the command; both streams are read to their end, at most outMax (errMax) of their characters are kept.
	 * 
	 * @return the exit value of the command, -1 when it could not be started
	 */
	public int execute(Writer out, long outMax, Writer err, long errMax) throws InterruptedException {
		try {
			// Shared lock with cancel: a cancel that lands during exec either finds the process or
			// sets the flag before the check below.
			synchronized (this) {
				// With a single string, exec splits the command line on whitespace; no shell
				// quoting applies. A null environment means the child inherits this process's.
				this.process = Runtime.getRuntime().exec(this.commandLine, null, this.workingDirectory);
				if (this.cancelled) {
					this.process.destroy();
				}
			}
			// Closing stdin makes a command that reads its input see end of file at once.
			this.process.getOutputStream().close();
		} catch (IOException e) {
			copy(new StringReader(e.toString()), err, errMax);
			return -1;
		}
		// Both streams are drained on their own threads, so a full pipe cannot stall the child
		// while waitFor waits.
		Thread errReader = drain(this.process.getErrorStream(), err, errMax);
		Thread outReader = drain(this.process.getInputStream(), out, outMax);
		int exitValue = this.process.waitFor();
		// once cancelled, a child the command left running may hold the streams open: they are not waited for
		if (!this.cancelled) {
			errReader.join();
			outReader.join();
		}
		return exitValue;
	}

	/**
	 * Kills the running command (or the one about to start).
	 */
	public synchronized void cancel() {
		this.cancelled = true;
		if (this.process != null) {
			this.process.destroy();
		}
	}

	private static Thread drain(final InputStream stream, final Writer writer, final long max) {
		Thread reader = new Thread() {
			@Override
			public void run() {
				copy(new InputStreamReader(stream), writer, max);
			}
		};
		reader.setDaemon(true);
		reader.start();
		return reader;
	}

	private static void copy(Reader reader, Writer writer, long max) {
		char[] buffer = new char[8192];
		long kept = 0;
		try {
			for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
				// For example, with max 10000 and 8192 chars already kept, a read of 8192 keeps
				// 1808. After that keep is 0 or less, and the rest is read and dropped so the
				// child never blocks.
				int keep = (int) Math.min(n, max - kept);
				if (keep > 0) {
					writer.write(buffer, 0, keep);
					kept += keep;
				}
			}
			writer.flush();
		} catch (IOException e) {
			// Logged at fine level, which the default WARNING level hides.
			Log.log.fine("Stream closed: " + e);
		}
	}
}
