/*
 * Describes a method by name, modifier bits, return type and argument types; getSpecifier joins
 * them into the name followed by a JVM method descriptor.
 */
package selrivel;

class MyMethod {
    public final static int PRIVATE   = 0x01;
    public final static int PUBLIC    = 0x02;
    public final static int PROTECTED = 0x04;
    public final static int ABSTRACT  = 0x08;
    public final static int FRIENDLY  = 0x10;
    public final static int STATIC    = 0x20;
    public final static int FINAL     = 0x40;

    int modifiers = 0;
    String name;
    MyType ret;
    MyType[] args;
    
    /**
     * For name foo, args int and java.lang.String[], return void it yields
     * foo(I[Ljava/lang/String;)V.
     */
    public String getSpecifier() {
        StringBuilder buf = new StringBuilder(name).append("(");
        for(int i=0; i<args.length; i++) {
            buf.append(args[i].internalType());
        }
        buf.append(")").append(ret.internalType());
        return buf.toString();
    }
}
