/*
 * Wraps a message header that is already inflated and finds its tag label once; bind is its only
 * factory.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;
import com.lesscouts.janu.R;
import message.LogTagView;

/** View binding of layout wall_message_header (included in wall_message as "header"). */
public final class MessageHeaderBinding {
    private final LinearLayout rootView;
    public final LogTagView tag;

    private MessageHeaderBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.tag = rootView.findViewById(R.id.tag);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static MessageHeaderBinding bind(View view) {
        // The view must be a LinearLayout, or the cast throws.
        return new MessageHeaderBinding((LinearLayout) view);
    }
}
