/*
 * Builds classes at runtime from Java source stored in a database repository. loadClass returns a
 * class this loader has already defined. Otherwise it fetches the source by class name, writes it
 * into a fresh temporary directory, compiles it with the platform compiler and defines the
 * resulting bytes. Names with no stored source go to the parent loader. Listing classes by parent
 * is answered from the same repository.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.repository.ClassRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class DatabaseClassLoader extends CustomClassLoader {
    /**
     * Fetched once when the class initializes and shared by every instance.
     */
    private static final ClassRepo classRepo = RepositoryProvider.getInstance().getRepository(ClassRepo.class);

    public DatabaseClassLoader() {
        // Names that have no stored source are handed to this adapter.
        this(new SystemClassLoaderAdapter());
    }

    public DatabaseClassLoader(CustomClassLoader parent) {
        super(parent);
    }

    public Set<String> loadClassNamesByParent(Class<?> parentClass) {
        return new HashSet<>(classRepo.getClassNamesByParent(parentClass.getName()));
    }

    public Class<?> loadClass(String name) {
        Class<?> loaded = findLoadedClass(name);
        return loaded != null ? loaded : loadClassFromDatabase(name);
    }

    /**
     * Every call compiles and defines the class, so loadClass calls it only for a name this loader
     * has not loaded yet (defining a name twice throws LinkageError).
     */
    private Class<?> loadClassFromDatabase(String name) {
        // getSystemJavaCompiler returns null on a runtime without a compiler; the
        // NullPointerException that follows is caught below and rethrown wrapped.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null)) {
            String classCode = classRepo.getClassSourceCode(name);
            // Without stored source no compiling happens and the parent's answer, or its
            // ClassNotFoundException, is used.
            if (classCode == null) return parent.loadClass(name);
            // The file must carry the simple class name, e.g. "a.b.Foo" gives "Foo.java", because
            // javac requires a public class to sit in a file of that name.
            String fileName = name.split("\\.")[name.split("\\.").length - 1];
            File tmpDir = Files.createTempDirectory("tmp-sources").toFile();
            File tmpSourceFile = new File(tmpDir, fileName + ".java");
            Files.write(tmpSourceFile.toPath(), classCode.getBytes());
            Iterable<? extends JavaFileObject> sources = fileManager.getJavaFileObjectsFromFiles(Collections.singletonList(tmpSourceFile));
            DiagnosticCollector<JavaFileObject> diagnosticsCollector = new DiagnosticCollector<>();
            // No output directory option is passed, so javac writes the class file beside the
            // source in tmpDir, which is where the check below looks for it.
            JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnosticsCollector, null, null, sources);
            boolean result = task.call();
            if (!result) {
                for (Diagnostic<? extends JavaFileObject> diagnostic : diagnosticsCollector.getDiagnostics()) {
                    Common.log(diagnostic.getMessage(null));
                }
                throw new IllegalStateException("Not compiled");
            }
            File tmpCompiledFile = new File(tmpDir + "/" + fileName + ".class");
            if (!tmpCompiledFile.exists() || tmpCompiledFile.isDirectory()) {
                throw new IllegalStateException("Not compiled properly: file does not exist");
            }
            // Copies the whole class file into memory, one byte per read, for defineClass.
            try (InputStream inputStream = Files.newInputStream(tmpCompiledFile.toPath())) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                try {
                    int nextValue = 0;
                    while ((nextValue = inputStream.read()) != -1) {
                        byteStream.write(nextValue);
                    }
                } catch (IOException e) {
                    Common.logException(e);
                }
                byte[] buffer = byteStream.toByteArray();
                return defineClass(name, buffer, 0, buffer.length);
            }
        } catch (Exception e) {
            // Compile errors, a missing class file and a failed parent lookup all end up here,
            // logged and rethrown unchecked.
            Common.logException(e);
            throw new RuntimeException(e);
        }
    }
}
