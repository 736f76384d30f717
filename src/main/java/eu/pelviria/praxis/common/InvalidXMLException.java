/*
 * An exception naming the kind of invalid element, with a detail set afterwards.
 */
package eu.pelviria.praxis.common;

public class InvalidXMLException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum ELEMENT_TYPE {
		RESULT, WORKFLOW
	}

	private final ELEMENT_TYPE type;

	private String msg;

	public InvalidXMLException(ELEMENT_TYPE type) {
		this.type = type;
	}

	/**
	 * Returns this, so a throw can set the detail in one expression.
	 */
	public InvalidXMLException setMsg(String msg) {
		this.msg = msg;
		return this;
	}

	@Override
	public String getMessage() {
		// Example: WORKFLOW with detail "x" gives "Invalid workflow: x".
		return "Invalid " + this.type.name().toLowerCase() + ": " + this.msg;
	}
}
