// Stand-in for the JCC3 host's JccReflectable, for the tests only: callMethod takes one.
package jcc3.common;

public interface JccReflectable {
}
