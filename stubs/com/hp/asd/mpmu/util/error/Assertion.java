/* Stand-in for the MPMU error-checking helpers (com.hp.asd.mpmu.util.error): an internal
 * assertion that does not hold is reported as an IllegalStateException. */
package com.hp.asd.mpmu.util.error;

public final class Assertion
{
    private Assertion()
    {
    }

    /**
     * Throws IllegalStateException("Assertion failed: " + description) when condition is false;
     * does nothing otherwise.
     */
    public static void check(boolean condition, String description)
    {
        if (!condition)
            throw new IllegalStateException("Assertion failed: " + description);
    }
}
