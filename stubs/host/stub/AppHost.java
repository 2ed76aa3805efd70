// Host stand-in for the start command: runs the app on Robolectric against the stand-in web service.
package stub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.evremex.telsanix.Main;

/**
 * Host stand-in for the start command: Robolectric is the app's Android host here. It starts the
 * stand-in web service, points the app's server setting at it, launches Main, prints the texts on
 * the screen and writes a picture of it to target/main-screen.png. Run: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void start() throws Exception {
		TelsaNixServer server = TelsaNixServer.start(Integer.getInteger("port", 0));
		try {
			RuntimeEnvironment.getApplication().getSharedPreferences("evremex_telsanix", Context.MODE_PRIVATE)
					.edit().putString("pref_server", server.url()).commit();
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			View root = main.getWindow().getDecorView();
			System.out.println("Stand-in web service at " + server.url() + "; Main shows:");
			printTexts(root);

			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture of the screen: target/main-screen.png");
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
			if (!shown.equals("(null)")) {
				System.out.println("  " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
