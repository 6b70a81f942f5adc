/*
 * Compiles a list of the app's own classes from target/classes and checks that the Android
 * components among them that the code refers to are declared in the manifest. A class counts as
 * the app's own only when its top-level source file exists under src/main/java or stubs. ASM reads
 * every method of each such class and records the constant that each ldc instruction loads. After
 * the scan, each recorded class that is concrete, outside the xposedstandin package and an
 * activity, service, receiver or provider is looked up in Robolectric's package manager. Every
 * lookup that fails adds a name to a list, and the test passes only when that list is empty. The
 * scan must finish before any lookup, because a class can be named by another class that is
 * visited later.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.pm.PackageManager;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every activity, service, receiver and provider of the app's code (src/main/java,
 * stubs) that its code names, as X.class or by its name, is declared in the manifest; a device
 * starts no undeclared component.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void everyComponentTheCodeNamesIsDeclared() throws Exception {
        // The path is relative, so the test expects to run from the module root, where the build
        // writes its compiled classes.
        Path classes = Paths.get("target/classes");
        List<String> own = new ArrayList<>();
        Set<String> named = new HashSet<>();
        try (Stream<Path> files = Files.walk(classes)) {
            // Files.walk returns a stream, and casting its iterator method reference to Iterable
            // lets a plain for loop consume it. The try-with-resources around it closes the
            // directory walk.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String path = classes.relativize(file).toString();
                // The regex removes everything from the first dollar sign to the end, or else a
                // trailing .class. For example, com/evvera/Foo$1.class becomes
                // com/evvera/Foo.java, so nested and anonymous classes are checked against their
                // outer source file.
                String source = path.replaceAll("\\$.*|\\.class$", "") + ".java";
                if (!Files.exists(Paths.get("src/main/java", source)) && !Files.exists(Paths.get("stubs", source)))
                    continue; // a library's class
                // Turns the relative path into a binary name, for example com/evvera/Foo$1.class
                // into com.evvera.Foo$1. This form suits Class.forName and matches what
                // Type.getClassName gives for the same class.
                own.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
                // SKIP_DEBUG drops line and variable tables, which the ldc constants do not need.
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                        return new MethodVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitLdcInsn(Object value) {
                                // A class literal arrives as an ASM Type, and getClassName turns
                                // it into the dotted binary name. Any other constant is kept as
                                // its string, so a class named in a string literal is matched as
                                // well.
                                named.add(value instanceof Type ? ((Type) value).getClassName() : String.valueOf(value));
                            }
                        };
                    }
                }, ClassReader.SKIP_DEBUG);
            }
        }
        // MATCH_DISABLED_COMPONENTS lets a component that is declared but disabled by default
        // still count as declared.
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        int flags = PackageManager.MATCH_DISABLED_COMPONENTS;
        List<String> undeclared = new ArrayList<>();
        for (String name : own) {
            // Passing false loads the class without running its static initializers, because only
            // its supertypes are inspected.
            Class<?> type = Class.forName(name, false, getClass().getClassLoader());
            // the Xposed module stand-in is another program's receiver, not the app's
            if (!named.contains(name) || Modifier.isAbstract(type.getModifiers()) || name.startsWith("xposedstandin."))
                continue;
            // The component is looked up in the application's own package under the class's full
            // binary name.
            ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), name);
            try {
                // The supertype decides which lookup runs. A named class that extends none of the
                // four component types is never looked up and never reported.
                if (Activity.class.isAssignableFrom(type))
                    packageManager.getActivityInfo(component, flags);
                else if (Service.class.isAssignableFrom(type))
                    packageManager.getServiceInfo(component, flags);
                else if (BroadcastReceiver.class.isAssignableFrom(type))
                    packageManager.getReceiverInfo(component, flags);
                else if (ContentProvider.class.isAssignableFrom(type))
                    packageManager.getProviderInfo(component, flags);
            } catch (PackageManager.NameNotFoundException e) {
                // Only NameNotFoundException marks a class as undeclared.
                undeclared.add(name);
            }
        }
        // Comparing against an empty list makes a failure print every undeclared name at once.
        assertEquals(List.of(), undeclared);
    }
}
