// Host stand-in: a text toast with the view Android gives it, as for an app that targets an SDK below 30.
package com.solvovo.tappsista.host;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's own shadow makes a text toast without a view; Android makes it with the framework's toast layout
 * (its text in android.R.id.message) for an app targeting an SDK below 30, which can then restyle it. Registered
 * for every run in robolectric.properties.
 */
@Implements(Toast.class)
public class TextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // The shadow's makeText builds the toast; the hidden framework method
        // ToastPresenter.getTextToastView, reached by reflection through this class's loader, then
        // supplies the text layout, and setView attaches it so getView() no longer gives null.
        Toast toast = ShadowToast.makeText(context, text, duration);
        View view = ReflectionHelpers.callStaticMethod(TextToast.class.getClassLoader(), "android.widget.ToastPresenter",
                "getTextToastView", ClassParameter.from(Context.class, context), ClassParameter.from(CharSequence.class, text));
        toast.setView(view);
        return toast;
    }

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        // Resolving the resource to text first sends both overloads through the one above, so
        // resource-id toasts get the view too.
        return makeText(context, context.getResources().getText(resId), duration);
    }
}
