package eu.pelviria.praxis.server.execution.platform;

import eu.pelviria.praxis.core.execution.ExecutionID;
import eu.pelviria.praxis.core.workflow.WorkflowID;
import eu.pelviria.praxis.server.execution.ExecutionEngine;

import java.io.Serializable;

/**
 * The settings of a platform, and the engines that run executions on it.
 */
public abstract class ExecutionEngineConfiguration
implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	protected PlatformDescription platform;
	
	public ExecutionEngineConfiguration(PlatformDescription platform)
	{
		this.platform = platform;
	}
	
	/**
	 * Each call gives the engine of one execution; Server asks for one per request.
	 */
	public abstract ExecutionEngine getEngine(WorkflowID workflowID, ExecutionID executionID);
}
