package com.cynorio;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowZoomButtonsController;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.shadow.api.Shadow.invokeConstructor;

/**
 * Robolectric's own shadow of ZoomButtonsController skips the real constructor, so the zoom
 * controls it builds stay null and osmdroid's MapView fails when it enables them. This one lets
 * the real constructor run. Named in robolectric.properties, so every test keeps one config.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsControllerShadow extends ShadowZoomButtonsController {

    /**
     * Robolectric injects the instance that is being constructed.
     */
    @RealObject
    private ZoomButtonsController real;

    @Override
    @Implementation
    protected void __constructor__(View ownerView) {
        // Runs ZoomButtonsController's own View constructor on that instance, so its fields are
        // set as on a device.
        invokeConstructor(ZoomButtonsController.class, real, ClassParameter.from(View.class, ownerView));
    }
}
