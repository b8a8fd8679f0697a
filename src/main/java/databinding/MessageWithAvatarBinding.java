/*
 * Inflates one news row and resolves its picture, title, date and body once by id, so
 * MessageWithAvatarHolder can fill them on each bind without lookups.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lesscouts.janu.R;

/** View binding of layout wall_message_with_avatar: a message with its picture, title, date and text. */
public final class MessageWithAvatarBinding {
    private final LinearLayout rootView;
    public final SimpleDraweeView avatar;
    public final TextView title;
    public final TextView date;
    public final TextView body;

    private MessageWithAvatarBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.avatar = rootView.findViewById(R.id.avatar);
        this.title = rootView.findViewById(R.id.title);
        this.date = rootView.findViewById(R.id.date);
        this.body = rootView.findViewById(R.id.body);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static MessageWithAvatarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the returned view is the row itself, cast to LinearLayout; with
        // attachToParent the row is then added to parent, which must be non-null.
        View root = inflater.inflate(R.layout.wall_message_with_avatar, parent, false);
        if (attachToParent) parent.addView(root);
        return new MessageWithAvatarBinding((LinearLayout) root);
    }
}
