package com.hp.asd.spm.server.discovery;

/**
 * Thrown when a name is not unique. 
 * 
 */
public class NonUniqueNameException extends java.lang.IllegalArgumentException {

     /**
     *
     * @param s the detail message
     */
    public NonUniqueNameException(String s) {
	// Unchecked, as an IllegalArgumentException subclass, so callers need not declare it.
	super(s);
    }
   

}
