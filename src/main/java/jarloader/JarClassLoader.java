package jarloader;

import app.util.JarEntryReader;

/**
 * This class loads a class from a JAR file
 */
public class JarClassLoader extends BaseClassLoader {

  private JarEntryReader jarReader;

  public JarClassLoader(String jarName, ClassLoader parent) {
    super(parent);
    jarReader = new JarEntryReader(jarName);
  }

  @Override
  protected byte[] loadClassBytes(String className) {
    // The JAR is read under the name returned by mapClassName, not the requested class name.
    className = mapClassName(className);
    return jarReader.readEntry(className);
  }
}
