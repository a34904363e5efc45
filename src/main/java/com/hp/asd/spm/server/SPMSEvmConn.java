/*
 * EvmConn subclass that exposes the superclass finalize() as publicFinalize, so the listen thread
 * can release a connection explicitly when reconnecting or cleaning up.
 */
package com.hp.asd.spm.server;

import com.compaq.tru64unix.evm.EvmCallback;
import com.compaq.tru64unix.evm.EvmConn;
import com.compaq.tru64unix.evm.EvmConnectionType;
import com.compaq.tru64unix.evm.EvmResponseMode;
import com.compaq.tru64unix.evm.EvmTransport;

import org.apache.log4j.Logger;

public class SPMSEvmConn extends EvmConn
{
    private Logger m_log =
		Logger.getLogger(SPMSEvmConn.class);


    public SPMSEvmConn(
            EvmConnectionType evmConnectionType,
	    EvmResponseMode evmResponseMode,
	    EvmTransport evmTransport,
	    EvmCallback evmCallback,
	    Object userData
    ) {
	super(evmConnectionType, evmResponseMode,
			evmTransport, evmCallback, userData);
    }

    public SPMSEvmConn(
            EvmConnectionType evmConnectionType,
	    EvmResponseMode evmResponseMode
    ) {
	// Convenience form with no transport, callback or user data.
	super(evmConnectionType, evmResponseMode, null, null, null);
    }

    public void publicFinalize()
				throws Throwable
    {
System.out.println("DBG_SPMSEvmConn.publicFinalize(): this   = " + this);

	super.finalize();
    }
}
