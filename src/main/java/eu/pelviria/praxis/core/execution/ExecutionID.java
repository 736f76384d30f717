/*
 * Wraps a string id that is never null; equality, hash and text all come from it, so it serves as
 * a map key and as a folder name.
 */
package eu.pelviria.praxis.core.execution;

import java.io.Serializable;

/**
 * Identifies one execution of a workflow.
 */
public class ExecutionID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	public ExecutionID(String id) {
		// Rejecting null here means equals and hashCode can never hit a NullPointerException.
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
		return o instanceof ExecutionID && this.id.equals(((ExecutionID) o).id);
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
