/*
 * Runs the command-line tool the way its users do, as a child java process on small workflows
 * written into a temporary folder, then checks the exit status, the captured standard output and
 * the files it writes. Before each test, writeCountWorkflow writes reads.txt and count.xml; tests
 * that need programs which fail or write nothing also call writeFailingWorkflow. The run method
 * builds the child command with the running JVM, its classpath and user.home set to the temporary
 * folder. It places leading -D arguments before the class name and leaves stdout in a field that
 * the assertions read.
 */
package eu.pelviria.praxis.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.pelviria.praxis.common.Utile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the command line as its users do: java on SimpleCommandLine in a child process.
 */
public class SimpleCommandLineTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File count;
  private String stdout;

  @Before
  public void writeCountWorkflow() throws IOException {
    // Three lines of four bases each, so every copy of this file that a program reads adds 3 to a
    // line count.
    write("reads.txt", "ACGT\nGGCA\nTTAG\n");
    // Input 1 lists reads.txt twice (6 lines) and input 2 once (3 lines), so cat first second | wc
    // -l gives 9. Input 2 is declared before input 1, yet listsInputIdsInOrder expects 1 to be
    // listed before 2.
    count = write("count.xml", "<workflow name=\"count\">\n"
        + "  <input id=\"2\"><file>reads.txt</file></input>\n"
        + "  <input id=\"1\"><file>reads.txt</file><file>reads.txt</file></input>\n"
        + "  <program id=\"count\">\n"
        + "    <command>cat first second | wc -l &gt; lines; echo $GREETING &gt; greeting</command>\n"
        + "    <parameter id=\"first\" displayName=\"First reads\" input=\"1\"/>\n"
        + "    <parameter id=\"second\" displayName=\"Second reads\" input=\"2\"/>\n"
        + "    <parameter id=\"lines\" displayName=\"Line count\" output=\"true\"/>\n"
        + "    <parameter id=\"greeting\" displayName=\"Greeting\" output=\"true\"/>\n"
        + "  </program>\n"
        + "</workflow>\n");
  }

  /**
   * A program that fails, one that writes its output and one that writes no file.
   */
  private File writeFailingWorkflow() throws IOException {
    // Program fail prints a line and exits with 3, copy duplicates input 1 into its output, and
    // silent succeeds without writing any file, so one run covers a failure, a real output and an
    // absent output.
    return write("fail.xml", "<workflow name=\"fail\">\n"
        + "  <input id=\"1\"><file>reads.txt</file></input>\n"
        + "  <program id=\"fail\"><command>echo failing; exit 3</command></program>\n"
        + "  <program id=\"copy\">\n"
        + "    <command>cp reads duplicate</command>\n"
        + "    <parameter id=\"reads\" displayName=\"Reads\" input=\"1\"/>\n"
        + "    <parameter id=\"duplicate\" displayName=\"Copy\" output=\"true\"/>\n"
        + "  </program>\n"
        + "  <program id=\"silent\"><command>true</command></program>\n"
        + "</workflow>\n");
  }

  private File write(String name, String content) throws IOException {
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), content.getBytes("UTF-8"));
    return file;
  }

  private String read(File directory, String path) {
    return Utile.getContentOfTextFile(new File(directory, path));
  }

  /**
   * Leading -D arguments go to the JVM. The standard output is kept in stdout.
   * 
   * @return the exit status
   */
  private int run(String... args) throws Exception {
    // Uses the same java binary and classpath as the test JVM, so the child sees the compiled
    // classes.
    List<String> command = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Duser.home=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path")));
    int i = 0;
    // Only the leading -D arguments become JVM options. The first other argument and everything
    // after it go to the tool, after the class name.
    while (i < args.length && args[i].startsWith("-D"))
      command.add(args[i++]);
    command.add(SimpleCommandLine.class.getName());
    command.addAll(Arrays.asList(args).subList(i, args.length));
    File out = new File(tmp.getRoot(), "stdout");
    // Both streams go to files in the temporary folder, so waitFor never waits on an unread pipe.
    // stderr is kept but never asserted.
    int status = new ProcessBuilder(command).redirectOutput(out)
        .redirectError(new File(tmp.getRoot(), "stderr")).start().waitFor();
    stdout = Utile.getContentOfTextFile(out);
    return status;
  }

  @Test
  public void helpAndOptionErrors() throws Exception {
    assertEquals(0, run("-h"));
    // Asking for both a zip (-o) and a directory (-d) is rejected with 255, as is an -i value with
    // nothing after the equals sign.
    assertEquals(255, run("-o", tmp.getRoot() + "/r.zip", "-d", tmp.getRoot() + "/r", count.getPath()));
    assertEquals(255, run("-i", "3=", count.getPath()));
  }

  @Test
  public void listsInputIdsInOrder() throws Exception {
    assertEquals(0, run("-l", count.getPath()));
    assertEquals("File input ID: 1 connected to program's parameter:\n  - count\tFirst reads\n\n"
        + "File input ID: 2 connected to program's parameter:\n  - count\tSecond reads\n\n\n", stdout);
  }

  @Test
  public void runsOnShellIntoDirectoryAndZip() throws Exception {
    // Passed as a system property, this line runs before the command and sets GREETING, which the
    // command echoes into its greeting output.
    String init = "-Dplatform.script-init=setenv GREETING hello";
    File results = new File(tmp.getRoot(), "results");
    assertEquals(0, run(init, "-d", results.getPath(), count.getPath()));
    assertEquals(results.getPath() + "\n", stdout);
    // 6 lines from input 1 plus 3 from input 2 give 9.
    assertEquals("9", read(results, "count/lines").trim());
    assertEquals("hello\n", read(results, "count/greeting"));
    assertTrue(read(results, "count/count.exec_trace").contains("exit_value\n----------\n0\n"));
    String[] names = results.list();
    Arrays.sort(names);
    // The results directory holds just one folder per program and result.xml.
    assertEquals(Arrays.asList("count", "result.xml"), Arrays.asList(names));

    File zip = new File(tmp.getRoot(), "results.zip");
    write("one.txt", "ACGT\n");
    // Overriding input 2 with the one-line one.txt gives 6 + 1 = 7 lines, which is checked inside
    // the unzipped archive.
    assertEquals(0, run(init, "-i", "2=" + tmp.getRoot() + "/one.txt", "-o", zip.getPath(), count.getPath()));
    assertEquals(zip.getPath() + "\n", stdout);
    File unzipped = tmp.newFolder();
    Utile.unzip(zip, unzipped, false, false);
    assertEquals("7", read(unzipped, "count/lines").trim());

    // An -i for an input id the workflow lacks exits with 16, the same status as an unreadable
    // workflow.
    assertEquals(16, run("-i", "9=" + tmp.getRoot() + "/one.txt", count.getPath()));
  }

  @Test
  public void failingProgramGivesErrorAndTheOthersStillRun() throws Exception {
    File results = new File(tmp.getRoot(), "results");
    // A failing program makes the tool exit with 2, yet copy still writes its duplicate and silent
    // still gets an execution trace, so one failure does not stop the other programs.
    assertEquals(2, run("-d", results.getPath(), writeFailingWorkflow().getPath()));
    assertTrue(read(results, "fail/fail.exec_trace").contains("exit_value\n----------\n3\n"));
    assertTrue(read(results, "fail/fail.exec_trace").contains("failure_reason"));
    assertEquals("ACGT\nGGCA\nTTAG\n", read(results, "copy/duplicate"));
    assertTrue(new File(results, "silent/silent.exec_trace").exists());
  }

  @Test
  public void runsOnSGEThroughTheStandIn() throws Exception {
    File results = new File(tmp.getRoot(), "results");
    // The same failing workflow with platform.type=SGE must give the same exit status and outputs.
    // Its trace also carries sge_messages, and the job's stdout is written into the program's
    // folder.
    assertEquals(2, run("-Dplatform.type=SGE", "-d", results.getPath(), writeFailingWorkflow().getPath()));
    assertTrue(read(results, "fail/fail.exec_trace").contains("exit_value\n----------\n3\n"));
    assertTrue(read(results, "fail/fail.exec_trace").contains("sge_messages"));
    assertEquals("failing\n", read(results, "fail/praxis_capexbio_sge.stdout"));
    assertEquals("ACGT\nGGCA\nTTAG\n", read(results, "copy/duplicate"));
  }

  @Test
  public void executionThatCannotRunEndsWithError() throws Exception {
    // An unknown platform type still ends the run with status 2, not a crash.
    assertEquals(2, run("-Dplatform.type=none", count.getPath()));
  }

  @Test
  public void unreadableWorkflowExits16() throws Exception {
    // Both truncated XML and a parameter that names an undeclared input (7) are refused with 16.
    assertEquals(16, run(write("bad.xml", "<workflow name=\"bad\">").getPath()));
    assertEquals(16, run(write("noinput.xml", "<workflow name=\"x\"><program id=\"p\"><command>true</command>"
        + "<parameter id=\"a\" input=\"7\"/></program></workflow>").getPath()));
  }
}
