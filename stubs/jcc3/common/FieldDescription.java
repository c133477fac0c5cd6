// Stand-in for the JCC3 host's FieldDescription, for the tests only: a field's name, type and
// modifier bits, or the value of a constant.
package jcc3.common;

public class FieldDescription {
    public String name;
    public TypeSpecifier type;
    public int flags;
    public Object value;

    public FieldDescription(String name, TypeSpecifier type, int flags) {
        this.name = name;
        this.type = type;
        this.flags = flags;
    }

    public FieldDescription(String name, TypeSpecifier type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }
}
