/*
 * Checks that cancelling a shell engine while its only program runs sleep 60 makes execute return
 * early, with ERROR as the status of both the whole result and the program. The engine is built
 * the same way as on the server: a factory, a default PlatformDescription, prepareExecution, then
 * execute on a separate thread. The progress monitor does nothing.
 */
package eu.pelviria.praxis.server.execution.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import eu.pelviria.praxis.core.execution.Activity;
import eu.pelviria.praxis.core.execution.ExecutionID;
import eu.pelviria.praxis.core.execution.ProgramResult.ProgramStatus;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.server.execution.ExecutionEngine;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShellExecutionEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 20000)
	public void cancelEndsTheRunningProgramWithAnError() throws Exception {
		File file = tmp.newFile("long.xml");
		Files.write(file.toPath(), "<workflow name=\"long\"><program id=\"p\"><command>sleep 60</command></program></workflow>".getBytes());
		Workflow workflow = new Workflow(file, new Workflow.XMLWarnings(), false);
		PlatformDescription platform = new PlatformDescription();
		ExecutionEngineConfiguration configuration = new ShellExecutionEngine.ShellExecutionEngineConfigurationFactory().build(platform);
		// A monitor is set before preparing, since the engine reports progress to it during
		// execution.
		final ExecutionEngine engine = configuration.getEngine(workflow.id(), new ExecutionID("e1"));
		engine.setProgressMonitor(new ExecutionEngine.ProgressMonitor() {
			public void setRunningExecutionProgress(Result result) {
			}
		});
		engine.prepareExecution(new Activity("long", workflow.getPrograms()), configuration);
		// A one-element array lets the anonymous thread hand its result back to the test thread.
		final Result[] result = new Result[1];
		final File directory = tmp.newFolder();
		Thread execution = new Thread() {
			@Override
			public void run() {
				try {
					// The workflow declares no inputs, so no zip of input files is passed.
					result[0] = engine.execute(directory, null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		execution.start();
		// The half-second pause gives the program time to start, so cancel hits a running process.
		Thread.sleep(500);
		engine.cancel();
		// Waits at most 10 seconds, well under the 60-second sleep, so a still-alive thread means
		// cancel did not stop the program. The 20-second timeout bounds the whole test.
		execution.join(10000);
		assertFalse("still running after cancel", execution.isAlive());
		assertEquals(Result.Status.ERROR, result[0].getStatus());
		assertEquals(ProgramStatus.ERROR, result[0].getExecStatus("p"));
	}
}
