package eu.pelviria.praxis.core.workflow;

import eu.pelviria.praxis.common.Facade_xml;
import eu.pelviria.praxis.common.InvalidXMLException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * A workflow read from its XML file: numbered file inputs and the programs that read them.
 */
public class Workflow {

	/**
	 * The non-fatal remarks made while reading a workflow.
	 */
	public static class XMLWarnings extends ArrayList<String> {
		private static final long serialVersionUID = 1L;
	}

	private final Element xml;

	private final String name;

	private final WorkflowID id;

	private final Map<Long, WorkflowInput> inputs = new LinkedHashMap<Long, WorkflowInput>();

	private final List<Program> programs = new ArrayList<Program>();

	/**
	 * @param packed
	 *            true for the workflow.xml of a packed workflow, whose input paths are entries of the package; otherwise
	 *            a relative input path is read from the workflow file's folder
	 */
	public Workflow(File file, XMLWarnings warnings, boolean packed) throws InvalidXMLException {
		// One exception is shared by all checks, and each setMsg replaces its message right before
		// it is thrown.
		InvalidXMLException xml_exc = new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.WORKFLOW);
		// Only the root element is kept; prepareWorkflowForExecution packs a clone of it.
		this.xml = Facade_xml.read(file).detachRootElement();
		if (!this.xml.getName().equals("workflow")) {
			throw xml_exc.setMsg("root element is not workflow");
		}
		// Without a name attribute, the file's name, for example flow.xml, becomes both the name
		// and the id.
		this.name = this.xml.getAttributeValue("name", file.getName());
		this.id = new WorkflowID(this.name);
		for (Object node : this.xml.getChildren()) {
			Element element = (Element) node;
			if (element.getName().equals("input")) {
				List<String> files = new ArrayList<String>();
				for (Object fileNode : element.getChildren("file")) {
					String path = ((Element) fileNode).getTextTrim();
					boolean asWritten = packed || new File(path).isAbsolute();
					files.add(asWritten ? path : new File(file.getAbsoluteFile().getParentFile(), path).getPath());
				}
				// When two inputs share an id, the later one replaces the earlier.
				this.inputs.put(inputID(element, "id", xml_exc), new WorkflowInput(files));
			} else if (!element.getName().equals("program")) {
				warnings.add("Unknown element ignored: " + element.getName());
			}
		}
		// Programs are read in a second pass, after every input is known, so a parameter may refer
		// to an input that appears later in the file.
		for (Object node : this.xml.getChildren("program")) {
			Element element = (Element) node;
			List<Parameter> parameters = new ArrayList<Parameter>();
			for (Object parameterNode : element.getChildren("parameter")) {
				Element parameter = (Element) parameterNode;
				WorkflowInput input = null;
				if (parameter.getAttribute("input") != null) {
					input = this.getInputWithId(inputID(parameter, "input", xml_exc));
					if (input == null) {
						throw xml_exc.setMsg("no input has the id " + parameter.getAttributeValue("input"));
					}
				}
				String parameterID = attribute(parameter, "id", xml_exc);
				parameters.add(new Parameter(parameterID, new Parameter.Description(parameter.getAttributeValue("displayName",
						parameterID)), input, "true".equals(parameter.getAttributeValue("output"))));
			}
			// The command is null when the program has no command element.
			this.programs.add(new Program(attribute(element, "id", xml_exc), element.getChildText("command"), parameters));
		}
	}

	private static String attribute(Element element, String name, InvalidXMLException xml_exc) throws InvalidXMLException {
		String value = element.getAttributeValue(name);
		// An empty attribute counts as missing.
		if (value == null || "".equals(value)) {
			throw xml_exc.setMsg("a " + element.getName() + " has no " + name);
		}
		return value;
	}

	private static long inputID(Element element, String name, InvalidXMLException xml_exc) throws InvalidXMLException {
		String value = attribute(element, name, xml_exc);
		try {
			// For example, "3" gives 3; "x" is rejected.
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw xml_exc.setMsg("invalid input id: " + value);
		}
	}

	public String getName() {
		return this.name;
	}

	public WorkflowID id() {
		return this.id;
	}

	/**
	 * @return the programs, in the order of the file
	 */
	public List<Program> getPrograms() {
		return this.programs;
	}

	/**
	 * @return the input's id, -1 when it is not an input of this workflow
	 */
	public long getIdForInput(WorkflowInput input) {
		for (Map.Entry<Long, WorkflowInput> entry : this.inputs.entrySet()) {
			// Inputs are matched by identity, not by equals.
			if (entry.getValue() == input) {
				return entry.getKey();
			}
		}
		return -1;
	}

	/**
	 * @return the input with this id, null when there is none
	 */
	public WorkflowInput getInputWithId(long id) {
		return this.inputs.get(id);
	}

	/**
	 * Packs this workflow into zip: its workflow.xml, whose inputs name their entries in the zip, and every input file.
	 * A copy of the zip is kept in executionDirectory as workflow.zip.
	 */
	public void prepareWorkflowForExecution(File zip, File executionDirectory) throws IOException {
		// Working on a clone leaves this.xml with the original paths, so the workflow can be
		// packed again.
		Element packed = (Element) this.xml.clone();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			for (Object node : packed.getChildren("input")) {
				Element element = (Element) node;
				// The constructor already checked that this id parses.
				long inputID = Long.parseLong(element.getAttributeValue("id"));
				element.removeChildren("file");
				int n = 0;
				for (String path : this.getInputWithId(inputID).getContent()) {
					// For example, the second file of input 3 becomes input_3_1, the name the
					// constructor keeps as written when packed is true.
					String entry = "input_" + inputID + "_" + n++;
					element.addContent(new Element("file").setText(entry));
					out.putNextEntry(new ZipEntry(entry));
					Files.copy(new File(path).toPath(), out);
				}
			}
			// workflow.xml is written last, after every input entry.
			out.putNextEntry(new ZipEntry("workflow.xml"));
			new XMLOutputter().output(new Document(packed), out);
		} finally {
			out.close();
		}
		// Copied only after the zip is closed, so the copy is complete.
		executionDirectory.mkdirs();
		Files.copy(zip.toPath(), new File(executionDirectory, "workflow.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
