package eu.pelviria.praxis.core.execution;

import eu.pelviria.praxis.common.Base64Coder;
import eu.pelviria.praxis.common.Facade_xml;
import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.execution.ProgramResult.ProgramStatus;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.CDATA;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.jdom.Verifier;

public class Result implements Serializable {

	private static final long serialVersionUID = -4330880835412944366L;

	public enum Status {
		NOT_STARTED("eu.pelviria.praxis.core.execution.Result.Status.NOT_STARTED"),
		RUNNING("eu.pelviria.praxis.core.execution.Result.Status.RUNNING"),
		SUSPENDED("eu.pelviria.praxis.core.execution.Result.Status.SUSPENDED"),
		/**
		 * all went correctly
		 */
		OK("eu.pelviria.praxis.core.execution.Result.Status.OK"),
		/**
		 * everything was run correctly and some programs have a warning status
		 */
		WARNING("eu.pelviria.praxis.core.execution.Result.Status.WARNING"),
		ERROR("eu.pelviria.praxis.core.execution.Result.Status.ERROR"),
		CANCELLED("eu.pelviria.praxis.core.execution.Result.Status.CANCELLED");// TODO see if it is worth to keep results info when a prg should be cancelled

		private String I18N_msg;

		private Status(String i18n) {
			this.I18N_msg = i18n;
		}

		/**
		 * is used to decouple graphical and internal applications TODO singleton using a specific Value Object for all
		 * String
		 * 
		 * @return the name of the Status member that must be called by wrappers
		 */
		public String getI18N() {
			return this.I18N_msg;
		}

		public boolean isActive() {
			// NOT_STARTED, SUSPENDED and RUNNING are active; every other status is closed.
			if (this.equals(NOT_STARTED) || this.equals(SUSPENDED) || this.equals(RUNNING)) {
				return true;
			}
			return false;
		}

		public boolean isClosed() {
			return !this.isActive();
		}

		/**
		 * NOT_STARTED and SUSPENDED map to UNSET, and RUNNING maps to RUNNING. A closed status is
		 * refused.
		 */
		public ProgramStatus programStatusForActiveStatus() {
			if (!this.isActive()) {
				throw new IllegalArgumentException("Illegal status, only active status are allowed (" + this + ")");
			}
			ProgramStatus prgStatus = ProgramStatus.UNKNOWN;
			switch (this) {
			case NOT_STARTED:
			case SUSPENDED:
				prgStatus = ProgramStatus.UNSET;
				break;
			default:
				prgStatus = ProgramStatus.RUNNING;
				break;
			}
			return prgStatus;

		}
	}

	/**
	 * Used for sorting all results in increasing creation date order.
	 */
	public static Comparator<Result> DateComparator = new Comparator<Result>() {

		@Override
		public int compare(Result r1, Result r2) {
			// Results with equal creation dates compare as equal.
			return r1.creationDate.compareTo(r2.creationDate);
		}
	};
	/**
	 * the {@link WorkflowID} that created this result
	 */
	protected WorkflowID workflowID;
	/**
	 * the execID that created this result
	 */
	protected ExecutionID executionID;
	/**
	 * the XML of the executed workflow
	 */
	protected byte[] workflowXML = null;
	/**
	 * A custom key value for this result
	 */
	public String key;
	/**
	 * A container.
	 */
	// TODO (toTest) passer par sérialisation pour mettre une copie
	// dans les données
	public Serializable data;
	/**
	 * A name associated with this result
	 */
	protected String name;
	/**
	 * The ZIP file that contains the results for this execution
	 */
	protected File zipFile;
	/**
	 * the global status of this result
	 */
	protected Status status = Status.NOT_STARTED;
	/**
	 * the date when this result was created
	 */
	protected Date creationDate = new Date();
	/**
	 * The last modification date of this result
	 */
	protected Date date = creationDate;
	/**
	 * Keyed by program id. Each entry's own id is the key it is stored under.
	 */
	protected Map<String, ProgramResult> programs = new HashMap<String, ProgramResult>();
	/**
	 * Indicates if you can serialize this without losing refs to zipFile.
	 * <ul>
	 * <li>false if you are not sure to be outside a synchronized clause</li>
	 * <li>true if you are the thread which executed the readyToSerialize</li>
	 * </ul>
	 */
	private boolean readyToSerialize = false;

	private int version = 1;

	public Result(WorkflowID workflowID, ExecutionID execID) {
		this.workflowID = workflowID;
		this.executionID = execID;
	}

	/**
	 * Builds a result from an XML result (exported with Result#toXML
	 * 
	 * @param xmlFile
	 * @throws InvalidXMLException
	 */
	public Result(File xmlFile) throws InvalidXMLException {
		this.fromXML(Facade_xml.read(xmlFile).detachRootElement());
	}

	/**
	 * Constructs a deep copy of aResult.
	 * 
	 * @param result
	 */
	public Result(Result result) {
		// Only the dates and the program entries get new objects. data, workflowXML and zipFile
		// refer to the same objects as in the source.
		this(result.workflowID, result.executionID);
		this.data = result.data;
		this.key = result.key;
		this.name = result.name;
		this.creationDate = (Date) result.creationDate.clone();
		this.date = (Date) result.date.clone();
		this.programs = new HashMap<String, ProgramResult>();
		this.status = result.status;
		this.workflowXML = result.workflowXML;
		this.zipFile = result.zipFile;
		for (String prgID : result.programs.keySet()) {
			this.programs.put(prgID, new ProgramResult(result.programs.get(prgID)));
		}
	}

	/**
	 * Merge current result with the given result.<br>
	 * <p>
	 * Keep the status that is the further into the execution (OK is not treated as a final state for prg execution)
	 * </p>
	 * <p>
	 * <em>Both results must be mergeable (more or less, they must have the same {@link WorkflowID}) gave in parameter</em>
	 * </p>
	 * <p>
	 * <em>The given result must have a status different from NOT_STARTED</em>
	 * </p>
	 * 
	 * @param aResult
	 * @throws IllegalArgumentException
	 *             if the given result is not mergeable
	 */
	synchronized public void mergeWith(Result aResult) {
		this.mergeWith(aResult, true);
	}

	/**
	 * Merge current result with the given one.<br>
	 * Programs result will be kept for the further into their execution (OK is not treated as a final state)
	 * 
	 * @param aResult
	 * @param updateStatus
	 * 
	 * @see {@link #mergeWith(Result)}
	 */
	synchronized public void mergeWith(Result aResult, boolean updateStatus) {
		// Merging is only defined between results of the same workflow; the execution IDs may
		// differ. A NOT_STARTED result is refused only when the status is to be merged.
		if (!aResult.workflowID.equals(this.workflowID)) {
			throw new IllegalArgumentException("Cannot merge two results with a different workflowID");
		}
		if (updateStatus && aResult.status == Result.Status.NOT_STARTED) {
			throw new IllegalArgumentException("Cannot merge a result with an NOT_STARTED status");
		}
		// Program entries are merged before any status check, so they are applied even when the
		// status is left unchanged. Programs absent here are created first.
		for (ProgramResult prgInfo : aResult.programs.values()) {
			this.getProgramInfo(prgInfo.id, true).updateWith(prgInfo);
		}
		// The modification date moves forward even when updateStatus is false.
		this.date = new Date();
		if (!updateStatus) {
			return;
		}
		// While this result is NOT_STARTED, RUNNING or SUSPENDED, the incoming status replaces it
		// unchanged.
		if (this.status.isActive()) {
			// we take the status of those results
			this.status = aResult.status;
		} else {// already one has a value
			// Once closed, the rules are: an incoming OK, the same status, or a current CANCELLED
			// keep the current status. A current OK takes the incoming one. An incoming CANCELLED
			// wins. Any other pair gives ERROR, e.g. WARNING with ERROR, or ERROR with an incoming
			// RUNNING.
			if (aResult.status == Result.Status.OK || status == aResult.status || status == Status.CANCELLED) {
				return;
			} else if (status == Status.OK) {
				this.status = aResult.status;
			} else if (aResult.status == Status.CANCELLED) {
				// only aResult has an interesting status
				this.status = Status.CANCELLED;
			} else {
				// the statuses differ and neither one is OK or CANCELLED
				this.status = Status.ERROR;
			}
		}
	}

	public ExecutionID executionID() {
		return this.executionID;
	}

	public WorkflowID workflowID() {
		return this.workflowID;
	}

	/**
	 * @return the datas of the workflow that produced this result
	 */
	public byte[] getWorkflowXML() {
		return this.workflowXML;
	}

	/**
	 * Changes the datas of the workflow associated to the result to the given datas
	 * 
	 * @param xml
	 */
	public void setWorkflowXML(byte[] xml) {
		this.workflowXML = xml;
	}

	/**
	 * Changes the datas of the workflow associated to the result to the given datas and its ID
	 * 
	 * @param xml
	 */
	public void setWorkflowXML(WorkflowID workflowID, byte[] xml) {
		this.workflowID = workflowID;
		this.workflowXML = xml;
	}

	public Status getStatus() {
		return this.status;
	}

	/**
	 * Changes the status and update the last modified date to Now.
	 * 
	 * @param status
	 */
	public void setStatus(Status status) {
		// Every status change also moves the last modification date.
		this.status = status;
		this.date = new Date();
	}

	/**
	 * @return the date when this result was created
	 */
	public Date getCreationDate() {
		return this.creationDate;
	}

	/**
	 * @return the last modification date
	 */
	public Date getDate() {
		return this.date;
	}

	/**
	 * @return this result custom name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Sets the custom name.
	 * 
	 * @param str
	 */
	public void setName(String str) {
		this.name = str;
	}

	public ProgramResult getProgramInfo(String prgID) {
		return this.programs.get(prgID);
	}

	/**
	 * With create set, an unknown id gets a new empty entry that is stored in the map. Without it,
	 * null is returned.
	 */
	public ProgramResult getProgramInfo(String prgID, boolean create) {
		ProgramResult prgInfo = this.programs.get(prgID);
		if (prgInfo == null && create) {
			prgInfo = new ProgramResult(prgID);
			this.programs.put(prgID, prgInfo);
		}
		return prgInfo;
	}

	public String[] getProgramIDs() {
		return this.programs.keySet().toArray(new String[this.programs.size()]);
	}

	public void setResultForPrg(String prgID, String key, String value) {
		this.getProgramInfo(prgID, true).put(key, value);
	}

	public void addInfoForPrg(String prgID, String key, String value) {
		this.getProgramInfo(prgID, true).add(key, value);
	}

	/**
	 * An unknown program id makes this throw NullPointerException, since no entry is created.
	 */
	public ProgramStatus getExecStatus(String prgID) {
		return this.programs.get(prgID).status;
	}

	public void setExecStatus(String prgID, ProgramStatus programStatus) {
		this.getProgramInfo(prgID, true).status = programStatus;
	}

	/**
	 * Sets the ZIP file that contains the results of this execution
	 * 
	 * @param zipFile
	 *            the zip file. Will be exported via toXML() method.
	 */
	synchronized public void setZipFile(File zipFile) {
		this.zipFile = zipFile;
	}

	synchronized public File zipFile() {
		return this.zipFile;
	}

	/**
	 * set the serialization flag.<br>
	 * <em>Must be done while synchronous to the ownerThread execution</em>
	 */
	synchronized public void readyToSerialize() {
		this.readyToSerialize = true;
	}

	/**
	 * @param directory
	 */
	public void dumpContent(File directory) {
		// Each program gets its own directory named after its id, holding "<id>.exec_trace".
		for (String prg_id : this.getProgramIDs()) {
			try {
				File prg_dir = new File(directory, prg_id);
				// A program whose directory cannot be created is skipped without a message.
				if (prg_dir.exists() || prg_dir.mkdirs()) {
					PrintStream out = new PrintStream(new File(prg_dir, prg_id + ".exec_trace"));
					ProgramResult prgInfo = this.getProgramInfo(prg_id);
					for (String key : prgInfo.keys()) {
						String line = "";
						// Each key is framed by dashes of its own length, e.g. "stdout" gets
						// "------" above and below.
						for (int i = 0; i < key.length(); i++) {
							line += "-";
						}
						out.println(line);
						out.println(key);
						out.println(line);
						out.println(prgInfo.get(key));
						out.println();
					}
					out.flush();
					out.close();
				}
			} catch (java.io.IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * The programs map is shared, not copied, so changes made through either result are seen by
	 * both. The creation date is kept.
	 */
	public void shallowCopy(Result result) {
		this.date = result.date;
		this.name = result.name;
		this.executionID = result.executionID;
		this.data = result.data;
		this.key = result.key;
		this.programs = result.programs;
		this.readyToSerialize = result.readyToSerialize;
		this.status = result.status;
		this.workflowID = result.workflowID;
		this.workflowXML = result.workflowXML;
		this.zipFile = result.zipFile;
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException {
		try {
			Document xml = (Document) in.readObject();
			this.fromXML(xml.detachRootElement());
		} catch (InvalidXMLException e) {
			throw new IOException("Unable to deserialize the result", e);
		} catch (ClassNotFoundException e) {
			throw new IOException("Unable to deserialize the result", e);
		}
		if (this.creationDate == null) {
			this.creationDate = this.date;
		}
	}

	private void writeObject(ObjectOutputStream out) throws java.io.IOException {
		synchronized (this) {
			try {
				// A result that has a zip file can only be serialized after readyToSerialize() has
				// been called. The flag is cleared in finally, so every serialization, even a
				// failed one, needs a fresh call.
				if (this.zipFile != null && !this.readyToSerialize) {
					throw new NotSerializableException();
				}
				// The stream holds the XML document, not the fields, and readObject rebuilds the
				// result through fromXML.
				out.writeObject(this.toXMLDocument());// calls toXML()
			} finally {
				this.readyToSerialize = false;
				// don't forget to reset this flag in order its not too much
				// persistent.
			}
		}
	}

	/**
	 * @return a XML document
	 * @see {@link #toXML()}
	 */
	public Document toXMLDocument() {
		return new Document(this.toXML());
	}

	protected static void encodeXMLText(Element element, String value) {
		boolean base64 = false;
		// A non-null answer means the text cannot sit in a CDATA section. The whole value is then
		// base64-encoded instead.
		if (Verifier.checkCDATASection(value) != null) {
			value = Base64Coder.encodeString(value);
			base64 = true;
		}
		// The attribute is always written, as "true" or "false". decodeXMLText decodes only on the
		// exact text "true".
		element.setAttribute("base64_encoded", Boolean.toString(base64));
		element.setContent(new CDATA(value));
	}

	/**
	 * A missing element makes getText fail with NullPointerException. fromXML relies on this to
	 * report an absent value.
	 */
	protected static String decodeXMLText(Element element) throws IllegalArgumentException, NullPointerException {
		String item_value = element.getText();
		if ("true".equals(element.getAttributeValue("base64_encoded"))) {
			item_value = Base64Coder.decodeString(item_value);
		}
		return item_value;
	}

	/**
	 * Values that cannot be put in a CDATA section are base64-encoded; the data container is serialized and
	 * base64-encoded.
	 * 
	 * @return the xml representation of this Result
	 */
	public Element toXML() {
		Element resultXML = new Element("result");
		// This attribute is only for readers. fromXML reads the dates back from the millisecond
		// text.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); // 2009-09-02T14:22:00.000+0200
		resultXML.setAttribute("version", "" + version);
		resultXML
				.addContent(new Element("creationDate").setText("" + this.creationDate.getTime()).setAttribute("date", dateFormat.format(this.creationDate)));
		resultXML.addContent(new Element("date").setText("" + this.date.getTime()).setAttribute("date", dateFormat.format(this.date)));
		if (this.name != null) {
			resultXML.addContent(new Element("name").setText(this.name));
		}
		resultXML.addContent(new Element("workflowID").setText(this.workflowID.dumpID()));
		resultXML.addContent(new Element("executionID").setText(this.executionID.dumpID()));
		resultXML.addContent(new Comment("The global status"));
		resultXML.addContent(new Element("status").setText(this.status.name()));
		if (key != null && !"".equals(key)) {
			resultXML.addContent(new Comment("key is for internal use"));
			resultXML.addContent(new Element("key").setText(this.key));
		}
		Element zipFileXML = new Element("zipFile");
		File parent = this.zipFile;
		// Components are inserted at index 0 while walking up the parents, so they come out root
		// first. For "out/run1/r.zip" they are out, run1, r.zip. fromXML chains them back in that
		// order.
		while (parent != null) {
			zipFileXML.addContent(0, new Element("path").setText(parent.getName()));
			parent = parent.getParentFile();
		}
		resultXML.addContent(zipFileXML);
		resultXML
				.addContent(new Comment("The detailed status, by program\nEvery value that is not made of ASCII printable characters only is base64-encoded"));
		Element prgStatusXML = new Element("programs_status");
		resultXML.addContent(prgStatusXML);
		for (ProgramResult prgInfo : this.programs.values()) {
			Element prgXML = new Element("program").setAttribute("id", prgInfo.id);
			prgXML.setAttribute("status", prgInfo.status.name());
			if (prgInfo.start != null) {
				prgXML.setAttribute("start", "" + prgInfo.start.getTime());
			}
			if (prgInfo.end != null) {
				prgXML.setAttribute("end", "" + prgInfo.end.getTime());
			}
			prgStatusXML.addContent(prgXML);
			if (prgInfo.additional_info != null) {
				for (String key : prgInfo.keys()) {
					if (prgInfo.get(key) == null) {
						Log.log.warning("Got a null value for key:" + key + ", this should not have happened");
						continue;
					}
					Element xmlValue = new Element("value");
					encodeXMLText(xmlValue, prgInfo.get(key));
					prgXML.addContent(new Element("item").setAttribute("key", key).addContent(xmlValue));
				}
			}
			if (prgInfo.outputs == null) {
				continue;
			}
			for (String paramID : prgInfo.outputs.keySet()) {
				Element xmlOutput = new Element("output").setAttribute("parameterID", paramID);
				for (String pathElement : prgInfo.getOutputFileComponents(paramID)) {
					Element xmlPathElement = new Element("pathElement");
					encodeXMLText(xmlPathElement, pathElement);
					xmlOutput.addContent(xmlPathElement);
				}
				prgXML.addContent(xmlOutput);
			}
		}
		if (this.workflowXML != null) {
			resultXML.addContent(new Comment("The executed workflow corresponding to this result (base64-encoded if needed)"));
			String workflowAsString = new String(this.workflowXML, Charset.forName("UTF-8"));
			// JDOM refuses text that is illegal in CDATA, and the workflow is then written
			// base64-encoded with the attribute set.
			try {
				resultXML.addContent(new Element("workflow").addContent(new CDATA(workflowAsString)));
			} catch (IllegalDataException ide) {
				resultXML.addContent(new Element("workflow").setAttribute("base64_encoded", "true").setText(Base64Coder.encodeString(workflowAsString)));
			}
		}
		if (data != null) {
			resultXML.addContent(new Comment("Data container, serialized and base64 encoded"));
			try {
				// Data is Java-serialized, then base64-encoded. If serialization fails, the trace
				// is printed and the data element is left out.
				resultXML.addContent(new Element("data").addContent(new CDATA(new String(Base64Coder.encode(Utile.serialize(data))))));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return resultXML;
	}

	/**
	 * Sets the current Result datas (version, dates, name, IDs, status, key, zip file, programs status, workflow and
	 * data) from the given xml.
	 * 
	 * @param xml
	 * @throws InvalidXMLException
	 */
	public void fromXML(Element xml) throws InvalidXMLException {
		InvalidXMLException xml_exc = new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.RESULT);
		if (!xml.getName().equalsIgnoreCase("result")) {
			throw xml_exc.setMsg("root element is not result");
		}
		try {
			// A missing version attribute reads as 0.
			this.version = Integer.parseInt(xml.getAttributeValue("version", "0"));
		} catch (NumberFormatException e) {
			throw xml_exc.setMsg("Invalid version");
		}
		// A missing element gives null, and parseLong(null) also throws NumberFormatException, so
		// an absent date is reported as invalid.
		String text = xml.getChildText("creationDate");
		try {
			this.creationDate = new Date(Long.parseLong(text));
		} catch (NumberFormatException nfe) {
			throw xml_exc.setMsg("Invalid creationDate");
		}
		text = xml.getChildText("date");
		try {
			this.date = new Date(Long.parseLong(text));
		} catch (NumberFormatException nfe) {
			throw xml_exc.setMsg("Invalid date");
		}
		this.name = xml.getChildText("name");
		text = xml.getChildText("workflowID");
		try {
			this.workflowID = new WorkflowID(text);
		} catch (Exception e) {
			throw xml_exc.setMsg("Invalid workflowID");
		}
		text = xml.getChildText("executionID");
		try {
			this.executionID = new ExecutionID(text);
		} catch (Exception e) {
			throw xml_exc.setMsg("Invalid executionID");
		}
		text = xml.getChildText("status");
		try {
			this.status = Status.valueOf(text);
		} catch (Exception e) {
			throw xml_exc.setMsg("Invalid status");
		}
		this.key = xml.getChildText("key");
		// Without a zipFile element the current zipFile is kept. An empty element clears it.
		if (xml.getChild("zipFile") != null) {
			this.zipFile = null;
			for (Object pathNode : xml.getChild("zipFile").getChildren("path")) {
				String pathText = ((Element) pathNode).getText();
				this.zipFile = new File(this.zipFile, pathText);
			}
		}
		// Programs are rebuilt from scratch. A repeated program id reuses the same entry, so its
		// items are combined.
		this.programs = new HashMap<String, ProgramResult>();
		Element prgsXML = xml.getChild("programs_status");
		if (prgsXML != null) {
			for (Object prgNode : prgsXML.getChildren("program")) {
				Element prg = (Element) prgNode;
				String prgID = prg.getAttributeValue("id");
				if (prgID == null || "".equals(prgID)) {
					throw xml_exc.setMsg("Invalid prg id");
				}
				ProgramResult prgInfo = this.getProgramInfo(prgID, true);
				try {
					// An absent or non-numeric start or end is ignored and leaves the field as
					// created.
					prgInfo.start = new Date(Long.parseLong(prg.getAttributeValue("start")));
				} catch (NumberFormatException e) {
				}
				try {
					prgInfo.end = new Date(Long.parseLong(prg.getAttributeValue("end")));
				} catch (NumberFormatException e) {
				}
				String prgStatus = prg.getAttributeValue("status");
				try {
					prgInfo.status = ProgramStatus.valueOf(prgStatus);
				} catch (Exception e) {
					throw xml_exc.setMsg("Invalid status for prg: " + prgID);
				}
				// TODO check unicity of items
				for (Object itemNode : prg.getChildren("item")) {
					Element item = (Element) itemNode;
					String item_key = item.getAttributeValue("key");
					if (item_key == null || "".equals(item_key)) {
						throw xml_exc.setMsg("Invalid empty or absent key in prg: " + prgID);
					}
					String item_value;
					try {
						item_value = decodeXMLText(item.getChild("value"));
					} catch (IllegalArgumentException e) {
						throw xml_exc.setMsg("Invalid base64-encoded value in prg: " + prgID + " for key: " + item_key);
					} catch (NullPointerException e) {
						throw xml_exc.setMsg("Invalid: absent value in prg: " + prgID + " for key: " + item_key);
					}
					prgInfo.put(item_key, item_value);
				}
				for (Object outputNode : prg.getChildren("output")) {
					Element output = (Element) outputNode;
					String parameterID = output.getAttributeValue("parameterID");
					if (parameterID == null || "".equals(parameterID)) {
						throw xml_exc.setMsg("Invalid empty or absent parameterID in prg: " + prgID);
					}
					ArrayList<String> path = new ArrayList<String>();
					for (Object pathElementNode : output.getChildren("pathElement")) {
						Element pathElement = (Element) pathElementNode;
						String component = null;
						try {
							component = decodeXMLText(pathElement);
						} catch (IllegalArgumentException e) {
							throw xml_exc.setMsg("Invalid base64-encoded value in prg: " + prgID + " for output: " + parameterID);
						} catch (NullPointerException e) {
							throw xml_exc.setMsg("Invalid: absent value in prg: " + prgID + " for output: " + parameterID);
						}
						path.add(component);
					}
					prgInfo.setOutputComponents(parameterID, path.toArray(new String[path.size()]));
				}
			}
		}
		// An absent or empty workflow element clears workflowXML.
		String workflow = xml.getChildText("workflow");
		if (workflow == null || "".equals(workflow)) {
			this.workflowXML = null;
		} else {
			if ("true".equals(xml.getChild("workflow").getAttributeValue("base64_encoded"))) {
				try {
					workflow = Base64Coder.decodeString(workflow);
				} catch (IllegalArgumentException e) {
					throw xml_exc.setMsg("Invalid base64-encoded workflow");
				}
			}
			this.workflowXML = workflow.getBytes(Charset.forName("UTF-8"));
		}
		String dataText = xml.getChildText("data");
		// Surrounding whitespace is trimmed before decoding, so a blank data element leaves data
		// unchanged.
		dataText = (dataText == null) ? null : dataText.trim();
		if (!(dataText == null || "".equals(dataText))) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(Base64Coder.decode(dataText));
				ObjectInputStream ois = new ObjectInputStream(bais) {
					// the data container is built from the JDK's values and collections and this program's classes only
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Leading array brackets and the object marker are stripped before the
						// check, e.g. "[[Ljava.lang.String;" becomes "java.lang.String;". A
						// primitive array such as "[I" leaves a single letter, which is accepted.
						String className = desc.getName().replaceFirst("^\\[+L?", "");
						// Only classes under these four package prefixes are resolved. Any other
						// class raises InvalidClassException, which is reported below as invalid
						// base64-encoded data.
						if (!(className.length() == 1 || className.startsWith("java.lang.") || className.startsWith("java.util.")
								|| className.startsWith("java.math.") || className.startsWith("eu.pelviria.praxis."))) {
							throw new InvalidClassException(desc.getName(), "not allowed in a result's data");
						}
						return super.resolveClass(desc);
					}
				};
				this.data = (Serializable) ois.readObject();
			} catch (IllegalArgumentException e) {
				xml_exc.initCause(e);
				throw xml_exc.setMsg("Invalid base64-encoded data");
			} catch (IOException e) {
				xml_exc.initCause(e);
				throw xml_exc.setMsg("Invalid base64-encoded data");
			} catch (ClassNotFoundException e) {
				xml_exc.initCause(e);
				throw xml_exc.setMsg("Invalid base64-encoded data");
			}
		}
	}

	/**
	 * Gets the version of currently read result
	 * 
	 * @return the version of this result
	 */
	public int getVersion() {
		return this.version;
	}

	@Override
	public String toString() {
		String repr = "[Result";
		repr += " status:" + this.status;
		repr += " execID:" + this.executionID;
		repr += "{";
		for (String prgID : this.getProgramIDs()) {
			repr += prgID + ":" + this.getExecStatus(prgID);
		}
		repr += "}";
		repr += "]";
		return repr;
	}

	/**
	 * Tests if each result in argument or this results corresponds to the same execution.
	 * 
	 * @param result
	 * @return true if the executions are identical, otherwise false
	 */
	public boolean pointsToTheSameExecutionThan(Result result) {
		// Both the workflow ID and the execution ID must be equal.
		if (result == null) {
			return false;
		}
		if (this.workflowID.equals(result.workflowID) && this.executionID.equals(result.executionID)) {
			return true;
		}
		return false;
	}
}
