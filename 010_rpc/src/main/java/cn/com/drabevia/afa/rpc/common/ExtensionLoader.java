/*
 * Keeps one loader per extension interface in LOADERS. getExtension finds the class for a name in
 * a map that is read lazily, once per loader, from every matching resource the interface's class
 * loader can see, and then creates an instance through the no-argument constructor.
 */
package cn.com.drabevia.afa.rpc.common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description: 按名称加载扩展实现。
 * 名称映射来自类路径文件 META-INF/rpc/&lt;接口全名&gt;，每行 name=实现类全名（# 开头为注释）。
 * 每次 getExtension 都新建实例，因为扩展可能带状态（如 DefaultCodec 的客户端/服务端标志），
 * 同一 JVM 中的客户端与服务端不能共用一个实例。
 */
public class ExtensionLoader<T> {

    private static final String DIRECTORY = "META-INF/rpc/";

    private static final Map<Class<?>, ExtensionLoader<?>> LOADERS = new ConcurrentHashMap<Class<?>, ExtensionLoader<?>>();

    private final Class<T> type;

    private volatile Map<String, Class<?>> extensionClasses;

    private ExtensionLoader(Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionLoader<T> getLoader(Class<T> type) {
        ExtensionLoader<?> loader = LOADERS.get(type);
        if (loader == null) {
            // putIfAbsent followed by get makes concurrent first callers share whichever loader
            // was stored first.
            LOADERS.putIfAbsent(type, new ExtensionLoader<T>(type));
            loader = LOADERS.get(type);
        }
        return (ExtensionLoader<T>) loader;
    }

    public T getExtension(String name) throws Exception {
        Class<?> clazz = getExtensionClasses().get(name);
        if (clazz == null) {
            throw new IllegalStateException("No extension named '" + name + "' for " + type.getName());
        }
        // The class needs an accessible no-argument constructor; an unknown name has already
        // failed with IllegalStateException.
        return type.cast(clazz.newInstance());
    }

    private Map<String, Class<?>> getExtensionClasses() throws Exception {
        // Double-checked locking: the volatile field makes the fully built map visible to threads
        // that skip the lock.
        if (extensionClasses == null) {
            synchronized (this) {
                if (extensionClasses == null) {
                    // If loading throws, the field stays null and the next call tries again.
                    extensionClasses = loadExtensionClasses();
                }
            }
        }
        return extensionClasses;
    }

    private Map<String, Class<?>> loadExtensionClasses() throws Exception {
        Map<String, Class<?>> classes = new HashMap<String, Class<?>>();
        ClassLoader classLoader = type.getClassLoader();
        // Resources with the same path in different jars are all read, and a name defined twice
        // keeps the class read last.
        Enumeration<java.net.URL> resources = classLoader.getResources(DIRECTORY + type.getName());
        while (resources.hasMoreElements()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(resources.nextElement().openStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Everything from '#' onward is cut first, so 'a=x.Y # note' maps a to x.Y and
                    // a line that starts with '#' becomes empty.
                    int comment = line.indexOf('#');
                    if (comment >= 0) {
                        line = line.substring(0, comment);
                    }
                    int eq = line.indexOf('=');
                    // eq > 0 skips lines with no '=' and lines that start with it.
                    if (eq > 0) {
                        String name = line.substring(0, eq).trim();
                        // initialize=true runs the class's static initializers now, and a class
                        // that cannot be found throws and aborts the whole load.
                        Class<?> clazz = Class.forName(line.substring(eq + 1).trim(), true, classLoader);
                        if (!type.isAssignableFrom(clazz)) {
                            throw new IllegalStateException(clazz.getName() + " is not a " + type.getName());
                        }
                        classes.put(name, clazz);
                    }
                }
            } finally {
                reader.close();
            }
        }
        return classes;
    }
}
