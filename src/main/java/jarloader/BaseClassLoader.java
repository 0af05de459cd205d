package jarloader;

/**
 * A class loader that asks its parent first and otherwise defines the class from the bytes that
 * the subclass reads from its own source (a JAR file, for instance).
 */
public abstract class BaseClassLoader extends ClassLoader {

  protected BaseClassLoader(ClassLoader parent) {
    super(parent);
  }

  /**
   * Public, so that the holders of the loader can load and link a class of its source.
   */
  @Override
  public Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
    return super.loadClass(className, resolve);
  }

  @Override
  protected Class<?> findClass(String className) throws ClassNotFoundException {
    byte[] classBytes = loadClassBytes(className);
    if (classBytes == null) {
      throw new ClassNotFoundException(className);
    }
    return defineClass(className, classBytes, 0, classBytes.length);
  }

  /**
   * @return the bytes of the class, or null if the source has no such class
   */
  protected abstract byte[] loadClassBytes(String className);

  /**
   * Maps a class name (a.b.C) to the name of its entry in the source (a/b/C.class).
   */
  protected String mapClassName(String className) {
    return className.replace('.', '/') + ".class";
  }
}
