/*
 * Stand-in for the partition-manager event (com.hp.asd.apw.model.ServerEvent): a code, a
 * status (severity) and arguments, as queued by the stand-in WildfireModelService.
 */
package com.hp.asd.apw.model;

public class ServerEvent {

    private final int m_code;

    private final int m_status;

    private final Object[] m_args;

    public ServerEvent(int code, int status, Object[] args) {
        m_code = code;
        m_status = status;
        m_args = (args == null) ? new Object[0] : args;
    }

    public int getCode() {
        return m_code;
    }

    public int getStatus() {
        return m_status;
    }

    public Object[] getArgs() {
        return m_args;
    }
}
