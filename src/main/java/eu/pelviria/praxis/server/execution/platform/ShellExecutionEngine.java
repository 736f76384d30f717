/*
 * Runs each program of an activity as a tcsh script in a local execution directory and gathers the
 * outcome into a zipped result. prepareExecution adds the configured initialization code and a
 * newline to every program's SHELL_SCRIPT code. Then execute, for each program ID in
 * scripts_for_prg, writes the joined code to script.txt, runs it through SystemExecution and
 * records times, output, exit value and status in a per-program Result that is merged into the
 * shared result. It also moves the files the run created into a subdirectory named after the
 * program, and at the end zips the directory. The volatile process field is shared with cancel,
 * which waits for execute to set it.
 */
package eu.pelviria.praxis.server.execution.platform;

import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.SystemExecution;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.execution.Activity;
import eu.pelviria.praxis.core.execution.ExecutionID;
import eu.pelviria.praxis.core.execution.ProgramResult;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Program;
import eu.pelviria.praxis.core.workflow.WorkflowID;
import eu.pelviria.praxis.server.execution.ExecutionEngine;
import eu.pelviria.praxis.server.execution.SimpleFormatterPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShellExecutionEngine
extends SimpleFormatterPlatform
{
	private static final long serialVersionUID = -630535554800111089L;
	
	
	/**
	 * SHELL_SCRIPT is the only target; scriptForID and prepareExecution both read and write code
	 * under it.
	 */
	public static enum TARGETS
	{
		SHELL_SCRIPT
	}
	
	
	public static class ShellExecutionEngineConfiguration
	extends ExecutionEngineConfiguration
	{
		private static final long serialVersionUID = 2819419131029337500L;
		
		/**
		 * getInitializationCode returns "" when this key is not configured, so prepareExecution
		 * still inserts a lone newline.
		 */
		public static final String SCRIPT_INIT = "script-init";
		
		
		public ShellExecutionEngineConfiguration(PlatformDescription platform)
		{
			super(platform);
		}
		
		public String getInitializationCode()
		{
			return platform.getConfiguration(SCRIPT_INIT, "");
		}
		
		@Override
		public ExecutionEngine getEngine(WorkflowID workflowID, ExecutionID executionID)
		{
			return new ShellExecutionEngine(this, workflowID, executionID);
		}
	}
	
	
	public static final class ShellExecutionEngineConfigurationFactory
	implements ExecutionEngineConfigurationFactory
	{
		@Override
		public String key()
		{
			return "shell";
		}
		
		@Override
		public ExecutionEngineConfiguration build(PlatformDescription platform)
		{
			return new ShellExecutionEngineConfiguration(platform);
		}
	}
	
	
	
	/**
     * The System Execution that handles the execution.
     */
    protected volatile SystemExecution process;
	
    @Override
	public Enum<? extends Enum<?>> defaultTarget()
	{
		return TARGETS.SHELL_SCRIPT;
	}
	
	@Override
	public Class<? extends Enum<?>> getTargets()
	{
		return TARGETS.class;
	}
	
	/**
	 * Joins the program's SHELL_SCRIPT fragments in list order, with no separator; for example,
	 * ["setenv A 1\n", "run\n"] gives "setenv A 1\nrun\n". It returns "" for an unknown program or
	 * one without shell code, so script.txt then holds only the newline that execute appends.
	 */
	public String scriptForID(String id)
	{
		Map<Enum<?>, List<String>> targets_code = this.scripts_for_prg.get(id);
		if (targets_code == null)
			return "";
		
		List<String> target_code = targets_code.get(TARGETS.SHELL_SCRIPT);
		if (target_code == null)
			return "";
		
		StringBuffer sb = new StringBuffer();
		for(String code: target_code)
			sb.append(code);
		
		return sb.toString();
	}
	
	@Override
	public void prepareExecution(Activity activity, ExecutionEngineConfiguration configuration) throws PlatformDescription.CannotExecuteException
	{
		// The parent's preparation runs first. The configuration is then cast to
		// ShellExecutionEngineConfiguration, so any other configuration type ends in a
		// ClassCastException here.
		super.prepareExecution(activity, configuration);
		
		for(Program program: activity.getExecutionSet())
		{
			String prgID = program.getProgramID();
			//ligne supplémentaire
			insertCodeToTarget(
				prgID, 
				TARGETS.SHELL_SCRIPT,
				new StringBuilder()
					.append(((ShellExecutionEngineConfiguration)configuration).getInitializationCode())
					.append("\n")
					.toString()
			);
			addCodeToTarget(prgID, TARGETS.SHELL_SCRIPT, "\n");
		}
	}
    
	protected ShellExecutionEngine(ExecutionEngineConfiguration configuration, WorkflowID workflowID, ExecutionID executionID)
	{
		super(configuration, workflowID, executionID);
	}
	
	/**
	 * Narrows the configuration type; SGEExecutionEngine overrides it with its own cast.
	 */
	public ShellExecutionEngineConfiguration configuration()
	{
		return (ShellExecutionEngineConfiguration)this.configuration;
	}
	
	@Override
	public Result execute(File executionDirectory, File zippedInputFiles)
	throws InterruptedException, InterruptedIOException
	{
	    Result prgResult;
	    StringWriter logs, errs;
	    int exitValue;
	    Date start, end;
	    String prgID;
	    
	    String log_exec_id = executionDirectory.toString();
	    
		//~ 1°) Depaquetage de ses parametres d'entree
		if (zippedInputFiles != null)
			Utile.unzip(zippedInputFiles, executionDirectory, false, false);

		// Snapshot of the names present once the inputs are unpacked. Later it separates the files
		// a program created from the inputs, and it is handed to the zip step.
		List<String> sentFiles = new ArrayList<String>(Arrays.asList(executionDirectory.list()));
		
		Log.log.info("Executing workflow: " + log_exec_id);
		// Programs run one after another, in the key order of scripts_for_prg, in this one
		// directory.
		for (Iterator<String> it = this.scripts_for_prg.keySet().iterator(); it.hasNext();)
		{
			prgID = it.next();
			result.setExecStatus(prgID, ProgramResult.ProgramStatus.RUNNING);

			this.getProgressMonitor().setRunningExecutionProgress(result);

			// A separate Result for each program keeps one program's entries apart until the merge
			// below.
			prgResult = new Result(this.result.workflowID(), null);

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

			File[] createdFiles = prepareInputFiles(prgID, executionDirectory, prgResult); //on continue même si error

			// The command uses the bare file name, so it depends on SystemExecution running in
			// executionDirectory. The field is volatile so that cancel, called from another
			// thread, sees the new process.
			this.process = new SystemExecution(new StringBuilder()
				.append("tcsh ")
				.append(scriptFile.getName())
				.toString(), executionDirectory
			);
			logs = new StringWriter();
			errs = new StringWriter();
			start = new Date();
			prgResult.setResultForPrg(prgID, "start", start.toString());
			// stdout and stderr are each captured up to 50 KiB
			exitValue = this.process.execute(logs, 51200L, errs, 51200L);
			end = new Date();
			prgResult.setResultForPrg(prgID, "end", end.toString());
			Log.log.fine(new StringBuilder()
				.append("shell process finished. Exit value for prg_id: ")
				.append(prgID).append(": ")
				.append(exitValue)
				.toString()
			);

			// Start and end are logged as epoch milliseconds for timing of the activity.
			Log.execution.info(
				new StringBuilder()
				.append("Execution:")
				.append(result.executionID())
				.append(" activity:")
				.append(result.key)
				.append(" start:")
				.append(start.getTime())
				.append(" end:")
				.append(end.getTime())
				.toString()
			);

			prgResult.setResultForPrg(prgID, "stdout", logs.toString());
			prgResult.setResultForPrg(prgID, "stderr", errs.toString());
			prgResult.setResultForPrg(prgID, "script", scriptForID(prgID));
			prgResult.setResultForPrg(prgID, "exit_value", "" + exitValue);
			prgResult.setResultForPrg(prgID, "files_not_found", "");
			
			// Only exit value 0 counts as success; any other value, negative ones included, marks
			// both the Result and the program as ERROR.
			if (exitValue == 0)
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

			// Only plain files that are not script.txt and were not in the snapshot move into the
			// prgID subdirectory; directories the program created stay where they are.
			for (File f : executionDirectory.listFiles())
				if (f.isFile() && !"script.txt".equals(f.getName()) && !sentFiles.contains(f.getName()))
				{
					File new_name = new File(new File(executionDirectory, prgID), f.getName());
					Utile.renameFile(f, new_name);
				}

			// Each file in the program's subdirectory has its size in bytes recorded as a
			// "file_size:" entry and in the execution log.
			for (File f : new File(executionDirectory, prgID).listFiles())
			{
				prgResult.addInfoForPrg(prgID, "file_size:" + f.getName(), "" + f.length());
				Log.execution.info(new StringBuilder().
					append("Execution:").
					append(this.result.executionID()).
					append(" activity:").
					append(this.result.key).
					append(" file:").
					append(f.getName()).
					append(" size:").
					append(f.length()).
					toString()
				);
			}

			// Merging after the per-program steps means the shared result sees this program's
			// status only once its files are in place.
			result.mergeWith(prgResult);

			this.getProgressMonitor().setRunningExecutionProgress(result);
			prgResult.dumpContent(executionDirectory);
			// Unpacking again restores the input files before the next program, since clean-up and
			// renaming in this pass may have removed or moved them.
			if(zippedInputFiles != null)
				Utile.unzip(zippedInputFiles, executionDirectory, false, false);
		}

		Log.log.info("End of execution: " + log_exec_id + "status: " + this.result.getStatus());

		//~ 3°) Nettoyer les donnees sources du position
		if (zippedInputFiles != null)
			zippedInputFiles.delete();

		//~ 4°) envoyer les resultats
		File zippedResults = new File(executionDirectory, "resultat.zip");
		Log.log.info("Sending results to the server: " + zippedResults);
		// script.txt is added to the list only now, after the loop, so that it is treated like the
		// original inputs when the directory is zipped.
		sentFiles.add("script.txt");
		Utile.zipDirectory(executionDirectory, zippedResults, sentFiles);
		this.result.setZipFile(zippedResults);
		return result;
	}
	
	@Override
	public void cancel()
	{
		// Waits until execute has started a process; if no program ever runs, this loop ends
		// only when the calling thread is interrupted.
		while(this.process == null)
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException ee)
			{
				return;
			}
		// Cancels whichever process was assigned last, that is, the program currently or most
		// recently running.
		this.process.cancel();
	}
}
