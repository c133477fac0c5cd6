/*
 * Describes a field by its MyType, name, modifiers and value, where modifiers is a bit set formed
 * by ORing the distinct single-bit constants declared here.
 */
package selrivel;

class MyField {
    public final static int PRIVATE   = 0x01;
    public final static int PUBLIC    = 0x02;
    public final static int PROTECTED = 0x04;
    public final static int ABSTRACT  = 0x08;
    public final static int FRIENDLY  = 0x10;
    public final static int STATIC    = 0x20;
    public final static int PROPERTY  = 0x40;
    public final static int FINAL     = 0x80;
    public final static int CONSTANT = 0x100;

    MyType type;
    String name;
    int modifiers;
    Object value;
}
