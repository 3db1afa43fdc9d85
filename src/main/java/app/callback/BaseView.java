package app.callback;

import android.content.Context;
import android.view.View;

/**
 * A plain view made only from a context; subclasses such as ContextBoundView add nothing more.
 */
public class BaseView extends View {

    public BaseView(Context context) {
        super(context);
    }
}
