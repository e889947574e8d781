/*
 * Abstract frame view for education modules. The constructor inflates a shared layout into this
 * view and looks up the title, body, background media, action button and header icon. It also
 * makes this view the click listener for the media and the button, so subclasses supply both
 * onClick and refresh.
 */
package flipboard.gui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.app.R;

public abstract class EducationModuleView<E> extends FrameLayout implements View.OnClickListener {
    protected ImageView iconView;
    protected FLTextView bodyView, titleView;
    protected FLMediaView mediaView;
    protected FLButton actionButton;

    protected E data;

    public EducationModuleView(Context context) {
        super(context, null, 0);
        View.inflate(getContext(), R.layout.generic_education_view, this);

        titleView = (FLTextView) findViewById(R.id.edu_module_title);
        bodyView = (FLTextView) findViewById(R.id.edu_module_body);
        mediaView = (FLMediaView) findViewById(R.id.edu_module_background);
        actionButton = (FLButton) findViewById(R.id.edu_module_button);
        iconView = (ImageView) findViewById(R.id.edu_module_header_icon);

        mediaView.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    /**
     * This is the only setter for data, and it always calls refresh right after the assignment so
     * the subclass redraws from the new value.
     */
    public final void setData(E data) {
        this.data = data;
        refresh();
    }

    public abstract void refresh();
}
