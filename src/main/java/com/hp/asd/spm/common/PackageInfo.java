/*
 * Reads the implementation vendor, version and title from this package's manifest data once, in
 * the static initializer, and exposes them through static getters. The vendor and title strings
 * are each split on '?', newline, carriage return and form feed into up to five positional fields,
 * which packs company and build details into two attributes. Every getter substitutes fixed
 * placeholder text when its field is null, so callers never receive null. isJavaVersionCROK
 * compares the fixed compile-time version constant with the java.version system property, on the
 * major and minor numbers only.
 */
package com.hp.asd.spm.common;

import java.util.StringTokenizer;
import java.util.Vector;

public class PackageInfo {

	private static final String  PACKAGE_NAME                    = "com.hp.asd.spm.common";

	/**
	 * Each character is a separate delimiter, and StringTokenizer skips empty tokens. So "A??B"
	 * yields two fields, A and B, not three, and an empty field cannot be encoded to hold later
	 * fields in place.
	 */
	private static final String  STRING_TOKENS                   = "?\n\r\f";

	/**
	 * Fixed text, not read from the class files; isJavaVersionCROK compares only its first two
	 * dot-separated parts with the runtime version.
	 */
	private static final String  COMPILED_WITH_JAVA_VERSION      = "1.4.2";
	
	/**
	 * These stay null when the package or a manifest attribute is absent; the getters turn null
	 * into placeholder text.
	 */
	private static String        implementationVendor            = null;
	private static String        implementationVersion           = null;
	private static String        implementationTitle             = null;

	private static String        companyName                     = null;
	private static String        companyInitial                  = null;
	private static String        groupInitial                    = null;
	private static String        projectInitial                  = null;
	private static String        copyrightYear                   = null;

	private static String        buildVersion                    = null;
	private static String        applicationName                 = null;
	private static String        applicationInitial              = null;
	private static String        buildDate                       = null;
	private static String        buildDateAndTime                = null;
	private static String        buildType                       = null;

	private static String        javaVersionRuntime              = null;
	
	static {
		// getPackage returns null when no class loader has defined the package; in that case only
		// javaVersionRuntime gets set.
		Package pkg = Package.getPackage (PACKAGE_NAME);

		if (null != pkg) {

			implementationVendor  = pkg.getImplementationVendor  ();
			implementationVersion = pkg.getImplementationVersion ();
			implementationTitle   = pkg.getImplementationTitle   ();
	
			Vector v = new Vector ();
			int    n = 0;
	
			if (null != implementationVendor) {
	
				StringTokenizer tokenizer = new StringTokenizer (implementationVendor, STRING_TOKENS);
	            n = tokenizer.countTokens ();
	            v.clear ();
	                
				while (tokenizer.hasMoreTokens ()) {
					v.add (tokenizer.nextToken ());
				}
	
				n = v.size ();
	
				if (n >= 1) companyName     = (String) v.get (0);
				if (n >= 2) companyInitial  = (String) v.get (1);
				if (n >= 3) groupInitial    = (String) v.get (2);
				if (n >= 4) projectInitial  = (String) v.get (3);
				if (n >= 5) copyrightYear   = (String) v.get (4);
	
			}
	
			if (null != implementationVersion) {
	
				buildVersion = implementationVersion;
	
			}
	
			if (null != implementationTitle) {
	
				StringTokenizer tokenizer = new StringTokenizer (implementationTitle, STRING_TOKENS);
				n = tokenizer.countTokens ();
				// The vector still holds the vendor tokens. Without this clear, the title tokens
				// would be appended after them and indices 0 to 4 would read vendor values.
				v.clear ();
	
				while (tokenizer.hasMoreTokens ()) {
					v.add (tokenizer.nextToken ());
				}
	
				n = v.size ();
	
				// Title fields in order: application name, application initial, build date, build
				// date and time, build type.
				if (n >= 1) applicationName    = (String) v.get (0);
				if (n >= 2) applicationInitial = (String) v.get (1);
				if (n >= 3) buildDate          = (String) v.get (2);
				if (n >= 4) buildDateAndTime	= (String) v.get (3);
				if (n >= 5) buildType          = (String) v.get (4);
	
			}

		}
		
		// Runs whether or not the package was found; "0.0.0" is the fallback when the property is
		// missing.
		javaVersionRuntime = System.getProperty ("java.version", "0.0.0");

	}

	public static String getImplementationVendor () {
		return (null != implementationVendor?implementationVendor:"vendor unknown");
	}

	public static String getImplementationVersion () {
		return (null != implementationVersion?implementationVersion:"version unknown");
	}

	public static String getImplementationTitle () {
		return (null != implementationTitle?implementationTitle:"title unknown");
	}

	public static String getCompanyName () {
		return (null != companyName?companyName:"company name unknown");
	}

	public static String getCompanyInitial () {
		return (null != companyInitial?companyInitial:"CI?");
	}

	public static String getGroupInitial () {
		return (null != groupInitial?groupInitial:"GI?");
	}

	public static String getProjectInitial () {
		return (null != projectInitial?projectInitial:"PI?");
	}

	public static String getCopyrightYear () {
		return (null != copyrightYear?copyrightYear:"CY?");
	}

	public static String getBuildVersion () {
		return (null != buildVersion?buildVersion:"version unknown");
	}

	public static String getApplicationName () {
		return (null != applicationName?applicationName:"application name unknown");
	}

	public static String getApplicationInitial () {
		return (null != applicationInitial?applicationInitial:"AI?");
	}

	public static String getBuildDate () {
		return (null != buildDate?buildDate:"BD?");
	}

	public static String getBuildDateAndTime () {
		return (null != buildDateAndTime?buildDateAndTime:"BDAT?");
	}

	public static String getBuildType () {
		return (null != buildType?buildType:"BT?");
	}
	
	/**
	 * Get Java version compiled with.
	 * @return The Java version this application is compiled with.
	 */
	public static String getJavaVersionCompiledWith () {
		return COMPILED_WITH_JAVA_VERSION;
	}
	
	/**
	 * Get default/runtime Java version
	 * @return Default/runtime Java version.
	 */
	public static String getJavaVersionRuntime () {
		return null!=javaVersionRuntime?javaVersionRuntime:"0.0.0";
	}

	/**
	 * Checks for Compile/Run Time Java version compatibility. (by comparing
	 * the major and minor release numbers.)
	 * @return True if java version compiled with and run time java version match. 
	 */
	public static boolean isJavaVersionCROK () {
		
		// Stays false unless both versions match on their major and minor parts, and also on any
		// exception, whose message goes to stderr. Example: "1.4.2" against runtime "1.4.2_08"
		// splits to {1,4,2_08}, giving true; against "1.5.0" the minor parts differ, giving false.
		boolean b = false;
		
		try {
				String[] saCompiledWith = split3 (COMPILED_WITH_JAVA_VERSION, ".");
				String[] saRuntime      = split3 (javaVersionRuntime,          "."); 

				if (    saCompiledWith.length == 3
						&& saRuntime     .length == 3
						&& saCompiledWith [0]   .equals (saRuntime [0])
						&& saCompiledWith [1]   .equals (saRuntime [1])
				) {
					b = true;
				}
				
		} catch (Exception e) {
			System.err.println ("Exception in PackageInfo.isJavaVersionCROK: " + e.getMessage ());
		}

		return b;		
	}
	
	// Splits into at most three parts; once no further delimiter is found,
	// the remaining slots all get the rest of the string.
	private static String[] split3 (String s, String d) {
		String[] sA = {"", "", ""};
		
		if (null != s) {
						
			int b = 0;

			for (int i = 0; i < sA.length && b < s.length (); i++) {
				int e = s.indexOf (d, b);
				// Trace for "1.4": slot 0 gets "1" and b moves to 2. No dot follows, so slots 1
				// and 2 both get "4" while b stays at 2. A trailing dot, as in "1.", ends the loop
				// with slots 1 and 2 left empty. A leading dot makes e equal b, so ".4" is copied
				// whole into every slot.
				if (e > b) {
					sA [i] = s.substring (b, e);
					b = e + 1;
				} else {
					sA [i] = s.substring (b);
				}
			}
		}
		
		return sA;
	}

}
