// Stand-in for the APM agent's weaver: each @Weaving template's methods take the place of the
// same-named methods of the class it names, OriginMethod.call() calling the original.
package valvadex.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Weaver implements ClassFileTransformer {
    private static final String TAG = "Weaver";
    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
    /** Wrapper classes by Type sort, BOOLEAN (1) to DOUBLE (8). */
    private static final String[] BOXES = {null, "Boolean", "Character", "Byte", "Short", "Integer", "Float", "Long", "Double"};

    /** Template bytes by internal class name, read once at start. */
    private final Map<String, byte[]> templates = new HashMap<>();

    public Weaver(File pluginJar) throws IOException {
        try (JarFile jar = new JarFile(pluginJar)) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                JarEntry entry = e.nextElement();
                if (!entry.getName().endsWith(".class")) continue;
                byte[] bytes;
                try (InputStream in = jar.getInputStream(entry)) {
                    bytes = in.readAllBytes();
                }
                ClassNode cn = node(bytes);
                if (cn.visibleAnnotations == null) continue;
                for (AnnotationNode a : cn.visibleAnnotations) {
                    if (WEAVING.equals(a.desc)) templates.put(cn.name, bytes);
                }
            }
        }
        Logger.println(TAG, "templates " + templates.keySet());
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
        byte[] template = name == null ? null : templates.get(name);
        if (template == null || Arrays.equals(template, bytes)) return null;
        try {
            byte[] woven = weave(node(template), node(bytes));
            Logger.println(TAG, "woven " + name.replace('/', '.'));
            return woven;
        } catch (Throwable t) {
            Logger.println(TAG, "weaving " + name + " failed: " + t);
            return null;
        }
    }

    private static byte[] weave(ClassNode template, ClassNode target) {
        for (MethodNode m : template.methods) {
            if (m.name.startsWith("<")) continue;
            MethodNode orig = null;
            for (MethodNode t : target.methods) {
                if (t.name.equals(m.name) && t.desc.equals(m.desc) && (t.access & Opcodes.ACC_STATIC) == 0) orig = t;
            }
            if (orig != null) {
                orig.name += "$orig";
                orig.access = orig.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
                callOriginal(m, target.name, orig.name);
            }
            target.methods.add(m);
        }
        for (InnerClassNode inner : template.innerClasses) {
            target.innerClasses.add(inner);
        }
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(cw);
        return cw.toByteArray();
    }

    /** Replaces each OriginMethod.call() in m by a call of origName on this with all of m's arguments. */
    private static void callOriginal(MethodNode m, String owner, String origName) {
        for (AbstractInsnNode insn : m.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode) || !ORIGIN.equals(((MethodInsnNode) insn).owner)) continue;
            InsnList call = new InsnList();
            call.add(new VarInsnNode(Opcodes.ALOAD, 0));
            int slot = 1;
            for (Type arg : Type.getArgumentTypes(m.desc)) {
                call.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
                slot += arg.getSize();
            }
            call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, owner, origName, m.desc, false));
            Type ret = Type.getReturnType(m.desc);
            if (ret.getSort() == Type.VOID) {
                call.add(new InsnNode(Opcodes.ACONST_NULL));
            } else if (ret.getSort() < Type.ARRAY) {
                String box = "java/lang/" + BOXES[ret.getSort()];
                call.add(new MethodInsnNode(Opcodes.INVOKESTATIC, box, "valueOf", "(" + ret.getDescriptor() + ")L" + box + ";", false));
            }
            m.instructions.insert(insn, call);
            m.instructions.remove(insn);
        }
    }

    private static ClassNode node(byte[] bytes) {
        ClassNode cn = new ClassNode();
        new ClassReader(bytes).accept(cn, 0);
        return cn;
    }
}
