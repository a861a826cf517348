package com.lanbenor.tools.ant.taskdefs.enhydra;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.LogStreamHandler;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.CommandlineJava;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
*  XMLC task for parallel processing. <br><br>
*/
public class Xmlc extends MatchingTask {

 //XMLC Arguments

  private CommandlineJava _cmdl=new CommandlineJava();
  private File dir=null;

 //Task Arguments

  int threadCount=2;
  private File srcDir;
  private File destDir;
  private File sourceOut;

  private boolean interfaces=false;
  private String local=null;

  private String encoding=null;

  private Stack sourceFiles=new Stack();

  private BuildException caughtBuildException=null;
  private boolean _continue = true;

  /**
   * Logs a message with INFO priority.
   */
  private void logInfo( String msg) {
    log( msg, Project.MSG_INFO);
  }

  /**
   * Logs a message with VERBOSE priority.
   */
  private void logVerbose( String msg) {
    log( msg, Project.MSG_VERBOSE);
  }

  /**
   * Logs a message with DEBUG priority.
   */
  private void logDebug( String msg) {
    log( msg, Project.MSG_DEBUG);
  }

  /**
   * Add a source file to be processed.
   * All adding to the stack of sourcefiles
   * is done in the main thread.
   */
  private void pushSourceFile( String sourceFile) {
    sourceFiles.push( sourceFile);
  }

  /**
   *  Gets a source file to be processed.
   */
  private String popSourceFile() {
    // Lock the stack so the emptiness check and the pop happen as one step. Otherwise two workers
    // could both see one file left and the second pop would throw EmptyStackException.
    synchronized(sourceFiles) {
      if (sourceFiles.isEmpty()) {
        return null;
      }
      return (String) sourceFiles.pop();
    }
  }

  /**
   * Only the first failure is kept and later ones are dropped. Clearing _continue makes every
   * worker stop after the file it is currently running.
   */
  private synchronized void handleBuildException( BuildException e) {
    _continue=false;
    if (caughtBuildException==null) {
      caughtBuildException=e;
    }
  }

  /**
   * Iterates the list of package prefix mappings,
   * to rewrite the source package name.
   */
  private String rewritePrefix(String pkgname) {
    // The first matching map wins, so prefixmap order matters. The match is a plain string prefix:
    // old "com.a" with new "org.b" turns "com.a.Page" into "org.b.Page" and "com.ab.X" into
    // "org.bb.X".
    for (int i=0;i<prefixMaps.size();i++) {
      PrefixMap pm=(PrefixMap)prefixMaps.get(i);
      if (pkgname.startsWith(pm.oldPrefix)) {
        log("  replace \""+pkgname+"\"",Project.MSG_VERBOSE);
        pkgname=pm.newPrefix+pkgname.substring(pm.oldPrefix.length());
        log("     with \""+pkgname+"\"",Project.MSG_VERBOSE);
        break;
      }
    }
    return pkgname;
  }

  public void execute() throws BuildException {

   // validate arguments

    if (srcDir == null) {
      throw new BuildException("srcdir attribute must be set!",location);
    }
    if (destDir==null) {
      throw new BuildException("destdir attribute must be set!",location);
    }
    if (sourceOut==null) {
      throw new BuildException("sourceout attribute must be set!",location);
    }
    // A null or empty local is allowed with interfaces. Null yields "-generate interface" and
    // empty yields "-generate both".
    if (interfaces && local!=null && !local.equals("")) {
      throw new BuildException("when interfaces is specified, local must be \"\".",location);
    }

   // Construct the base XMLC arguments

    // add XMLC main class to the command line
    _cmdl.setClassname("org.enhydra.xml.xmlc.commands.xmlc.XMLC");

    // add default arguments to command line
    _cmdl.createArgument().setLine("-keep");

    // add -d argument
    _cmdl.createArgument().setLine("-d");
    // setValue keeps a path with spaces as one argument, whereas setLine splits on whitespace.
    _cmdl.createArgument().setValue(destDir.getAbsolutePath());

    // add -sourceout argument
    _cmdl.createArgument().setLine("-sourceout");
    _cmdl.createArgument().setValue(sourceOut.getAbsolutePath());

    // add classpath to command line, if set
    if (_cmdl.getClasspath()!=null) {
      // The classpath goes to the JVM and is also repeated as an XMLC argument.
      _cmdl.createArgument().setLine("-classpath");
      _cmdl.createArgument().setValue(_cmdl.getClasspath().toString());
    }

    if (interfaces) {
      // add -generate interface argument to command line
      _cmdl.createArgument().setLine("-generate");
      if (local==null) {
        _cmdl.createArgument().setLine("interface");
      } else {
        _cmdl.createArgument().setLine("both");
      }
    }

    if (encoding!=null && encoding.length()>0) {
      _cmdl.createArgument().setLine("-html:encoding");
      // setLine splits on whitespace, so an encoding must be a single word.
      _cmdl.createArgument().setLine(encoding);
    }

    DirectoryScanner dscan=getDirectoryScanner(srcDir);
    String[] files=dscan.getIncludedFiles();
    for (int i=0;i<files.length;i++) {
      // This must build the same name as the worker, including the Impl suffix, or the up-to-date
      // check would look at the wrong files.
      String htmlClassName=getTargetClassName(files[i]);
      if (!interfaces && local!=null) {
        // With class "PageHTML", local "" gives "PageHTMLImpl" and local "x" gives
        // "PageHTMLImpl_x".
        htmlClassName+="Impl";
        if (local.length()>0) {
          htmlClassName+="_"+local;
        }
      }

      // resolve directory and file names respective to basedir

      // original source file
      File srcFile=new File(srcDir,files[i]);
      // generated java file name
      File javaFile=new File(sourceOut,htmlClassName.replace('.','/')+".java");
      // generate class file name
      File classFile=new File(destDir,htmlClassName.replace('.','/')+".class");

      // Rebuild when the java file is missing or older than the source, or the class file is
      // missing or older than the source.
      if (javaFile.exists()) {
        // XMLCed before, lets see if we need to build it again
        if (srcFile.lastModified()>javaFile.lastModified()) {
          pushSourceFile(files[i]);
        } else if (classFile.exists()) {
          // Java file exists andd is newer than source file
          if (srcFile.lastModified()>classFile.lastModified()) {
            // class file is older than src and java file
            pushSourceFile(files[i]);
          }
        } else {
          // class file hasn't be compiled
          pushSourceFile(files[i]);
        }
      } else {
        // java src file hasn't been generated before
        pushSourceFile(files[i]);
      }
    }

    // Never start more threads than queued files. When nothing is stale this is zero, no thread
    // runs, and execute returns after logging.
    if (threadCount>sourceFiles.size()) {
      threadCount=sourceFiles.size();
    }
    log("run with "+threadCount+" threads to process "+
        sourceFiles.size()+" files"+
        (interfaces?" (Build Interfaces)":"")+
        (local==null?"":" (Build Local '"+local+"')")+
        ((encoding!=null && encoding.length()>0)?
         " (Encoding '"+encoding+"')":""));

    XmlcThread[] threads=new XmlcThread[threadCount];
    for (int i=0;i<threadCount;i++) {
      threads[i]=new XmlcThread();
      threads[i].start();
    }
    for (int i=0;i<threadCount;i++) {
      try {
        // Wait for every worker before checking for a failure, so the rethrow reflects the whole
        // run.
        threads[i].join();
      } catch (InterruptedException ex) {
      }
    }

    if (caughtBuildException!=null) {
      // One of the threads caught an exception,
      // throw that exception
      throw caughtBuildException;
    }
  }

  /**
   * Sets the source directory.
   */
  public void setSrcdir( String srcdir) {
    srcDir = project.resolveFile(srcdir);
    // The directory is created when the attribute is set, before execute runs.
    srcDir.mkdirs();
  }

  /**
   * Sets the destination directory underwhich compiled classes should be created.
   */
  public void setDestdir( String destdir) {
    destDir = project.resolveFile(destdir);
    destDir.mkdirs();
  }

  /**
   * Sets the destination directory underwhich source files should be created.
   */
  public void setSourceout( String sourceout) {
    sourceOut = project.resolveFile(sourceout);
  }

  /**
   * Sets whether interface files are generated by XMLC.
   * Is equivalent to the -generate interface argument of XMLC.
   */
  public void setInterfaces( boolean interfaces) {
    this.interfaces=interfaces;
  }

  /**
   * Sets the local operation mode of XMLC.
   * For other mode than interfaces.
   */
  public void setLocal( String local) {
    this.local=local;
  }

  /**
   * Sets the HTML encoding.
   * Is equivalent to the -html:encoding argument of XMLC.
   */
  public void setEncoding( String encoding) {
    this.encoding=encoding;
  }

  /**
   * Sets the number of threads to use.
   */
  public void setThreadcount( int threadCount) {
    this.threadCount=threadCount;
  }

  /**
   * Set the classpath to search for classes to be compiled.
   */
  public void setClasspath( Path path) {
    createClasspath().append(path);
  }

  /**
   * Set the classpath to search for classes to be compiled.
   */
  public Path createClasspath() {
    // Each call adds another nested path to the same classpath.
    return _cmdl.createClasspath(project).createPath();
  }

  /**
   * Adds a path reference to the classpath.
   */
  public void setClasspathRef( Reference reference) {
    createClasspath().setRefid(reference);
  }

  /**
   *  Set the directory where XMLC is to be executed.
   */
  public void setDir( File directory) {
    dir = directory;
  }

  // package prefix maps

  private ArrayList prefixMaps=new ArrayList();

  public class PrefixMap {
    String oldPrefix;
    String newPrefix;

    public void setOld(String oldPrefix) {
      this.oldPrefix=oldPrefix;
    }

    public void setNew(String newPrefix) {
      this.newPrefix=newPrefix;
    }
  }

  public PrefixMap createPrefixmap() {
    PrefixMap pmap=new PrefixMap();
    prefixMaps.add(pmap);
    return pmap;
  }

  // Support for generic command line arguments
  // a sequence of arguments to be added to
  // the XMLC command line

  private ArrayList args=new ArrayList();

  /**
   * The arg element configures this task itself, so name and params are appended to the shared
   * command line as they are set. That places them ahead of -keep and the arguments execute adds.
   */
  public Xmlc createArg() {
        return this;
  }

  public void setName(String name) {
    // Name "nodocument" becomes "-nodocument". setLine splits on whitespace.
    _cmdl.createArgument().setLine("-"+name);
  }

  public void setParam1(String param1) {
    _cmdl.createArgument().setValue(param1);
  }

  public void setParam2(String param2) {
    _cmdl.createArgument().setValue(param2);
  }

  // Worker thread implementation

  /**
   * Calculate the generated enhydra classname. Depends on the srcfile attribute.
   */
  private String getTargetClassName(String sourceFile) {
    // calculate the target enhydra classname
    String htmlClassName=sourceFile.replace('\\','.');
    htmlClassName=htmlClassName.replace('/','.');
    // "com/x/Page.html" becomes "com.x.Page.html". The text after the last dot is the extension,
    // so the result is "com.x.PageHTML".
    String ext=htmlClassName.substring(htmlClassName.lastIndexOf('.')+1);
    htmlClassName=htmlClassName.substring(0,htmlClassName.lastIndexOf('.'));
    htmlClassName+=ext.toUpperCase();
    htmlClassName=rewritePrefix(htmlClassName);
    return htmlClassName;
  }


  /**
   *  A class which implements a single worker thread.
   */
  private class XmlcThread extends Thread {

    private XmlcThread() {
      super();
    }

    public void run() {
      while (_continue) {
        // pick a file to be processed
        String sourceFile=popSourceFile();
        if (sourceFile==null) {
          // Once the queue is empty, the other workers also stop after their current file.
          _continue=false;
          return;
        }

       // calculate XMLC arguments

        logVerbose("processing "+sourceFile);

        String htmlClassName=getTargetClassName(sourceFile);

        logVerbose("  className: "+htmlClassName);

        // resolve directory and file names respective to basedir

        // original source file
        File srcFile=new File(srcDir,sourceFile);
        logVerbose("    srcFile = "+srcFile.getAbsolutePath());
        // generated java file name
        File javaFile=new File(sourceOut,htmlClassName.replace('.','/')+".java");
        logVerbose("    javaFile = "+javaFile.getAbsolutePath());

        // construct command line
        CommandlineJava cmdl=(CommandlineJava)_cmdl.clone();
        if (!interfaces && local!=null) {
          cmdl.createArgument().setLine("-implements");
          // -implements gets the unsuffixed name and -class the suffixed one.
          cmdl.createArgument().setLine(htmlClassName);
          htmlClassName+="Impl";
          if (local.length()>0) {
            htmlClassName+="_"+local;
          }
        }
        cmdl.createArgument().setLine("-class");
        cmdl.createArgument().setLine(htmlClassName);
        cmdl.createArgument().setValue(srcFile.getAbsolutePath());

        String[] command=cmdl.getCommandline();

        logDebug("  XMLC args: ");
        for (int j=0;j<command.length;j++) {
          logDebug("    argv["+j+"] = "+command[j]);
        }

       // run XMLC

        logVerbose("start XMLC on "+sourceFile);
        // Starting at 1 means a thrown BuildException also takes the nonzero branch.
        // handleBuildException keeps only the first, so the thrown one is reported.
        int result=1;
        try {
          result=runCommand(command);
        } catch (BuildException e) {
          handleBuildException(e);
        }
        if (result!=0) {
          BuildException e=new BuildException("XMLC Process returned "+result);
          e.fillInStackTrace();
          handleBuildException(e);
        }
        logInfo("ran XMLC on "+sourceFile);
      }
    }

   /**
    * Runs the External XMLC command.
    *
    * @param command Array of XMLC arguments to be passed as an XMLC command line.
    */
    private int runCommand(String[] command) throws BuildException {

      Execute exe = null;

      int returnCode = 1;
      try {
        // Process stdout is logged at INFO and stderr at WARN.
        exe = new Execute(new LogStreamHandler(Xmlc.this, Project.MSG_INFO, Project.MSG_WARN),null);
        exe.setAntRun(project);
        if (dir == null) {
          // Without a dir attribute, XMLC runs in the project base directory.
          dir = project.getBaseDir();
        } else if (!dir.exists() || !dir.isDirectory()) {
          throw new BuildException(
                    dir.getAbsolutePath() + " is not a valid directory", location);
        }
        exe.setWorkingDirectory(dir);
        exe.setCommandline(command);

        returnCode = exe.execute();
      } catch (java.io.IOException e) {
        throw new BuildException(e, location);
      }
      return returnCode;
    }

  }

}
