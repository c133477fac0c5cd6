/*
 * Parses a source-style type name such as int[][] or java.lang.String into a kind, a primitive
 * code or slash-separated class name, and an array depth. internalType turns that into a JVM type
 * descriptor, which MyMethod.getSpecifier concatenates into method descriptors. getTypeField maps
 * the type to the owner, name and descriptor of a static TypeSpecifier field. The constructor sets
 * all four fields, and both methods only read them.
 */
package selrivel;

class MyType {
    public final static int T_CLASS   = 0x01;
    public final static int T_ATOM    = 0x02;

    public final static int BOOL      = 0x01;
    public final static int CHAR      = 0x02;
    public final static int BYTE      = 0x03;
    public final static int SHORT     = 0x04;
    public final static int INT       = 0x05;
    public final static int LONG      = 0x06;
    public final static int FLOAT     = 0x07;
    public final static int DOUBLE    = 0x08;
    public final static int VOID      = 0x09;

    /**
     * T_CLASS for class names and for every array, T_ATOM for a non-array primitive or void.
     */
    int kind;
    /**
     * Slash-separated class name; stays null for primitives, which internalType uses to pick the
     * primitive branch.
     */
    String classType;
    /**
     * One of BOOL to VOID for primitive element types and -1 for class types, kept even when the
     * type is an array.
     */
    int atomType;
    /**
     * Number of trailing [] pairs stripped from the raw name.
     */
    int arrayDepth = 0;
    
    public MyType(String raw) {
        String rst = raw;
        this.atomType = -1;
        // Strips one pair per pass, so int[][] leaves rst as int with arrayDepth 2.
        while(rst.endsWith("[]")) {
            this.arrayDepth++;
            rst = rst.substring(0, rst.length()-2);
        }
        if (rst.equals("int")) {
            this.kind = T_ATOM;
            this.atomType = INT;
        }
        else if (rst.equals("boolean") || rst.equals("bool")) {
            this.kind = T_ATOM;
            this.atomType = BOOL;
        }
        else if (rst.equals("char")) {
            this.kind = T_ATOM;
            this.atomType = CHAR;
        }
        else if (rst.equals("byte")) {
            this.kind = T_ATOM;
            this.atomType = BYTE;
        }
        else if (rst.equals("short")) {
            this.kind = T_ATOM;
            this.atomType = SHORT;
        }
        else if (rst.equals("long")) {
            this.kind = T_ATOM;
            this.atomType = LONG;
        }
        else if (rst.equals("float")) {
            this.kind = T_ATOM;
            this.atomType = FLOAT;
        }
        else if (rst.equals("double")) {
            this.kind = T_ATOM;
            this.atomType = DOUBLE;
        }
        else if (rst.equals("void")) {
            this.kind = T_ATOM;
            this.atomType = VOID;
        }
        else {
            this.kind = T_CLASS;
            // Dots become slashes, so java.lang.String is stored as java/lang/String.
            this.classType = rst.replace('.', '/');
        }

        // Arrays are reference types, so any depth above zero forces T_CLASS while atomType keeps
        // the element code; int[] has kind T_CLASS and atomType INT.
        if(this.arrayDepth != 0) this.kind = T_CLASS;
    }
    
    public String internalType() {
        StringBuilder buf = new StringBuilder();
        for(int i=0; i<arrayDepth; i++) buf.append("[");

        if(classType == null) {
            switch(atomType) {
                case BOOL:
                    buf.append("Z"); break;
                case CHAR:
                    buf.append("C"); break;
                case BYTE:
                    buf.append("B"); break;
                case SHORT:
                    buf.append("S"); break;
                case INT:
                    buf.append("I"); break;
                case LONG:
                    buf.append("J"); break;
                case FLOAT:
                    buf.append("F"); break;
                case DOUBLE:
                    buf.append("D"); break;
                case VOID:
                    buf.append("V"); break;
                default:
                    throw new Error("bad type");
            }
        }
        else {
            buf.append("L").append(classType).append(";");
        }
        
        return buf.toString();
    }

    /**
     * Returns the owner/name and descriptor of a static TypeSpecifier field, or null for arrays of
     * class types and arrays deeper than one level.
     */
    public String getTypeField() {
        if (arrayDepth == 0) {
            if (kind == T_ATOM) {
                switch(atomType) {
                    case BOOL: return "jcc3/common/TypeSpecifier/TYPE_BOOL Ljcc3/common/TypeSpecifier;";
                    case CHAR: return "jcc3/common/TypeSpecifier/TYPE_CHAR Ljcc3/common/TypeSpecifier;";
                    case BYTE: return "jcc3/common/TypeSpecifier/TYPE_BYTE Ljcc3/common/TypeSpecifier;";
                    case SHORT: return "jcc3/common/TypeSpecifier/TYPE_SHORT Ljcc3/common/TypeSpecifier;";
                    case INT: return "jcc3/common/TypeSpecifier/TYPE_INT Ljcc3/common/TypeSpecifier;";
                    case LONG: return "jcc3/common/TypeSpecifier/TYPE_LONG Ljcc3/common/TypeSpecifier;";
                    case FLOAT: return "jcc3/common/TypeSpecifier/TYPE_FLOAT Ljcc3/common/TypeSpecifier;";
                    case DOUBLE: return "jcc3/common/TypeSpecifier/TYPE_DOUBLE Ljcc3/common/TypeSpecifier;";
                    case VOID: return "jcc3/common/TypeSpecifier/TYPE_VOID Ljcc3/common/TypeSpecifier;";
                    default: throw new Error("bad type");
                }
            }
            else {
                // Non-array class types name a typeSpecifier field under the meta/ prefix, so
                // java/lang/String gives meta/java/lang/String/typeSpecifier.
                return "meta/"+classType+"/typeSpecifier Ljcc3/common/TypeSpecifier;";
            }
        }
        else if (arrayDepth == 1 && atomType != -1) {
            switch(atomType) {
                case BOOL: return "jcc3/common/TypeSpecifier/TYPE_BOOL_A Ljcc3/common/TypeSpecifier;";
                case CHAR: return "jcc3/common/TypeSpecifier/TYPE_CHAR_A Ljcc3/common/TypeSpecifier;";
                case BYTE: return "jcc3/common/TypeSpecifier/TYPE_BYTE_A Ljcc3/common/TypeSpecifier;";
                case SHORT: return "jcc3/common/TypeSpecifier/TYPE_SHORT_A Ljcc3/common/TypeSpecifier;";
                case INT: return "jcc3/common/TypeSpecifier/TYPE_INT_A Ljcc3/common/TypeSpecifier;";
                case LONG: return "jcc3/common/TypeSpecifier/TYPE_LONG_A Ljcc3/common/TypeSpecifier;";
                case FLOAT: return "jcc3/common/TypeSpecifier/TYPE_FLOAT_A Ljcc3/common/TypeSpecifier;";
                case DOUBLE: return "jcc3/common/TypeSpecifier/TYPE_DOUBLE_A Ljcc3/common/TypeSpecifier;";
                default: throw new Error("bad type");
            }
        }
        return null;
    }
}
