/*
 * Shows every constant of an enum class as a spinner row, in declaration order, using the
 * platform's simple spinner layouts. getItem delegates to getItemAt to map a row position to its
 * constant.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class EnumSpinnerAdapter<T extends Enum<T>> extends SpinnerBaseAdapter {
    private final boolean allowNull;
    private final int prefixCount;
    private final T[] values;

    public EnumSpinnerAdapter(Context context, Class<T> enumClass) {
        this(context, enumClass, (byte) 0);
    }

    /**
     * Both constructors end here, fixing allowNull at false and prefixCount at 0, so position i is
     * always values[i].
     */
    private EnumSpinnerAdapter(Context context, Class<T> enumClass, byte b) {
        super(context);
        this.values = enumClass.getEnumConstants();
        this.allowNull = false;
        this.prefixCount = 0;
    }

    @Override
    public final int getCount() {
        return this.values.length + this.prefixCount;
    }

    /**
     * prefixCount shifts positions past any leading rows, and index 0 maps to null only when
     * allowNull is set. An index past the constants throws ArrayIndexOutOfBoundsException.
     */
    public final T getItemAt(int i) {
        if (this.allowNull && i == 0) {
            return null;
        }
        return this.values[i - this.prefixCount];
    }

    @Override
    public final long getItemId(int i) {
        return (long) i;
    }

    @Override
    public final View newView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(android.R.layout.simple_spinner_item, viewGroup, false);
    }

    @Override
    public final View newDropDownView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, viewGroup, false);
    }

    @Override
    public final void bindView(Object obj, View view) {
        // String.valueOf shows the constant's toString, which is its name unless the enum
        // overrides it.
        Enum enumR = (Enum) obj;
        ((TextView) view.findViewById(android.R.id.text1)).setText(String.valueOf(enumR));
    }

    @Override
    public final Object getItem(int i) {
        return getItemAt(i);
    }
}
