// Stand-in for the TUN device: under Robolectric VpnService.Builder.establish() returns null, so
// this shadow (registered in robolectric.properties) hands the service a descriptor of a plain
// temporary file in its place. As on a device, it gives none while the app holds no VPN consent
// (VpnService.prepare still returns the consent intent).
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
    File tun = File.createTempFile("tun", null);
    tun.deleteOnExit();
    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
  }
}
