package com.hp.asd.spm.mpmuintf;

/**
 * Describes one console of the system map.
 */
public interface ConsoleEvent
{
}
