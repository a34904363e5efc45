package com.hp.asd.spm.server.discovery;

import com.hp.asd.spm.common.discovery.SystemMapConstants;
import com.hp.asd.spm.mpmuintf.PropertyConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class Amsmgr implements SystemMapConstants, SystemMapConfig, PropertyConstants {
  /**
   * Each code is a row index into _base_args. ADD_SYSTEMGENERIC has the same base row as
   * ADD_SYSTEM but does not get the "-platform" pair, which is added only for ADD_SYSTEM.
   */
  public static final int ADD_PLATFORM = 0,
    UPDATE_PLATFORM = 1,
    REMOVE_PLATFORM = 2,
    ADD_SYSTEM = 3,
    UPDATE_SYSTEM = 4,
    REMOVE_SYSTEM = 5,
    ADD_CACHE = 6,
    UPDATE_CACHE = 7,
    REMOVE_CACHE = 8,
    ADD_SYSTEMGENERIC = 9;

  /**
   * Leading arguments per type code; the constructor appends the key after the last flag, so
   * UPDATE_CACHE with key "p1" gives "-update cache -platform p1".
   */
  private static final String [][] _base_args = { {"-add", "platform", "-name"  },
                                                  {"-update", "platform", "-name"  },
                                                  {"-remove", "platform", "-name"  },
                                                  {"-add", "system", "-name"  },
                                                  {"-update", "system", "-name"  },
                                                  {"-remove", "system", "-name"  },
                                                  {"-add", "cache", "-platform" },
                                                  {"-update", "cache", "-platform" },
                                                  {"-remove", "cache", "-platform" },
                                                  {"-add", "system", "-name"  } // for SystemGeneric
                                                   };

  /**
   * Maps PropertyMap names to amsmgr flags; names not listed here are never passed to amsmgr.
   */
  private static final String [][] _prop_map = { {"Name", "-newname"},
                                                 {"Address", "-addr"},
                                                 {"Port Number", "-port"},
                                                 {"Model", "-model"},
                                                 {"Description", "-comment"},
                                                 {"Template", "-template"},
                                                 {"Type", "-type" },
                                                 {"Enable", "-enable"},
                                                 {"Logging Enabled", "-logging"},
                                                 {"Events Enabled", "-events"},
                                                 {"Event File", "-evfile"},
                                                 {"First TS Port", "-first_ts_port"},
                                                 {"Last TS Port", "-last_ts_port"},
                                                 {"Mapped Port", "-mport" },
                                                 {"Auth Enabled", "-auth" }};
  /**
   * Filled once by the static block below and only read afterwards; capacity is twice the entry
   * count.
   */
  protected static HashMap m_propMap = null;
  static {m_propMap = new HashMap(_prop_map.length*2);
          for (int x = 0; x < _prop_map.length; ++x)
          {m_propMap.put(_prop_map[x][0], _prop_map[x][1]);}
  }

  /**
   * Null until init() runs; constructors test it to trigger init(). Two threads may both run
   * init(), each computing the values from the same properties.
   */
  private static volatile String amsmgr_path = null;
  /**
   * Extra arguments inserted right after the program path; empty until init() runs.
   */
  private static String[] amsmgr_opt = new String[0];

  public static final int SUCCESS = 0; // exit value of a successful amsmgr run

  /**
   * Set only by the typed constructor.
   */
  private int m_cmdcode;
  private String[] m_cmdarray;
  /**
   * Stays -1 until execAndWait() reads an exit value.
   */
  private int m_exitValue = -1;
  /**
   * Set only when the exit value is nonzero, and m_outputMsg only when it is zero.
   */
  private String m_errorMsg = null;
  private String m_outputMsg = null;

  /**
   * Only the exact text "true" gives "1"; "TRUE", "yes" and "" all give "0".
   */
  private String toBoolean(String str)
  {return (str.equals("true") ? "1" : "0");
  }

  /**
   * A relative path is resolved against the storage directory, so the default "bin/amsmgr" with
   * directory /x becomes /x/bin/amsmgr.
   */
  protected static void init() {
    File dir = SystemMapStorage.getDirectory();
    String path = System.getProperty("systemmap.amsmgr", "bin/amsmgr");
    File f = new File(path);
    if (!f.isAbsolute()) {
      f = new File(dir, path);
    }

    ArrayList args = new ArrayList();
    String opt = System.getProperty("systemmap.amsmgr.opt");
    if (opt != null) {
      // Options are split on whitespace with no quoting, so "-v -q" gives two arguments and no
      // option can contain a space.
      StringTokenizer st = new StringTokenizer(opt);
      while (st.hasMoreTokens()) {
        args.add(st.nextToken());
      }
    }
    amsmgr_opt = (String[]) args.toArray(new String[0]);
    // Set last: a constructor that sees it non-null finds the options set too.
    amsmgr_path = f.getAbsolutePath();
  }

  static private Logger m_log = Logger.getLogger( Amsmgr.class );

  /**
   * Builds a "-get keyword" query.
   */
  public Amsmgr(String configFile, String keyword) {
    this( configFile, keyword, null );
  }

  /**
   * With a null value this builds "-get keyword"; otherwise "-set keyword=value", so keyword
   * "port" and value "5" give "-set port=5". The keyword may not contain "=", quotes, "+", "-" or
   * whitespace, since "=" splits it from the value; the value is not checked.
   */
  public Amsmgr(String configFile, String keyword, String value) {
    if (amsmgr_path == null) {init();}
    for (int i = 0; i < keyword.length(); i++) {
      if ("=+-'`\" \r\n\t".indexOf(keyword.charAt(i)) != -1) {
        throw new IllegalArgumentException(keyword);
      }
    }
    ArrayList cmdList = new ArrayList();
    cmdList.add(amsmgr_path);
    for (int i = 0; i < amsmgr_opt.length; i++) {
      cmdList.add(amsmgr_opt[i]);
    }
    cmdList.add("-config");
    cmdList.add(configFile);
    if (value == null) {
      cmdList.add("-get");
      cmdList.add(keyword);
    } else {
      cmdList.add("-set");
      cmdList.add(new StringBuffer().append(keyword).append("=").append(value).toString());
    }

    m_cmdarray = (String[]) cmdList.toArray(new String[0]);
  }

  /**
   * type must be 0 to 9 or the _base_args lookup throws. props is read only for the add and update
   * platform and system codes, and platKey only for ADD_SYSTEM.
   */
  public Amsmgr(int type, String key, String platKey, PropertyMap props) {
    if (amsmgr_path == null) {init();}

    ArrayList cmdList = new ArrayList();
    cmdList.add(amsmgr_path);
    for (int i = 0; i < amsmgr_opt.length; i++) {
       cmdList.add(amsmgr_opt[i]);
    }
    String [] base = _base_args[type];
    int idx = 0;
    while (idx < base.length) {cmdList.add(base[idx++]);}
    cmdList.add(key);
    if (type == Amsmgr.ADD_SYSTEM) {
      cmdList.add("-platform");
      cmdList.add(platKey);
    }
    m_cmdcode = type;
    switch (type) {
      case ADD_PLATFORM:
      case ADD_SYSTEM:
      case ADD_SYSTEMGENERIC:
        // Add codes send every mapped property held in the map.
        Set keys = props.keySet();
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
          String pkey = (String) iter.next();
          String keyword = (String) m_propMap.get(pkey);
          // "Name" is skipped because its value already follows "-name" as the key; its "-newname"
          // flag is for updates.
          if ((keyword == null) || pkey.equals("Name")) continue;
          String value = props.getProperty(pkey);
          if (value == null) {value = "";}
          // These four properties are sent as "1" or "0"; a missing value becomes "" and then "0".
          if (pkey.equals("Enable") || pkey.equals("Logging Enabled")
              || pkey.equals("Events Enabled") || pkey.equals("Auth Enabled")) {
            value = toBoolean(value);
          }
          cmdList.add(keyword);
          cmdList.add(value);
        }
        break;
      case UPDATE_PLATFORM:
      case UPDATE_SYSTEM:
        // Update codes send only changed properties, so an update with no changes runs with just
        // the base arguments and key. A changed "Name" becomes "-newname", which renames the
        // entry.
        Collection changed = props.changed();
        for (Iterator iter = changed.iterator(); iter.hasNext();) {
          String pkey = (String) iter.next();
          String keyword = (String) m_propMap.get(pkey);
          String value = props.getProperty(pkey);
          if (value == null) {value = "";}
          if (keyword != null) {
            cmdList.add(keyword);
            if (pkey.equals("Enable") || pkey.equals("Logging Enabled")
                || pkey.equals("Events Enabled") || pkey.equals("Auth Enabled")) {
              value = toBoolean(value);
            }
            cmdList.add(value);
          } else {
            // Changed properties with no flag in the map are logged and left out of the command.
            m_log.warn(new StringBuffer()
                    .append("Cannot modify property '").append(pkey).append("'")
                    .append(" because the arg and/or value are null:\n")
                    .append("arg ").append(keyword)
                    .append(", value ").append(value).toString());
          }
        }
        break;
      default:
    }
    m_cmdarray = (String[]) cmdList.toArray(new String[0]);
  }

  /**
   * Returns the internal array itself, so changing its elements changes what exec() runs.
   */
  public String[] getCommand() {
    return m_cmdarray;
  }

  /**
   * Waits one second before every launch, ignoring an interrupt. The array is passed to exec
   * directly, so each element stays one argument even if it has spaces. Returns null if the launch
   * throws; the error is logged.
   */
  public Process exec() {    
    Process p = null;    
    try {
      Thread.sleep(1000);
    } catch(InterruptedException ie) {}
    try {
      p = Runtime.getRuntime().exec(m_cmdarray);
      StringWriter sw = new StringWriter();
      // Builds the logged form of the command: arguments starting with "-" or "/" or holding "="
      // are written bare, the rest quoted, so "/opt/amsmgr -remove platform -name p1" logs as
      // /opt/amsmgr -remove platform -name "p1".
      for (int iarg = 0; iarg < m_cmdarray.length; ++iarg) {
        String arg = m_cmdarray[iarg];
        char c1 = ' ';
        // An empty argument falls to the quoted branch and is logged as "".
        if (arg.length() > 0) {c1 = arg.charAt(0);}
        if (c1 == '-' || c1 == '/') { // option flag
        sw.write(arg);
        } else {
          if (arg.indexOf('=') != -1) {
            sw.write(arg);
          } else {
            sw.write(new StringBuffer()
                     .append("\"").append(arg).append("\"")
                     .toString());
          }
        }
        sw.write(" ");
      }
      m_log.info(sw.toString());
    } catch (IOException e) {
      m_log.error("cannot run " + m_cmdarray[0], e);
    }
    return p; 
  }


    /**
     * Runs with nothing written to the process stdin.
     */
    public int execAndWait() { 
      return this.execAndWait(null);
    }


    /**
     * Reads one output stream of a process to its end on its own thread, so that the process never
     * blocks on a full pipe while the caller waits for it.
     */
    private static class StreamReader extends Thread {
      private InputStream m_stream;
      /**
       * Read by execAndWait() only after join(), when all output is in it.
       */
      ByteArrayOutputStream m_bos = new ByteArrayOutputStream();

      StreamReader(InputStream stream) {
        m_stream = stream;
        // Reading begins as soon as the reader is built.
        start();
      }

      public void run() {
        try {
          byte [] buffer = new byte[512];
          int bytesRead = 0;
          // An IOException ends reading quietly and keeps the bytes read so far.
          while ((bytesRead = m_stream.read(buffer)) > -1) {
              m_bos.write(buffer,0,bytesRead);
          }
        } catch (IOException ie) {}
      }
    }


    /**
     * Optionally copies io_stream to the process stdin and then closes both streams. Returns the
     * exit value, or -1 if nothing ran; io_stream is then left open.
     */
    public int execAndWait(InputStream io_stream) {    

      Process p = exec(); 

      // stdout and stderr are read while the process runs, so that it can write more than a
      // pipe holds.
      StreamReader out = null, err = null;
      if (p != null) {
        out = new StreamReader(p.getInputStream());
        err = new StreamReader(p.getErrorStream());
      }

      // Allow this method to use an input stream argument to stream data to
      // the process. 
      if (io_stream != null && p != null) {
        OutputStream os = p.getOutputStream();
        try {
          byte buf[] = new byte[512];

          int cnt;
          while ((cnt = io_stream.read(buf)) != -1) {
            os.write(buf, 0, cnt);
          }
        } catch (IOException e) {
          StringWriter sw = new StringWriter();
          e.printStackTrace(new PrintWriter(sw));
          m_log.error(sw.toString());
        } finally {
          // Closing the process stdin gives it end of file.
          try {os.close();} catch (IOException e) {}
          try {io_stream.close();} catch (IOException e) {}
        }
      }


      // An interrupted wait is retried, so the loop ends only once the exit value and output
      // have been read.
      while (p != null) {
        try {
          p.waitFor();
          // Joining after waitFor() makes sure both buffers hold all output before they are read.
          out.join();
          err.join();
          m_exitValue = p.exitValue();
          // Only one message is kept per run: stderr on failure, stdout on success, each decoded
          // with the platform default charset.
          if (m_exitValue != Amsmgr.SUCCESS) {
            m_errorMsg = err.m_bos.toString();
          }
          else {
            m_outputMsg = out.m_bos.toString();
          }
          p.destroy(); // has exited: this only closes its streams
          p = null; // terminate loop
        } catch(InterruptedException ie) {}
      }
      return m_exitValue; 
    }


    /**
     * -1 until execAndWait() has read an exit value.
     */
    public int exitValue() {    
      return m_exitValue; 
    }


    public String errorMsg() {    
      return m_errorMsg;
    }


    public String outputMsg() {    
      return m_outputMsg;
    }
}
