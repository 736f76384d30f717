/*
 * Runs one workflow from the command line without a GUI and reports where its results went. main
 * calls parseOptionsAndInit to read the options, create a workspace and a results zip if needed,
 * start the client through the launcher and load the workflow file; it then binds any -i files to
 * workflow inputs and runs the workflow. Execution and result retrieval block on the singleton's
 * monitor. The connection and storage callbacks below store the event or result they receive in
 * the singleton's fields and call notify to wake the waiting thread. The run's outcome is packed
 * into the process exit status as bits.
 */
package eu.pelviria.praxis.client;

import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.Launcher;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Parameter;
import eu.pelviria.praxis.core.workflow.Program;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;
import eu.pelviria.praxis.core.workflow.WorkflowInput;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.OptionHandler;
import org.kohsuke.args4j.spi.Parameters;
import org.kohsuke.args4j.spi.Setter;

/**
 * A single instance, created when the class loads, is registered both as a connection listener and
 * as a storage listener, so both kinds of callback arrive on the same object and its monitor.
 */
public class SimpleCommandLine extends StorageManager.StorageListenerAdapter implements ServerToClientEvent.ServerToClientEventListener {
  /**
   * Verbosity thresholds compared with options.verbose: one -v goes above INFO and turns on
   * progress messages, and two go above DEBUG.
   */
  public static final int INFO = 0;
  public static final int DEBUG = 1;

  private static SimpleCommandLine singleton = new SimpleCommandLine();

  /**
   * Last server event kept by the callbacks; getAvailableResults reads its data after being woken.
   */
  private ServerToClientEvent event;
  /**
   * Set by resultModified once a finished result with a zip file is stored; executeAndGetResult
   * reads it after the execution wait returns.
   */
  private Result result;
  /**
   * Counts execution-status events whose status is closed; it is only logged.
   */
  static private int endOfExecution = 0;
  /**
   * Set just before requesting available results, so receivedAvailableResults wakes a waiter only
   * when a request is pending and ignores unrequested replies.
   */
  private boolean waitForAvailableResults = false;

  private static CommandLineOptions options = new CommandLineOptions();

  private SimpleCommandLine() {}
  
  /**
   * Writes the syntax line, then the parser's option list (passing no resource bundle, so usage
   * texts print as written), then a note on what goes to standard output, and flushes.
   */
  public static void usage(CmdLineParser parser, Writer writer) throws IOException {
    writer.write("Usage: [options] <workflow>\n");
    parser.printUsage(writer, null);
    writer.write("\n" +
          "A single line is printed on the standard output: " +
          "the name of the result file (or the directory in which results were dropped when" +
          " option '-d' is active).\n");
    writer.flush();
  }

  /**
   * Groups "programID<TAB>parameter display name" strings by the ID of the workflow input they are
   * wired to. Parameters with no input are skipped.
   */
  public static void printWorkflowInputIds(Workflow workflow, Writer writer) throws IOException {
    Map<Long,ArrayList<String>> id_to_prg_params = new HashMap<Long,ArrayList<String>>();
    for  (Program prg : workflow.getPrograms()) {
      for (Parameter p : prg.getInputParameters()) {
        if (p.getInput() == null) // parameter not connected to any input
          continue;
        long id = workflow.getIdForInput(p.getInput());
        if (!id_to_prg_params.containsKey(id))
          id_to_prg_params.put(id,new ArrayList<String>());
        id_to_prg_params.get(id).add(prg.getProgramID()+"\t"+p.getDescription().getDisplayName());
      }
    }

    // IDs are printed in ascending order, whatever order the map holds them in.
    Long[] ids = id_to_prg_params.keySet().toArray(new Long[id_to_prg_params.size()]);
    Arrays.sort(ids);
    for (long id : ids) {
      // The heading is plural when two or more parameters share one input: for example, ID 3 used
      // by two programs gives the "following programs' parameters" form.
      if (id_to_prg_params.get(id).size() > 1) {
        writer.write("File input ID: "+id+" connected to the following programs' parameters:\n");
      } else {
        writer.write("File input ID: "+id+" connected to program's parameter:\n");
      }
      for (String p: id_to_prg_params.get(id)) {
        writer.write("  - "+p+"\n");
      }
      writer.write("\n");
    }
    writer.write("\n");
    writer.flush();
  }

  
  /**
   * Prints the message to stderr, then either the full stack trace (with -v) or only the
   * exception's message, and terminates the JVM with the given status. It never returns, so
   * callers need no further checks after it.
   */
  private static void exitOnError(int exitStatus, String message, Throwable e) {  
    System.err.println(message); 
    if (e != null) { 
      if (options.verbose > INFO)
        e.printStackTrace();
      else
        System.err.println(e.getMessage());
    }
    System.exit(exitStatus);
  }
  
  
  /*
   * Command line options and parsing    
   */
  public static class DirectoryOptionHandler extends OptionHandler<File> {
    public DirectoryOptionHandler(CmdLineParser parser, OptionDef option, Setter<? super File> setter) {
      super(parser, option, setter);
    }
    /**
     * Takes exactly one token, creates the directory (with parents) if it does not exist, and
     * rejects a path that exists but is not a directory. It returns 1 to tell the parser one
     * argument was consumed.
     */
    public int parseArguments(Parameters params) throws CmdLineException {
      File file = new File(params.getParameter(0));
      if ((!file.exists() && !file.mkdirs()))
        throw new CmdLineException(owner, "Unable to create directory: " + params.getParameter(0));
      else if (!file.isDirectory())
        throw new CmdLineException(owner, params.getParameter(0) + " is not a directory");
      setter.addValue(file);
      return 1;
    }
    @Override
    public String getDefaultMetaVariable() {
      return "DIRECTORY";
    }
  }

  /**
   * Fields filled in by args4j from the annotations, plus derived values (temporaryWorkspace, a
   * default zipFile) that parseOptionsAndInit sets afterwards.
   */
  public static class CommandLineOptions {
    @Option(name = "-h", aliases = { "--help" }, usage = "Show this help") 
    public boolean help;
    
    /**
     * Raised by one for each -v occurrence; "-v -v" gives 2, which is above DEBUG.
     */
    public int verbose = INFO;
    @Option(name = "-v", aliases = { "--verbose" }, usage = "Verbose mode")
    protected void setVerboseLevel(boolean verbose) {
      // The boolean argument is ignored; only the number of occurrences matters.
      this.verbose++;
    }
  
    // TODO: Add a '--clean-on-exit' or '--no-clean-on-exit' option.
    public File temporaryWorkspace;
    /**
     * An existing or newly created directory to use as workspace instead of a fresh temporary one.
     */
    @Option(name = "-w", aliases = { "--workspace" }, usage = "", handler = DirectoryOptionHandler.class)
    public File workspaceDir;

    /**
     * When true and -w is absent, no temporary workspace is created and the configured workspace
     * directory is left unchanged.
     */
    public boolean useRegularWorkspaceFlag = false;
    // TODO: Avoid needless copies by renaming? (if in regular workspace mode!)
    @Option(name = "-d", aliases = { "--results-directory" }, handler = DirectoryOptionHandler.class,
        usage = "Puts all results in the specified directory")
    public File outputDirectory;

    /**
     * Target zip file; it is also filled with a temporary file when no output option is given, or
     * inside the -z directory.
     */
    @Option(name = "-o", aliases = { "--results" }, usage = "Puts the results as a zip in the specified file")
    public File zipFile;    
    @Option(name = "-z", aliases = "--zip-in-directory", handler = DirectoryOptionHandler.class,
        usage = "Puts the results as a zip within the specified directory")
    public File zipInDirectory;

    @Option(name = "-l", aliases = { "--list-file-ids" }, usage = "lists file ids for the supplied workflow (and immediately exit)")
    public boolean listInputIDs;

    /**
     * Maps a workflow input ID to a file name; -i may be repeated.
     */
    public Map<Long,String> inputMap = new HashMap<Long,String>();
    @Option(name = "-i",  metaVar = "id=file",
    		usage = "Uses the supplied file for a given file ID")
    public void addInputMap(String value) throws CmdLineException {
      // The split is limited to 2 parts, so only the first '=' separates: "3=a=b.txt" gives ID 3
      // and file "a=b.txt". "3" and "3=" are rejected.
      String[] parts = value.split("=", 2);
      if (parts.length < 2 || "".equals(parts[1])) {
        throw new CmdLineException(null, "Invalid value \""+ value +"\": expecting id=file");
      }
      try {
        // A repeated ID replaces the earlier file. "x=f" fails here and is reported as a
        // non-integer ID.
        inputMap.put(Long.valueOf(parts[0]),parts[1]);
      } catch (NumberFormatException e) {
        throw new CmdLineException(null, "Invalid value \""+ value +"\": the 1st part should be an integer");
      }
    }

    @Argument
    public List<String> argument;    
  }


  /**
   * Exits with -1 on parse or option errors, 32 if a results zip cannot be created and 16 if the
   * workflow XML is invalid. Otherwise it returns the loaded workflow once the client has been
   * initialised.
   */
  private static Workflow parseOptionsAndInit(String[] args) throws Exception {
    
    CmdLineParser parser = new CmdLineParser(options);
    try { 
      parser.parseArgument(args);
    } catch (CmdLineException e) {
      System.err.println(e.getMessage());
      usage(parser, new OutputStreamWriter(System.err));
      System.exit(-1);
    }

    // Help exits with status 0 only when no workflow is given; with a workflow, the usage is
    // printed and the run continues.
    if (options.help) {
      usage(parser, new OutputStreamWriter(System.err));
      if (options.argument == null || options.argument.size() == 0)
        System.exit(0);
    }

    if (options.argument == null || options.argument.size() != 1)
      exitOnError(-1, "Error: exactly one argument expected after options", null);
    
    // Verify the options
    int output_options = 0;
    if (options.zipInDirectory != null)
      output_options++;
    if (options.zipFile != null)
      output_options++;
    if (options.outputDirectory != null)
      output_options++;
    // Only one output form is allowed: -o, -z and -d count as one each, so any two together exceed
    // 1.
    if (output_options > 1)
      exitOnError(-1, "Error: at most one of the options -o, -z or -d can be active at a time", null);
    
    // If no options are provided, by default
    if (output_options == 0)
      try {
        // With no output option, results go to a new temporary zip whose path is printed at the
        // end.
        options.zipFile = File.createTempFile("results_", ".zip");
      } catch (IOException e) {
        exitOnError(32, "Error: Could not create the results' file", e);
      }

    if (options.zipInDirectory != null) {
      try {
        // -z is turned into a zipFile inside that directory, so the zip branch of main handles
        // both -o and -z.
        options.zipFile = File.createTempFile("results_", ".zip", options.zipInDirectory);
      } catch (IOException e) {
        exitOnError(32, "Could not create a zip file in directory" + options.zipInDirectory.getAbsolutePath(), e);
      }
    }

    // The workspace is either the -w directory, the configured one (flag set), or a new temporary
    // directory.
    if (options.workspaceDir != null && options.useRegularWorkspaceFlag)
      exitOnError(-1, "Error: options -w and -r and mutually exclusive", null);

    // OK, we have to manage the workspace:
    if (options.workspaceDir != null)
      options.temporaryWorkspace = options.workspaceDir;
    else if (!options.useRegularWorkspaceFlag) {
      // A null return means the directory could not be created.
      options.temporaryWorkspace = Utile.createTempDirectory
          ("praxis_cmdline_", ".ws", new File(System.getProperty("java.io.tmpdir")));
      if (options.temporaryWorkspace == null)
        exitOnError(-1, "Couldn't create a temporary workspace, try option '-w' instead", null);
      if (options.verbose > INFO)
        System.err.println("Using workspace: " + options.temporaryWorkspace);
    }
    
    if (options.verbose > INFO)
      System.err.println("Initializing (1/2)...");
    initStandalone();
    if (options.verbose > INFO)
      System.err.println("Initializing (2/2)...");
    
    Workflow workflow = null;
    try {   
      // The workflow is read only after initStandalone, which comes after the workspace setting is
      // pushed into Configuration.
      workflow = new Workflow(new File(options.argument.get(0)), new Workflow.XMLWarnings(), false);
    } catch (InvalidXMLException e) {
      exitOnError(16, "Error: workflow could not be read", e); 
    }
    return workflow;
  }

  
  /**
   * Exit status bits: 1 warning, 2 error, 4 any other final status, 8 exception during the run, 32
   * zip creation failed. For example, a WARNING result whose zip failed exits with 33.
   */
  public static void main(String[] args) throws Exception {
    Workflow workflow = parseOptionsAndInit(args);

    if (options.listInputIDs) {
      printWorkflowInputIds(workflow, new OutputStreamWriter(System.out));
      System.exit(0);
    }
    
    // Each -i file becomes the sole content of the input with that ID; an unknown ID ends the run
    // with status 16 before anything executes.
    if (!options.inputMap.isEmpty()) {
    	for (long inputID:options.inputMap.keySet()) {
        WorkflowInput wfInput = workflow.getInputWithId(inputID);
        if (wfInput == null)
          exitOnError(16, "Error: workflow has no input for id: "+inputID, null);
        wfInput.setContent(Arrays.asList(new String[] {options.inputMap.get(inputID)}));
    	}
    }
    
    System.setProperty("SIMPLE_COMMAND_LINE", "Y");
    
    if (workflow != null) {  
      int ret = 0;

    
      // Execute:
      try {
        // Blocks until the execution has finished and its result has been stored.
        Result result = executeAndGetResult(workflow);
        File resultDirectory = new File(StorageManager.resultDirectory(workflow.getName(), 
                                                                       result.executionID()));
        if (options.verbose > DEBUG)
          System.err.printf("Result's directory: %s\n", resultDirectory.getAbsolutePath());
        File finalResultFile = null;
        // Create a zip file if needed:
        if (options.zipFile != null) {
          finalResultFile = options.zipFile;
          if (options.verbose >= DEBUG)
            System.err.println("Creating: " + options.zipFile);
          // A zip failure does not stop the run: it sets bit 32 and still prints the path.
          if (!Utile.zipDirectory(resultDirectory, options.zipFile, null)) {
            System.err.printf("Warning: couldn't create zip file %s\n", options.zipFile);
            ret = 32;
          }
        }
        if (options.outputDirectory != null) {
          finalResultFile = options.outputDirectory;
          if (options.verbose > DEBUG)
            System.err.printf("Moving: %s to: %s\n", resultDirectory, options.outputDirectory);
          // Copies the result directory into the -d directory, which then becomes the printed
          // path.
          Utile.deepCopyFile(resultDirectory, options.outputDirectory);
        }
        if (options.verbose > INFO)
          System.err.printf("Results are available here: %s\n", finalResultFile);
        
        // Print to the standard output the available result and convert the status into a bit array:
        System.out.printf("%s\n", finalResultFile);
        // OR-ing keeps the zip failure bit 32 alongside the status bit.
        switch (result.getStatus()) {
          case OK:
            ret |= 0;
            break;
          case WARNING:
            ret |= 1;
            break;
          case ERROR:
            ret |= 2;
            break;
          default:
            ret |= 4;
            break;
        }
      } catch (Throwable e) {
        // Any failure after option parsing is reported here with bit 8 set, and the workspace is
        // still deleted.
        e.printStackTrace();
        ret |= 8;
      } finally {
        if (options.verbose > INFO)
          System.err.println("Deleting temporary workspace");
        // Deletes whatever temporaryWorkspace names, which is the -w directory itself when that
        // option was given.
        Utile.deleteRecursively(options.temporaryWorkspace);
      }
      disconnectAndExit(ret);
    }
  }

  /**
   * Forces no-GUI mode and points the workspace at the chosen directory before starting the
   * launcher. Listeners are then attached to the client connection and StorageManager, so the
   * callbacks below start arriving.
   */
  private static void initStandalone() throws Exception {
    Configuration.setBoolean("client.no_gui", true);
    if (options.temporaryWorkspace != null)
      Configuration.set("workspace_directory", options.temporaryWorkspace.getAbsolutePath());

    Launcher.main(new String[0]);
    Client.uiClient.getConnection().addListener(singleton);
    StorageManager.addListener(singleton);
  }

  /**
   * Takes the result that resultModified stored during the execution wait. It then polls every 50
   * ms, each poll a full request and wait, while the server's list of available results for the
   * workflow still contains that result according to contains, and returns once it is absent.
   */
  public static Result executeAndGetResult(Workflow workflow) 
      throws InvalidXMLException, IOException, InterruptedException {
    executeWorkflow(workflow);
    Result result = singleton.result;
    while (getAvailableResults(workflow).contains(result)) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
      }
    }
    return result;
  }

  public static void disconnectAndExit(int status) {
    Client.uiClient.disconnect();
    System.exit(status);
  }

  public static void executeWorkflow(Workflow workflow) throws IOException, InterruptedException {
    executeWorkflow(workflow, true);
  }
  
  /**
   * Packs the workflow into a temporary zip deleted at JVM exit, and creates its execution entry
   * in StorageManager. It then sends the request; with waitEndOfExecution it blocks until
   * notified.
   */
  public static void executeWorkflow(Workflow workflow, boolean waitEndOfExecution) throws IOException, InterruptedException {
    File zip = File.createTempFile("praxis_cmdline_workflow_", ".zip");
    // Need the JVM to delete those potentially large, temporary files
    zip.deleteOnExit();
    
    // Create an execution directory:
    Result result = StorageManager.createExecution(workflow);
    // Convert the workflow
    workflow.prepareWorkflowForExecution(zip, StorageManager.directoryForExecution(workflow.id(),
                                                                                   result.executionID()));
    // Send it
    Log.log.fine("Requesting execution of " + workflow.getName() + "...");
    // The request is sent while holding the monitor, so a callback's notify cannot run before wait
    // has released it. The wakeup comes from resultModified, or from an authentication or
    // disconnection notice.
    synchronized (singleton) {
      Client.uiClient.requestExecution(result);
      if (waitEndOfExecution)
        singleton.wait();
    }
    Log.log.fine("Execution of " + workflow.getName() + " is finished");
  }

  public static List<Result> getAvailableResults(Workflow workflow) throws InterruptedException {
    Log.log.fine("Retrieving results for " + workflow.getName() + "...");
    List<Result> results = null;
    synchronized (singleton) { 
      // The flag is set before the request so that the matching reply is accepted by
      // receivedAvailableResults.
      singleton.waitForAvailableResults = true;
      Client.uiClient.requestsAvailableResults(workflow);
      singleton.wait();
      
      // Get the resultIDs for the workflow
      Log.log.info(singleton.event.toString());
      // The event's data is cast to a list of results without checking its type.
      results = (List<Result>) singleton.event.data;
    }
    Log.log.fine("Got " + results.size() + " results for " +workflow.getName());
    return results;
  }

  /**
   * Accepts only a reply that getAvailableResults is waiting for. It clears the flag so that a
   * second reply cannot overwrite the stored event.
   */
  public void receivedAvailableResults(ServerToClientEvent event) {
    synchronized (this) {
      if (!waitForAvailableResults)
        return;
      waitForAvailableResults = false;
      this.event = event;
      notify();
    }
  }

  /**
   * Null results are logged and dropped. Closed statuses are counted and stored, but no one is
   * woken here; waking on completion is left to resultModified.
   */
  public void receivedExecutionStatus(ServerToClientEvent event) {
    Result result = (Result) event.data;
    if (result == null) {
      Log.log.severe("Received a null result!?!");
      return;
    }
    
    if (result.getStatus().isClosed()) {
      endOfExecution++;
      Log.log.info("End of exec. " + endOfExecution);
      synchronized (this) {
        this.event = event;
      }
    }
  }

  public void receivedExecutionResults(ServerToClientEvent event) {
  }

  public void receivedMessage(ServerToClientEvent event) {   
  }

  public void receivedWorkflowStatus(ServerToClientEvent event) {  
  }

  public void receivedAvailableResources(ServerToClientEvent event) {
  }

  public void receivedNewProgramsDescriptions(ServerToClientEvent event) {
  }

  /**
   * Wakes any thread waiting on the singleton when the authentication status arrives.
   */
  public void receivedAuthentificationStatus(ServerToClientEvent event) {
    synchronized (this) {
      notify();
    }
  }

  public void disconnected(Exception exception) {
    if (exception == null)
      Log.log.info("Disconnected");
    else {
      Log.log.warning("Disconnected! " + exception.toString());
    }
    // Wakes a waiting thread so that a lost connection does not leave it blocked forever.
    synchronized (this) {
      notify();
    }
  }

  /**
   * Called by StorageManager for every stored result, not only those of this run. Only a closed
   * status that has a zip file counts as completion, and it wakes executeWorkflow's wait.
   */
  public void resultModified(WorkflowID workflowID, Result result) {
    // Could also check whether this result corresponds to a workflow
    // we launched.
    synchronized (this) {
      Result.Status status = result.getStatus();
      if (!status.isClosed()) // Not yet done.
        return;
      if (result.zipFile() == null)
        return;
      this.result = result;
      notify();
    }
  }
}
