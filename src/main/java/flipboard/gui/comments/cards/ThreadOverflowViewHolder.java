/*
 * Row holder for a thread's overflow row. It shows the count passed to setOverflowCount and
 * forwards taps on the overflow view to the OverflowListener given at construction. A null
 * listener makes those taps do nothing.
 */
package flipboard.gui.comments.cards;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import flipboard.app.R;

public final class ThreadOverflowViewHolder extends RecyclerView.ViewHolder {
    private TextView overflowCountView;

    public ThreadOverflowViewHolder(final OverflowListener listener, View itemView) {
        super(itemView);
        overflowCountView = (TextView) itemView.findViewById(R.id.global_commentary_thread_overflow_count);

        itemView.findViewById(R.id.global_commentary_thread_overflow_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (listener != null) {
                    listener.onOverflowClick();
                }
            }
        });
    }

    public final void setOverflowCount(int overflowCount) {
        // String.valueOf is needed because setText with an int would treat the number as a string
        // resource id.
        overflowCountView.setText(String.valueOf(overflowCount));
    }

    public interface OverflowListener {
        void onOverflowClick();
    }
}
