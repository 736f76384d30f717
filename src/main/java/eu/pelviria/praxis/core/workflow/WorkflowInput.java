package eu.pelviria.praxis.core.workflow;

import java.util.List;

/**
 * A file input of a workflow: the paths of the files, in order, that make its content.
 */
public class WorkflowInput {

	/**
	 * Kept as given, not copied: later changes to the caller's list show here.
	 */
	private List<String> content;

	public WorkflowInput(List<String> content) {
		this.content = content;
	}

	public List<String> getContent() {
		return this.content;
	}

	public void setContent(List<String> content) {
		this.content = content;
	}
}
