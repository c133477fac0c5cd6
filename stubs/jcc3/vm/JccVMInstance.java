// Stand-in for the JCC3 host's VM object, for the tests only.
package jcc3.vm;

public class JccVMInstance {
    public JccVMClass vmClass;
}
