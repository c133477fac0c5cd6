// Stand-in for the JCC3 host's JccClassProxy, for the tests only: what a generated proxy implements.
package jcc3.common;

import jcc3.vm.JccVMInstance;

public interface JccClassProxy {
    JccVMInstance __vm_instance();
    void __super_switch(boolean on);
}
