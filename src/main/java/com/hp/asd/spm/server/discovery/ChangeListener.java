/*
 * A daemon thread that listens for UDP datagrams on the loopback address, by default port 5100.
 * Each datagram is decoded by parsePacket() into strings and logged. A first string of "reload"
 * makes the shared SystemMapStorage reload, and any other command is only logged. If the socket
 * cannot be bound, run() logs the error and returns. signalToStop() clears the socket, and the
 * loop ends at its next check.
 */
package com.hp.asd.spm.server.discovery;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ChangeListener extends Thread
{SystemMapStorage m_storage;
 int m_port;
 Logger m_log = Logger.getLogger(ChangeListener.class);
 DatagramSocket m_socket;

 public static final int DEFAULT_PORT = 5100;
 public static final int RELOAD_MAP = 0,
                         SAVE_MAP = 1;
 
 public ChangeListener(SystemMapStorage sm)
 {this(sm, DEFAULT_PORT);
 }
 
 public ChangeListener(SystemMapStorage sm, int port)
 {super("amsmgr_changer");//$NON-NLS-1$
  setDaemon(true);
  m_storage = sm;
  m_port = port;
  m_socket = null;
 }
 
 public void run()
 {int packetSize = 512;
  byte [] packetArea = new byte[packetSize];
  try
  {InetAddress ia = InetAddress.getByName("127.0.0.1");//$NON-NLS-1$
   m_socket = new DatagramSocket(m_port, ia);
  }
  catch(UnknownHostException uhe)
  {m_log.error("Exception starting ChangeListener", uhe);
  }
  catch(SocketException se)
  {m_log.error("Exception starting ChangeListener", se);
  }

  /*
   * Process incoming datagram packets 
   */
  while (!isInterrupted() && (m_socket != null))
  {try
   {DatagramPacket packet = new DatagramPacket(packetArea, packetArea.length);
    m_socket.receive(packet);
    String [] args = parsePacket( packet );
    logPacket(args);
    // A zero-length packet yields no strings, so args[0] throws and the generic catch below logs
    // it as a socket error.
    if (args[0].equals("reload")) {
     m_storage.reload();
    }
   }
   catch(InterruptedIOException e)
   {m_log.debug("timeout waiting for changes to SystemMap.xml");
   }
   catch(Exception e)
   {m_log.error("socket error", e);
   }
  }
 }

 private void logPacket( String [] args )
 {StringBuffer buf = new StringBuffer("rcvd: ");//$NON-NLS-1$
  buf.append(" args ");
  for (int idx = 0; idx < args.length; ++idx)
  {if (idx != 0) {buf.append(", ");}
   buf.append("\"");
   buf.append(args[idx]);
   buf.append("\"");
  }
  m_log.debug(buf.toString());
 }
 
 /**
  * Layout: a 4-byte little-endian length, then that many bytes of zero-terminated text, repeated.
  * For example, 06 00 00 00 "reload" gives ["reload"]. Indexes count from the start of the buffer.
  * A negative length ends the list.
  */
 private String [] parsePacket( DatagramPacket dp )
 {byte [] buffer = dp.getData();
  int offset = dp.getOffset();
  int length = dp.getLength();
  ArrayList args = new ArrayList();
  int idx = 0;
  while (idx < length)
  {int arglen = BinUtils.parse_uint32(buffer, idx);
   if (arglen < 0) {break;}
   idx += 4;
   args.add(BinUtils.parse_String(buffer, idx, arglen));
   idx += arglen;
  }
  return (String [])args.toArray(new String[0]);
 }
 
 
 /**
  * The loop sees this only after the current receive() returns; the socket is not closed here.
  */
 public void signalToStop()
 {m_socket = null;
 }
}
