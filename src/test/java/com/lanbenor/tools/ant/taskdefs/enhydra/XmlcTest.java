/*
 * Runs the xmlc Ant task end to end from the xmlc-test.xml build file. Each test writes templates
 * under a temporary base directory whose path holds a space, runs a named target in a fresh
 * Project, and checks three things: the captured log, the XMLC command-line words logged at debug
 * level, and the generated sources and classes. The log buffer is shared by run, argv and after,
 * and run clears it first. Tests that call run several times depend on the files and timestamps
 * that earlier runs leave behind.
 */
package com.lanbenor.tools.ant.taskdefs.enhydra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.enhydra.xml.xmlc.commands.xmlc.XMLC;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the xmlc task in Ant 1.5.4 from the build file xmlc-test.xml,
 * with the XMLC stand-in as its classpath.
 */
public class XmlcTest {

  /**
   * The rule gives each test a fresh root, so output from one test can never make another test's
   * templates look up to date.
   */
  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  /**
   * Filled by the build listener and read by argv, after and the log assertions; it holds only the
   * most recent run.
   */
  private final StringBuffer log=new StringBuffer();

  /**
   * Runs a target of xmlc-test.xml in a new project, keeping every message in log.
   */
  private void run(String target) throws Exception {
    // Without this reset, a message from an earlier run, such as "process 2 files", could satisfy
    // an assertion meant for the next run.
    log.setLength(0);
    // Creates basedir even when the test wrote no template, as in the attribute checks.
    file("").mkdirs();
    Project project=new Project();
    project.setUserProperty("basedir",file("").getAbsolutePath());
    // Going through toURI and File turns the code-source URL into a plain path, so an escaped
    // space becomes a real space again.
    project.setUserProperty("cp",new File(XMLC.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
    // init loads Ant's built-in task and type definitions before the build file is parsed.
    project.init();
    project.addBuildListener(new BuildListener() {
      public void buildStarted(BuildEvent e) {}
      public void buildFinished(BuildEvent e) {}
      public void targetStarted(BuildEvent e) {}
      public void targetFinished(BuildEvent e) {}
      public void taskStarted(BuildEvent e) {}
      public void taskFinished(BuildEvent e) {}
      // Listeners receive messages at every priority, so the debug-level argv lines land here too.
      public void messageLogged(BuildEvent e) {
        log.append(e.getMessage()).append('\n');
      }
    });
    ProjectHelper.configureProject(project,new File(getClass().getResource("/xmlc-test.xml").toURI()));
    project.executeTarget(target);
  }

  /**
   * Returns the BuildException message; if the target succeeds, fail throws, so the null is never
   * returned.
   */
  private String failure(String target) throws Exception {
    try {
      run(target);
    } catch (BuildException e) {
      return e.getMessage();
    }
    fail(target+" did not fail");
    return null;
  }

  private File template(String name) throws Exception {
    File file=file("src/"+name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(),("<html><body>"+name+"</body></html>").getBytes("UTF-8"));
    return file;
  }

  /**
   * A file under the project's basedir, whose path holds a space.
   */
  private File file(String name) {
    return new File(tmp.getRoot(),"base dir/"+name);
  }

  /**
   * The XMLC command line words logged at debug level.
   */
  private List argv() {
    List words=new ArrayList();
    String[] lines=log.toString().split("\n");
    for (int i=0;i<lines.length;i++) {
      // A debug line such as "argv[2] = -keep" yields the word "-keep".
      if (lines[i].trim().startsWith("argv[")) {
        words.add(lines[i].substring(lines[i].indexOf(" = ")+3));
      }
    }
    return words;
  }

  /**
   * Returns the word after the first occurrence; if the word is absent, indexOf gives -1 and
   * element 0 is returned.
   */
  private String after(String word) {
    List words=argv();
    return (String)words.get(words.indexOf(word)+1);
  }

  @Test
  public void compilesSelectedTemplatesInThreads() throws Exception {
    template("a/one.html");
    template("a/b/two.html");
    template("a/left.xml");
    run("compile");
    assertTrue(log.toString(),log.indexOf("run with 2 threads to process 2 files")>=0);
    assertTrue(log.indexOf("ran XMLC on a"+File.separator+"b"+File.separator+"two.html")>=0);
    assertTrue(argv().contains("-keep"));
    assertTrue(file("classes/a/oneHTML.class").exists());
    assertTrue(file("out/a/b/twoHTML.java").exists());
    assertTrue(file("classes/a/b/twoHTML.class").exists());
    // Only the two HTML templates were counted above, so the XML template produces no source.
    assertFalse(file("out/a/leftXML.java").exists());
  }

  @Test
  public void processesOnlyChangedTemplates() throws Exception {
    File one=template("a/one.html");
    template("a/b/two.html");
    run("compile");
    run("compile");
    // The second run finds every class up to date and starts no threads.
    assertTrue(log.toString(),log.indexOf("run with 0 threads to process 0 files")>=0);
    assertTrue(file("classes/a/oneHTML.class").delete());
    // A time of 1000 ms after the epoch makes this class older than its template, so together with
    // the deleted class two files are stale.
    file("classes/a/b/twoHTML.class").setLastModified(1000);
    run("compile");
    assertTrue(log.toString(),log.indexOf("process 2 files")>=0);
    one.setLastModified(System.currentTimeMillis()+60000);
    file("classes/a/oneHTML.class").setLastModified(System.currentTimeMillis()+120000);
    run("compile");
    assertTrue(log.toString(),log.indexOf("process 1 files")>=0);
    assertTrue(log.indexOf("one.html")>=0);
  }

  @Test
  public void checksItsAttributes() throws Exception {
    assertEquals("srcdir attribute must be set!",failure("no-srcdir"));
    assertEquals("destdir attribute must be set!",failure("no-destdir"));
    assertEquals("sourceout attribute must be set!",failure("no-sourceout"));
    // A non-empty local value is rejected once interfaces is set.
    assertEquals("when interfaces is specified, local must be \"\".",failure("interfaces-local"));
  }

  @Test
  public void buildsInterfacesAndLocalImplementations() throws Exception {
    template("t/page.html");
    run("interfaces");
    assertEquals("interface",after("-generate"));
    run("local-fr");
    assertEquals("t.pageHTML",after("-implements"));
    assertEquals("t.pageHTMLImpl_fr",after("-class"));
    // Loads the compiled output to check that the interface and its implementation really relate.
    URLClassLoader loader=new URLClassLoader(new URL[] {file("classes").toURI().toURL()});
    Class iface=loader.loadClass("t.pageHTML");
    assertTrue(iface.isInterface());
    assertTrue(iface.isAssignableFrom(loader.loadClass("t.pageHTMLImpl_fr")));
    run("local-fr");
    assertTrue(log.toString(),log.indexOf("process 0 files")>=0);
    assertTrue(file("classes/t/pageHTML.class").delete());
    // With the interface class gone, "both" regenerates the interface and an Impl class.
    run("both");
    assertEquals("both",after("-generate"));
    assertTrue(file("classes/t/pageHTMLImpl.class").exists());
  }

  @Test
  public void rewritesPrefixFirstMatchWinning() throws Exception {
    template("a/b/two.html");
    run("prefix");
    assertEquals("a.c.b.twoHTML",after("-class"));
    assertTrue(file("classes/a/c/b/twoHTML.class").exists());
  }

  @Test
  public void passesArgsEncodingAndClasspath() throws Exception {
    template("page.html");
    file("lib dir").mkdirs();
    run("args");
    List words=argv();
    int xmlc=words.indexOf("org.enhydra.xml.xmlc.commands.xmlc.XMLC");
    // The user args follow the XMLC class name as one contiguous run, and basedir stays a single
    // word despite its space.
    assertTrue(Collections.indexOfSubList(words,Arrays.asList(new String[] {"-foo",file("").getAbsolutePath(),"q","-bar","r"}))>xmlc);
    // The first and last -classpath values match, so the JVM and XMLC see the same path.
    assertEquals(words.get(words.indexOf("-classpath")+1),words.get(words.lastIndexOf("-classpath")+1));
    assertTrue(words.lastIndexOf("-classpath")>xmlc);
    assertEquals("ISO-8859-1",after("-html:encoding"));
    assertTrue(file("classes/pageHTML.class").exists());
  }

  @Test
  public void failsOnInvalidDir() throws Exception {
    template("page.html");
    assertTrue(failure("bad-dir").endsWith("nowhere is not a valid directory"));
  }

  @Test
  public void failsWhenXmlcFails() throws Exception {
    template("bad-name.html");
    template("bad-too.html");
    assertEquals("XMLC Process returned 1",failure("one-thread"));
    // Equal first and last positions mean XMLC ran at most once, even though two templates fail.
    assertEquals(log.indexOf("ran XMLC on"),log.lastIndexOf("ran XMLC on"));
  }
}
