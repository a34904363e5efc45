/*
 * A SOAP exception for a failed amsmgr run: the fault code is "amsmgr:" plus the exit value, for
 * example "amsmgr:2".
 */
package com.hp.asd.spm.server.discovery;

import org.apache.soap.SOAPException;

public class AmsmgrException extends SOAPException
{private int m_exitValue;

 public AmsmgrException(int amsmgrCode, String varInfo)
 {super("amsmgr:"+amsmgrCode, varInfo);
  m_exitValue = amsmgrCode;
 }
 
 public int exitValue()
 {return m_exitValue;
 }
}
