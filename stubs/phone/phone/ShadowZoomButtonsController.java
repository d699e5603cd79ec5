package phone;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the phone's on-screen zoom buttons (android.widget.ZoomButtonsController), which
 * osmdroid's map view keeps. Robolectric's own shadow builds the controller without its buttons,
 * so enabling or disabling them, as the map does on every zoom change, would fail; here there are
 * no buttons to change, and nothing reads their states.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController extends org.robolectric.shadows.ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}
