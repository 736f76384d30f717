/*
 * Pairs a Type with a Serializable payload and routes itself to the listener method for that type,
 * so Connection hands every event over through one call to dispatchTo. The payload's class depends
 * on the type, and each receiver casts it.
 */
package eu.pelviria.praxis.common.events;

import java.io.Serializable;

/**
 * What the server tells its clients.
 */
public class ServerToClientEvent implements Serializable {

	/**
	 * A fixed id keeps serialized events readable as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * One type for each method of {@link ServerToClientEventListener}.
	 */
	public enum Type {
		AVAILABLE_RESULTS, EXECUTION_STATUS, EXECUTION_RESULTS, MESSAGE, WORKFLOW_STATUS, AVAILABLE_RESOURCES, NEW_PROGRAMS_DESCRIPTIONS, AUTHENTIFICATION_STATUS, DISCONNECTED
	}

	public interface ServerToClientEventListener {
		public void receivedAvailableResults(ServerToClientEvent event);

		public void receivedExecutionStatus(ServerToClientEvent event);

		public void receivedExecutionResults(ServerToClientEvent event);

		public void receivedMessage(ServerToClientEvent event);

		public void receivedWorkflowStatus(ServerToClientEvent event);

		public void receivedAvailableResources(ServerToClientEvent event);

		public void receivedNewProgramsDescriptions(ServerToClientEvent event);

		public void receivedAuthentificationStatus(ServerToClientEvent event);

		public void disconnected(Exception exception);
	}

	public final Type type;

	/**
	 * StorageManager casts it to Result for execution status and results; dispatchTo casts it to
	 * Exception for DISCONNECTED.
	 */
	public final Serializable data;

	public ServerToClientEvent(Type type, Serializable data) {
		this.type = type;
		this.data = data;
	}

	/**
	 * Calls the listener's method for this event's type.
	 */
	public void dispatchTo(ServerToClientEventListener listener) {
		// The switch goes by constant name, so reordering Type does not change routing.
		switch (this.type) {
		case AVAILABLE_RESULTS:
			listener.receivedAvailableResults(this);
			break;
		case EXECUTION_STATUS:
			listener.receivedExecutionStatus(this);
			break;
		case EXECUTION_RESULTS:
			listener.receivedExecutionResults(this);
			break;
		case MESSAGE:
			listener.receivedMessage(this);
			break;
		case WORKFLOW_STATUS:
			listener.receivedWorkflowStatus(this);
			break;
		case AVAILABLE_RESOURCES:
			listener.receivedAvailableResources(this);
			break;
		case NEW_PROGRAMS_DESCRIPTIONS:
			listener.receivedNewProgramsDescriptions(this);
			break;
		case AUTHENTIFICATION_STATUS:
			listener.receivedAuthentificationStatus(this);
			break;
		// Reached by DISCONNECTED and any type without its own case; Connection.close sends a null
		// payload, which reaches disconnected as null, while a payload that is not an Exception
		// throws ClassCastException.
		default:
			listener.disconnected((Exception) this.data);
			break;
		}
	}

	@Override
	public String toString() {
		// Used in log messages, for example "[EXECUTION_RESULTS " followed by the result and "]".
		return "[" + this.type + " " + this.data + "]";
	}
}
