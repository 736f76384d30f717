package eu.pelviria.praxis.core.workflow;

/**
 * A file a program reads or writes: its id is the file's name in the program's working directory.
 */
public class Parameter {

	/**
	 * Workflow uses the parameter's id when the XML has no displayName.
	 */
	public static class Description {
		private final String displayName;

		public Description(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return this.displayName;
		}
	}

	private final String id;

	private final Description description;

	private final WorkflowInput input;

	private final boolean output;

	public Parameter(String id, Description description, WorkflowInput input, boolean output) {
		this.id = id;
		this.description = description;
		this.input = input;
		this.output = output;
	}

	public String getID() {
		return this.id;
	}

	public Description getDescription() {
		return this.description;
	}

	/**
	 * @return the workflow input connected to this parameter, null when none is
	 */
	public WorkflowInput getInput() {
		return this.input;
	}

	public boolean isOutput() {
		return this.output;
	}
}
