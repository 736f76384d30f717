package eu.pelviria.praxis.server.execution;

import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.execution.Activity;
import eu.pelviria.praxis.core.execution.ExecutionID;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Parameter;
import eu.pelviria.praxis.core.workflow.Program;
import eu.pelviria.praxis.core.workflow.WorkflowID;
import eu.pelviria.praxis.server.execution.platform.ExecutionEngineConfiguration;
import eu.pelviria.praxis.server.execution.platform.PlatformDescription;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A platform that formats each program's command into pieces of code, one list for each of its targets.
 */
public abstract class SimpleFormatterPlatform
extends ExecutionEngine
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * For each program, in execution order, the code pieces of each target
	 */
	protected Map<String, Map<Enum<?>, List<String>>> scripts_for_prg = new LinkedHashMap<String, Map<Enum<?>, List<String>>>();
	
	/**
	 * The programs to run, by id
	 */
	protected Map<String, Program> programs = new HashMap<String, Program>();
	
	protected SimpleFormatterPlatform(ExecutionEngineConfiguration configuration, WorkflowID workflowID, ExecutionID executionID)
	{
		super(configuration, workflowID, executionID);
	}
	
	/**
	 * @return the target that receives each program's command
	 */
	public abstract Enum<? extends Enum<?>> defaultTarget();
	
	public abstract Class<? extends Enum<?>> getTargets();
	
	@Override
	public void prepareExecution(Activity activity, ExecutionEngineConfiguration configuration)
	throws PlatformDescription.CannotExecuteException
	{
		// The result takes the activity's key before any program is checked.
		this.result.key = activity.getKey();
		for (Program program : activity.getExecutionSet())
		{
			// Preparation stops at the first program without a command; programs put before it
			// stay in both maps.
			if (program.getCommand() == null)
				throw new PlatformDescription.CannotExecuteException("Program " + program.getProgramID() + " has no command");
			this.programs.put(program.getProgramID(), program);
			addCodeToTarget(program.getProgramID(), defaultTarget(), program.getCommand());
		}
	}
	
	/**
	 * Puts code in front of the program's code for the target.
	 */
	public void insertCodeToTarget(String prgID, Enum<?> target, String code)
	{
		// Each insert goes in front of the earlier ones, so the code inserted last comes first.
		codeForTarget(prgID, target).add(0, code);
	}
	
	/**
	 * Puts code at the end of the program's code for the target.
	 */
	public void addCodeToTarget(String prgID, Enum<?> target, String code)
	{
		codeForTarget(prgID, target).add(code);
	}
	
	private List<String> codeForTarget(String prgID, Enum<?> target)
	{
		Map<Enum<?>, List<String>> targets_code = this.scripts_for_prg.get(prgID);
		if (targets_code == null)
		{
			// Targets need no order, only the programs do.
			targets_code = new HashMap<Enum<?>, List<String>>();
			this.scripts_for_prg.put(prgID, targets_code);
		}
		List<String> code = targets_code.get(target);
		if (code == null)
		{
			code = new ArrayList<String>();
			targets_code.put(target, code);
		}
		return code;
	}
	
	/**
	 * Writes the files of the input connected to each input parameter, in order, into directory/&lt;parameter id&gt;.
	 * 
	 * @return the files made
	 */
	protected File[] prepareInputFiles(String prgID, File directory, Result prgResult)
	{
		List<File> created = new ArrayList<File>();
		for (Parameter parameter : this.programs.get(prgID).getInputParameters())
		{
			// A parameter connected to no input gets no file.
			if (parameter.getInput() == null)
				continue;
			File file = new File(directory, parameter.getID());
			// Listed before writing, so a file left partly written by an error is still returned.
			created.add(file);
			try
			{
				OutputStream out = new FileOutputStream(file);
				try
				{
					for (String entry : parameter.getInput().getContent())
						Files.copy(new File(directory, entry).toPath(), out);
				}
				finally
				{
					out.close();
				}
			}
			catch (IOException e)
			{
				// One failing input does not stop the others; each error is added to input_errors
				// on its own line.
				prgResult.addInfoForPrg(prgID, "input_errors", e + "\n");
			}
		}
		return created.toArray(new File[created.size()]);
	}
	
	/**
	 * Moves each output file of the program into directory/&lt;prgID&gt;, which is made even when there is none; an
	 * output that was not written is listed in files_not_found.
	 */
	protected void renameOutputFiles(String prgID, File directory, Result prgResult)
	{
		File prgDirectory = new File(directory, prgID);
		// Made even when the program has no output, so every program has its directory.
		prgDirectory.mkdirs();
		for (Parameter parameter : this.programs.get(prgID).getOutputParameters())
		{
			if (Utile.renameFile(new File(directory, parameter.getID()), new File(prgDirectory, parameter.getID())))
				prgResult.getProgramInfo(prgID, true).setOutputComponents(parameter.getID(), new String[] { prgID, parameter.getID() });
			else
				prgResult.addInfoForPrg(prgID, "files_not_found", parameter.getID() + "\n");
		}
	}
}
