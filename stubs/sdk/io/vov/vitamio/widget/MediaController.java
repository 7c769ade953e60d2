// Stand-in for Vitamio's io.vov.vitamio.widget.MediaController (not served by Maven Central):
// the platform MediaController.
package io.vov.vitamio.widget;

import android.content.Context;

public class MediaController extends android.widget.MediaController {
    public MediaController(Context context) {
        super(context);
    }
}
