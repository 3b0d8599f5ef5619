// Stands in for Epic.Svc.Network.DatabaseGate of the obfuscator runtime that top.dalnerio.pine reads: the level the database-insert helper tests.
package Epic.Svc.Network;

public final class DatabaseGate {
    private static volatile int level;

    private DatabaseGate() {
    }

    public static int level() {
        return level;
    }
}
