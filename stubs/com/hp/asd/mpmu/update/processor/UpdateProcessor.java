/* Stand-in for the MPMU update processors (com.hp.asd.mpmu.update.processor): one processor
 * applies one child of an update packet to a model document; DocumentUpdateProcessorFactory makes
 * them. */
package com.hp.asd.mpmu.update.processor;

public interface UpdateProcessor
{
    /**
     * Applies the update; one that names no element of the model changes nothing.
     */
    public void process();
}
