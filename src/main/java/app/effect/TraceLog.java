/*
 * Prints debug messages to standard output, optionally prefixed with the free heap size after a
 * collection request. It also reports exceptions and failed assertions with stack traces.
 */
package app.effect;

public final class TraceLog
{
    public static void trace(final String message) {
        System.out.print("Trace > ");
        System.out.println(message);
    }
    
    public static void traceException(final Exception ex) {
        // The message is printed twice, once with the memory figure and once plain, before the
        // stack trace.
        traceWithMemory(new StringBuffer().append("   !!! ").append(ex.getMessage()).toString());
        System.out.print("Trace > ");
        System.out.println(ex.getMessage());
        ex.printStackTrace();
    }
    
    public static void traceWithMemory(final String message) {
        // Requesting a collection first lets the free-memory figure leave out garbage the
        // collector can reclaim.
        System.gc();
        final long freeMemory = Runtime.getRuntime().freeMemory();
        System.out.print(new StringBuffer().append("Trace memory (").append(freeMemory).append(") > ").toString());
        System.out.println(message);
    }
    
    public static void assertTrue(final boolean condition, final String message) {
        try {
            if (condition) {
                return;
            }
            if (message != null) {
                System.out.print(" !!! ASSERT: ");
                System.out.println(message);
            }
            // The exception is thrown and caught here only to print a stack trace showing the
            // failing call; it never reaches the caller.
            throw new Exception();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
