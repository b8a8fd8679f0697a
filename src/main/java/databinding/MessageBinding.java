/*
 * Inflates a log message row and resolves its card, image views and title once by id. The included
 * header is wrapped in its own MessageHeaderBinding, so its label is reached as header.tag.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lesscouts.janu.R;

/** View binding of layout wall_message: a log message (a sheet or category created or updated). */
public final class MessageBinding {
    private final LinearLayout rootView;
    public final MessageHeaderBinding header;
    public final LinearLayout card;
    public final SimpleDraweeView simpleDraweeViewLog;
    public final ImageView image;
    public final TextView titleText;

    private MessageBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // The include's root, found by the id header, goes to MessageHeaderBinding.bind, which
        // casts it to LinearLayout, so a missing or differently typed header fails as soon as this
        // binding is built.
        this.header = MessageHeaderBinding.bind(rootView.findViewById(R.id.header));
        this.card = rootView.findViewById(R.id.card);
        this.simpleDraweeViewLog = rootView.findViewById(R.id.simpleDraweeViewLog);
        this.image = rootView.findViewById(R.id.image);
        this.titleText = rootView.findViewById(R.id.titleText);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static MessageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.wall_message, parent, false);
        if (attachToParent) parent.addView(root);
        return new MessageBinding((LinearLayout) root);
    }
}
