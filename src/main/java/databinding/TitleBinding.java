/*
 * Inflates the wall's title line, whose root is the TextView itself, so there are no child lookups
 * and getRoot is the text to set.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.lesscouts.janu.R;

/** View binding of layout wall_title. */
public final class TitleBinding {
    private final TextView rootView;

    private TitleBinding(TextView rootView) {
        this.rootView = rootView;
    }

    public TextView getRoot() {
        return rootView;
    }

    public static TitleBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.wall_title, parent, false);
        if (attachToParent) parent.addView(root);
        // The layout's root must be a TextView, or the cast throws.
        return new TitleBinding((TextView) root);
    }
}
