package app.effect;

public final class TraceLog
{
    public static void trace(final String s) {
        System.out.print("Trace > ");
        System.out.println(s);
    }
    
    public static void traceException(final Exception ex) {
        traceWithMemory(new StringBuffer().append("   !!! ").append(ex.getMessage()).toString());
        System.out.print("Trace > ");
        System.out.println(ex.getMessage());
        ex.printStackTrace();
    }
    
    public static void traceWithMemory(final String s) {
        System.gc();
        final long freeMemory = Runtime.getRuntime().freeMemory();
        System.out.print(new StringBuffer().append("Trace memory (").append(freeMemory).append(") > ").toString());
        System.out.println(s);
    }
    
    public static void assertTrue(final boolean b, final String s) {
        try {
            if (b) {
                return;
            }
            if (s != null) {
                System.out.print(" !!! ASSERT: ");
                System.out.println(s);
            }
            throw new Exception();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
