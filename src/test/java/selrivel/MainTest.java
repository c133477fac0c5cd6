/*
 * Drives Main through its three command-line steps and checks what each leaves in the working
 * folder. --gendesc writes a text .desc for each named class, passing .desc files writes assembler
 * sources (.j) for a meta class and, unless the class is final, a proxy, and --assemble turns .j
 * files into .class files under meta/. The later tests load a generated meta class and check its
 * description, its id lookups, its field reads and method calls, and a proxy that sends overridden
 * methods to a JccVM. The working folder is the only state the tests share, which is why it is
 * emptied before each one.
 */
package selrivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import fixture.Sample;
import jcc3.common.ClassDescription;
import jcc3.common.FieldDescription;
import jcc3.common.JccClassMeta;
import jcc3.common.JccClassProxy;
import jcc3.common.MethodDescription;
import jcc3.vm.JccVM;
import jcc3.vm.JccVMClass;
import jcc3.vm.JccVMInstance;

/**
 * Runs Main as a user does, in surefire's working folder target/test-work.
 */
public class MainTest {

    /** Each test starts from an empty working folder, so no file of another test passes for its own. */
    @Before
    public void emptyWorkingFolder() throws Exception {
        // Files.walk also yields "." itself, which the filter skips; reverse order puts "./a/b"
        // before "./a", so each folder is already empty when its turn to be deleted comes.
        try (var paths = Files.walk(Path.of("."))) {
            paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(Path.of("."))).forEach(p -> p.toFile().delete());
        }
    }

    private static List<String> lines(String path) throws Exception {
        return Files.readAllLines(Path.of(path));
    }

    /** --gendesc, then the .desc files, then --assemble, for fixture.Sample and its superclass. */
    private static void buildSample() {
        // Object is described and built too, because the meta class links to its superclass's
        // description (superDescription, checked as "Object" below).
        Main.main(new String[] {"--gendesc", "fixture.Sample", "java.lang.Object"});
        Main.main(new String[] {"fixture/Sample.desc", "java/lang/Object.desc"});
        // Each step reads only what the step before it wrote, so the three calls must run in this
        // order.
        Main.main(new String[] {"--assemble", "fixture/Sample.j", "fixture/Sample$proxy.j", "java/lang/Object.j"});
    }

    /** Loads a meta class from the working folder, on the stand-in of the JCC3 types. */
    private static JccClassMeta meta(String name) throws Exception {
        // The test's own loader is the parent, so JccClassMeta and fixture.Sample resolve to the
        // same classes as in the test; without that the cast and the Sample casts below would
        // fail.
        ClassLoader loader = new URLClassLoader(new URL[] {new File(".").toURI().toURL()}, MainTest.class.getClassLoader());
        // A .desc for fixture.Sample yields meta/fixture/Sample.class, so the class is loaded as
        // meta.fixture.Sample.
        return (JccClassMeta) loader.loadClass("meta." + name).getDeclaredConstructor().newInstance();
    }

    @Test
    public void gendescWritesTheClassFieldsConstructorsAndMethods() throws Exception {
        Main.main(new String[] {"--gendesc", "fixture.Sample"});
        List<String> desc = lines("fixture/Sample.desc");
        assertEquals("class[public] fixture.Sample extends java.lang.Object implements []", desc.get(0));
        // A constant's desc line carries its value after "=".
        assertTrue(desc.contains("field[public,final,static] boolean ON = true"));
        assertTrue(desc.contains("field[public] java.lang.String[] tags"));
        assertTrue(desc.contains("method[public] void <init>(long,int) throws []"));
        assertTrue(desc.contains("method[public] long add(long,int) throws []"));
    }

    @Test
    public void descBecomesMetaAndProxySourceButAFinalClassGetsNoProxy() throws Exception {
        // String is final, so it serves as the case that gets a meta source but no proxy source.
        Main.main(new String[] {"--gendesc", "fixture.Sample", "java.lang.String"});
        Main.main(new String[] {"fixture/Sample.desc", "java/lang/String.desc"});
        assertTrue(lines("fixture/Sample.j").contains(".class public meta/fixture/Sample"));
        assertTrue(lines("fixture/Sample$proxy.j").contains(".super fixture/Sample"));
        assertTrue(lines("java/lang/String.j").contains(".class public meta/java/lang/String"));
        assertFalse(new File("java/lang/String$proxy.j").exists());
    }

    @Test
    public void assembleWritesClassFilesUnderMeta() {
        buildSample();
        assertTrue(new File("meta/fixture/Sample.class").isFile());
        assertTrue(new File("meta/fixture/Sample$proxy.class").isFile());
    }

    @Test
    public void unknownOptionIsReportedAndNoFileIsHandled() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // System.out is captured so the message can be compared, and it is restored in finally so
        // that a failure here does not hide the output of later tests.
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[] {"--gendesc", "java.lang.Integer", "--foo"});
        } finally {
            System.setOut(old);
        }
        assertEquals("Unknown option --foo", out.toString().trim());
        // Integer came before the bad option yet got no .desc, so Main rejects the options before
        // it handles any file.
        assertFalse(new File("java/lang/Integer.desc").exists());
    }

    @Test
    public void metaClassDescribesReadsCallsAndProxiesTheClass() throws Exception {
        buildSample();
        JccClassMeta meta = meta("fixture.Sample");
        ClassDescription desc = meta.getClassDescription();
        assertEquals("Sample", desc.name);
        assertEquals("fixture", desc.packageName);
        assertEquals("Object", desc.superDescription.name);
        Map<String, FieldDescription> fields = new HashMap<String, FieldDescription>();
        for (FieldDescription field : desc.fields) {
            fields.put(field.name, field);
        }
        assertEquals(Boolean.TRUE, fields.get("ON").value);
        assertEquals("long", fields.get("total").type.name);
        // The description gives the String[] field a null type, while the long field gets a named
        // one.
        assertNull(fields.get("tags").type);
        Vector<String> methods = new Vector<String>();
        for (MethodDescription method : desc.methods) {
            methods.add(method.name + "/" + method.args.length);
        }
        // The entries pair each name with its argument count, so the two constructors show up as
        // <init>/0 and <init>/2.
        assertTrue(methods.containsAll(List.of("<init>/0", "<init>/2", "add/2", "scale/3", "half/1", "pick/2", "retag/1")));

        Sample sample = new Sample();
        sample.count = 5;
        // A field id comes from the hash of the field name, and the value comes back wrapped in a
        // one-element array (int[] {5}), not boxed.
        assertArrayEquals(new int[] {5}, (int[]) meta.getField(sample, meta.getFieldId("count".hashCode())));
        // A method id comes from the hash of the name plus its JVM descriptor; each primitive
        // argument, and the result, travels as a one-element array.
        Object scaled = meta.callMethod(sample, meta.getMethodId("scale(DJI)D".hashCode()), new Object[] {new double[] {2.5}, new long[] {4}, new int[] {2}}, null);
        assertArrayEquals(new double[] {20.0}, (double[]) scaled, 0);

        Map<Integer, Object[]> calls = new HashMap<Integer, Object[]>();
        JccVM vm = new JccVM() {
            public Object callVMMethod(JccVMInstance instance, int method, Object[] args) {
                calls.put(method, args);
                // Method 1 answers long[] {77} and method 2 answers float[] {0.25f}; any other
                // method returns its second argument, so pick gives back sample.
                return method == 1 ? new long[] {77} : method == 2 ? new float[] {0.25f} : args[1];
            }
        };
        JccVMInstance instance = new JccVMInstance();
        instance.vmClass = new JccVMClass();
        // proxyTune is indexed by method id; -1 marks a method that no VM method overrides, so the
        // proxy runs Sample's own code for it.
        instance.vmClass.proxyTune = new int[desc.methods.size()];
        Arrays.fill(instance.vmClass.proxyTune, -1);
        instance.vmClass.proxyTune[meta.getMethodId("add(JI)J".hashCode())] = 1;
        instance.vmClass.proxyTune[meta.getMethodId("half(F)F".hashCode())] = 2;
        instance.vmClass.proxyTune[meta.getMethodId("pick(Lfixture/Sample;Lfixture/Sample;)Lfixture/Sample;".hashCode())] = 3;
        // The proxy is built through the (long,int) constructor, so 3 and 4 land in total and
        // count, as the next checks show.
        JccClassProxy proxy = meta.createProxy(meta.getMethodId("<init>(JI)V".hashCode()), new Object[] {new long[] {3}, new int[] {4}}, vm, instance);
        Sample proxied = (Sample) proxy;
        assertSame(instance, proxy.__vm_instance());
        assertEquals(3, proxied.total);
        assertEquals(4, proxied.count);

        // add is tuned to VM method 1, so the proxy hands over long[] {10} and int[] {6} and
        // unwraps the 77.
        assertEquals(77, proxied.add(10, 6));
        assertArrayEquals(new long[] {10}, (long[]) calls.get(1)[0]);
        assertArrayEquals(new int[] {6}, (int[]) calls.get(1)[1]);
        assertEquals(0.25f, proxied.half(8), 0);
        assertArrayEquals(new float[] {8}, (float[]) calls.get(2)[0], 0);
        assertSame(sample, proxied.pick(proxied, sample));
        // Object arguments reach the VM as they are, not wrapped: the first argument of pick is
        // the proxy itself.
        assertSame(proxied, calls.get(3)[0]);
        // scale keeps -1 in proxyTune, so Sample's own code answers.
        assertEquals(12.0, proxied.scale(2, 3, 2), 0);
        proxy.__super_switch(true);
        // After __super_switch(true), add no longer goes to the VM and Sample's code gives 16 for
        // 10 and 6 instead of 77.
        assertEquals(16, proxied.add(10, 6));
    }

    @Test
    public void idsFollowTheSortedHashCodesAndUnknownsGiveMinusOne() throws Exception {
        buildSample();
        JccClassMeta meta = meta("fixture.Sample");
        ClassDescription desc = meta.getClassDescription();
        for (int i = 0; i < desc.fields.size(); ++i) {
            // A field id is its index in the description's field list, found from the name hash;
            // an unknown hash gives -1.
            assertEquals(i, meta.getFieldId(desc.fields.get(i).name.hashCode()));
        }
        assertEquals(-1, meta.getFieldId("none".hashCode()));
        for (String specifier : List.of("add(JI)J", "half(F)F", "retag([Ljava/lang/String;)[Ljava/lang/String;", "<init>()V")) {
            int id = meta.getMethodId(specifier.hashCode());
            // The id indexes desc.methods, so the name stored there must equal the specifier up to
            // '('.
            assertEquals(specifier.substring(0, specifier.indexOf('(')), desc.methods.get(id).name);
        }
        assertEquals(-1, meta.getMethodId("none()V".hashCode()));
    }

    /** Consts is in the default package and has no public method or constructor. */
    @Test
    public void constantsAreReadInEachFormTheDescAllows() throws Exception {
        // Each line tests one way of writing a constant: hex int, hex long with an L suffix,
        // decimal long, a double given in hex, a char given as its code, TRUE in capitals and
        // -Infinity.
        Files.write(Path.of("Consts.desc"), List.of(
                "class[public,final] Consts extends java.lang.Object implements []",
                "field[public,final,static] int HEX = 0x7f",
                "field[public,final,static] long BIG = 0x10L",
                "field[public,final,static] long DEC = 12L",
                "field[public,final,static] double ONE = 0x3ff0000000000000",
                "field[public,final,static] char A = 65",
                "field[public,final,static] boolean YES = TRUE",
                "field[public,final,static] float LOW = -Infinity"));
        Main.main(new String[] {"--gendesc", "java.lang.Object"});
        Main.main(new String[] {"Consts.desc", "java/lang/Object.desc"});
        // Consts is final, so Main writes no proxy source for it and there is none to assemble.
        Main.main(new String[] {"--assemble", "Consts.j", "java/lang/Object.j"});
        Map<String, Object> values = new HashMap<String, Object>();
        for (FieldDescription field : meta("Consts").getClassDescription().fields) {
            values.put(field.name, field.value);
        }
        // 0x7f is read as 127 and the char code 65 as 'A'.
        assertEquals(127, values.get("HEX"));
        assertEquals(16L, values.get("BIG"));
        assertEquals(12L, values.get("DEC"));
        assertEquals(1.0, values.get("ONE"));
        assertEquals('A', values.get("A"));
        assertEquals(true, values.get("YES"));
        assertEquals(Float.NEGATIVE_INFINITY, values.get("LOW"));
    }
}
