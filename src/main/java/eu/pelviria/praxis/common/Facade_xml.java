/*
 * Parses an XML file with JDOM; any failure becomes a WORKFLOW InvalidXMLException holding only
 * the cause's text.
 */
package eu.pelviria.praxis.common;

import java.io.File;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class Facade_xml {

	public static Document read(File file) throws InvalidXMLException {
		try {
			return new SAXBuilder().build(file);
		} catch (Exception e) {
			// an IO or a parse error alike
			throw new InvalidXMLException(InvalidXMLException.ELEMENT_TYPE.WORKFLOW).setMsg(e.toString());
		}
	}
}
