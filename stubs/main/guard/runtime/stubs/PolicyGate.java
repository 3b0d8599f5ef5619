// Stands in for guard.runtime.stubs.PolicyGate of the obfuscator runtime that top.dalnerio.pine reads: the level the StrictMode-policy helper tests.
package guard.runtime.stubs;

public final class PolicyGate {
    private static volatile int level;

    private PolicyGate() {
    }

    public static int level() {
        return level;
    }
}
