// Stand-in for the JCC3 host's ClassDescription, for the tests only: it keeps what a meta class
// describes.
package jcc3.common;

import java.util.Vector;

/**
 * Records a described class; its type is named packageName and name joined by a slash, and
 * addField and addMethod append to vectors.
 */
public class ClassDescription {
    public String name;
    public String packageName;
    public ClassDescription superDescription;
    public TypeSpecifier type;
    public int flags;
    public Vector<FieldDescription> fields = new Vector<FieldDescription>();
    public Vector<MethodDescription> methods = new Vector<MethodDescription>();

    public ClassDescription(String name, String packageName, ClassDescription superDescription) {
        this.name = name;
        this.packageName = packageName;
        this.superDescription = superDescription;
        this.type = new TypeSpecifier(packageName + "/" + name);
    }

    public boolean addField(FieldDescription field) {
        return fields.add(field);
    }

    public boolean addMethod(MethodDescription method) {
        return methods.add(method);
    }
}
