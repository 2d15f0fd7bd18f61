/*
 * Starts a Java class in a separate JVM and relays that JVM's output. runProcess builds the
 * command line: the java executable under this process's java.home, a heap limit, a classpath with
 * the class's own jar placed first, the class name, then the caller's arguments. runProcessJAR
 * instead picks a launcher per OS and places the caller's arguments straight after it. Both
 * methods pass every child stdout and stderr line to this process's own streams and block until
 * the launched command exits.
 */
package com.fensaza.plugins.hyperfinder.util;

import com.fensaza.plugins.hyperfinder.Standalone;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.stream.LogOutputStream;


public class ProcessSpawner {

	   /**
	    * Drops args[0] and forwards the rest to the Standalone child; with an empty args array
	    * copyOfRange throws.
	    */
	   public static void main(String[] args) throws Exception {
	    	// the first argument is skipped
	    	    runProcess(Standalone.class, Arrays.copyOfRange(args, 1, args.length)); 
	
	   }
	   
	   /**
	    * Turns the code-source location of mainClass into a file-system path by undoing a few URL
	    * forms: "/C:/my%20dir/app.jar!/" becomes "C:/my dir/app.jar".
	    */
	   private static Path extractJarPath(Class mainClass){
		// mainClass is the entry point of the child process
	       // locating current .jar container
		   String jarFile = mainClass.getProtectionDomain().getCodeSource().getLocation().getFile();
		   
		   // some issues handling character encoding
		   jarFile = jarFile.replaceAll("%20", " ");
		   
		   // A Windows drive path comes back as "/C:/..."; the leading slash is dropped so that
		   // Paths.get accepts it.
		   if(jarFile.contains(":") && jarFile.startsWith("/")){
			   // then some clobber happened to the line above: trim the beginning slash
			   jarFile = jarFile.substring(1);
		   }
		   
		   // Removes the two-character "!/" suffix that marks a location inside a jar.
		   if(jarFile.endsWith("!/")){
			   // then some clobber happened to the line above: trim the last slash
			   jarFile = jarFile.substring(0, jarFile.length()-2);
		   }
		   
		   // Removes the five characters of "file:" when the location is still in URL form.
		   if(jarFile.startsWith("file:")){
			   // strip the "file:" prefix
			   jarFile = jarFile.substring(5, jarFile.length());
		   }
		   
	       System.out.println(mainClass.getName() + " class jar:\n" + jarFile);
	       
	       // Paths.get throws InvalidPathException if the cleaned string is still not a valid path
	       // on this platform.
	       Path pathToJar = Paths.get(jarFile);
	       System.out.println("pathToJar: " + pathToJar.toString());
	       
	       return pathToJar; 
	   }
	   
	   public static void runProcess(Class mainClass, String[] p) throws IOException, InterruptedException, URISyntaxException{
		   boolean sameProcess = false;
		   if(sameProcess){
			try {
                // Get the method from the class
                Method method = mainClass.getMethod("main", String[].class);

                // Invoke the main method (it has to be static, null is used here!)
                method.invoke(null, (Object) p);
                return;
            } catch (  IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException e) {
            	e.printStackTrace();
            } catch (InvocationTargetException ex) {
				return;
            }
		   }
	    	  
	    	  // Becomes the "-Xmx24G" option at the heap flag below.
	    	  int heapSizeInGB = 24;
	    	  
	    		   // locating current .jar container
	    		   Path pathToJar = extractJarPath(mainClass);
	
	    	    // java.home belongs to the runtime that runs this process, so the child uses the
	    	    // same Java installation.
	    	    String java_home = System.getProperty("java.home");
	    	    
	    	    ArrayList<String> cmds = new ArrayList<String>();
	    	    
	    	    {
                    OsCheck.OSType os = OsCheck.getOperatingSystemType();
                    System.out.println("Detected OS: " + os);
	
                    // Only Windows and macOS are handled; any other OS throws before a command is
                    // built or anything is launched.
                    switch(os){
                    	case Windows:      {
	                     // On Windows the executable must be bin\java.exe under java.home; if it
	                     // is missing, an IllegalStateException stops the launch.
	                     File java = new File(java_home, "bin" + File.separator + "java.exe");
	                     if(java.exists()){
	                    	 System.out.println("java found:\n" + java.getAbsolutePath());
	                    	 cmds.add(java.getAbsolutePath());
	                     }else{
	                    	 throw new IllegalStateException("java not found:\n" + java.getAbsolutePath());
	                     }
	                     break;
	                     }
	                    case MacOS:        {
	                    	File java = new File(java_home, "bin" + File.separator + "java");
	                    	if(java.exists()){
	                    		System.out.println("java found:\n" + java.getAbsolutePath());
	                    	}else{
	                    		// Tried only when java.home/bin/java is absent: the bundle layout
	                    		// Contents/Home/bin/java under java.home.
	                    		java = new File(java_home, "Contents" + File.separator + "Home" + File.separator + "bin" + File.separator + "java");
	                    		if(java.exists()){
	                    			System.out.println("java found:\n" + java.getAbsolutePath());
	                    		}else{
			                     throw new IllegalStateException("java not found:\n" + java.getAbsolutePath());
			                    }
	                    	}
	                    	cmds.add(java.getAbsolutePath());
	                        break;
	                    }
	                    default:      {
	                    	throw new IllegalArgumentException("Unsupported OS: " + os);
	                    }
                    }
                    
                    // Must come before the class name, because the JVM treats everything after the
                    // main class as program arguments.
                    cmds.add("-Xmx" + heapSizeInGB + "G"); // max heap size
                    
                    cmds.add("-cp");
                    // The jar comes ahead of the inherited classpath, so its classes win over any
                    // class of the same name further on; the separator is ';' on Windows and ':'
                    // on macOS.
                    cmds.add(pathToJar + File.pathSeparator + System.getProperty("java.class.path")); // prefix classpath with the current jar
                    // The class name is followed only by the entries of p, so the child's main
                    // receives p unchanged.
                    cmds.add(mainClass.getName());
                    
                    cmds.addAll(java.util.Arrays.asList(p));
	    	    }
	
	    	   // The list is printed before launch, so the exact command shows in the log even if
	    	   // the launch fails.
	    	   System.out.println("Trying to execute: " + cmds);
	    	   
	    	   // executeNoTimeout blocks the calling thread until the child exits, and its result
	    	   // is discarded; destroyOnExit kills the child if this JVM shuts down first.
	    	   new ProcessExecutor()
	           .command(cmds)
	           .redirectOutput(new LogOutputStream() {
	               @Override
	               protected void processLine(String line) {
	                   System.out.println(line);
	               }
	           })
	           .redirectError(new LogOutputStream() {
	               @Override
	               protected void processLine(String line) {
	                   System.err.println(line);
	               }
	           })
	           .destroyOnExit()
	           .executeNoTimeout();
	   }
	   
	   /**
	    * Unlike runProcess, this method adds no heap option, classpath or class name, so p has to
	    * hold all the JVM arguments after the executable.
	    */
	   public static void runProcessJAR(String[] p) throws IOException, InterruptedException{
			int heapSizeInGB = 16;
	    	   
	    	   File jarFile = new File(ProcessSpawner.class.getProtectionDomain().getCodeSource().getLocation().getPath());
	    	   String jarName = jarFile.getName();
	    	   if(jarName.endsWith("!"))
	    	   {
	    		   jarName = jarName.substring(0, jarName.length()-1);
	    	   }
	    	   
	    	    // invoking plugin's executable via command line
	    	    
	    	    ArrayList<String> cmds = new ArrayList<>();
	    	    
                OsCheck.OSType os = OsCheck.getOperatingSystemType();
                System.out.println("Detected OS: " + os);

                switch(os){
                	// START without /WAIT returns once the program has started, so CMD exits and
                	// the blocking call below can return while java is still running.
                	case Windows:      {
                        cmds.add("CMD");
                        cmds.add("/C");
                        cmds.add("START");
                        cmds.add("/B"); // start without opening another window
                        cmds.add("/LOW"); // start at a low priority
                        // This relative path is resolved against the working directory of the
                        // current process, not against the jar's location.
                        cmds.add("./jre/bin/java");
                        break;
                	}
                	case MacOS:        {
                		
                		// Lists the working directory only as log output; it does not affect which
                		// executable is chosen.
                		File currDir = new File("./");
                		if(currDir.exists()) {
                			System.out.println("Current directory: " + currDir.getAbsolutePath());
                			System.out.println("Listing the contents of the current directory:");
                			for(File file:currDir.listFiles()) {
                				System.out.println(file.getAbsolutePath());
                			}
                		}else {
                			System.out.println("Current dir does not exist: ./");
                		}
                		
                		// This fixed bundle path is checked first; the scan of /Applications runs
                		// only when it is absent.
                		File java = new File("/Applications/FensaZa.app/Contents/Resources/jre-9.0.1.jre/Contents/Home/bin/java");
                    	if(java.exists()){
                    		System.out.println("Java found at: " + java.toString());
                    		cmds.add(java.toString());
                    	}else{
                    		System.out.println("Default Java not found: " + java.getAbsolutePath());
                    		System.out.println("listing the contents of  /Applications/");
                    		// Every entry whose name starts with the application's prefix is
                    		// searched, and then every entry of its Contents/Resources directory.
                    		for(File appFile : (new File("/Applications/")).listFiles()) {
                    			System.out.println(appFile.getAbsolutePath());
                    			if(appFile.getName().startsWith("FensaZa")) {
                    				System.out.println("Found FensaZa:" + appFile.getAbsolutePath());
                    				Path resourcesDirFile = appFile.toPath().resolve("Contents").resolve("Resources");
                    				if(resourcesDirFile.toFile().exists()) {
                    					System.out.println("directory found: " + resourcesDirFile.toFile().getAbsolutePath() + " listing files:");
                    					for (File jreDir : resourcesDirFile.toFile().listFiles()) {
                    						System.out.println(resourcesDirFile.toFile().getAbsolutePath());
                    						// This name check only logs; the java lookup below
                    						// runs for every entry in Resources, whatever its
                    						// name.
                    						if(jreDir.getName().toLowerCase().startsWith("jre")) {
                    							System.out.println("Found JRE: " + jreDir.getAbsolutePath());
                    						}
                    						Path javaPath = jreDir.toPath().resolve("Contents").resolve("Home").resolve("bin").resolve("java");
                    						String cmd = javaPath.toFile().getAbsolutePath();
                    						if(javaPath.toFile().exists()) {
                    							System.out.println("Java found: " + cmd);
                    							// Every matching java found is added, so several
                    							// FensaZa installs or JREs put several executables
                    							// into the command; if none is found, the first
                    							// argument becomes the program.
                    							cmds.add(cmd);
                    						}else {
                    							System.out.println("Java not found: " + cmd);
                    						}
                    					}
                    				}else {
                    					System.out.println("Dir not found: " + resourcesDirFile.toFile().getAbsolutePath());
                    				}
                    			}
                    		}
                    	}
                        break;
                    }
                    default:      {
                    	throw new IllegalArgumentException("Unsupported OS: " + os);
                    }
                }

                // The caller's arguments come straight after the executable (or executables)
                // chosen above.
                cmds.addAll(java.util.Arrays.asList(p));

	    	   System.out.println("Trying to execute: " + cmds);
	    	   
	    	   // Launches the command and relays output as runProcess does; on Windows the wait
	    	   // ends when CMD exits.
	    	   new ProcessExecutor()
	           .command(cmds)
	           .redirectOutput(new LogOutputStream() {
	               @Override
	               protected void processLine(String line) {
	                   System.out.println(line);
	               }
	           })
	           .redirectError(new LogOutputStream() {
	               @Override
	               protected void processLine(String line) {
	                   System.err.println(line);
	               }
	           })
	           .destroyOnExit()
	           .executeNoTimeout();
	   }
	
}
