// Stand-in for the JCC3 host's JccClassMeta, for the tests only: the host's runtime types are not
// part of this tool. It lists the methods that a generated meta class implements.
package jcc3.common;

import jcc3.vm.JccVM;
import jcc3.vm.JccVMInstance;

public interface JccClassMeta {
    ClassDescription getClassDescription();
    JccClassMeta getSuperMeta();
    int getFieldId(int nameHash);
    int getMethodId(int specifierHash);
    Object getField(Object obj, int id) throws Exception;
    void setField(Object obj, int id, Object value) throws Exception;
    Object callMethod(Object obj, int id, Object[] args, JccReflectable reflectable) throws Exception;
    Object[] createArray(int length);
    JccClassProxy createProxy(int id, Object[] args, JccVM vm, JccVMInstance instance) throws Exception;
}
