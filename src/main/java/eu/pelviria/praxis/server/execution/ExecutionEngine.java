package eu.pelviria.praxis.server.execution;

import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.execution.Activity;
import eu.pelviria.praxis.core.execution.ExecutionID;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.WorkflowID;
import eu.pelviria.praxis.server.execution.platform.ExecutionEngineConfiguration;
import eu.pelviria.praxis.server.execution.platform.PlatformDescription;

import java.io.File;
import java.io.InterruptedIOException;
import java.io.Serializable;

/**
 * Runs the programs of an activity on a platform and reports their progress.
 */
public abstract class ExecutionEngine
implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Told of the result each time the execution progresses.
	 */
	public static interface ProgressMonitor
	{
		public void setRunningExecutionProgress(Result result);
	}
	
	
	protected ExecutionEngineConfiguration configuration;
	
	/**
	 * The result of the whole execution
	 */
	protected Result result;
	
	/**
	 * Transient: a monitor such as the Server is not serialized, and is null after deserialization
	 * until set again.
	 */
	protected transient ProgressMonitor progressMonitor;
	
	protected ExecutionEngine(ExecutionEngineConfiguration configuration, WorkflowID workflowID, ExecutionID executionID)
	{
		this.configuration = configuration;
		// This one result is filled by the subclasses for the whole execution.
		this.result = new Result(workflowID, executionID);
	}
	
	public ProgressMonitor getProgressMonitor()
	{
		return this.progressMonitor;
	}
	
	public void setProgressMonitor(ProgressMonitor progressMonitor)
	{
		this.progressMonitor = progressMonitor;
	}
	
	public abstract void prepareExecution(Activity activity, ExecutionEngineConfiguration configuration)
	throws PlatformDescription.CannotExecuteException;
	
	/**
	 * Runs the prepared programs in executionDirectory, on the inputs that zippedInputFiles holds; the zip is deleted.
	 * 
	 * @return the closed result, with the zip of the results
	 */
	public abstract Result execute(File executionDirectory, File zippedInputFiles)
	throws InterruptedException, InterruptedIOException;
	
	public abstract void cancel();
	
	/**
	 * @return a new directory in the workspace
	 */
	public File getExecutionDirectory()
	{
		// Each call makes another directory, so call it once per execution and keep the one
		// returned, as Server does.
		return Utile.createTempDirectory("exec", ".dir", new File(Configuration.get("workspace_directory")));
	}
}
