package eu.pelviria.praxis.core.workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * A program of a workflow: the shell code it runs and the files it reads and writes.
 */
public class Program {

	private final String programID;

	private final String command;

	private final List<Parameter> parameters;

	public Program(String programID, String command, List<Parameter> parameters) {
		this.programID = programID;
		this.command = command;
		// The list is kept as given, not copied.
		this.parameters = parameters;
	}

	public String getProgramID() {
		return this.programID;
	}

	/**
	 * @return the command, null when the program has none
	 */
	public String getCommand() {
		return this.command;
	}

	public List<Parameter> getInputParameters() {
		return this.parameters(false);
	}

	public List<Parameter> getOutputParameters() {
		return this.parameters(true);
	}

	/**
	 * A new list on each call, in the order of the file. Each parameter is in exactly one of the
	 * two lists.
	 */
	private List<Parameter> parameters(boolean output) {
		List<Parameter> list = new ArrayList<Parameter>();
		for (Parameter p : this.parameters) {
			if (p.isOutput() == output) {
				list.add(p);
			}
		}
		return list;
	}
}
