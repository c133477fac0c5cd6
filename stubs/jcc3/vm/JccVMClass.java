// Stand-in for the JCC3 host's VM class, for the tests only: proxyTune maps a method id to the VM
// method that overrides it, or -1.
package jcc3.vm;

public class JccVMClass {
    public int[] proxyTune;
}
