/*
 * Gathers static native bindings for building and starting a sing-box config, running tun2socks on
 * a file descriptor, reading and resetting traffic counters, and installing a Protector. The
 * static initializer must run before any of these calls, and touch lets callers force it to run
 * early.
 */
package renradex;

import go.Seq;

public abstract class Renradex {
			private Renradex() {} // uninstantiable
			
			// touch forces this class, and so its static initializer, to load
			public static void touch() {}
			
			static {
				Seq.touch(); // for loading the shared libraries
				// Called only after Seq.touch, since a native method cannot link before its
				// library is loaded.
				_init();
			}
			
			private static native void _init();
			
			public static native String generateConfig(String server, long port, String uuid, String publicKey, String shortId, String sni);
			
			public static native String getVersion();
			
			public static native boolean isRunning();
			
			public static native boolean isTunRunning();
			
			public static native long queryTrafficDownlink();
			
			public static native long queryTrafficUplink();
			
			public static native void resetTrafficStats();
			
			public static native void setEnv(String p0, String p1);
			
			public static native void setProtector(Protector protector);
			
			public static native String startSingBox(String config);
			
			public static native String startTun2Socks(long fd, String proxy);
			
			public static native void stopSingBox();
			
			public static native void stopTun2Socks();
			
			private static final class proxyProtector implements Seq.Proxy, Protector {
				private final int refnum;
				
				@Override public final int incRefnum() {
					Seq.incGoRef(refnum, this);
					return refnum;
				}
				
				/**
				 * Registers this wrapper with Seq under refnum, the handle Seq tracks for this
				 * Go-backed Protector.
				 */
				proxyProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
				
				@Override public native boolean protect(long fd);
			}
}
