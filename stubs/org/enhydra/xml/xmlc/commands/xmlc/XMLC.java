package org.enhydra.xml.xmlc.commands.xmlc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

/**
*  Stand-in for the Enhydra XMLC compiler, which no package registry serves here.
*  It is not XMLC: it takes the command line that the xmlc task builds, writes
*  a Java source for the template under -sourceout (a class whose toDocument()
*  returns the template's text, an interface declaring it, or both) and
*  compiles it into -d with the JDK's compiler.
*/
public class XMLC {

  public static void main(String[] argv) {
    try {
      System.exit(run(argv));
    } catch (Exception e) {
      System.err.println("XMLC: "+e);
      System.exit(1);
    }
  }

  private static int run(String[] argv) throws IOException {
    File destDir=null;
    File sourceOut=null;
    String classpath="";
    String generate="class";
    String encoding=Charset.defaultCharset().name();
    String implementsName=null;
    String className=null;
    boolean keep=false;
    for (int i=0;i<argv.length-1;i++) {
      String arg=argv[i];
      if (arg.equals("-keep")) {
        keep=true;
      } else if (arg.equals("-d")) {
        destDir=new File(argv[++i]);
      } else if (arg.equals("-sourceout")) {
        sourceOut=new File(argv[++i]);
      } else if (arg.equals("-classpath")) {
        classpath=argv[++i]+File.pathSeparator;
      } else if (arg.equals("-generate")) {
        generate=argv[++i];
      } else if (arg.equals("-html:encoding")) {
        encoding=argv[++i];
      } else if (arg.equals("-implements")) {
        implementsName=argv[++i];
      } else if (arg.equals("-class")) {
        className=argv[++i];
      }
      // any other word is an XMLC option this stand-in does not know: skipped
    }
    String template=new String(Files.readAllBytes(new File(argv[argv.length-1]).toPath()),encoding);

    List files=new ArrayList();
    if (!generate.equals("class")) {
      files.add(writeSource(sourceOut,className,"public interface ","",
                            "  String toDocument();\n"));
    }
    if (!generate.equals("interface")) {
      String body="  public String toDocument() {\n    return \""+escape(template)+"\";\n  }\n";
      if (generate.equals("both")) {
        files.add(writeSource(sourceOut,className+"Impl","public class ",
                              " implements "+className,body));
      } else {
        files.add(writeSource(sourceOut,className,"public class ",
                              implementsName==null?"":" implements "+implementsName,body));
      }
    }

    destDir.mkdirs();
    List args=new ArrayList();
    args.add("-d");
    args.add(destDir.getPath());
    args.add("-classpath");
    args.add(classpath+destDir.getPath());
    args.addAll(files);
    int result=ToolProvider.getSystemJavaCompiler().run(null,null,null,(String[])args.toArray(new String[0]));
    if (!keep) {
      for (int i=0;i<files.size();i++) {
        new File((String)files.get(i)).delete();
      }
    }
    return result==0?0:1;
  }

  /**
   * Writes the source of a class or interface, its package from the dotted name.
   */
  private static String writeSource(File sourceOut,String name,String kind,String extra,String body)
    throws IOException {
    int dot=name.lastIndexOf('.');
    StringBuffer src=new StringBuffer();
    if (dot>0) {
      src.append("package "+name.substring(0,dot)+";\n\n");
    }
    src.append(kind+name.substring(dot+1)+extra+" {\n"+body+"}\n");
    File file=new File(sourceOut,name.replace('.','/')+".java");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(),src.toString().getBytes("UTF-8"));
    return file.getPath();
  }

  /**
   * Escapes text for a Java string literal, in ASCII.
   */
  private static String escape(String text) {
    StringBuffer buf=new StringBuffer();
    for (int i=0;i<text.length();i++) {
      char c=text.charAt(i);
      if (c=='"' || c=='\\') {
        buf.append('\\').append(c);
      } else if (c=='\n') {
        buf.append("\\n");
      } else if (c=='\r') {
        buf.append("\\r");
      } else if (c<0x20 || c>0x7e) {
        buf.append("\\u"+Integer.toHexString(0x10000+c).substring(1));
      } else {
        buf.append(c);
      }
    }
    return buf.toString();
  }
}
