package eu.pelviria.praxis.core.execution;

import eu.pelviria.praxis.core.workflow.Program;

import java.util.List;

/**
 * The programs that one execution engine runs, under a key that names them in the logs.
 */
public class Activity {

	private final String key;

	private final List<Program> executionSet;

	public Activity(String key, List<Program> executionSet) {
		this.key = key;
		// The list is kept, not copied, so later changes to it show through getExecutionSet.
		this.executionSet = executionSet;
	}

	public String getKey() {
		return this.key;
	}

	public List<Program> getExecutionSet() {
		return this.executionSet;
	}
}
