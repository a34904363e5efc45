/*
 * Holds one event as strings: a name, a priority, an optional timestamp and up to three optional
 * name/value pairs. Overloaded constructors fill whichever fields are given and leave the rest
 * null. toString renders the event as a labelled, readable line, and toValue renders it as a
 * semicolon-separated record ending in a newline.
 */
package com.hp.asd.spm.server;

import org.apache.log4j.Logger;

public final class SPMSEvent {
	
	// common attributes	
	private static Logger m_log = Logger.getLogger(SPMSEvent.class);
	/**
	 * Name and priority are set by every constructor; timestamp is set only by the overloads that
	 * take one.
	 */
	protected String eName 		= null;
	protected String ePriority 	= null;
	protected String eTimeStamp     = null;
	
	// these attributes for optional user data
	protected String eVarName1	= null;
	protected String eVarValue1	= null;
	protected String eVarName2	= null;
	protected String eVarValue2     = null;
	protected String eVarName3      = null;
	protected String eVarValue3	= null;
	
	/*
	 * constructors 
	 */
	public SPMSEvent()
	{
		// The no-argument form sets a fixed name and priority "100" and leaves the timestamp and
		// all pairs null.
		this.eName = "ams.spm.server";
		this.ePriority = "100";
	}
	
	public SPMSEvent(String name, String priority)
	{
		this.eName = name;
		this.ePriority = priority;
	}
	
	public SPMSEvent(String name, String priority, String timeStamp)
	{
		this.eName = name;
		this.ePriority = priority;
		this.eTimeStamp = timeStamp;
	}
	
	public SPMSEvent(String name, String priority, String varName1, String varValue1)
	{
		// Only the two one-pair constructors write a debug line.
		m_log.debug("constructing one var: " + name);		
		this.eName = name;
		this.ePriority = priority;
		this.eVarName1 = varName1;
		this.eVarValue1 = varValue1;
	}
		
	public SPMSEvent(String name, String priority, String timeStamp, String varName1, String varValue1)
	{
		m_log.debug("constructing one var: " + name);		
		this.eName = name;
		this.ePriority = priority;
		this.eTimeStamp = timeStamp;
		this.eVarName1 = varName1;
		this.eVarValue1 = varValue1;
	}
		
	public SPMSEvent(String name, String priority, String varName1, String varValue1, String varName2, String varValue2)
	{
		this.eName = name;
		this.ePriority = priority;
		this.eVarName1 = varName1;
		this.eVarValue1 = varValue1;
		this.eVarName2 = varName2;
		this.eVarValue2 = varValue2;
	}
		
	public SPMSEvent(String name, String priority, String timeStamp, String varName1, String varValue1, String varName2, String varValue2)
	{
		this.eName = name;
		this.ePriority = priority;
		this.eTimeStamp = timeStamp;
		this.eVarName1 = varName1;
		this.eVarValue1 = varValue1;
		this.eVarName2 = varName2;
		this.eVarValue2 = varValue2;
	}
	
	public SPMSEvent(String name, String priority, String varName1, String varValue1, String varName2, String varValue2, String varName3, String varValue3)
	{
		this.eName = name;
		this.ePriority = priority;
		this.eVarName1 = varName1;
		this.eVarValue1 = varValue1;
		this.eVarName2 = varName2;
		this.eVarValue2 = varValue2;
		this.eVarName3 = varName3;
		this.eVarValue3 = varValue3;
	}
		
	public SPMSEvent(String name, String priority, String timeStamp, String varName1, String varValue1, String varName2, String varValue2, String varName3, String varValue3)
	{
		this.eName = name;
		this.ePriority = priority;
		this.eTimeStamp = timeStamp;
		this.eVarName1 = varName1;
		this.eVarValue1 = varValue1;
		this.eVarName2 = varName2;
		this.eVarValue2 = varValue2;
		this.eVarName3 = varName3;
		this.eVarValue3 = varValue3;
	}
		
	public String getName() 
	{
		// Returns the fully qualified class name whatever eName holds; toString uses it as its
		// prefix.
		return SPMSEvent.class.getName();
	}
	
	public String toString()
	{
		// StringBuffer appends null fields as the text "null", so every label always appears.
		StringBuffer sb = new StringBuffer(getName() + ": ");
		sb.append("name").append(" = ").append(eName).append(", ");
		sb.append("priority").append(" = ").append(ePriority).append(", ");
		sb.append("timeStamp").append(" = ").append(eTimeStamp).append(", ");
		sb.append("varName1 = ").append(eVarName1).append(", ");
		sb.append("varValue1 = ").append(eVarValue1).append(", ");
		sb.append("varName2 = ").append(eVarName2).append(", ");
		sb.append("varValue2 = ").append(eVarValue2).append(" ");
		sb.append("varName3 = ").append(eVarName3).append(", ");
		sb.append("varValue3 = ").append(eVarValue3).append(" ");
		return sb.toString(); 
	}
	
	public String toValue()
	{
		// Fields come out in the order timestamp, priority, name, then the pairs; for example, new
		// SPMSEvent("a", "5").toValue() gives "null;5;a;null;null;null;null;null;null\n".
		StringBuffer sb = new StringBuffer("");
		sb.append(eTimeStamp).append(";");
		sb.append(ePriority).append(";");
		sb.append(eName).append(";");
		sb.append(eVarName1).append(";");
		sb.append(eVarValue1).append(";");
		sb.append(eVarName2).append(";");
		sb.append(eVarValue2).append(";");
		sb.append(eVarName3).append(";");
		sb.append(eVarValue3).append("\n");
		return sb.toString(); 
	}
}
