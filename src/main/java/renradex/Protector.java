/*
 * Callback installed via Renradex.setProtector; protect takes a file descriptor and returns a
 * boolean.
 */
package renradex;

public interface Protector {
  boolean protect(long fd);
}
