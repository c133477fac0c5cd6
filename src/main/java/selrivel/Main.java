/*
 * Converts Java classes into Jasmin assembly for metadata classes and proxy classes, using one of
 * three modes chosen on the command line. With --gendesc it loads a class by name, reflects over
 * it, and writes a plain-text .desc file listing the public fields, constructors and methods. The
 * default mode parses such a .desc and writes a .j file that defines meta/<class>. That class
 * fills a ClassDescription lazily and dispatches field reads, method calls and, for non-final
 * classes, proxy construction by numeric id; non-final classes also get a separate $proxy.j
 * subclass. With --assemble it passes each file to jasmin.Main.assemble. Field and method ids are
 * positions in lists sorted by hash code, so getFieldId and getMethodId map a hash to the same
 * index that getField, callMethod and createProxy switch on.
 */
package selrivel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

public class Main {

	/**
	 * Class flag bits as this generator encodes them for ClassDescription.flags; they differ from
	 * the JVM's own access-flag values (public 0x0001, final 0x0010).
	 */
	public static final int PUBLIC = 0x02;
	public static final int FINAL  = 0x20;

	/**
	 * Running and peak operand-stack depth used to compute ".limit stack" values; shared by every
	 * method generate emits with a computed limit, and reset before each one.
	 */
	static int stackCur;
	static int stackMax;

	/**
	 * Reads one line byte by byte, mapping each byte straight onto a char with no charset
	 * decoding; a '\r' before the newline stays in the result. Returns null only at end of stream
	 * with nothing read, so an empty line gives "" and the caller keeps looping.
	 */
	static String readString(InputStream is) throws IOException {
		StringBuilder buf = new StringBuilder();
		while (true) {
			int c = is.read();
			if (c == -1) {
				if (buf.length() == 0) {
					return null;
				} else {
					return buf.toString();
				}
			} else if (c == '\n') {
				return buf.toString();
			}
			buf.append((char)c);
		}
	}

	/**
	 * Writes the string's bytes in the platform default charset, one write call per byte.
	 */
	static void writeString(String s, OutputStream os) throws IOException {
		for (byte c : s.getBytes()) {
			os.write(c);
		}
	}

	/**
	 * Adds a signed change to the running depth and keeps the highest value reached; for example
	 * +4, +1, -4 leaves stackCur at 1 and stackMax at 5.
	 */
	private static void stackChange(int val) {
		stackCur += val;
		if (stackCur > stackMax) {
			stackMax = stackCur;
		}
	}

	/**
	 * Parses one .desc file into class, method and field records, sorts them, then builds the
	 * whole meta class text in one StringBuilder and writes it only at the end. For non-final
	 * classes it also writes the proxy class file as a side effect.
	 */
	private static void generate(String path,String basepath) {
		// The output name is the input path up to its last '.' plus ".j", for example
		// "java/util/ArrayList.desc" becomes "java/util/ArrayList.j"; a path with no '.' makes
		// substring throw, which the catch at the bottom only prints.
		try (DataInputStream is = new DataInputStream(new FileInputStream(path));
				DataOutputStream os = new DataOutputStream(new FileOutputStream(path.substring(0, path.lastIndexOf('.')) + ".j"))) {

			StringBuilder buf = new StringBuilder();
			//[public][final] classname extends classname implements []
			buf.append(".class public meta/");
			// Offset in buf just after ".limit stack " where the computed stackMax digits are
			// inserted once the method body is complete.
			int stackPos = 0;
			stackCur = 0;
			stackMax = 0;

			// Both are set by the class line and then used by all later generation, including
			// error messages raised while parsing constants.
			String className = null,extendsName = null;

			// Records are collected first and emitted only after the whole file is read, so field
			// and method lines may appear in any order relative to each other.
			Vector<MyMethod> vMethods = new Vector<MyMethod>();
			Vector<MyField> vFields = new Vector<MyField>();
			// Flag bits are OR-ed in, so they accumulate if more than one class line is present.
			int modifiers = 0;
			while (true) {
				String s = readString(is);
				if (s == null) {
					break;
				}
				// Expected form, as written by buildDesc: "class[public,final] a.b.C extends a.b.D
				// implements []".
				if (s.startsWith("class")) {
					// class definition
					String mods = s.substring(s.indexOf("[")+1,s.indexOf("]"));
					// The length of "class [" plus mods plus "]" is one more than the text
					// actually present, so the cut also drops the following space. For
					// "class[public,final] java.lang.String extends ...", mods is 12 characters,
					// substring(20) starts at "java.lang.String".
					s = s.substring(("class [" + mods + "]").length());
					// Splits the comma list one entry at a time; "public,final" gives "public"
					// then "final", and any other word is ignored.
					while (mods.length() != 0) {
						int n = mods.indexOf(',');
						String mod = null;
						if (n == -1) {
							mod = mods;
							mods = "";
						} else {
							mod = mods.substring(0,n);
							mods = mods.substring(n+1);
						}
						if (mod.equals("public")) {
							modifiers |= PUBLIC;
						} else if (mod.equals("final")) {
							modifiers |= FINAL;
						}
					}

					//[public][final] classname extends classname implements []
					className = s.substring(0, s.indexOf(' ')).replace('.', '/');
					// Replacing dots with slashes keeps the length, so className.length() still
					// locates the superclass. With "java/lang/String extends java.lang.Object
					// implements []" the cut starts at 16 + 9 = 25 and ends one before
					// "implements", giving "java/lang/Object".
					extendsName = s.substring(className.length() + " extends ".length(), s.indexOf("implements") - 1).replace('.', '/');

					// Completes the ".class public meta/" header begun above, so the meta class
					// lives under meta/ with the described class's internal name.
					buf.append(className).append("\n");
					buf.append(".super java/lang/Object\n");
					buf.append(".implements jcc3/common/JccClassMeta\n\n");

					// static meta singleton
					buf.append(".field private static \"singleton\" Lmeta/").append(className).append(";\n");
					// described class
					buf.append(".field public static \"desc\" Ljcc3/common/ClassDescription;\n");
					// description is filled
					buf.append(".field private static \"descriptionFilled\" Z\n");
					// type specifier
					buf.append(".field public static \"typeSpecifier\" Ljcc3/common/TypeSpecifier;\n\n");

					// <clinit>
					buf.append(".method public static <clinit>()V\n").append(".limit stack 10\n").append(".limit locals 0\n");
					// Creates the singleton instance first; stack is empty again after the
					// putstatic.
					buf.append("new meta/").append(className).append("\n").append("dup\n");
					buf.append("invokespecial meta/").append(className).append("/<init>()V\n");
					buf.append("putstatic meta/").append(className).append("/singleton Lmeta/").append(className).append(";\n");

					buf.append("new jcc3/common/ClassDescription\n");
					buf.append("dup\n");
					// With new, dup and dup2 there are four references to the same
					// ClassDescription. The constructor takes one plus its three arguments,
					// putstatic desc takes one, getfield type replaces one with the type that is
					// stored, and putfield flags consumes the last.
					buf.append("dup2\n");
					// Simple name: text after the last '/', for example "String" from
					// "java/lang/String".
					buf.append("ldc \"").append(className.substring(className.lastIndexOf('/')+1)).append("\"\n");
					// The package is everything before the last '/', or "" for the default package.
					buf.append("ldc \"").append(className.substring(0,Math.max(className.lastIndexOf('/'), 0))).append("\"\n");
					// buildDesc writes "null" for classes with no superclass, which becomes a null
					// parent description.
					if (extendsName.equals("null")) {
						buf.append("aconst_null\n");
					} else {
						// Reading the superclass meta's static desc makes the JVM initialise that
						// meta class first, so the parent description exists before this one is
						// built.
						buf.append("getstatic meta/").append(extendsName).append("/desc Ljcc3/common/ClassDescription;\n");
					}


					buf.append("invokespecial jcc3/common/ClassDescription/<init>(Ljava/lang/String;Ljava/lang/String;Ljcc3/common/ClassDescription;)V\n");
					buf.append("putstatic meta/").append(className).append("/desc Ljcc3/common/ClassDescription;\n");

					buf.append("getfield jcc3/common/ClassDescription/type Ljcc3/common/TypeSpecifier;\n");
					buf.append("putstatic meta/").append(className).append("/typeSpecifier Ljcc3/common/TypeSpecifier;\n");
					// Class flags are pushed with bipush, which holds values from -128 to 127;
					// PUBLIC|FINAL is 0x22.
					buf.append("bipush ").append(modifiers).append("\n");
					buf.append("putfield jcc3/common/ClassDescription/flags I\n");

					// Descriptions start unfilled; getClassDescription adds fields and methods on
					// its first call.
					buf.append("iconst_0\n");
					buf.append("putstatic meta/").append(className).append("/descriptionFilled Z\n");
					buf.append("return\n");
					buf.append(".end method\n\n");

					// <init>
					buf.append(".method public <init>()V\n").append(".limit stack 1\n").append(".limit locals 1\n").append("aload_0\n").append("invokespecial java/lang/Object/<init>()V\n").append("return\n").append(".end method\n\n");

					// getClassDescription
					buf.append(".method public getClassDescription()Ljcc3/common/ClassDescription;\n").append(".limit locals 1\n").append(".limit stack ");
					// the stack limit is inserted here once the whole method is generated
					stackPos = buf.length();
					buf.append("\n");

					// Accounts for the getstatic/ifeq and getstatic/areturn pairs below, each
					// peaking at depth 1.
					stackChange(1);
					stackChange(-1);
					stackChange(1);
					stackChange(-1);
					// On later calls descriptionFilled is true and the cached desc is returned at
					// once; the first call falls through to label_not_filled and the field and
					// method blocks appended after parsing.
					buf.append("getstatic meta/").append(className).append("/descriptionFilled Z\n").append("ifeq label_not_filled\n");

					buf.append("getstatic meta/").append(className).append("/desc Ljcc3/common/ClassDescription;\n").append("areturn\n").append("label_not_filled:\n\n");
				} else if (s.startsWith("method")) {
					//[public][final][static||abstract||native][protected||private]
					MyMethod method = new MyMethod();
					// Example: "method[public,static] int max(int,int) throws []" leaves
					// "[public,static] int max(int,int) throws []" here.
					s = s.substring("method".length());
					String smodifiers = s.substring(s.indexOf('[') + 1, s.indexOf(']'));

					// Dropping the list length plus its two brackets leaves "int max(int,int)
					// throws []"; this relies on '[' being the first character after "method".
					s = s.substring(smodifiers.length() +2).trim();

					// Member bits are this generator's own: public 0x02, private 0x01, protected
					// 0x04, final 0x40, static 0x20.
					while (smodifiers.length() != 0) {
						int k = smodifiers.indexOf(',');
						String mod = k == -1 ? smodifiers : smodifiers.substring(0,k);
						mod = mod.trim();

						if (mod.equals("public")) {
							method.modifiers |= MyMethod.PUBLIC;
						} else if (mod.equals("private")) {
							method.modifiers |= MyMethod.PRIVATE;
						} else if (mod.equals("protected")) {
							method.modifiers |= MyMethod.PROTECTED;
						} else if (mod.equals("final")) {
							method.modifiers |= MyMethod.FINAL;
						} else if (mod.equals("static")){
							method.modifiers |= MyMethod.STATIC;
						}

						if (k == -1) {
							break;
						} else {
							smodifiers = smodifiers.substring(k+1);
						}
					}

					// The return type is everything before the first space, and the name runs from
					// there to '('; in the example ret is "int" and name is "max".
					int i = s.indexOf(' ');
					int j = i;

					String rawType = s.substring(0, i);
					method.ret = new MyType(rawType);

					j = s.indexOf('(', i);
					method.name = s.substring(i+1, j);

					i = j + 1;
					j = s.indexOf(')',j);

					// Text between '(' and the first ')' after it, for example "int,int".
					String params = s.substring(i,j);
					// An empty list means zero parameters; otherwise the count is one more than
					// the commas, so "int,int" gives 2.
					int nParams = params.isEmpty() ? 0 : 1;
					for (int k = 0;k < params.length(); ++k) {
						if (params.charAt(k) == ',') {
							nParams++;
						}
					}

					// Splits on commas left to right; the last piece, with no comma after it, is
					// stored before the loop ends.
					method.args = new MyType[nParams];
					int iParam = 0;
					if (nParams != 0) {
						while (true) {
							i = params.indexOf(',');
							if (i == -1) {
								method.args[iParam] = new MyType(params);
								break;
							}
							method.args[iParam++] = new MyType(params.substring(0,i));
							params = params.substring(i+1);
						}
					} else {
						method.args = new MyType[0];
					}
					// Constructors arrive here too, as "void <init>(...)", and are told apart
					// later by their name.
					vMethods.add(method);
				} else if (s.startsWith("field")) {
					//field[public][final][static]
					MyField field = new MyField();
					// Expected form: "field[public,final,static] int NAME = 42", or without "=
					// value" when the field is not a constant.
					s = s.substring("field".length());

					String smodifiers = s.substring(s.indexOf('[') + 1, s.indexOf(']'));
					s = s.substring(smodifiers.length() + 2).trim();

					// For fields, final is 0x80 and static is again 0x20. Bit 0x100 is added below
					// when the line carries a constant.
					while (smodifiers.length() != 0) {
						int k = smodifiers.indexOf(',');
						String mod = k == -1 ? smodifiers : smodifiers.substring(0,k);
						mod = mod.trim();

						if (mod.equals("public")) {
							field.modifiers |= MyField.PUBLIC;
						} else if (mod.equals("private")) {
							field.modifiers |= MyField.PRIVATE;
						} else if (mod.equals("protected")) {
							field.modifiers |= MyField.PROTECTED;
						} else if (mod.equals("final")) {
							field.modifiers |= MyField.FINAL;
						} else if (mod.equals("static")){
							field.modifiers |= MyField.STATIC;
						}

						if (k == -1) {
							break;
						} else {
							smodifiers = smodifiers.substring(k+1);
						}
					}

					// The type is the text up to the first space; the rest is the name, optionally
					// followed by "= value".
					field.type = new MyType(s.substring(0,s.indexOf(' ')));

					s = s.substring(s.indexOf(' ') + 1);

					// Only lines with '=' get a value; the name is trimmed from the text before it
					// and the value from the text after it.
					if (s.indexOf('=') != -1) {
						// constant
						field.modifiers |= MyField.CONSTANT;
						field.name = s.substring(0,s.indexOf('=')).trim();
						String sval = s.substring(s.indexOf('=')+1).trim();


						// String constants lose their first and last characters, so "\"abc\""
						// becomes abc.
						if (field.type.internalType().equals("Ljava/lang/String;")) {
							field.value = sval.substring(1, sval.length()-1);
						} else if (field.type.kind == MyType.T_ATOM) {
							switch (field.type.atomType) {
							case MyType.BOOL:
								// Lowercased first, so "TRUE" and "True" are accepted; anything
								// else throws and ends generation for this file.
								sval = sval.toLowerCase();
								if (sval.equals("true")) {
									field.value = Boolean.TRUE;
								} else if (sval.equals("false")) {
									field.value = Boolean.FALSE;
								} else {
									throw new Exception("invalid boolean constant in " + className);
								}
								break;
							case MyType.BYTE:
							{
								byte val;
								// A "0x" prefix selects base 16 with a signed range, so "0x7f"
								// gives 127 but "0xff" throws NumberFormatException.
								if (sval.startsWith("0x")) {
									val = Byte.parseByte(sval.substring(2),16);
								} else {
									val = Byte.parseByte(sval);
								}

								field.value = new Byte(val);
								break;
							}
							// Characters come as numeric codes, because buildDesc prints them as
							// int; "65" gives 'A'.
							case MyType.CHAR:
							{
								int val;
								if (sval.startsWith("0x")) {
									val = Integer.parseInt(sval.substring(2),16);
								} else {
									val = Integer.parseInt(sval);
								}

								field.value = new Character((char)val);
								break;
							}
							case MyType.SHORT:
							{
								short val;
								if (sval.startsWith("0x")) {
									val = Short.parseShort(sval.substring(2),16);
								} else {
									val = Short.parseShort(sval);
								}

								field.value = new Short(val);
								break;
							}
							case MyType.INT:
							{
								int val;
								if (sval.startsWith("0x")) {
									val = Integer.parseInt(sval.substring(2),16);
								} else {
									val = Integer.parseInt(sval);
								}

								field.value = new Integer(val);
								break;
							}
							case MyType.LONG:
							{
								// Lowercasing lets both "0X" and a trailing "L" match; "0x10L"
								// becomes "10" in base 16, which is 16.
								sval = sval.toLowerCase();
								long val;
								if (sval.startsWith("0x")) {
									val = Long.parseLong(sval.endsWith("l") ? sval.substring(2, sval.length() - 1) : sval.substring(2),16);
								} else {
									val = Long.parseLong(sval.endsWith("l") ? sval.substring(0, sval.length() - 1) : sval);
								}

								field.value = new Long(val);
								break;
							}
							case MyType.FLOAT:
							{
								// These names are compared before lowercasing, so their case must
								// match exactly; "Infinity", "-Infinity" and "NaN" are also how
								// buildDesc prints such float values.
								if (sval.equals("Infinity")) {
									field.value = new Float(Float.POSITIVE_INFINITY);
									break;
								} else if (sval.equals("-Infinity")) {
									field.value = new Float(Float.NEGATIVE_INFINITY);
									break;
								} else if (sval.equals("NaN")) {
									field.value = new Float(Float.NaN);
									break;
								} else if (sval.equals("MIN_VALUE")) {
									field.value = new Float(Float.MIN_VALUE);
									break;
								} else if (sval.equals("MAX_VALUE")) {
									field.value = new Float(Float.MAX_VALUE);
									break;
								}

								sval = sval.toLowerCase();
								// A trailing 'f' or 'F' is dropped, so "1.5F" parses as 1.5.
								float val = Float.parseFloat(sval.endsWith("f") ? sval.substring(0, sval.length() - 1) : sval);
								field.value = new Float(val);
								break;
							}
							case MyType.DOUBLE:
							{
								if (sval.equals("Infinity")) {
									field.value = new Double(Double.POSITIVE_INFINITY);
									break;
								} else if (sval.equals("-Infinity")) {
									field.value = new Double(Double.NEGATIVE_INFINITY);
									break;
								} else if (sval.equals("NaN")) {
									field.value = new Double(Double.NaN);
									break;
								} else if (sval.equals("MIN_VALUE")) {
									field.value = new Double(Double.MIN_VALUE);
									break;
								} else if (sval.equals("MAX_VALUE")) {
									field.value = new Double(Double.MAX_VALUE);
									break;
								}


								sval = sval.toLowerCase();
								double val;
								if (sval.startsWith("0x")) {
									// Hex here gives the raw IEEE bit pattern, so
									// "0x3ff0000000000000" yields 1.0.
									val = Double.longBitsToDouble(Long.parseLong(sval.endsWith("l") ? sval.substring(2, sval.length() - 1) : sval.substring(2),16));
								} else {
									// A trailing 'd' or 'D' is dropped, so "2.5d" parses as 2.5.
									val = Double.parseDouble(sval.endsWith("d") ? sval.substring(0, sval.length() - 1) : sval);
								}
								field.value = new Double(val);
								break;
							}
							// VOID and any other atom kind have no constant form.
							default:
								throw new Exception("bad constant in " + className);
							}
						} else {
							// Only String and primitive types can carry a constant; other types
							// make generation fail for this file.
							throw new Exception("invalid constant in " + className);
						}
					} else {
						// No '=' means the rest of the line is taken whole as the field name.
						field.name = s;
					}

					vFields.addElement(field);
				}
			}

			// sort methods

			// bubble sort
			boolean bSorting = true;
			// Bubble sort into ascending specifier hash order, the order the JVM requires for
			// lookupswitch keys in getMethodId; each method's position after sorting is its id
			// everywhere else.
			while (bSorting) {
				bSorting = false;
				for (int i = 0;i < vMethods.size() - 1;++i) {
					if (vMethods.elementAt(i).getSpecifier().hashCode() > vMethods.elementAt(i+1).getSpecifier().hashCode()) {
						MyMethod tmp = vMethods.elementAt(i);
						vMethods.setElementAt(vMethods.elementAt(i+1), i);
						vMethods.setElementAt(tmp, i+1);
						bSorting = true;
					}
				}
			}
			bSorting = true;
			// Same ordering for fields by name hash; for example "b" (98) and "a" (97) end up as
			// a, then b.
			while (bSorting) {
				bSorting = false;
				for (int i = 0;i < vFields.size() - 1;++i) {
					if (vFields.elementAt(i).name.hashCode() > vFields.elementAt(i+1).name.hashCode()) {
						MyField tmp = vFields.elementAt(i);
						vFields.setElementAt(vFields.elementAt(i+1), i);
						vFields.setElementAt(tmp, i+1);
						bSorting = true;
					}
				}
			}

			// The stack is empty between fields because addField's result is popped, so the
			// running depth restarts at zero for each field.
			for (int i = 0;i < vFields.size();++i) {
				stackCur = 0;
				MyField field = vFields.elementAt(i);
				// Counts desc, the new FieldDescription, its dup and the name.
				stackChange(4);
				buf.append("getstatic meta/").append(className).append("/desc Ljcc3/common/ClassDescription;\n");
				buf.append("new jcc3/common/FieldDescription\n");
				buf.append("dup\n");
				buf.append("ldc \"").append(field.name).append("\"\n");
				// A non-null result is a static field reference loaded with getstatic; otherwise
				// null is passed as the type specifier.
				String staticType = field.type.getTypeField();
				stackChange(1);
				if (staticType != null){
					buf.append("getstatic ").append(staticType).append("\n");
				} else {
					buf.append("aconst_null\n");
				}
				// Non-constant fields pass their modifier bits to the (String, TypeSpecifier, int)
				// constructor.
				if (field.value == null) {
					stackChange(1);
					buf.append("sipush ").append(field.modifiers).append("\n");
					stackChange(-4);

					buf.append("invokespecial jcc3/common/FieldDescription/<init>(Ljava/lang/String;Ljcc3/common/TypeSpecifier;I)V\n");
				} else {
					// Constants are passed as boxed objects built with new, dup, value and the box
					// constructor, leaving one reference; their modifier bits are not passed.
					if (field.value instanceof Boolean) {
						stackChange(3);
						stackChange(-2);

						buf.append("new java/lang/Boolean\n").append("dup\n").append("iconst_").append(((Boolean)field.value).booleanValue() ? 1 : 0).append("\n").append("invokespecial java/lang/Boolean/<init>(Z)V\n");
					} else if (field.value instanceof Byte) {
						stackChange(3);
						stackChange(-2);
						buf.append("new java/lang/Byte\n").append("dup\n");
						int val = ((Byte)field.value).byteValue();
						// The shortest form is chosen: -1 to 5 use iconst_m1 to iconst_5 and other
						// byte values use bipush.
						if ((val >= -1) && (val <= 5)) {
							buf.append("iconst_").append(val == -1 ? "m1" : "" + val).append("\n");
						} else {
							buf.append("bipush ").append(val).append("\n");
						}
						buf.append("invokespecial java/lang/Byte/<init>(B)V\n");
					} else if (field.value instanceof Short) {
						stackChange(3);
						stackChange(-2);
						buf.append("new java/lang/Short\n").append("dup\n");
						int val = ((Short)field.value).shortValue();
						if (val >= -1 && val <= 5) {
							buf.append("iconst_").append(val == -1 ? "m1" : "" + val).append("\n");
						} else if (val >= -128 && val <= 127) {
							buf.append("bipush ").append(val).append("\n");
						} else {
							buf.append("sipush ").append(val).append("\n");
						}
						buf.append("invokespecial java/lang/Short/<init>(S)V\n");
					} else if (field.value instanceof Integer) {
						stackChange(3);
						stackChange(-2);

						buf.append("new java/lang/Integer\n").append("dup\n");
						int val = ((Integer)field.value).intValue();
						// Smallest encoding by range: 3 gives iconst_3, 100 gives bipush 100, 1000
						// gives sipush 1000, and 100000 gives ldc.
						if (val == -1) {
							buf.append("iconst_m1\n");
						} else if (val >= 0 && val <= 5) {
							buf.append("iconst_").append(val).append("\n");
						} else if (val >= -128 && val <= 127) {
							buf.append("bipush ").append(val).append("\n");
						} else if (val >= -32768 && val <= 32767) {
							buf.append("sipush ").append(val).append("\n");
						} else {
							buf.append("ldc ").append(val).append("\n");
						}
						buf.append("invokespecial java/lang/Integer/<init>(I)V\n");
					} else if (field.value instanceof Float) {
						stackChange(3);
						stackChange(-2);

						buf.append("new java/lang/Float\n").append("dup\n");
						float val = ((Float)field.value).floatValue();
						// Infinities and NaN are loaded from Float's static fields; other values
						// go through ldc with Java's float text form.
						if (val == Float.NEGATIVE_INFINITY) {
							buf.append("getstatic java/lang/Float/NEGATIVE_INFINITY F\n");
						} else if (val == Float.POSITIVE_INFINITY) {
							buf.append("getstatic java/lang/Float/POSITIVE_INFINITY F\n");
						} else if (Float.isNaN(val)) {
							buf.append("getstatic java/lang/Float/NaN F\n");
						} else {
							buf.append("ldc ").append(val).append("\n");
						}
						buf.append("invokespecial java/lang/Float/<init>(F)V\n");
					} else if (field.value instanceof Long) {
						// A long takes two stack slots, hence +4 and -3 instead of +3 and -2.
						stackChange(4);
						stackChange(-3);

						buf.append("new java/lang/Long\n").append("dup\n");
						long val = ((Long)field.value).longValue();
						buf.append("ldc2_w ").append(val).append("\n");
						buf.append("invokespecial java/lang/Long/<init>(J)V\n");
					} else if (field.value instanceof Character) {
						stackChange(3);
						stackChange(-2);

						buf.append("new java/lang/Character\n").append("dup\n");
						int val = ((Character)field.value).charValue();
						// A char is never negative, so only 0 to 5 use iconst; values up to 32767
						// use sipush and larger ones use ldc.
						if (val >= -1 && val <= 5) {
							buf.append("iconst_").append(val == -1 ? "m1" : "" + val).append("\n");
						} else if (val >= -32768 && val <= 32767) {
							buf.append("sipush ").append(val).append("\n");
						} else {
							buf.append("ldc ").append(val).append("\n");
						}
						buf.append("invokespecial java/lang/Character/<init>(C)V\n");
					} else if (field.value instanceof Double) {
						stackChange(4);
						stackChange(-3);

						buf.append("new java/lang/Double\n").append("dup\n");
						double val = ((Double)field.value).doubleValue();

						// Besides the infinities and NaN, Double's MAX_VALUE and MIN_VALUE are
						// loaded from its static fields instead of ldc2_w text.
						if (val == Double.NEGATIVE_INFINITY) {
							buf.append("getstatic java/lang/Double/NEGATIVE_INFINITY D\n");
						} else if (val == Double.POSITIVE_INFINITY) {
							buf.append("getstatic java/lang/Double/POSITIVE_INFINITY D\n");
						} else if (val == Double.MAX_VALUE) {
							buf.append("getstatic java/lang/Double/MAX_VALUE D\n");
						} else if (val == Double.MIN_VALUE) {
							buf.append("getstatic java/lang/Double/MIN_VALUE D\n");
						} else if (Double.isNaN(val)) {
							buf.append("getstatic java/lang/Double/NaN D\n");
						} else {
							buf.append("ldc2_w ").append(val).append("\n");
						}

						buf.append("invokespecial java/lang/Double/<init>(D)V\n");
					} else {
						System.out.println("[error] invalid constant type");
					}
					// The FieldDescription constructor consumes the object, name, type and value.
					stackChange(-4);
					buf.append("invokespecial jcc3/common/FieldDescription/<init>(Ljava/lang/String;Ljcc3/common/TypeSpecifier;Ljava/lang/Object;)V\n");
				}
				stackChange(-2);
				// addField returns a boolean, which is popped so the stack is empty before the
				// next field.
				buf.append("invokevirtual jcc3/common/ClassDescription/addField(Ljcc3/common/FieldDescription;)Z\n").append("pop\n\n");

			}

			// stackCur is not reset here: addMethod's boolean result below is not popped, so each
			// method leaves one value behind and the tracked depth climbs by one per method.
			for (int i = 0;i < vMethods.size(); ++i) {
				MyMethod method = vMethods.elementAt(i);
				stackChange(4);
				buf.append("getstatic meta/").append(className).append("/desc Ljcc3/common/ClassDescription;\n");
				buf.append("new jcc3/common/MethodDescription\n");
				buf.append("dup\n");

				buf.append("ldc \"").append(method.name).append("\"\n");
				// Return type specifier, or null when getTypeField gives no static field
				// reference.
				String staticType = method.ret.getTypeField();
				stackChange(1);
				if (staticType != null) {
					buf.append("getstatic ").append(staticType).append("\n");
				} else {
					buf.append("aconst_null\n");
				}

				stackChange(2);
				// Allocates a TypeSpecifier[] sized to the parameter count.
				buf.append("bipush ").append(method.args.length).append("\n");
				stackChange(0);
				buf.append("anewarray jcc3/common/TypeSpecifier\n");
				// Each parameter slot is filled with dup, index, specifier, aastore, so the array
				// reference is back on top afterwards.
				for (int k = 0;k < method.args.length; ++k) {
					stackChange(1);
					buf.append("dup\n");
					stackChange(1);
					buf.append("bipush ").append(k).append("\n");
					staticType = method.args[k].getTypeField();
					stackChange(1);
					if (staticType != null) {
						buf.append("getstatic ").append(staticType).append("\n");
					} else {
						buf.append("aconst_null\n");
					}
					stackChange(-3);
					buf.append("aastore\n");
				}
				stackChange(1);
				// Method modifier bits go last, matching the (String, TypeSpecifier,
				// TypeSpecifier[], int) constructor.
				buf.append("sipush ").append(method.modifiers).append("\n");
				stackChange(-7);
				buf.append("invokespecial jcc3/common/MethodDescription/<init>(Ljava/lang/String;Ljcc3/common/TypeSpecifier;[Ljcc3/common/TypeSpecifier;I)V\n");
				buf.append("invokevirtual jcc3/common/ClassDescription/addMethod(Ljcc3/common/MethodDescription;)Z\n\n");
			}

			// Inserts the peak depth right after ".limit stack "; nothing has been inserted before
			// stackPos, so the offset is still correct.
			buf.insert(stackPos, stackMax);

			// The flag is set only after every field and method has been added, so later calls
			// take the early return.
			buf.append("iconst_1\n").append("putstatic meta/").append(className).append("/descriptionFilled Z\n");
			buf.append("getstatic meta/").append(className).append("/desc Ljcc3/common/ClassDescription;\n").append("areturn\n").append(".end method\n\n");

			// getSuperMeta
			buf.append(".method public getSuperMeta()Ljcc3/common/JccClassMeta;\n").append(".limit locals 1\n").append(".limit stack 5\n");

			// getSuperMeta always returns null.
			buf.append("aconst_null\n").append("areturn\n");

			buf.append(".end method\n\n");

			// getFieldId
			buf.append(".method public getFieldId(I)I\n").append(".limit locals 2\n").append(".limit stack 4\n");

			// Maps a field-name hash to its sorted position; with no fields the method only
			// returns -1.
			if (!vFields.isEmpty()) {
				buf.append("iload_1\n");

				buf.append("lookupswitch\n");

				for (int i = 0;i < vFields.size(); ++i) {
					// Keys come out ascending because of the earlier sort; with fields "a" and "b"
					// this emits "97 : field0" and "98 : field1", so getFieldId(97) returns 0.
					buf.append(" ").append(vFields.elementAt(i).name.hashCode()).append(" : field").append(i).append("\n");
				}
				buf.append(" default : fieldNotFound\n");

				for (int i = 0;i < vFields.size(); ++i) {
					buf.append("field").append(i).append(":\n");
					// iconst_0 to iconst_5 cover the first six ids; bipush covers the rest.
					if (i >= 0 && i <= 5) {
						buf.append("iconst_").append(i).append("\n");
					} else {
						buf.append("bipush ").append(i).append("\n");
					}
					buf.append("ireturn\n");
				}

				buf.append("fieldNotFound:\n");
			}

			// -1 signals an unknown hash, and also the empty case.
			buf.append("iconst_m1\n").append("ireturn\n").append(".end method\n\n");

			// getMethodId
			buf.append(".method public getMethodId(I)I\n").append(".limit locals 2\n").append(".limit stack 2\n");

			// Same scheme for methods, keyed by the full specifier hash, so overloads with
			// different parameters get different ids.
			if (!vMethods.isEmpty()) {
				buf.append("iload_1\n");
				buf.append("lookupswitch\n");
				for (int i = 0;i < vMethods.size(); ++i) {

					// Jasmin treats text after ';' as a comment, so the specifier is only a
					// readable note beside each key.
					buf.append(vMethods.elementAt(i).getSpecifier().hashCode()).append(" : method").append(i).append(" ; ").append(vMethods.elementAt(i).getSpecifier()).append("\n");
				}
				buf.append(" default: unknownMethod\n");

				for (int i = 0;i < vMethods.size(); ++i) {
					buf.append("method").append(i).append(":\n");
					if (i >= 0 && i <= 5) {
						buf.append("iconst_").append(i).append("\n");
					} else {
						buf.append("bipush ").append(i).append("\n");
					}
					buf.append("ireturn\n");
				}

				buf.append("unknownMethod:\n");
			}

			buf.append("iconst_m1\n").append("ireturn\n").append(".end method\n\n");

			// getField

			buf.append(".method public getField(Ljava/lang/Object;I)Ljava/lang/Object;\n").append(".throws java/lang/Exception\n").append(".limit stack 6\n").append(".limit locals 3\n");

			if (!vFields.isEmpty()) {
				// The id is a sorted position as returned by getFieldId, so the keys are simply 0,
				// 1, 2 and so on.
				buf.append("iload_2\n");
				buf.append("lookupswitch\n");
				for (int i = 0;i < vFields.size(); ++i) {
					buf.append(" ").append(i).append(" : ").append("field").append(i).append("\n");
				}
				buf.append(" default: unknownField\n");

				for (int i = 0; i < vFields.size(); ++i) {
					buf.append("field").append(i).append(":\n");

					MyField field = vFields.elementAt(i);

					// Primitive values are returned in a one-element array of their own type; an
					// int field yields int[]{value}, a boolean field boolean[]{value}.
					if (field.type.kind == MyType.T_ATOM) {
						buf.append("iconst_1\n");
						switch (field.type.atomType) {
						case MyType.BOOL:
							buf.append("newarray boolean\n");
							break;
						case MyType.BYTE:
							buf.append("newarray byte\n");
							break;
						case MyType.SHORT:
							buf.append("newarray short\n");
							break;
						case MyType.CHAR:
							buf.append("newarray char\n");
							break;
						case MyType.INT:
							buf.append("newarray int\n");
							break;
						case MyType.LONG:
							buf.append("newarray long\n");
							break;
						case MyType.FLOAT:
							buf.append("newarray float\n");
							break;
						case MyType.DOUBLE:
							buf.append("newarray double\n");
							break;
						}
						buf.append("dup\n");
					}
					// Index 0 for the array store below; for a reference field nothing consumes
					// it, and areturn returns the value on top of it.
					buf.append("iconst_0\n");

					// Instance fields are read from local 1 cast to the described class; static
					// fields ignore the receiver.
					if ((field.modifiers & MyField.STATIC) == 0) {
						buf.append("aload_1\n").append("checkcast ").append(className).append("\n");
						buf.append("getfield ").append(className).append("/").append(field.name).append(" ").append(field.type.internalType()).append("\n");
					} else {
						buf.append("getstatic ").append(className).append("/").append(field.name).append(" ").append(field.type.internalType()).append("\n");
					}

					// The value is stored into the array made above.
					if (field.type.kind == MyType.T_ATOM) {
						switch (field.type.atomType) {
						case MyType.BOOL:
							buf.append("bastore\n");
							break;
						case MyType.BYTE:
							buf.append("bastore\n");
							break;
						case MyType.SHORT:
							buf.append("sastore\n");
							break;
						case MyType.CHAR:
							buf.append("castore\n");
							break;
						case MyType.INT:
							buf.append("iastore\n");
							break;
						case MyType.LONG:
							buf.append("lastore\n");
							break;
						case MyType.FLOAT:
							buf.append("fastore\n");
							break;
						case MyType.DOUBLE:
							buf.append("dastore\n");
							break;
						}
					}

					buf.append("areturn\n");
				}

				buf.append("unknownField:\n");
			}
			// Reached for ids with no case and, when the class has no fields, on every call.
			buf.append("new java/lang/Exception\n").append("dup\n").append("ldc \"unknown field id\"\n");
			buf.append("invokespecial java/lang/Exception/<init>(Ljava/lang/String;)V\n").append("athrow\n");
			buf.append(".end method\n\n");

			// setField
			buf.append(".method public setField(Ljava/lang/Object;ILjava/lang/Object;)V\n").append(".throws java/lang/Exception\n").append(".limit stack 1\n").append(".limit locals 4\n");
			buf.append("return\n").append(".end method\n\n");

			// callMethod
			buf.append(".method public callMethod(Ljava/lang/Object;I[Ljava/lang/Object;Ljcc3/common/JccReflectable;)Ljava/lang/Object;\n").append(".throws java/lang/Exception\n").append(".limit locals 5\n").append(".limit stack ");

			// Locals are this, receiver (1), method id (2), argument array (3) and the
			// JccReflectable (4); the stack limit is filled in after all cases are emitted.
			stackPos = buf.length();
			buf.append("\n");

			stackCur = 0;
			stackMax = 0;

			// Covers iload_2 followed by the switch popping it.
			stackChange(1);
			stackChange(-1);

			if (!vMethods.isEmpty()) {
				buf.append("iload_2\n");

				// tableswitch starting at 0 maps id i to label method<i>; ids are the sorted
				// positions getMethodId returns, and any other id goes to methodNotFound.
				buf.append("tableswitch 0\n");

				for (int i = 0;i < vMethods.size(); ++i) {
					buf.append(" method").append(i).append("\n");
				}
				buf.append(" default : methodNotFound\n");
			}


			// Every case starts from an empty stack, so the depth count restarts for each method.
			for (int i = 0;i < vMethods.size(); ++i) {
				stackCur = 0;
				MyMethod method = vMethods.elementAt(i);

				buf.append("method").append(i).append(":\n");
				MyType retType = method.ret;

				// Primitive results are returned boxed in a one-element array. The array, its dup
				// and index 0 are pushed before the receiver and arguments, so after the call a
				// single xastore consumes the value. For int: [arr, arr, 0, result] → iastore →
				// [arr] → areturn. VOID takes the void path instead.
				if (retType.kind == MyType.T_ATOM && retType.atomType != MyType.VOID) {
					stackChange(2);
					buf.append("iconst_1\n");
					switch (retType.atomType) {
					case MyType.BOOL:
						buf.append("newarray boolean\ndup\n");
						break;
					case MyType.BYTE:
						buf.append("newarray byte\ndup\n");
						break;
					case MyType.SHORT:
						buf.append("newarray short\ndup\n");
						break;
					case MyType.CHAR:
						buf.append("newarray char\ndup\n");
						break;
					case MyType.INT:
						buf.append("newarray int\ndup\n");
						break;
					case MyType.LONG:
						buf.append("newarray long\ndup\n");
						break;
					case MyType.FLOAT:
						buf.append("newarray float\ndup\n");
						break;
					case MyType.DOUBLE:
						buf.append("newarray double\ndup\n");
						break;
					}
					stackChange(1);
					buf.append("iconst_0\n");
				}
				//[PUSH  THIS]
				if (method.name.equals("<init>")) {
					// Constructor case: new and dup; invokespecial consumes the copy and the
					// arguments and leaves the new object as the result.
					stackChange(2);
					buf.append("new ").append(className).append("\n");
					buf.append("dup\n");
				} else if ((method.modifiers & MyMethod.STATIC) == 0) {
					// Instance methods cast the receiver from local 1; static methods push no
					// receiver.
					stackChange(1);
					buf.append("aload_1\n").append("checkcast ").append(className).append("\n");
				}
				// Collects, as a negative number, the slots the invoke instruction will pop. The
				// local int shares its name with the stackChange method, and Java keeps the two
				// apart, so stackChange(...) still calls the method.
				int stackChange = 0;
				if (method.args.length != 0) {
					for (int k = 0; k < method.args.length;++k) {
						stackChange(1);
						// Each argument is element k of the Object[] in local 3.
						buf.append("aload_3\n");
						stackChange(1);
						if (k >= 0 && k <= 5) {
							buf.append("iconst_").append(k).append("\n");
						} else {
							buf.append("bipush ").append(k).append("\n");
						}

						stackChange(-1);

						buf.append("aaload\n");

						MyType type = method.args[k];
						if (type.kind == MyType.T_ATOM) {
							// Boolean, char, byte, short and int arguments are all read from
							// element 0 of an int[], matching how the proxy packs them; a boolean
							// true arrives as int[]{1}.
							switch (type.atomType) {
							case MyType.BOOL:
							case MyType.CHAR:
							case MyType.BYTE:
							case MyType.SHORT:
							case MyType.INT:
								stackChange--;
								buf.append("checkcast [I\n");
								stackChange(1);
								buf.append("iconst_0\n");
								stackChange(-1);
								buf.append("iaload\n");
								break;
							case MyType.LONG:
								// Long and double occupy two slots when the invoke pops them,
								// hence -2.
								stackChange -= 2;
								buf.append("checkcast [J\n");
								stackChange(1);
								buf.append("iconst_0\n");
								stackChange(0);
								buf.append("laload\n");
								break;
							case MyType.FLOAT:
								stackChange--;
								buf.append("checkcast [F\n");
								stackChange(1);
								buf.append("iconst_0\n");
								stackChange(-1);
								buf.append("faload\n");
								break;
							case MyType.DOUBLE:
								stackChange -= 2;
								buf.append("checkcast [D\n");
								stackChange(1);
								buf.append("iconst_0\n");
								stackChange(0);
								buf.append("daload\n");
								break;
							default:
								throw new Error("invalid type");
							}
						} else {
							stackChange--;
							// Array types are cast by their descriptor form, plain classes by
							// their internal name.
							if (type.arrayDepth != 0) {
								buf.append("checkcast ").append(type.internalType()).append("\n");
							} else {
								buf.append("checkcast ").append(type.classType).append("\n");
							}
						}
					}
				}

				// A constructor is invoked with invokespecial on the new object and an instance
				// method with invokevirtual; both count one popped receiver, while invokestatic
				// pops none.
				if (method.name.equals("<init>")) {
					stackChange--;
					buf.append("invokespecial ");
				} else  if ((method.modifiers & MyMethod.STATIC) == 0){
					stackChange--;
					buf.append("invokevirtual ");
				} else {
					buf.append("invokestatic ");
				}

				// Applies all of the invoke's pops at once, before the result is counted.
				stackChange(stackChange);

				buf.append(className).append("/").append(method.getSpecifier()).append("\n");
				// Counts the result pushed back: two slots for long or double, one for a
				// constructor's object or any other non-void value.
				if (retType.kind == MyType.T_ATOM && (retType.atomType == MyType.DOUBLE || retType.atomType == MyType.LONG)) {
					stackChange(2);
				} else if (method.name.equals("<init>") || !method.ret.internalType().equals("V")) {
					stackChange(1);
				}

				// Void methods return null to the caller.
				if (!method.name.equals("<init>") && method.ret.internalType().equals("V")) {
					stackChange(1);
					buf.append("aconst_null\n");
					stackChange(-1);
					buf.append("areturn\n");
				} else {
					if (retType.kind == MyType.T_ATOM && retType.atomType != MyType.VOID) {
						switch (retType.atomType) {
						case MyType.BOOL:
							buf.append("bastore\n");
							break;
						case MyType.BYTE:
							buf.append("bastore\n");
							break;
						case MyType.SHORT:
							buf.append("sastore\n");
							break;
						case MyType.CHAR:
							buf.append("castore\n");
							break;
						case MyType.INT:
							buf.append("iastore\n");
							break;
						case MyType.FLOAT:
							buf.append("fastore\n");
							break;
						case MyType.LONG:
							buf.append("lastore\n");
							break;
						case MyType.DOUBLE:
							buf.append("dastore\n");
							break;
						default:

						}

						// The xastore consumes the array copy, index and value and leaves the
						// original array for areturn.
						stackChange(-4);
						if (retType.atomType == MyType.LONG || retType.atomType == MyType.DOUBLE) {
							stackChange(-1);
						}

						buf.append("areturn\n");
					} else {
						stackChange(-1);
						buf.append("areturn\n");
					}
				}
				stackCur = 0;

			}

			// Default target of the switch; with no methods it is also where every call lands.
			buf.append("methodNotFound:\n");
			stackChange(3);
			buf.append("new java/lang/Exception\n");
			buf.append("dup\n");
			buf.append("ldc \"unknown method id\"\n");
			stackChange(-3);
			buf.append("invokespecial java/lang/Exception/<init>(Ljava/lang/String;)V\n");
			buf.append("athrow\n");
			buf.append(".end method\n\n");

			// The earlier insert happened before stackPos was recorded again, so this offset is
			// still correct.
			buf.insert(stackPos, stackMax);

			// createArray

			buf.append(".method public createArray(I)[Ljava/lang/Object;\n").append(".limit locals 2\n").append(".limit stack 1\n");

			// Returns a new array of the described class with the requested length.
			buf.append("iload_1\n").append("anewarray ").append(className).append("\n").append("areturn\n");

			buf.append(".end method\n\n");

			// createProxy

			buf.append(".method public createProxy(I[Ljava/lang/Object;Ljcc3/vm/JccVM;Ljcc3/vm/JccVMInstance;)Ljcc3/common/JccClassProxy;\n").append(".throws java/lang/Exception\n").append(".limit locals 7\n").append(".limit stack ");

			// Locals are this, constructor id (1), argument array (2), JccVM (3), JccVMInstance
			// (4), the new proxy (5) and the proxyTune array (6).
			stackPos = buf.length();
			buf.append("\n");

			stackCur = 0;
			stackMax = 0;

			// Only non-final classes get a proxy, since the proxy subclasses the described class;
			// final classes get a body that only throws.
			if ((modifiers & FINAL) == 0) {
				stackChange(1);
				stackChange(-1);

				// Written next to the input file as the simple name plus "$proxy.j"; for
				// "desc/java/util/ArrayList.desc" this is "desc/java/util/ArrayList$proxy.j". The
				// lookup uses File.separator, which is why main converts separators first.
				FileOutputStream proxyOut = new FileOutputStream(path.substring(0,path.lastIndexOf(File.separator) + 1) + className.substring(className.lastIndexOf('/')+1) + "$proxy.j", false);
				proxyOut.write(generateProxy(className, extendsName, vMethods).getBytes());
				proxyOut.close();

				buf.append("iload_1\n");

				// Keys are the sorted positions of the constructors, in ascending order because
				// the loop runs upward, so the id is what getMethodId returns for a constructor.
				buf.append("lookupswitch\n");
				for (int i = 0;i < vMethods.size(); ++i) {
					if (!vMethods.elementAt(i).name.equals("<init>")) {
						continue;
					}
					buf.append(i).append(" : __constructor").append(i).append("\n");
				}
				buf.append(" default : constructorNotFound\n");
				for (int i = 0;i < vMethods.size(); ++i) {
					if (!vMethods.elementAt(i).name.equals("<init>")) {
						continue;
					}
					buf.append("__constructor").append(i).append(":\n");

					MyMethod method = vMethods.elementAt(i);

					// Counts the new proxy object and its dup.
					stackChange(4);
					buf.append("new meta/").append(className).append("$proxy\n");
					buf.append("dup\n");
					int stackChange = 0;
					if (method.args.length != 0) {
						for (int k = 0; k < method.args.length;++k) {
							stackChange(1);
							buf.append("aload_2\n");
							stackChange(1);
							if (k >= 0 && k <= 5) {
								buf.append("iconst_").append(k).append("\n");
							} else {
								buf.append("bipush ").append(k).append("\n");
							}

							stackChange(-1);

							buf.append("aaload\n");

							MyType type = method.args[k];
							// Each narrow primitive is read here from an array of its own type
							// ([Z, [B, [S, [C) rather than from an int[] as in callMethod.
							if (type.kind == MyType.T_ATOM) {
								switch (type.atomType) {
								case MyType.BOOL:
									stackChange--;
									buf.append("checkcast [Z\n");
									stackChange(1);
									buf.append("iconst_0\n");
									stackChange(-1);
									buf.append("baload\n");
									break;
								case MyType.BYTE:
									stackChange--;
									buf.append("checkcast [B\n");
									stackChange(1);
									buf.append("iconst_0\n");
									stackChange(-1);
									buf.append("baload\n");
									break;
								case MyType.SHORT:
									stackChange--;
									buf.append("checkcast [S\n");
									stackChange(1);
									buf.append("iconst_0\n");
									stackChange(-1);
									buf.append("saload\n");
									break;
								case MyType.CHAR:
									stackChange--;
									buf.append("checkcast [C\n");
									stackChange(1);
									buf.append("iconst_0\n");
									stackChange(-1);
									buf.append("caload\n");
									break;
								case MyType.INT:
									stackChange--;
									buf.append("checkcast [I\n");
									stackChange(1);
									buf.append("iconst_0\n");
									stackChange(-1);
									buf.append("iaload\n");
									break;
								case MyType.LONG:
									stackChange -= 2;
									buf.append("checkcast [J\n");
									stackChange(1);
									buf.append("iconst_0\n");
									stackChange(0);
									buf.append("laload\n");
									break;
								case MyType.FLOAT:
									stackChange--;
									buf.append("checkcast [F\n");
									stackChange(1);
									buf.append("iconst_0\n");
									stackChange(-1);
									buf.append("faload\n");
									break;
								case MyType.DOUBLE:
									stackChange -= 2;
									buf.append("checkcast [D\n");
									stackChange(1);
									buf.append("iconst_0\n");
									stackChange(0);
									buf.append("daload\n");
									break;
								default:
									throw new Error("invalid type");
								}
							} else {
								stackChange--;
								if (type.arrayDepth != 0) {
									buf.append("checkcast ").append(type.internalType()).append("\n");
								} else {
									buf.append("checkcast ").append(type.classType).append("\n");
								}
							}
						}
					}
					// Applies the slots the proxy constructor call pops.
					stackChange(stackChange);

					stackChange(5);
					stackChange(-4);
					stackChange(-1);

					// Calls the proxy constructor, which generateProxy emits as a plain call to
					// the described class's constructor with the same descriptor.
					buf.append("invokespecial meta/").append(className).append("$proxy/").append(method.getSpecifier()).append("\n");
					// Two extra copies feed the two putfields; the remaining reference is stored
					// in local 5.
					buf.append("dup\n").append("dup\n");

					buf.append("aload_3\n").append("putfield meta/").append(className).append("$proxy/__vm Ljcc3/vm/JccVM;\n");

					buf.append("aload 4\n").append("putfield meta/").append(className).append("$proxy/__instance Ljcc3/vm/JccVMInstance;\n");
					buf.append("astore 5\n");

					buf.append("aload 4\n");
					// Loads the instance's vmClass.proxyTune int array into local 6.
					buf.append("getfield jcc3/vm/JccVMInstance/vmClass Ljcc3/vm/JccVMClass;\n").append("getfield jcc3/vm/JccVMClass/proxyTune [I\n").append("astore 6\n");

					for (int k = 0;k < vMethods.size();++k) {
						if (vMethods.elementAt(k).name.equals("<init>")) {
							continue;
						}
						int method_mod = vMethods.elementAt(k).modifiers;

						// Both masked values are non-negative, so their sum is zero only when the
						// method is neither final nor static.
						if (((method_mod & MyMethod.FINAL) + (method_mod & MyMethod.STATIC)) == 0) {
							buf.append("aload 5\n").append("aload 6\n");

							if (k >= 0 && k <= 5) {
								buf.append("iconst_").append(k).append("\n");
							} else {
								buf.append("bipush ").append(k).append("\n");
							}
							buf.append("iaload\n");
							// Copies proxyTune[k] into field __m<k>; k is the method's sorted
							// position, the same numbering generateProxy uses for field names.
							buf.append("putfield meta/").append(className).append("$proxy/__m").append(k).append(" I\n");
						}
					}

					buf.append("aload 5\n");
					buf.append("areturn\n");
					// Each constructor case starts from an empty stack.
					stackCur = 0;
				}
				stackChange(3);
				stackChange(-3);
				buf.append("constructorNotFound:\n").append("new java/lang/Exception\n").append("dup\n").append("ldc \"constructor not found\"\n").append("invokespecial java/lang/Exception/<init>(Ljava/lang/String;)V\n").append("athrow\n");
				buf.insert(stackPos, stackMax);

			} else {
				// Fixed limit of 3 for the new, dup and ldc that build the exception.
				buf.insert(stackPos, 3);
				buf.append("new java/lang/Exception\n").append("dup\n").append("ldc \"constructor not found\"\n").append("invokespecial java/lang/Exception/<init>(Ljava/lang/String;)V\n").append("athrow\n");
			}
			buf.append(".end method\n\n");


			// Everything is written in one call at the end, so a failure earlier leaves an empty
			// .j file, because the output stream already truncated it when opened.
			os.write(buf.toString().getBytes());

		} catch (Throwable t) {
			// Any failure, including bad constants and parse errors, is printed and main moves on
			// to the next file.
			t.printStackTrace();
		}
	}

	/**
	 * Builds Jasmin text for meta/<className>$proxy, a subclass of the described class whose
	 * overridable methods can hand calls to a JccVM.
	 */
	private static String generateProxy(String className, String superName, Vector<MyMethod> vMethods) {
		StringBuilder buf = new StringBuilder();
		String proxyName = "meta/" + className + "$proxy";

		buf.append(".class private ").append(proxyName).append("\n").append(".super ").append(className).append("\n").append(".implements jcc3/common/JccClassProxy\n\n");

		// __vm and __instance are set by createProxy; __super_switch, set through
		// __super_switch(Z), forces the superclass path.
		buf.append(".field public \"__vm\" Ljcc3/vm/JccVM;\n").append(".field public \"__instance\" Ljcc3/vm/JccVMInstance;\n").append(".field private \"__super_switch\" Z\n\n");

		for (int i = 0;i < vMethods.size(); ++i) {
			MyMethod method = vMethods.elementAt(i);

			if (method.name.equals("<init>") || (method.modifiers & MyMethod.FINAL) != 0) {
				continue;
			}
			// Field names use the method's position in vMethods, matching the __m<k> assignments
			// in createProxy.
			buf.append(".field public \"__m").append(i).append("\" I\n");
		}

		buf.append("\n\n");

		// Returns the JccVMInstance that createProxy stored.
		buf.append(".method public __vm_instance()Ljcc3/vm/JccVMInstance;\n").append(".limit stack 1\n").append(".limit locals 1\n");
		buf.append("aload_0\n").append("getfield ").append(proxyName).append("/__instance Ljcc3/vm/JccVMInstance;\n").append("areturn\n");
		buf.append(".end method\n\n");

		buf.append(".method public __super_switch(Z)V\n").append(".limit locals 2\n").append(".limit stack 2\n");
		buf.append("aload_0\n").append("iload_1\n").append("putfield ").append(proxyName).append("/__super_switch").append(" Z\n").append("return\n").append(".end method\n\n");

		// each overridable method calls into the VM unless the super switch is set or no VM method is bound
		for (int i = 0;i < vMethods.size(); ++i) {
		    MyMethod method = vMethods.elementAt(i);

		    // Final and static methods are left to the superclass; constructors are still emitted
		    // but take only the super path.
		    if ((method.modifiers & (MyMethod.FINAL | MyMethod.STATIC)) != 0) {
		    	continue;
		    }

		    // Stack size is 6 plus 7 per argument or 8 per long or double argument; (int, long)
		    // gives 21, with 19 locals.
		    int stackDepth = 6;
		    for (MyType type : method.args) {
		    	if (type.kind == MyType.T_ATOM && (type.atomType == MyType.DOUBLE || type.atomType == MyType.LONG)) {
		    		stackDepth += 8;
		    	} else {
		    		stackDepth += 7;
		    	}
		    }

			buf.append(".method public ").append(method.getSpecifier()).append("\n");
			buf.append(".limit stack ").append(stackDepth).append("\n");
			buf.append(".limit locals ").append(stackDepth - 3 + 1).append("\n");

			buf.append("aload_0\n");

			if (!method.name.equals("<init>")) {
				// A true __super_switch jumps straight to the superclass call.
				buf.append("getfield ").append(proxyName).append("/__super_switch").append(" Z\n").append("ifne call_super\n").append("aload_0\n");
				// Adding 1 makes an unbound slot of -1 become 0, so ifeq goes to call_super; a
				// bound index such as 3 becomes 4 and falls through to the VM call.
				buf.append("getfield ").append(proxyName).append("/__m").append(i).append(" I\n").append("iconst_1\n").append("iadd\n").append("ifeq call_super\n");
				buf.append("aload_0\n").append("getfield ").append(proxyName).append("/__vm").append(" Ljcc3/vm/JccVM;\n");
				buf.append("aload_0\n").append("getfield ").append(proxyName).append("/__instance").append(" Ljcc3/vm/JccVMInstance;\n");
				buf.append("aload_0\n");
				buf.append("getfield ").append(proxyName).append("/__m").append(i).append(" I\n");

				// Length of the Object[] that carries the arguments to the VM.
				if (method.args.length >= 0 && method.args.length <= 5) {
					buf.append("iconst_").append(method.args.length).append("\n");
				} else {
					buf.append("bipush ").append(method.args.length).append("\n");
				}
				buf.append("anewarray java/lang/Object\n");
				// Every argument goes into the Object[] passed to callVMMethod. Primitives are
				// first wrapped in a one-element array, with boolean, byte, short and char widened
				// into an int[]. A long or double argument takes two local slots.
				int slot = 1;
				for (int j = 0;j < method.args.length; ++j) {
					buf.append("dup\n");
					if (j >= 0 && j <= 5) {
						buf.append("iconst_").append(j).append("\n");
					} else {
						buf.append("bipush ").append(j).append("\n");
					}
					if (method.args[j].kind == MyType.T_ATOM) {
						switch (method.args[j].atomType) {
							case MyType.BOOL:
							case MyType.BYTE:
							case MyType.SHORT:
							case MyType.CHAR:
							case MyType.INT:
								buf.append("iconst_1\n").append("newarray int\n").append("dup\n");
								buf.append("iconst_0\n");
								if (slot >= 1 && slot <= 3) {
									buf.append("iload_").append(slot).append("\n");
								} else {
									buf.append("iload ").append(slot).append("\n");
								}
								buf.append("iastore\n").append("aastore\n");
								break;
							case MyType.LONG:
								buf.append("iconst_1\n").append("newarray long\n").append("dup\n");
								buf.append("iconst_0\n");
								if (slot >= 1 && slot <= 3) {
									buf.append("lload_").append(slot).append("\n");
								} else {
									buf.append("lload ").append(slot).append("\n");
								}
								buf.append("lastore\n").append("aastore\n");
								break;
							case MyType.FLOAT:
								buf.append("iconst_1\n").append("newarray float\n").append("dup\n");
								buf.append("iconst_0\n");
								if (slot >= 1 && slot <= 3) {
									buf.append("fload_").append(slot).append("\n");
								} else {
									buf.append("fload ").append(slot).append("\n");
								}
								buf.append("fastore\n").append("aastore\n");
								break;
							case MyType.DOUBLE:
								buf.append("iconst_1\n").append("newarray double\n").append("dup\n");
								buf.append("iconst_0\n");
								if (slot >= 1 && slot <= 3) {
									buf.append("dload_").append(slot).append("\n");
								} else {
									buf.append("dload ").append(slot).append("\n");
								}
								buf.append("dastore\n").append("aastore\n");
								break;
							default:
						}
					} else {
						if (slot >= 1 && slot <= 3) {
							buf.append("aload_").append(slot).append("\n");
						} else {
							buf.append("aload ").append(slot).append("\n");
						}
						buf.append("aastore\n");
					}
					// Advances past the slots this argument used; for (int, long, String) the
					// loads are iload_1, lload_2 and aload 4, since the short forms only exist for
					// slots 0 to 3.
					slot += (method.args[j].kind == MyType.T_ATOM && (method.args[j].atomType == MyType.DOUBLE || method.args[j].atomType == MyType.LONG)) ? 2 : 1;
				}

				// Calls callVMMethod with the instance, the bound method index and the packed
				// arguments.
				buf.append("invokevirtual jcc3/vm/JccVM/callVMMethod(Ljcc3/vm/JccVMInstance;I[Ljava/lang/Object;)Ljava/lang/Object;\n");
				// The VM result comes back in the same one-element array form: narrow types and
				// int from an int[], the others from arrays of their own type.
				if (method.ret.kind == MyType.T_ATOM) {
					switch (method.ret.atomType) {
						case MyType.BOOL:
						case MyType.BYTE:
						case MyType.SHORT:
						case MyType.CHAR:
						case MyType.INT:
							buf.append("checkcast [I\n").append("iconst_0\n").append("iaload\n");
							break;
						case MyType.LONG:
							buf.append("checkcast [J\n").append("iconst_0\n").append("laload\n");
							break;
						case MyType.FLOAT:
							buf.append("checkcast [F\n").append("iconst_0\n").append("faload\n");
							break;
						case MyType.DOUBLE:
							buf.append("checkcast [D\n").append("iconst_0\n").append("daload\n");
							break;
						// For void methods the returned object is popped and the switch falls into
						// the empty default.
						case MyType.VOID:
							buf.append("pop\n");
						default:
					}
				} else {
					if (method.ret.arrayDepth != 0) {
						buf.append("checkcast ").append(method.ret.internalType()).append("\n");
					} else {
						buf.append("checkcast ").append(method.ret.classType).append("\n");
					}
				}
				// Skips the super call; the VM result is already on the stack for the return at
				// end.
				buf.append("goto end\n");
				// Super path, reached from either ifne or ifeq with an empty stack, so this is
				// reloaded first.
				buf.append("call_super:\n").append("aload_0\n");
			}

			// Reloads the original arguments from their local slots, with the same slot arithmetic
			// as the VM path.
			int slot = 1;
			for (int j = 0;j < method.args.length; ++j) {
				if (method.args[j].kind == MyType.T_ATOM) {
					switch (method.args[j].atomType) {
						case MyType.BOOL:
						case MyType.CHAR:
						case MyType.BYTE:
						case MyType.SHORT:
						case MyType.INT:
							buf.append("iload");
							break;
						case MyType.LONG:
							buf.append("lload");
							break;
						case MyType.FLOAT:
							buf.append("fload");
							break;
						case MyType.DOUBLE:
							buf.append("dload");
							break;
						default:
					}
					if (slot >= 1 && slot <= 3) {
						buf.append("_").append(slot).append("\n");
					} else {
						buf.append(" ").append(slot).append("\n");
					}
				} else {
					if (slot >= 1 && slot <= 3) {
						buf.append("aload_").append(slot).append("\n");
					} else {
						buf.append("aload ").append(slot).append("\n");
					}
				}
				slot += (method.args[j].kind == MyType.T_ATOM && (method.args[j].atomType == MyType.DOUBLE || method.args[j].atomType == MyType.LONG)) ? 2 : 1;
			}
			// invokespecial naming the described class is non-virtual, so it runs that class's
			// body instead of re-entering this override.
			buf.append("invokespecial ").append(className).append("/").append(method.getSpecifier()).append("\n");
			// Both paths meet here with the result, if any, on top of the stack.
			buf.append("end:\n");

			// The return opcode follows the declared return type; void falls through to an empty
			// default after return.
			if (method.ret.kind == MyType.T_ATOM) {
				switch (method.ret.atomType) {
					case MyType.BOOL:
					case MyType.BYTE:
					case MyType.CHAR:
					case MyType.SHORT:
					case MyType.INT:
						buf.append("ireturn\n");
						break;
					case MyType.LONG:
						buf.append("lreturn\n");
						break;
					case MyType.FLOAT:
						buf.append("freturn\n");
						break;
					case MyType.DOUBLE:
						buf.append("dreturn\n");
						break;
					case MyType.VOID:
						buf.append("return\n");
					default:
				}
			} else {
				buf.append("areturn\n");
			}


			buf.append(".end method\n\n");
		}
		return buf.toString();
	}

	/**
	 * Loads the class named by name through Class.forName and writes its description in the line
	 * format that generate parses; any failure, such as a missing class, is printed.
	 */
	static void buildDesc(String name,String basepath) {
		try {
			Class c = Class.forName(name);

			// With name "java.util.ArrayList" and basepath "./", the file is
			// ".//java/util/ArrayList.desc" on a '/' system.
			String path = basepath + "/" + replaceSeparator(name.replace('.', '/')) + ".desc";
			// Creates the parent directories, cutting the path at its last separator.
			new File(path.substring(0, Math.max(path.lastIndexOf(replaceSeparator("/")), 0))).mkdirs();
			File file = new File(path);

			DataOutputStream os = new DataOutputStream(new FileOutputStream(file));

			PrintStream out = new PrintStream(os);

			// The class line always carries public; only final depends on the class.
			out.print("class[public");
			if (Modifier.isFinal(c.getModifiers())) {
				out.print(",final");
			}
			out.print("] ");

			out.print(name);
			out.print(" ");
			out.print("extends ");
			// Classes with no superclass are written as "null", which generate turns into a null
			// parent description.
			if (c.getSuperclass() == null) {
				out.print("null");
			} else {
				out.print(c.getSuperclass().getName());
			}
			out.print(" ");
			// The implements list is always written empty.
			out.print("implements [");
			out.println("]");

			out.println();

			// Only public fields declared by the class itself are listed; inherited ones are not.
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				if (!Modifier.isPublic(f.getModifiers())) {
					continue;
				}
				out.print("field[public");
				if (Modifier.isFinal(f.getModifiers())) {
					out.print(",final");
				}
				if (Modifier.isStatic(f.getModifiers())) {
					out.print(",static");
				}
				out.print("] ");
				out.print(getTypeName(f.getType()));
				out.print(" ");
				out.print(f.getName());

				int modifiers = f.getModifiers();
				// Values are written only for public static final primitives, read with a null
				// receiver since the fields are static.
				if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
					Class type = f.getType();
					if (type.isPrimitive()) {
						out.print(" = ");
						if (type.equals(int.class)) {
							out.print(f.getInt(null));
						} else if (type.equals(byte.class)) {
							out.print(f.getByte(null));
						} else if (type.equals(short.class)) {
							out.print(f.getShort(null));
						} else if (type.equals(long.class)) {
							out.print(f.getLong(null));
						} else if (type.equals(float.class)) {
							out.print(f.getFloat(null));
						} else if (type.equals(double.class)) {
							out.print(f.getDouble(null));
						} else if (type.equals(char.class)) {
							// A char is written as its numeric code, which generate reads back
							// with Integer.parseInt.
							out.print((int)f.getChar(null));
						} else if (type.equals(boolean.class)) {
							out.print(f.getBoolean(null));
						}
					}
				}
				out.println();
			}

			out.println();

			// Public constructors are written as void methods named "<init>", which generate
			// recognises as constructors.
			for (Constructor m : c.getDeclaredConstructors()) {
				if (!Modifier.isPublic(m.getModifiers())) {
					continue;
				}
				out.print("method[public");
				if (Modifier.isFinal(m.getModifiers())) {
					out.print(",final");
				}
				if (Modifier.isStatic(m.getModifiers())) {
					out.print(",static");
				}
				out.print("] ");

				out.print("void");
				out.print(" ");
				out.print("<init>");
				out.print("(");
				boolean flag = true;
				for (Class cm : m.getParameterTypes()) {
					if (flag) {
						flag = false;
					} else {
						out.print(",");
					}
					out.print(getTypeName(cm));
				}
				out.print(") ");
				out.print("throws []");
				out.println();

			}

			out.println();

			// Public methods declared by the class itself, with return and parameter types spelled
			// by getTypeName.
			for (Method m : c.getDeclaredMethods()) {
				if (!Modifier.isPublic(m.getModifiers())) {
					continue;
				}

				out.print("method[public");
				if (Modifier.isFinal(m.getModifiers())) {
					out.print(",final");
				}
				if (Modifier.isStatic(m.getModifiers())) {
					out.print(",static");
				}
				out.print("] ");

				Class ret = m.getReturnType();

				out.print(getTypeName(ret));
				out.print(" ");
				out.print(m.getName());
				out.print("(");
				boolean flag = true;
				for (Class cm : m.getParameterTypes()) {
					if (flag) {
						flag = false;
					} else {
						out.print(",");
					}
					out.print(getTypeName(cm));
				}
				out.print(") ");
				out.print("throws []");
				out.println();

			}

			// Closing the data stream closes the file underneath the PrintStream.
			os.close();

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Spells array types the way they appear in source instead of in JVM form; int[][] becomes
	 * "int[][]" and String[] becomes "java.lang.String[]".
	 */
	static String getTypeName(Class c) {
		if (c.isArray()) {
			return getTypeName(c.getComponentType()) + "[]";
		} else {
			return c.getName();
		}
	}

	/**
	 * Options apply to every file regardless of their position; --gendesc takes precedence over
	 * --assemble, and an unknown option stops before any file is processed.
	 */
	public static void main(String[] args) {
		boolean genDesc = false;
		boolean assemble = false;

		// files is the same array as args, so nulling an option entry below also removes it from
		// the file list.
		String[] files = args;

		for (int i = 0;i < args.length; ++i) {
			if (args[i].startsWith("--")) {
				String key = args[i].substring(2);

				if (key.equals("gendesc")) {
					genDesc = true;
				} else if (key.equals("assemble")) {
					assemble = true;
				} else {
					System.out.println("Unknown option --" + key);
					return;
				}
				args[i] = null;
			}
		}

		for (String file : files) {
			if (file == null) {
				continue;
			}
			if (genDesc) {
				System.out.println("Building description for " + file);
				// In this mode each argument is a class name loadable from the classpath, not a
				// file path.
				buildDesc(file, "./");
			} else if (assemble) {
				System.out.println("Assembling " + file);
				try {
					// Each remaining argument is passed to jasmin.Main.assemble together with "./"
					// and false.
					jasmin.Main.assemble("./", file, false);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} else {
				System.out.println("Generating assembly for " + file);
				// Separators are converted first, since generate locates the proxy output
				// directory with File.separator.
				generate(replaceSeparator(file), "./");
			}
		}

	}

	/**
	 * Turns every separator into the platform's own; on a '/' system "a\b/c" becomes "a/b/c".
	 */
	static String replaceSeparator(String s) {
		if (File.separator.equals("/")) {
			return s.replace('\\', '/');
		} else {
			return s.replace('/', '\\');
		}
	}

}
