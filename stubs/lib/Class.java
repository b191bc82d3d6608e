// Stand-in for the outside adapter layer lib: class lookup by name.
package lib;

public final class Class {
  private Class() {
  }

  public static java.lang.Class borName(String name) throws ClassNotFoundException {
    return java.lang.Class.forName(name);
  }
}
