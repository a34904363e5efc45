/*
 * Reads little-endian unsigned integers and zero-terminated strings from byte arrays at a given
 * offset. Reading past the array end throws ArrayIndexOutOfBoundsException.
 */
package com.hp.asd.spm.server.discovery;

import org.apache.log4j.Logger;

public class BinUtils
{private static Logger m_log = Logger.getLogger( BinUtils.class );

 /**
  * Bytes 34 12 give 0x1234.
  */
 public static int parse_uint16( byte [] bytes, int offset )
 {return ((bytes[offset]&0xFF)+((bytes[offset+1]&0xFF)<<8));
 }

 /**
  * Returns an int, so values with the top bit set come out negative: FF FF FF FF gives -1.
  */
 public static int parse_uint32( byte [] bytes, int offset )
 {return ((bytes[offset]&0xFF)+((bytes[offset+1]&0xFF)<<8)+((bytes[offset+2]&0xFF)<<16)+((bytes[offset+3]&0xFF)<<24));
 }

 /**
  * Likewise, a top byte of 0x80 or more gives a negative long.
  */
 public static long parse_uint64( byte [] bytes, int offset )
 {return ((long)(bytes[offset]&0xFF)
             +((long)(bytes[offset+1]&0xFF)<<8)
             +((long)(bytes[offset+2]&0xFF)<<16)
             +((long)(bytes[offset+3]&0xFF)<<24)
             +((long)(bytes[offset+4]&0xFF)<<32)
             +((long)(bytes[offset+5]&0xFF)<<40)
             +((long)(bytes[offset+6]&0xFF)<<48)
             +((long)(bytes[offset+7]&0xFF)<<56)
               );
 }

 /**
  * Stops at the first zero byte or after len bytes, so "ab\0c" with len 4 gives "ab". Bytes are
  * decoded with the platform default charset.
  */
 public static String parse_String( byte [] barray, int offset, int len ) {
  int i=0;
  while ( ( i < len ) && ( barray[ i + offset ] != 0 ) ) i++;
  return new String( barray, offset, i );
 }
}
