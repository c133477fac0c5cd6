// Stand-in for the JCC3 host's virtual machine, for the tests only: a test subclasses it to see
// what a proxy hands over.
package jcc3.vm;

public class JccVM {
    public Object callVMMethod(JccVMInstance instance, int method, Object[] args) {
        throw new UnsupportedOperationException("no JCC3 VM in this stand-in");
    }
}
