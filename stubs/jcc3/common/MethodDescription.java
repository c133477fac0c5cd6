// Stand-in for the JCC3 host's MethodDescription, for the tests only: a method's name, result,
// argument types and modifier bits.
package jcc3.common;

public class MethodDescription {
    public String name;
    public TypeSpecifier ret;
    public TypeSpecifier[] args;
    public int flags;

    public MethodDescription(String name, TypeSpecifier ret, TypeSpecifier[] args, int flags) {
        this.name = name;
        this.ret = ret;
        this.args = args;
        this.flags = flags;
    }
}
