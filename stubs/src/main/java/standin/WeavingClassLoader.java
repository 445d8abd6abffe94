// Stand-in for the Fabric loader's class loading: it loads the class path itself and applies the
// @Accessor and @Invoker mixins that the mod's mixin config lists, as the real loader would (the
// target class gets the interface and the generated methods). @Inject mixins are not applied.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines every class-path class itself and, on the first lookup, builds a table from the mixin
 * configs named in the fabric.mod.json it finds, mapping each target class to accessor and invoker
 * members; findClass then rewrites each listed target before defining it.
 */
public final class WeavingClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    /** One generated member: kind is "get", "set" or "invoke"; name is the field or method of the target. */
    private record Member(String mixin, String method, String desc, String kind, String name, boolean mutable) {}

    private Map<String, List<Member>> weaves;

    public WeavingClassLoader(ClassLoader parent) {
        // The platform loader is the parent, so every class on the class path is defined here.
        super(classPath(), parent.getParent());
    }

    private static URL[] classPath() {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            try {
                urls.add(new File(entry).toURI().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
        return urls.toArray(new URL[0]);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String internal = name.replace('.', '/');
        byte[] bytes = read(internal + ".class");
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        List<Member> members = weaves().get(internal);
        if (members != null) {
            bytes = weave(bytes, internal, members);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    private byte[] read(String resource) {
        URL url = findResource(resource);
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private synchronized Map<String, List<Member>> weaves() {
        if (weaves == null) {
            weaves = new HashMap<>();
            // Only the first fabric.mod.json found on the class path is read, whereas the Fabric
            // loader reads the metadata of every mod.
            byte[] modJson = read("fabric.mod.json");
            if (modJson != null) {
                for (JsonElement config : parse(modJson).getAsJsonArray("mixins")) {
                    byte[] configJson = read(config.getAsString());
                    if (configJson != null) {
                        readConfig(parse(configJson));
                    }
                }
            }
        }
        return weaves;
    }

    private static JsonObject parse(byte[] json) {
        return JsonParser.parseReader(new InputStreamReader(new java.io.ByteArrayInputStream(json), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void readConfig(JsonObject config) {
        String pkg = config.get("package").getAsString().replace('.', '/');
        // The client and server lists are applied together regardless of environment, unlike
        // Mixin, which applies only the list for the running side.
        for (String side : new String[] {"mixins", "client", "server"}) {
            if (config.has(side)) {
                for (JsonElement mixin : config.getAsJsonArray(side)) {
                    byte[] bytes = read(pkg + "/" + mixin.getAsString().replace('.', '/') + ".class");
                    if (bytes != null) {
                        readMixin(bytes);
                    }
                }
            }
        }
    }

    /** Collects the accessor and invoker methods of an interface mixin. */
    private void readMixin(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        if ((reader.getAccess() & Opcodes.ACC_INTERFACE) == 0) {
            return;
        }
        String mixinName = reader.getClassName();
        List<String> targets = new ArrayList<>();
        List<Member> members = new ArrayList<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                    return null;
                }
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String n, Object value) {
                                if (value instanceof Type type) {
                                    targets.add(type.getInternalName());
                                }
                            }
                        };
                    }
                };
            }

            @Override
            public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                String[] found = new String[2];
                boolean[] mutable = new boolean[1];
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (descriptor.equals("Lorg/spongepowered/asm/mixin/Mutable;")) {
                            mutable[0] = true;
                        }
                        boolean accessor = descriptor.equals("Lorg/spongepowered/asm/mixin/gen/Accessor;");
                        if (!accessor && !descriptor.equals("Lorg/spongepowered/asm/mixin/gen/Invoker;")) {
                            return null;
                        }
                        found[0] = accessor ? (Type.getReturnType(desc) == Type.VOID_TYPE ? "set" : "get") : "invoke";
                        found[1] = defaultName(method);
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String name, Object value) {
                                if (name.equals("value") && !((String) value).isEmpty()) {
                                    found[1] = (String) value;
                                }
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        if (found[0] != null) {
                            members.add(new Member(mixinName, method, desc, found[0], found[1], mutable[0]));
                        }
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        for (String target : targets) {
            weaves.computeIfAbsent(target, t -> new ArrayList<>()).addAll(members);
        }
    }

    private static String defaultName(String method) {
        String name = method.substring(method.lastIndexOf('$') + 1);
        // Any of these prefixes is stripped from either kind of member, where Mixin takes get, set
        // and is for accessors and call and invoke for invokers.
        for (String prefix : new String[] {"get", "set", "is", "call", "invoke"}) {
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                name = Character.toLowerCase(name.charAt(prefix.length())) + name.substring(prefix.length() + 1);
                break;
            }
        }
        return name;
    }

    /** Adds the mixin interfaces to the target and writes the getter, setter and invoker bodies. */
    private static byte[] weave(byte[] bytes, String target, List<Member> members) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        Map<String, Boolean> staticFields = new HashMap<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                List<String> all = new ArrayList<>(List.of(interfaces == null ? new String[0] : interfaces));
                members.stream().map(Member::mixin).distinct().filter(m -> !all.contains(m)).forEach(all::add);
                super.visit(version, access, name, signature, superName, all.toArray(new String[0]));
            }

            @Override
            public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
                staticFields.put(name, (access & Opcodes.ACC_STATIC) != 0);
                boolean mutable = members.stream().anyMatch(m -> m.mutable() && m.name().equals(name));
                return super.visitField(mutable ? access & ~Opcodes.ACC_FINAL : access, name, desc, signature, value);
            }

            @Override
            public void visitEnd() {
                for (Member m : members) {
                    MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC, m.method(), m.desc(), null, null);
                    mv.visitCode();
                    Type[] args = Type.getArgumentTypes(m.desc());
                    Type ret = Type.getReturnType(m.desc());
                    boolean isStatic = Boolean.TRUE.equals(staticFields.get(m.name()));
                    switch (m.kind()) {
                        case "get" -> {
                            if (!isStatic) mv.visitVarInsn(Opcodes.ALOAD, 0);
                            mv.visitFieldInsn(isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, target, m.name(), ret.getDescriptor());
                        }
                        case "set" -> {
                            if (!isStatic) mv.visitVarInsn(Opcodes.ALOAD, 0);
                            mv.visitVarInsn(args[0].getOpcode(Opcodes.ILOAD), 1);
                            mv.visitFieldInsn(isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, target, m.name(), args[0].getDescriptor());
                        }
                        default -> {
                            // Invokers always call the target as an instance method with
                            // INVOKEVIRTUAL, while Mixin also supports static invokers.
                            mv.visitVarInsn(Opcodes.ALOAD, 0);
                            int slot = 1;
                            for (Type arg : args) {
                                mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
                                slot += arg.getSize();
                            }
                            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, target, m.name(), m.desc(), false);
                        }
                    }
                    mv.visitInsn(ret.getOpcode(Opcodes.IRETURN));
                    mv.visitMaxs(0, 0);
                    mv.visitEnd();
                }
                super.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }
}
