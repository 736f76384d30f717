package eu.pelviria.praxis.core.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.execution.ProgramResult.ProgramStatus;
import eu.pelviria.praxis.core.execution.Result.Status;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ResultTest {

	private static Result result(String workflow, Status status) {
		Result result = new Result(new WorkflowID(workflow), new ExecutionID("e1"));
		result.setStatus(status);
		return result;
	}

	@Test
	public void xmlExportAndImportGiveBackPlainValues() throws Exception {
		Result result = result("count", Status.ERROR);
		result.setResultForPrg("count", "stdout", "a]]>b\u0001");
		result.setExecStatus("count", ProgramStatus.ERROR);
		result.getProgramInfo("count").setOutputComponents("lines", new String[] { "count", "lines" });
		result.setWorkflowXML("<workflow name=\"]]>\"/>".getBytes("UTF-8"));

		Result read = result("other", Status.OK);
		read.fromXML(result.toXML());
		assertEquals(new WorkflowID("count"), read.workflowID());
		assertEquals(Status.ERROR, read.getStatus());
		assertEquals(ProgramStatus.ERROR, read.getExecStatus("count"));
		assertEquals("a]]>b\u0001", read.getProgramInfo("count").get("stdout"));
		assertEquals("lines", read.getProgramInfo("count").getOutputFileComponents("lines")[1]);
		assertEquals("<workflow name=\"]]>\"/>", new String(read.getWorkflowXML(), "UTF-8"));
	}

	@Test
	public void xmlImportBuildsTheDataContainerFromAllowedClassesOnly() throws Exception {
		Result result = result("count", Status.OK);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("lines", new int[] { 3 });
		data.put("names", new ArrayList<String>(Arrays.asList("a", "b")));
		result.data = data;
		Result read = result("count", Status.OK);
		read.fromXML(result.toXML());
		assertEquals(Arrays.asList("a", "b"), ((Map<?, ?>) read.data).get("names"));

		result.data = new URI("file:/tmp/reads.txt");
		try {
			read.fromXML(result.toXML());
			fail("built a " + read.data.getClass());
		} catch (InvalidXMLException e) {
		}
	}

	@Test
	public void serializationRefusesAZipFileUntilReadyToSerialize() throws Exception {
		Result result = result("count", Status.OK);
		result.setZipFile(new File("/tmp/results.zip"));
		try {
			Utile.serialize(result);
			fail("serialized with a zip file");
		} catch (NotSerializableException e) {
		}
		result.readyToSerialize();
		byte[] bytes = Utile.serialize(result);
		Result read = (Result) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		assertEquals(new File("/tmp/results.zip"), read.zipFile());
		assertEquals(Status.OK, read.getStatus());
	}

	@Test
	public void mergeKeepsTheStatusFurtherIntoExecution() {
		Result merged = result("count", Status.OK);
		merged.mergeWith(result("count", Status.ERROR));
		assertEquals(Status.ERROR, merged.getStatus());
		merged.mergeWith(result("count", Status.OK));
		assertEquals(Status.ERROR, merged.getStatus());

		merged = result("count", Status.CANCELLED);
		merged.mergeWith(result("count", Status.ERROR));
		assertEquals(Status.CANCELLED, merged.getStatus());

		merged = result("count", Status.SUSPENDED);
		merged.mergeWith(result("count", Status.RUNNING));
		assertEquals(Status.RUNNING, merged.getStatus());

		merged = result("count", Status.WARNING);
		merged.mergeWith(result("count", Status.CANCELLED));
		assertEquals(Status.CANCELLED, merged.getStatus());

		for (Result refused : new Result[] { result("count", Status.NOT_STARTED), result("other", Status.OK) }) {
			try {
				merged.mergeWith(refused);
				fail("merged " + refused.workflowID() + " " + refused.getStatus());
			} catch (IllegalArgumentException e) {
			}
		}
	}

	@Test
	public void programResultUpdateKeepsTheFurtherStatusAndTakesNewValues() {
		ProgramResult info = new ProgramResult("count");
		info.status = ProgramStatus.ERROR;
		info.start = new Date(1);
		info.put("stdout", "old");
		info.put("exit_value", "3");
		ProgramResult other = new ProgramResult("count");
		other.status = ProgramStatus.RUNNING;
		other.end = new Date(2);
		other.put("stdout", "new");
		other.add("stdout", " and more");
		info.updateWith(other);
		assertEquals(ProgramStatus.ERROR, info.status);
		assertEquals(new Date(1), info.start);
		assertEquals(new Date(2), info.end);
		assertEquals("new and more", info.get("stdout"));
		assertEquals("3", info.get("exit_value"));

		other.status = ProgramStatus.OK;
		ProgramResult running = new ProgramResult("count");
		running.status = ProgramStatus.RUNNING;
		running.updateWith(other);
		assertEquals(ProgramStatus.OK, running.status);
		assertNull(running.start);
	}
}
