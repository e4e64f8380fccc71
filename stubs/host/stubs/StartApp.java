// The README's start command (mvn -B test -Dtest=StartApp): starts the app in Robolectric, the
// host here (TorlaToApp, then MainActivity), against the stub API server on the port that
// -Dtorlato.stub.port gives (a free one by default), and saves what is on screen to
// target/screen.png. Not a test: surefire's default patterns leave it out of the test run.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import androidx.test.core.app.ActivityScenario;
import com.torlato.app.MainActivity;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    ApiServer server = new ApiServer(Integer.getInteger("torlato.stub.port", 0));
    System.setProperty("torlato.api.url", server.url());
    System.out.println("[start] stub API server at " + server.url());
    try (ActivityScenario<MainActivity> scenario = ActivityScenario.launch(MainActivity.class)) {
      for (int i = 0; i < 20; i++) {
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Thread.sleep(100);
      }
      scenario.onActivity(activity -> {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
        System.out.println("[start] screen saved to target/screen.png");
      });
    } finally {
      server.stop();
    }
  }
}
