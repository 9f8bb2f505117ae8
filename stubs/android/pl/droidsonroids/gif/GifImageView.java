/*
 * Stand-in for android-gif-drawable's GifImageView: the served AAR needs native Android libraries
 * that cannot load on the JVM. An ImageView that shows the GIF's first frame.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.widget.ImageView;

public class GifImageView extends ImageView {
	public GifImageView(Context context) {
		super(context);
	}
}
