// Stand-in for go.Seq, the runtime of Go mobile bindings (the VPN core, renradex, is a Go library
// reached through JNI). The native library is not here: touch loads nothing, and Go references
// are only counted on the Java side. Compiled with the main code.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
  private static final Map<Integer, Object> refs = new HashMap<>();
  private static final Map<Integer, Integer> counts = new HashMap<>();

  private Seq() {}

  /** Loads the Go runtime; the stand-in has none to load. */
  public static void touch() {}

  /** Tracks a Java handle for an object that lives on the Go side. */
  public static synchronized void trackGoRef(int refnum, Object obj) {
    refs.put(refnum, obj);
  }

  /** Adds a reference to a Go object before its refnum is handed back to Go. */
  public static synchronized void incGoRef(int refnum, Object obj) {
    refs.put(refnum, obj);
    counts.merge(refnum, 1, Integer::sum);
  }

  /** A Java object that stands for a Go object. */
  public interface Proxy {
    int incRefnum();
  }
}
