package eu.pelviria.praxis.client;

import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.server.Server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The client of an execution server: it sends requests, and its connection hands the server's events to the
 * listeners; the StorageManager listens first.
 */
public class Client {
  public static Client uiClient;

  private final Server server;
  private final Connection connection;

  public Client(Server server) {
    this.server = server;
    this.connection = new Connection(server);
    // Registered in the constructor, before any caller can reach the connection through
    // getConnection to add a listener of its own.
    connection.addListener(StorageManager.connectionListener);
  }

  public Connection getConnection() {
    return connection;
  }

  /**
   * Sends the workflow packed in the result's execution directory (workflow.zip).
   */
  public void requestExecution(Result result) throws IOException {
    // This is the copy that Workflow.prepareWorkflowForExecution keeps in the execution directory;
    // when it is absent, readAllBytes throws an IOException.
    File zip = new File(StorageManager.directoryForExecution(result.workflowID(), result.executionID()), "workflow.zip");
    server.requestExecution(new Result(result), Files.readAllBytes(zip.toPath()));
  }

  public void requestsAvailableResults(Workflow workflow) {
    server.requestsAvailableResults(workflow.id());
  }

  public void disconnect() {
    connection.close();
  }
}
