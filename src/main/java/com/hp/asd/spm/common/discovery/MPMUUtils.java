package com.hp.asd.spm.common.discovery;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class MPMUUtils
{

    /**
     * Creates and returns a MarvelID, using an instance's IP address.
     * IP address is passed by its string representation, e.g.
     * "192.168.1.100".
     * Returns a string representation of the marvel ID, e.g.
     * "MV-c0a80164".
     */
    public final static String getMarvelID( String ip )
    {
        StringBuffer id = new StringBuffer( "MV-" );

        try
        {
            // convert the ip string to an InetAdress
            InetAddress inetAddr = InetAddress.getByName( ip );
            byte[] addr = inetAddr.getAddress();

            // append the marvel components as toStrings
            for (int i = 0; i < addr.length; i++)
            {
                // Masking before the shift drops sign extension of negative bytes. Example: byte
                // 0xc0 (-64) gives high 12 ("c") and low 0.
                int high = (addr[i] & 0xf0) >> 4;
                int low = addr[i] & 0xf;

                id.append( Integer.toString( high, 16 ) );
                id.append( Integer.toString( low, 16 ) );
            }
        }
        catch (UnknownHostException uhe)
        {
            // A host name is resolved too. An unresolvable input is reported as an
            // IllegalArgumentException carrying the original string.
            throw new IllegalArgumentException( ip );
        }

        return id.toString();
    }

    /**
     * Creates and returns a PlatformID, using the platform's MarvelID.
     * The marvel ID is passed as a string representation, e.g.
     * "MV-c0a80164".
     * Returns the string representation of the platform ID, e.g.
     * "192.168.1.100".
     */
    public final static String getPlatformID( String marvelID )
    {
        StringBuffer id = new StringBuffer();

        // remove the "MV-" component
        marvelID = marvelID.substring( 3 );

        // Expects the three-character prefix and an even digit count. An odd trailing digit makes
        // substring throw. A 16-byte address yields 16 dotted decimals.
        for (int i = 0; i < marvelID.length(); i += 2)
        {
            // parse and append the decimal value
            int val = Integer.parseInt( marvelID.substring( i, i+2 ), 16 );

            if (i != 0) id.append( "." );
            id.append( Integer.toString( val ) );
        }

        return id.toString();
    }
}

// End MPMUUtils.java
