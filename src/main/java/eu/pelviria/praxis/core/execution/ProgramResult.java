package eu.pelviria.praxis.core.execution;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What one program of an execution did: its status, dates, named values and output files.
 */
public class ProgramResult {

	/**
	 * In execution order: a later status is further into the execution.
	 */
	public enum ProgramStatus {
		/**
		 * updateWith compares by this order, so reordering changes which status wins; ERROR is
		 * never replaced, not even by OK.
		 */
		UNKNOWN, UNSET, RUNNING, OK, ERROR
	}

	public String id;

	public ProgramStatus status = ProgramStatus.UNKNOWN;

	public Date start;

	public Date end;

	/**
	 * Insertion order is kept so that keys returns the keys in the order they were first put.
	 */
	public Map<String, String> additional_info = new LinkedHashMap<String, String>();

	/**
	 * For each output parameter, the components of its file's path
	 */
	public Map<String, String[]> outputs = new LinkedHashMap<String, String[]>();

	public ProgramResult(String id) {
		this.id = id;
	}

	public ProgramResult(ProgramResult other) {
		this(other.id);
		// The maps are new, but the outputs' String[] arrays are shared with other.
		this.updateWith(other);
	}

	public void put(String key, String value) {
		this.additional_info.put(key, value);
	}

	/**
	 * Appends value to the value already kept under key.
	 */
	public void add(String key, String value) {
		String old = this.additional_info.get(key);
		// No separator is added: "ab" followed by "c" gives "abc".
		this.put(key, old == null ? value : old + value);
	}

	public String get(String key) {
		return this.additional_info.get(key);
	}

	/**
	 * @return the keys, in the order they were first put
	 */
	public Set<String> keys() {
		return this.additional_info.keySet();
	}

	/**
	 * Keeps the status further into the execution; other's dates, values and outputs replace these.
	 */
	public void updateWith(ProgramResult other) {
		// For example, a result at RUNNING stays RUNNING when updated with UNSET; a status never
		// moves back.
		if (other.status.compareTo(this.status) > 0) {
			this.status = other.status;
		}
		// A null date leaves the kept one in place.
		if (other.start != null) {
			this.start = other.start;
		}
		if (other.end != null) {
			this.end = other.end;
		}
		// On the same key, other's value wins; keys found only here are kept.
		this.additional_info.putAll(other.additional_info);
		this.outputs.putAll(other.outputs);
	}

	public String[] getOutputFileComponents(String paramID) {
		return this.outputs.get(paramID);
	}

	public void setOutputComponents(String paramID, String[] components) {
		this.outputs.put(paramID, components);
	}
}
