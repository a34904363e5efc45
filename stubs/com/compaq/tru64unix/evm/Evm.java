/*
 * Stand-in for the event manager Java API (com.compaq.tru64unix.evm): the constants, and the
 * status of the last operation, kept per thread.
 */
package com.compaq.tru64unix.evm;

public final class Evm
{
    public static final int ITEM_NAME = 1;		// String
    public static final int ITEM_PRIORITY = 2;		// Integer
    public static final int ITEM_TIMESTAMP = 3;	// Long, epoch seconds, set by post

    public static final EvmStatus ERROR_NONE = new EvmStatus("no error");
    static final EvmStatus ERROR_CONNECTION = new EvmStatus("invalid connection arguments");
    static final EvmStatus ERROR_CLOSED = new EvmStatus("connection closed");
    static final EvmStatus ERROR_NOT_VALID = new EvmStatus("operation not valid on this connection");
    static final EvmStatus ERROR_FILTER = new EvmStatus("invalid filter");
    static final EvmStatus ERROR_ITEM = new EvmStatus("invalid item or value type");
    static final EvmStatus ERROR_VAR = new EvmStatus("invalid variable");
    static final EvmStatus ERROR_NO_NAME = new EvmStatus("event has no name");
    static final EvmStatus ERROR_CALLBACK = new EvmStatus("callback failed");

    public static final EvmConnectionType CONNECTION_LISTEN = new EvmConnectionType("listen");
    public static final EvmConnectionType CONNECTION_POST = new EvmConnectionType("post");
    public static final EvmResponseMode RESPONSE_CALLBACK = new EvmResponseMode("callback");
    public static final EvmResponseMode RESPONSE_WAIT = new EvmResponseMode("wait");
    public static final EvmCallbackReason REASON_EVENT_DELIVERED = new EvmCallbackReason("event delivered");
    public static final EvmCallbackReason REASON_EVENTS_MISSED = new EvmCallbackReason("events missed");
    public static final EvmVarType TYPE_STRING = new EvmVarType("string");

    private static final ThreadLocal STATUS = new ThreadLocal();

    private Evm()
    {
    }

    /**
     * The status of the calling thread's last connection or post operation.
     */
    public static EvmStatus status()
    {
        EvmStatus s = (EvmStatus) STATUS.get();
        return (s != null) ? s : ERROR_NONE;
    }

    static EvmStatus setStatus(EvmStatus s)
    {
        STATUS.set(s);
        return s;
    }
}
