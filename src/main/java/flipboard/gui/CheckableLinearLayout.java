/*
 * A LinearLayout whose Checkable state is handed to its child with id checkbox, looked up once
 * inflation finishes. Because checkBox is assigned only in onFinishInflate, the layout must be
 * inflated from XML and contain that child before any check method is called.
 */
package flipboard.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import flipboard.app.R;

/**
 * A checkable linear layout.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
    /**
     * Every Checkable method forwards to this child, so this layout holds no checked state of its
     * own.
     */
    private Checkable checkBox;

    public CheckableLinearLayout(Context paramContext) {
        super(paramContext);
    }

    public CheckableLinearLayout(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    public CheckableLinearLayout(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
    }

    @TargetApi(21)
    public CheckableLinearLayout(Context paramContext, AttributeSet paramAttributeSet, int paramInt1, int paramInt2) {
        super(paramContext, paramAttributeSet, paramInt1, paramInt2);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.checkBox = ((Checkable) findViewById(R.id.checkbox));
    }

    @Override
    public void setChecked(boolean paramBoolean) {
        this.checkBox.setChecked(paramBoolean);
    }

    @Override
    public boolean isChecked() {
        return this.checkBox.isChecked();
    }

    @Override
    public void toggle() {
        this.checkBox.toggle();
    }
}
