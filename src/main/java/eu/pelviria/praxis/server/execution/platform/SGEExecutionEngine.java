package eu.pelviria.praxis.server.execution.platform;

import eu.pelviria.praxis.common.Environment;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.execution.ExecutionID;
import eu.pelviria.praxis.core.execution.ProgramResult;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.WorkflowID;
import eu.pelviria.praxis.server.execution.ExecutionEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.ggf.drmaa.DrmaaException;
import org.ggf.drmaa.ExitTimeoutException;
import org.ggf.drmaa.JobInfo;
import org.ggf.drmaa.JobTemplate;
import org.ggf.drmaa.Session;
import org.ggf.drmaa.SessionFactory;

/**
 * Exécute le workflow en soumettant ses scripts à SGE.
 * 
 */
public class SGEExecutionEngine extends ShellExecutionEngine
{
	private static final long serialVersionUID = -6531803324180143746L;
	
	public static final class SGEExecutionEngineConfiguration
	extends ShellExecutionEngineConfiguration
	{
		public static final String JOB_CATEGORY = "job-category";
		
		
		public SGEExecutionEngineConfiguration(PlatformDescription platform)
		{
			super(platform);
		}
		
		public String getJobCategory()
		{
			// Returns null when the platform sets no job category.
			String category = platform.getConfiguration(JOB_CATEGORY);
			return category != null
				 ? category.trim()
				 : null
				 ;
		}
		
		@Override
		public ExecutionEngine getEngine(WorkflowID workflowID, ExecutionID executionID)
		{
			return new SGEExecutionEngine(this, workflowID, executionID);
		}
	}
	
	public static class SGEExecutionEngineConfigurationFactory
	implements ExecutionEngineConfigurationFactory
	{
		@Override
		public String key()
		{
			return "SGE";
		}
		
		@Override
		public ExecutionEngineConfiguration build(PlatformDescription platform)
		{
			return new SGEExecutionEngineConfiguration(platform);
		}
	}
	
	/**
	 * The IDs of every SGE job launched and not yet retrieved
	 */
	protected static ArrayList<String> runningJobsIDs = new ArrayList<String>();
	
	/**
	 * The SGE session pointer
	 */
	protected static Session session;
	
	
	
	protected final static String stdout_filename = "praxis_capexbio_sge.stdout";
	protected final static String stderr_filename = "praxis_capexbio_sge.stderr";
	
	
	
	/**
	 * Runs the job found at "scriptPath", and returns the string ID given by SGE, or null if there was a problem
	 * 
	 * @param scriptPath path to the script file to launch
	 * @param executionDir working directory for this SGE job
	 * @param jobCategory the SGE job category, ignored when null or empty
	 * @return the str ID given by SGE, or null if there was an error
	 */
	protected static synchronized String runJob(String scriptPath, String executionDir, String jobCategory)
	{
		// The session is shared by every engine instance; only the call that creates it runs init
		// (init_session stays true until init succeeds), and forgetJob closes it and sets it back to
		// null once no tracked job is left.
		boolean init_session = false;
		
		if(session == null)
		{
			// There isn't an open session to SGE, initiate it
			Log.log.fine("Opening a org.ggf.drmaa.Session");
			SessionFactory factory = SessionFactory.getFactory();
			session = factory.getSession();
			init_session = true;
		}
		else
		{
			// There is already a session, nothing to do
			Log.log.fine("A org.ggf.drmaa.Session is already opened, fine");
		}
		
		try
		{
			if(init_session)
			{
				session.init("");
				init_session = false;
			}
			
			// configure our SGE job
			JobTemplate jt = session.createJobTemplate();
			jt.setRemoteCommand(scriptPath);							// path to the script to run
			jt.setArgs(Arrays.asList());								// empty
			jt.setWorkingDirectory(executionDir);						// working directory
			// A leading colon makes DRMAA read the rest as a path with no host part, so the files
			// land relative to the working directory set above.
			jt.setErrorPath(":" + stderr_filename);						// stderr filename
			jt.setOutputPath(":" + stdout_filename);					// stdout filename
			// An empty or whitespace-only category setting is trimmed to "" by getJobCategory and
			// then skipped here, so the job goes out with no category.
			if(jobCategory != null && !"".equals(jobCategory))
				jt.setJobCategory(jobCategory);
			
			// launch our SGE job
			String jobID = session.runJob(jt);
			session.deleteJobTemplate(jt);
			
			// keep track of the job and return its ID
			runningJobsIDs.add(jobID);
			
			// The template is already deleted once runJob returns; if runJob throws, the template
			// is not deleted and the job is not tracked.
			return jobID;
		}
		catch (DrmaaException e)
		{
			Log.log.log(Level.SEVERE, "Exception raised", e);
			// a session whose init failed is dropped, so the next job opens a new one
			if(init_session)
				session = null;
			
			return null;
		}
	}
	
	/**
	 * Retrieves a job's info, without waiting for the job to finish
	 * 
	 * @param jobID SGE's string ID for the job
	 * @return a JobInfo object representing the job's exit condition, or null if the job has not finished yet
	 * @throws DrmaaException if the job's status cannot be had
	 */
	protected static synchronized JobInfo getJobInfo(String jobID)
	throws DrmaaException
	{
		// Only reachable between runJob and forgetJob for the same job, while the session is known
		// to be open.
		if(session == null)
			throw new IllegalStateException("session is null: this should not happen!?!");
		
		JobInfo info = null;
		
		try
		{
			// A timeout of zero makes wait return at once, throwing ExitTimeoutException while the
			// job is still running, so this call never blocks the shared lock.
			info = session.wait(jobID, 0);
		}
		catch (ExitTimeoutException e)
		{
			// the job has not finished yet
		}
		catch (DrmaaException e)
		{
			Log.log.log(Level.SEVERE, "session.wait() failed", e);
			throw e;
		}
		
		return info;
	}
	
	/**
	 * Stops tracking the job, and closes the SGE session when no job is left running
	 * 
	 * @param jobID SGE's string ID of the job not managed anymore
	 */
	protected static synchronized void forgetJob(String jobID)
	{
		// Only closing once the list is empty keeps the session alive for jobs other engines still
		// poll; the session is cleared even when exit fails so the next runJob opens a new one.
		runningJobsIDs.remove(jobID);
		if(runningJobsIDs.isEmpty())
		{
			try
			{
				Log.log.fine("No more jobs running, closing our org.ggf.drmaa.Session");
				session.exit();
			}
			catch (DrmaaException e)
			{
				Log.log.log(Level.SEVERE, "session.exit() failed", e);
			}
			session = null;
		}
	}
	
	
	
	/**
	 * Cree un lanceur d'execution SGE.
	 * 
	 * 
	 * @param configuration
	 * @param workflowID
	 * @param executionID
	 */
	protected SGEExecutionEngine(ExecutionEngineConfiguration configuration, WorkflowID workflowID, ExecutionID executionID)
	{
		super(configuration, workflowID, executionID);
	}
	
	@Override
	public SGEExecutionEngineConfiguration configuration()
	{
		return (SGEExecutionEngineConfiguration)this.configuration;
	}
	
	@Override
	public Result execute(File executionDirectory, File zippedInputFiles)
	throws InterruptedException, InterruptedIOException
	{
	    Result prgResult;
	    int exitStatus;
	    String prgID;
	    String fileContent;
	    
	    String log_exec_id = executionDirectory.toString();
	    
		//~ 1°) Depaquetage de ses parametres d'entree
		if(zippedInputFiles != null)
			Utile.unzip(zippedInputFiles, executionDirectory, false, false);

		// Snapshot of the inputs present before any program runs; these names stay in place and
		// are excluded from the result zip, while newer files get moved into per-program folders.
		List<String> sentFiles = new ArrayList<String>(Arrays.asList(executionDirectory.list()));
		
		Log.log.info("Executing workflow: " + log_exec_id);
		for (Iterator<String> it = scripts_for_prg.keySet().iterator(); it.hasNext();)
		{
			prgID = it.next();
			result.setExecStatus(prgID, ProgramResult.ProgramStatus.RUNNING);

			this.getProgressMonitor().setRunningExecutionProgress(result);

			prgResult = new Result(result.workflowID(), null);

			//écriture du script :                   
			File scriptFile = new File(executionDirectory, "script.txt");
			try (FileOutputStream out_s = new FileOutputStream(scriptFile))
			{
				out_s.write(scriptForID(prgID).getBytes());
				out_s.write("\n".getBytes());
				out_s.flush();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				// no stale or partial script runs: the missing script makes the program fail
				scriptFile.delete();
			}

			// Runs even if the script could not be written; the job is then submitted anyway and
			// its failure shows in the exit value.
			File[] createdFiles = prepareInputFiles(prgID, executionDirectory, prgResult); //on continue même si error

			StringBuffer msgs = new StringBuffer();
			
			prgResult.setResultForPrg(prgID, "start", new Date().toString());
			// Blocks until the SGE job ends; Integer.MIN_VALUE here means it was not submitted or
			// did not exit normally, which falls into the error branch below.
			exitStatus = sge_execute(scriptFile.getAbsolutePath(), executionDirectory.getAbsolutePath(), msgs);
			prgResult.setResultForPrg(prgID, "end", new Date().toString());
			
			Log.log.fine(new StringBuilder()
				.append("SGE process finished. Exit value for prg_id: ")
				.append(prgID).append(": ")
				.append(exitStatus)
				.toString()
			);

			prgResult.setResultForPrg(prgID, "script", scriptForID(prgID));
			prgResult.setResultForPrg(prgID, "exit_value", "" + exitStatus);
			prgResult.setResultForPrg(prgID, "files_not_found", "");
			
			if(msgs.length() != 0)
				prgResult.setResultForPrg(prgID, "sge_messages", msgs.toString());
			
			// copy stdout into our output buffer
			fileContent = Utile.getContentOfTextFile(new File(executionDirectory, stdout_filename));
			if(fileContent != null)
				prgResult.addInfoForPrg(prgID, "stdout", fileContent);
			
			// copy stderr into our output buffer
			fileContent = Utile.getContentOfTextFile(new File(executionDirectory, stderr_filename));
			if(fileContent != null)
				prgResult.addInfoForPrg(prgID, "stderr", fileContent);
			
			
			if (exitStatus == 0)
			{
				prgResult.setStatus(Result.Status.OK);
				prgResult.setExecStatus(prgID, ProgramResult.ProgramStatus.OK);
			}
			else
			{
				prgResult.setStatus(Result.Status.ERROR);
				prgResult.setExecStatus(prgID, ProgramResult.ProgramStatus.ERROR);
				prgResult.setResultForPrg(prgID, "failure_reason", "Voir les sorties stderr/stdout pour plus de détails sur l'échec\nRefer to sections stderr & stdout for further details on the failure");
			}

			//renommer les fichiers sortis pour pouvoir les envoyer vers le workflow
			//d'autres fichiers peuvent échouer

			renameOutputFiles(prgID, executionDirectory, prgResult);

			//Nettoyer + envoi des fichiers
			for (File createdFile: createdFiles)
				Utile.deleteRecursively(createdFile);

			// Moves each new top-level file, including the SGE stdout and stderr files, into a
			// folder named after the program so the next program starts from the input set only.
			for (File f : executionDirectory.listFiles())
				if (f.isFile() && !"script.txt".equals(f.getName()) && !sentFiles.contains(f.getName()))
				{
					File new_name = new File(new File(executionDirectory, prgID), f.getName());
					Utile.renameFile(f, new_name);
				}

			result.mergeWith(prgResult);

			this.getProgressMonitor().setRunningExecutionProgress(result);
			prgResult.dumpContent(executionDirectory);
			// Restores inputs the program may have deleted or changed before the next program
			// runs.
			if(zippedInputFiles != null)
				Utile.unzip(zippedInputFiles, executionDirectory, false, false);
		}

		Log.log.info("End of execution: " + log_exec_id + "status: " + result.getStatus());

		//~ 3°) Nettoyer les donnees sources du position
		if (zippedInputFiles != null)
			zippedInputFiles.delete();

		//~ 4°) envoyer les resultats
		File zippedResults = new File(executionDirectory, "resultat.zip");
		Log.log.info("Sending results to the server: " + zippedResults);
		// The SGE output files are listed as excluded only by name; their per-program copies were
		// moved under each program's folder above.
		sentFiles.add("script.txt");
		sentFiles.add(stdout_filename);
		sentFiles.add(stderr_filename);
		Utile.zipDirectory(executionDirectory, zippedResults, sentFiles);
		result.setZipFile(zippedResults);
		return result;
	}

	/**
	 * Runs the script file at "scriptPath" in a directory "executionDir".
	 * Returns the exit status of the job, and any messages given by SGE in "messages"
	 * @param scriptPath the script to execute
	 * @param executionDir the working directory
	 * @param messages StringBuffer destination for any SGE messages
	 * @return the job's exit status, or Integer.MIN_VALUE if the job could not be submitted, never ran, was
	 *         signaled, finished under unclear conditions or if an error occurred
	 */
	protected int sge_execute(String scriptPath, String executionDir, StringBuffer messages)
	{
		String jobID = null;
		
		try
		{
			// SGE runs the script as the remote command directly, so it must be executable; the
			// return value is not checked.
			new File(scriptPath).setExecutable(true);
			
			// run SGE job
			jobID = runJob(scriptPath, executionDir, configuration().getJobCategory());
			if(jobID == null)
				return Integer.MIN_VALUE;
			
			Log.log.fine(new StringBuilder()
				.append("Job has been submitted with id ")
				.append(jobID)
				.toString()
			);
			
			// wait for it to terminate
			JobInfo info = getJobInfo(jobID);
			
			// Polls every 100 ms; an interrupt is swallowed and polling continues, so this loop
			// ends only when SGE reports the job finished or its status cannot be had.
			while(info == null)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
				
				info = getJobInfo(jobID);
			}
			
			// deal with the exit condition
			if (info.wasAborted())
			{
				// An aborted job is treated as failure with no exit status.
				messages.append("Job ").append(info.getJobId()).append(" never ran");
				Log.log.fine(messages.toString());
				
				return Integer.MIN_VALUE;
			}
			else if (info.hasExited())
			{
				messages.append("Job ").append(info.getJobId())
					.append(" finished regularly with exit status ").append(info.getExitStatus());
				Log.log.fine(messages.toString());
				
				return info.getExitStatus();
			}
			else if (info.hasSignaled())
			{
				messages.append("Job ").append(info.getJobId()).append(" finished due to signal ").append(info.getTerminatingSignal());
				Log.log.fine(messages.toString());
				
				return Integer.MIN_VALUE;
			}
			else
			{
				messages.append("Job ").append(info.getJobId()).append(" finished with unclear conditions");
				Log.log.fine(messages.toString());
				
				return Integer.MIN_VALUE;
			}
		}
		catch (DrmaaException e)
		{
			messages.append("Unhandled error: ").append(e.getMessage());
			Log.log.log(Level.SEVERE, "Unhandled error", e.getMessage());
			
			return Integer.MIN_VALUE;
		}
		finally
		{
			// job is executed
			if(jobID != null)
				forgetJob(jobID);
		}
	}

	@Override
	public void cancel()
	{
		Utile.unimplemented();
	}
	
	@Override
	public File getExecutionDirectory()
	{
		// Each call creates a new temporary directory under the user's home.
		return Utile.createTempDirectory("tmp.exec", ".bsx", new File(Environment.getUserHome()));
	}
}
