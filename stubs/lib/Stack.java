// Stand-in for the outside adapter layer lib: the base of each package's static registry. It
// keeps the vector of registered class ids that the registry hands it; the host layer that
// re-runs or releases a class's static state by id is outside this project.
package lib;

import java.util.Vector;

public abstract class Stack {
  protected final Vector registered;

  protected Stack(Vector registered) {
    this.registered = registered;
  }

  public abstract void cinitclones(int classId);

  public abstract void clears(int classId);
}
