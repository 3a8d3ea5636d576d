/*
 * Resolves, once at class load, the file locations and platform names the packager uses, from
 * system properties and the environment. The per-user paths nest as .packager/var/<instance>/tmp
 * and .../install under user.home, so separate instances get separate work trees. The static block
 * sets ARCH from actual.os.arch, then MACHTYPE, then a Windows environment check or uname -m. It
 * throws Error when no architecture can be found, which fails class initialisation for every user
 * of these constants.
 */
package com.syvevio.packager.api.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class PackagerConstants {

	/**
	 * Defaults to the current working directory when packager.home is unset.
	 */
	public static final File PACKAGER_HOME 	= new File(System.getProperty("packager.home", "."));

	public static final File PACKAGER_RINGO_HOME 	= new File(PACKAGER_HOME, "ringo");

	public static final File PACKAGER_USER_HOME 	= new File(System.getProperty("user.home"), ".packager");

	public static final File PACKAGER_USER_CONFIG = new File(PACKAGER_USER_HOME, "etc");

	/**
	 * packager.instance wins, then posh.instance, and otherwise "0".
	 */
	public static final String PACKAGER_INSTANCE	= System.getProperty("packager.instance", System.getProperty("posh.instance", "0"));
	
	public static final String GLOBAL_SCOPE = "global";
	
	/**
	 * Example: with user.home /home/u and instance 0, this is /home/u/.packager/var/0, and
	 * PACKAGER_USER_TMP is /home/u/.packager/var/0/tmp.
	 */
	public static final File PACKAGER_USER_VAR		= new File(new File(PACKAGER_USER_HOME, "var"), PACKAGER_INSTANCE);

	public static final File PACKAGER_USER_TMP		= new File(PACKAGER_USER_VAR, "tmp");
	
	public static final File PACKAGER_USER_INSTALL		= new File(PACKAGER_USER_VAR, "install");
		
	/**
	 * OS name. For example in the form returned by the java system property: os.name
	 */
	public static final String OS = System.getProperty("os.name").replaceAll(" ", "_").toLowerCase();

	/**
	 * Architecture lookup based on Uname, similar to OS lookup, OS can generally be derived as per java os.name system property.
	 * as a word of warning, the java system property os.arch can be nothing like what is actually expected
	 */ 
	public static String ARCH = null;

	// perform architecture lookup
	static {
		// The system property takes precedence over the environment variable. A value such as
		// x86_64-pc-linux-gnu is cut at the first hyphen to x86_64, and a value with no hyphen is
		// used whole.
		String machtype = System.getProperty("actual.os.arch", System.getenv("MACHTYPE"));
		if(machtype == null){
			if(System.getProperty("os.name").contains("Windows")){
				// The presence of the ProgramFiles(x86) variable is taken to mean 64-bit Windows.
				if(System.getenv("ProgramFiles(x86)") != null)
					ARCH = "x86_64";
				else
					ARCH = "i386";
			}else {
				try{
					// perform a uname -m to work out the architecture
					Runtime r = Runtime.getRuntime();
					Process p = r.exec("uname -m");
					// The block waits for uname to exit before reading, and only its first output
					// line is used.
					p.waitFor();
					BufferedReader b = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line = "";
					String uname = b.readLine();
					b.close();
					// No output from uname leaves nothing to match, so class loading fails with
					// setup instructions.
					if(uname == null)
						throw new Error("Unsupported or unknown system architecture, set environment variable MACHTYPE i.e.:\n" +
								"$ export MACHTYPE=<ARCH>-<OS>\n"+
								"If MACHTYPE is already a shell varaible and is set then:\n" +
								"$ export MACHTYPE=$MACHTYPE\n"+
								"Alternatively make sure the Java system property actual.os.arch is set to a valid architecture such as x86_64, i386, sparc, ppc."
						);
					// These are substring tests checked in order. x86_64 must come before x86
					// because "x86_64" also contains "x86", and i686 is mapped to i386.
					if(uname.contains("x86_64"))
						ARCH ="x86_64"; 
					else if (uname.contains("i686"))
						ARCH = "i386";
					else if (uname.contains("i386"))
						ARCH = "i386";
					else if (uname.contains("x86"))
						ARCH = "i386";
					else if (uname.contains("sparc"))
						ARCH = "sparc";
					else if (uname.contains("PowerPC"))
						ARCH = "ppc";
					else if (uname.contains("ppc"))
						ARCH = "ppc";
					else if (uname.contains("amd64"))
						ARCH = "x86_64";
					else
						throw new Error("Unsupported or unknown system architecture '" + uname + "', set environment variable MACHTYPE i.e.:\n" +
								"$ export MACHTYPE=<ARCH>-<OS>\n"+
								"If MACHTYPE is already a shell varaible and is set then:\n" +
								"$ export MACHTYPE=$MACHTYPE\n"+
								"Alternatively make sure the Java system property actual.os.arch is set to a valid architecture such as x86_64, i386, sparc, ppc."
						);
				}catch(InterruptedException e){
					// A static initialiser cannot throw checked exceptions, so each one is wrapped
					// in an Error.
					throw new Error(e);
				}catch(IOException e){
					throw new Error(e);
				}	
			}
		}else if(machtype.contains("-"))
			ARCH = machtype.substring(0, machtype.indexOf('-'));
		else
			ARCH = machtype;
	}

}
