/*
 * Maps workflows and executions to folders under the configured workspace, and stores what the
 * server sends about executions. The connection's listener turns status events into notifications
 * of the storage listeners, and results events into storeResults, which copies and unpacks the
 * zip, writes result.xml and then notifies. All state is static, so every caller shares one
 * listener list. Each path is built from the dumpID of the workflow and execution ids, so the same
 * pair of ids always gives the same folders.
 */
package eu.pelviria.praxis.client;

import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.common.events.ServerToClientEvent.ServerToClientEventListener;
import eu.pelviria.praxis.core.execution.ExecutionID;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Keeps the executions and their results in the workspace (setting workspace_directory):
 * executions/&lt;workflow&gt;/&lt;execution&gt; holds what was sent and the results' zip,
 * results/&lt;workflow&gt;/&lt;execution&gt; the unpacked results and their result.xml.
 */
public class StorageManager {

  public interface StorageListener {
    public void resultModified(WorkflowID workflowID, Result result);
  }

  public static class StorageListenerAdapter implements StorageListener {
    public void resultModified(WorkflowID workflowID, Result result) {
    }
  }

  /**
   * A copy-on-write list lets listeners be added from any thread while the connection's dispatcher
   * thread loops over it; each loop sees a snapshot.
   */
  private static final List<StorageListener> listeners = new CopyOnWriteArrayList<StorageListener>();

  /**
   * Stores what the connection hears of the executions.
   */
  static final ServerToClientEventListener connectionListener = new ServerToClientEventListener() {
    // A status event carries a Result that is only passed on to the storage listeners; nothing is
    // written to disk.
    public void receivedExecutionStatus(ServerToClientEvent event) {
      resultModified((Result) event.data);
    }

    // Runs on the connection's dispatcher thread, and Connection calls server.handedOver only
    // after every listener has returned, so the zip has been copied by then.
    public void receivedExecutionResults(ServerToClientEvent event) {
      storeResults((Result) event.data);
    }

    // The other event types are ignored here; the empty bodies only satisfy the interface.
    public void receivedAvailableResults(ServerToClientEvent event) {
    }

    public void receivedMessage(ServerToClientEvent event) {
    }

    public void receivedWorkflowStatus(ServerToClientEvent event) {
    }

    public void receivedAvailableResources(ServerToClientEvent event) {
    }

    public void receivedNewProgramsDescriptions(ServerToClientEvent event) {
    }

    public void receivedAuthentificationStatus(ServerToClientEvent event) {
    }

    public void disconnected(Exception exception) {
    }
  };

  /**
   * @return the workflow's folder in an area (executions or results) of the workspace
   */
  private static File workflowDirectory(String area, String workflowName) {
    // Example: with workspace_directory set to /w, area executions and workflow wf, this gives
    // /w/executions/wf.
    return new File(new File(new File(Configuration.get("workspace_directory")), area), workflowName);
  }

  public static void addListener(StorageListener listener) {
    listeners.add(listener);
  }

  /**
   * @return a new result (NOT_STARTED) of the workflow, whose execution directory is made
   */
  public static Result createExecution(Workflow workflow) {
    // The temporary directory's generated name becomes the ExecutionID, which lets
    // directoryForExecution find this same folder again from the ids.
    File directory = Utile.createTempDirectory("exec", "", workflowDirectory("executions", workflow.id().dumpID()));
    return new Result(workflow.id(), new ExecutionID(directory.getName()));
  }

  public static File directoryForExecution(WorkflowID workflowID, ExecutionID executionID) {
    // Builds the path only; the folder is not checked or made here.
    return new File(workflowDirectory("executions", workflowID.dumpID()), executionID.dumpID());
  }

  public static String resultDirectory(String workflowName, ExecutionID executionID) {
    // Returns a String, unlike directoryForExecution, so storeResults wraps it in a File.
    return new File(workflowDirectory("results", workflowName), executionID.dumpID()).getPath();
  }

  private static void resultModified(Result result) {
    // Listeners run synchronously on the caller's thread; one that throws stops the later ones,
    // and Connection.dispatch logs the exception.
    for (StorageListener listener : listeners)
      listener.resultModified(result.workflowID(), result);
  }

  /**
   * Unpacks the results' zip into the result directory with the result's XML, and keeps a copy of the zip in the
   * execution directory.
   */
  private static void storeResults(Result result) {
    File directory = new File(resultDirectory(result.workflowID().dumpID(), result.executionID()));
    File zip = new File(directoryForExecution(result.workflowID(), result.executionID()), "results.zip");
    try {
      // The result folder must exist before unzipping into it.
      directory.mkdirs();
      // REPLACE_EXISTING lets a repeated delivery of the same execution overwrite the earlier zip.
      Files.copy(result.zipFile().toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
      // Overwrites existing files and keeps the zip; unzip logs its own errors and does not throw.
      Utile.unzip(zip, directory, false, false);
      // From here on the result points at the kept copy in the execution directory, not at the
      // delivered file.
      result.setZipFile(zip);
      OutputStream out = new FileOutputStream(new File(directory, "result.xml"));
      try {
        new XMLOutputter(Format.getPrettyFormat()).output(result.toXMLDocument(), out);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      // The failure is only logged; the steps after the failing one are skipped.
      Log.log.log(Level.SEVERE, "Could not store the results of " + result, e);
    }
    // Listeners are notified even when storing failed.
    resultModified(result);
  }
}
