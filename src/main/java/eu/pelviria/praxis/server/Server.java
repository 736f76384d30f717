package eu.pelviria.praxis.server;

import eu.pelviria.praxis.client.Connection;
import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.core.execution.Activity;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;
import eu.pelviria.praxis.server.execution.ExecutionEngine;
import eu.pelviria.praxis.server.execution.platform.ExecutionEngineConfiguration;
import eu.pelviria.praxis.server.execution.platform.ExecutionEngineConfigurationFactory;
import eu.pelviria.praxis.server.execution.platform.PlatformDescription;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.zip.ZipFile;

/**
 * The execution server: runs each requested workflow on the platform named by the setting platform.type (default:
 * shell), each on its own thread, and sends its progress and its results to the connected client.
 */
public class Server
implements ExecutionEngine.ProgressMonitor
{
	/**
	 * Must be set by connect() before any execution is requested or reported: every event is sent
	 * through it.
	 */
	private Connection connection;
	
	/**
	 * The finished results not yet handed to the client
	 */
	private final List<Result> available = new ArrayList<Result>();
	
	public void connect(Connection connection)
	{
		this.connection = connection;
	}
	
	/**
	 * Runs the packed workflow for the request's execution.
	 */
	public void requestExecution(final Result request, final byte[] workflowPackage)
	{
		Thread execution = new Thread("execution " + request.executionID())
		{
			@Override
			public void run()
			{
				execute(request, workflowPackage);
			}
		};
		// Daemon, so an execution still running does not keep the JVM from exiting.
		execution.setDaemon(true);
		execution.start();
	}
	
	/**
	 * Every execution ends with an EXECUTION_RESULTS event carrying a closed result and a zip, even one that failed.
	 */
	private void execute(Result request, byte[] workflowPackage)
	{
		// Built before the try, so the catch can still close it with ERROR when the package cannot
		// even be read.
		Result result = new Result(request.workflowID(), request.executionID());
		File workspace = new File(Configuration.get("workspace_directory"));
		File packageDirectory = Utile.createTempDirectory("package", ".dir", workspace);
		File executionDirectory = null;
		try
		{
			File zip = new File(packageDirectory, "workflow.zip");
			Files.write(zip.toPath(), workflowPackage);
			// only workflow.xml: the engine unpacks the input files into its execution directory
			File workflowFile = new File(packageDirectory, "workflow.xml");
			ZipFile workflowZip = new ZipFile(zip);
			try
			{
				// A zip without workflow.xml gives a null entry and then an exception, which the
				// catch turns into an ERROR result.
				Files.copy(workflowZip.getInputStream(workflowZip.getEntry("workflow.xml")), workflowFile.toPath());
			}
			finally
			{
				workflowZip.close();
			}
			Workflow workflow = new Workflow(workflowFile, new Workflow.XMLWarnings(), true);
			
			PlatformDescription platform = new PlatformDescription();
			String type = platform.getConfiguration("type", "shell");
			ExecutionEngineConfiguration configuration = null;
			// Every factory is asked; when several share the key, the last one found wins.
			for (ExecutionEngineConfigurationFactory factory : ServiceLoader.load(ExecutionEngineConfigurationFactory.class))
				if (factory.key().equals(type))
					configuration = factory.build(platform);
			if (configuration == null)
				throw new PlatformDescription.CannotExecuteException("Unknown platform type: " + type);
			
			ExecutionEngine engine = configuration.getEngine(request.workflowID(), request.executionID());
			engine.setProgressMonitor(this);
			engine.prepareExecution(new Activity(workflow.getName(), workflow.getPrograms()), configuration);
			// Kept outside the engine call, so the catch can delete whatever the engine wrote
			// there.
			executionDirectory = engine.getExecutionDirectory();
			result = engine.execute(executionDirectory, zip);
			// a workflow without programs
			if (!result.getStatus().isClosed())
				result.setStatus(Result.Status.OK);
		}
		catch (Throwable e)
		{
			// such as the Error of a grid engine API that finds no implementation
			Log.log.log(Level.SEVERE, "Execution " + request.executionID() + " failed", e);
			if (executionDirectory != null)
				Utile.deleteRecursively(executionDirectory);
			// A new directory holds the empty zip, so handedOver can delete the zip's parent, as
			// for any other result.
			executionDirectory = Utile.createTempDirectory("failed", ".dir", workspace);
			File emptyZip = new File(executionDirectory, "resultat.zip");
			Utile.zipDirectory(executionDirectory, emptyZip, null);
			result.setStatus(Result.Status.ERROR);
			result.setZipFile(emptyZip);
		}
		finally
		{
			Utile.deleteRecursively(packageDirectory);
		}
		// Listed as available before the event goes out, so a client asking at once already finds
		// it.
		synchronized (this.available)
		{
			this.available.add(result);
		}
		this.connection.send(new ServerToClientEvent(ServerToClientEvent.Type.EXECUTION_RESULTS, new Result(result)));
	}
	
	public void setRunningExecutionProgress(Result result)
	{
		this.connection.send(new ServerToClientEvent(ServerToClientEvent.Type.EXECUTION_STATUS, new Result(result)));
	}
	
	/**
	 * Answers with an AVAILABLE_RESULTS event listing the workflow's results not yet handed to the client.
	 */
	public void requestsAvailableResults(WorkflowID workflowID)
	{
		ArrayList<Result> results = new ArrayList<Result>();
		synchronized (this.available)
		{
			for (Result result : this.available)
				if (result.workflowID().equals(workflowID))
					results.add(new Result(result));
		}
		this.connection.send(new ServerToClientEvent(ServerToClientEvent.Type.AVAILABLE_RESULTS, results));
	}
	
	/**
	 * The client's listeners have been handed this result: it is no longer available, and the execution directory that
	 * holds its zip goes.
	 */
	public void handedOver(Result handed)
	{
		synchronized (this.available)
		{
			for (Iterator<Result> it = this.available.iterator(); it.hasNext();)
			{
				Result result = it.next();
				// Every result of that execution is removed, not only the first one.
				if (result.pointsToTheSameExecutionThan(handed))
				{
					it.remove();
					// The zip sits in its execution directory, so removing the parent removes all
					// that the execution left.
					Utile.deleteRecursively(result.zipFile().getParentFile());
				}
			}
		}
	}
}
