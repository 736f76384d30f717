/*
 * Wraps a non-null string as a workflow identifier whose equality, hash code and text are exactly
 * those of the string, so equal names give equal keys in maps and sets.
 */
package eu.pelviria.praxis.core.workflow;

import java.io.Serializable;

/**
 * Identifies a workflow: made from its name when it is read.
 */
public class WorkflowID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	public WorkflowID(String id) {
		// Refusing null here lets equals and hashCode use the string without a null check.
		if (id == null) {
			throw new IllegalArgumentException("null id");
		}
		this.id = id;
	}

	public String dumpID() {
		return this.id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WorkflowID && this.id.equals(((WorkflowID) o).id);
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	@Override
	public String toString() {
		return this.id;
	}
}
