// Stand-in for the JCC3 host's TypeSpecifier, for the tests only: one named instance a type.
package jcc3.common;

/**
 * Each type is only a name string; the constants give one shared instance for each primitive type,
 * void and each one-dimensional primitive array type.
 */
public class TypeSpecifier {
    public static final TypeSpecifier TYPE_BOOL = new TypeSpecifier("boolean");
    public static final TypeSpecifier TYPE_CHAR = new TypeSpecifier("char");
    public static final TypeSpecifier TYPE_BYTE = new TypeSpecifier("byte");
    public static final TypeSpecifier TYPE_SHORT = new TypeSpecifier("short");
    public static final TypeSpecifier TYPE_INT = new TypeSpecifier("int");
    public static final TypeSpecifier TYPE_LONG = new TypeSpecifier("long");
    public static final TypeSpecifier TYPE_FLOAT = new TypeSpecifier("float");
    public static final TypeSpecifier TYPE_DOUBLE = new TypeSpecifier("double");
    public static final TypeSpecifier TYPE_VOID = new TypeSpecifier("void");
    public static final TypeSpecifier TYPE_BOOL_A = new TypeSpecifier("boolean[]");
    public static final TypeSpecifier TYPE_CHAR_A = new TypeSpecifier("char[]");
    public static final TypeSpecifier TYPE_BYTE_A = new TypeSpecifier("byte[]");
    public static final TypeSpecifier TYPE_SHORT_A = new TypeSpecifier("short[]");
    public static final TypeSpecifier TYPE_INT_A = new TypeSpecifier("int[]");
    public static final TypeSpecifier TYPE_LONG_A = new TypeSpecifier("long[]");
    public static final TypeSpecifier TYPE_FLOAT_A = new TypeSpecifier("float[]");
    public static final TypeSpecifier TYPE_DOUBLE_A = new TypeSpecifier("double[]");

    public String name;

    public TypeSpecifier(String name) {
        this.name = name;
    }
}
