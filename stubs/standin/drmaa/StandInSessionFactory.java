/*
 * STAND-IN for a grid engine (no grid engine runs here): a DRMAA SessionFactory whose Session runs each submitted
 * script at once on this machine with tcsh, in the job's working directory. Found by SessionFactory.getFactory()
 * through META-INF/services/org.ggf.drmaa.SessionFactory. Kept out of the product jar.
 */
package standin.drmaa;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ggf.drmaa.DrmaaException;
import org.ggf.drmaa.ExitTimeoutException;
import org.ggf.drmaa.InternalException;
import org.ggf.drmaa.InvalidJobException;
import org.ggf.drmaa.JobInfo;
import org.ggf.drmaa.JobTemplate;
import org.ggf.drmaa.Session;
import org.ggf.drmaa.SessionFactory;
import org.ggf.drmaa.SimpleJobTemplate;
import org.ggf.drmaa.Version;

public class StandInSessionFactory extends SessionFactory {

	@Override
	public Session getSession() {
		return new StandInSession();
	}

	/**
	 * Stand-in for a grid engine session: only the calls a submitting client makes do work, the others throw.
	 */
	public static class StandInSession implements Session {

		private final Map<String, Process> jobs = new HashMap<String, Process>();

		private int lastJobID = 0;

		public void init(String contact) {
		}

		public void exit() {
		}

		public JobTemplate createJobTemplate() {
			return new SimpleJobTemplate();
		}

		public void deleteJobTemplate(JobTemplate jt) {
		}

		/**
		 * Starts the script with tcsh; stdout and stderr go to the template's paths (":name", relative to the working
		 * directory).
		 */
		public synchronized String runJob(JobTemplate jt) throws DrmaaException {
			File directory = new File(jt.getWorkingDirectory());
			String jobID = Integer.toString(++this.lastJobID);
			System.err.println("[grid stand-in] job " + jobID + " submitted: " + jt.getRemoteCommand() + ", category: "
					+ jt.getJobCategory());
			ProcessBuilder builder = new ProcessBuilder("tcsh", jt.getRemoteCommand());
			builder.command().addAll(jt.getArgs());
			builder.directory(directory);
			builder.redirectOutput(new File(directory, jt.getOutputPath().replaceFirst("^:", "")));
			builder.redirectError(new File(directory, jt.getErrorPath().replaceFirst("^:", "")));
			try {
				this.jobs.put(jobID, builder.start());
			} catch (java.io.IOException e) {
				throw new InternalException(e.toString());
			}
			return jobID;
		}

		/**
		 * Waits for the job; with a timeout of 0 throws ExitTimeoutException while it runs.
		 */
		public JobInfo wait(String jobID, long timeout) throws DrmaaException {
			Process process;
			synchronized (this) {
				process = this.jobs.get(jobID);
			}
			if (process == null) {
				throw new InvalidJobException("Unknown job " + jobID);
			}
			if (timeout == Session.TIMEOUT_NO_WAIT && process.isAlive()) {
				throw new ExitTimeoutException("Job " + jobID + " is running");
			}
			// Any timeout but TIMEOUT_NO_WAIT is ignored: this stub waits until the process ends,
			// where DRMAA gives up after that many seconds with ExitTimeoutException.
			try {
				return new StandInJobInfo(jobID, process.waitFor());
			} catch (InterruptedException e) {
				throw new InternalException(e.toString());
			}
		}

		public List runBulkJobs(JobTemplate jt, int start, int end, int incr) {
			throw new UnsupportedOperationException();
		}

		public void control(String jobID, int action) {
			throw new UnsupportedOperationException();
		}

		public void synchronize(List jobIDs, long timeout, boolean dispose) {
			throw new UnsupportedOperationException();
		}

		public int getJobProgramStatus(String jobID) {
			throw new UnsupportedOperationException();
		}

		public String getContact() {
			throw new UnsupportedOperationException();
		}

		public Version getVersion() {
			throw new UnsupportedOperationException();
		}

		public String getDrmSystem() {
			throw new UnsupportedOperationException();
		}

		public String getDrmaaImplementation() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Stand-in job report: a process's exit value above 128 is read as death by signal (value - 128).
	 */
	public static class StandInJobInfo implements JobInfo {

		private final String jobID;

		private final int exitValue;

		StandInJobInfo(String jobID, int exitValue) {
			this.jobID = jobID;
			this.exitValue = exitValue;
		}

		public String getJobId() {
			return this.jobID;
		}

		public Map getResourceUsage() {
			throw new UnsupportedOperationException();
		}

		public boolean hasExited() {
			return !this.hasSignaled();
		}

		public int getExitStatus() {
			return this.exitValue;
		}

		public boolean hasSignaled() {
			return this.exitValue > 128;
		}

		/**
		 * Gives a number such as SIG9, where DRMAA gives the signal's name.
		 */
		public String getTerminatingSignal() {
			return "SIG" + (this.exitValue - 128);
		}

		public boolean hasCoreDump() {
			return false;
		}

		public boolean wasAborted() {
			return false;
		}
	}
}
