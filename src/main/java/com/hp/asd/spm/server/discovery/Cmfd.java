/*
 * Controls the cmfd daemon by running its init script with start, stop, restart, update or status.
 * The script path is chosen once at class load from the OS name and a system property. The four
 * control commands wait for the script and drop its exit value. status() returns the script exit
 * value, and isDaemonAlive() treats 0 as running.
 */
package com.hp.asd.spm.server.discovery;

import org.apache.log4j.Logger;

public class Cmfd{
    private static final String DAEMON_NAME   = "cmfd";
    private static final String DAEMON_SCRIPT_CMD_TRU64 = "/sbin/init.d/cmfd";
    private static final String DAEMON_SCRIPT_CMD_LINUX = "/etc/init.d/cmfd";
    /**
     * Not final so the static block can replace it.
     */
    private static       String m_daemon_script_cmd = DAEMON_SCRIPT_CMD_TRU64;
    private static final String DAEMON_START            = "start";
    private static final String DAEMON_STOP             = "stop";
    private static final String DAEMON_RESTART          = "restart";
    private static final String DAEMON_UPDATE           = "update";
    private static final String DAEMON_STATUS           = "status";

    private static Logger m_log = Logger.getLogger( Cmfd.class );

    static{String os_name;
	   os_name = System.getProperty("os.name");
	   // The Linux script path is used only when os.name is exactly "Linux"; every other system
	   // gets the Tru64 path. The system property systemmap.cmf.init, when set, overrides both.
	   if(os_name.equals("Linux")) m_daemon_script_cmd = DAEMON_SCRIPT_CMD_LINUX;
	   m_daemon_script_cmd = System.getProperty(SystemMapConfig.CMFINITSCRIPT, m_daemon_script_cmd);
	  }


    public static void start()  {daemonCommand(DAEMON_START);}
    public static void stop()   {daemonCommand(DAEMON_STOP);}
    public static void restart(){daemonCommand(DAEMON_RESTART);}
    public static void update() {daemonCommand(DAEMON_UPDATE);}



    private static void daemonCommand(String command){
	// exec(String) splits the command on whitespace, so a script path containing spaces becomes
	// several arguments. The exit value is ignored, and failures are logged only at debug level.
	try{Runtime.getRuntime().exec(m_daemon_script_cmd+" "+command).waitFor();
	   } catch(Exception e) {
               m_log.debug("Exception caught in daemonCommand("+command+")", e);
          }
    }


  public static int status()
  {int exitCode = 911;
   try
   {Runtime rt = Runtime.getRuntime();
    Process proc = rt.exec(m_daemon_script_cmd+" "+DAEMON_STATUS);
    proc.waitFor();
    exitCode = proc.exitValue();
    proc.destroy(); // has exited: this only closes its streams
   }
   catch(Exception e)
   {m_log.debug("Exception caught in status().", e);
   }
   return exitCode;
  }

    /**
     * Any nonzero status, including 911 when the script could not run, counts as not alive.
     */
    public static boolean isDaemonAlive(){return (status() == 0);}
}
