/* Stand-in for the MPMU error-checking helpers (com.hp.asd.mpmu.util.error): a caller's
 * precondition that does not hold is reported as an IllegalArgumentException. */
package com.hp.asd.mpmu.util.error;

public final class Precondition
{
    private Precondition()
    {
    }

    /**
     * Throws IllegalArgumentException("Precondition failed: " + description) when condition is
     * false; does nothing otherwise.
     */
    public static void check(boolean condition, String description)
    {
        if (!condition)
            throw new IllegalArgumentException("Precondition failed: " + description);
    }
}
