/*
 * Inflates the inside/outside switch and keeps its two buttons next to the root row; both are
 * looked up once by id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import com.lesscouts.janu.R;

/** View binding of layout wall_inside_outside: the two buttons of the inside/outside switch. */
public final class InsideOutsideBinding {
    private final LinearLayout rootView;
    public final Button buttonInside;
    public final Button buttonOutside;

    /**
     * Lookups happen once here, and an id missing from the layout leaves its field null.
     */
    private InsideOutsideBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.buttonInside = rootView.findViewById(R.id.buttonInside);
        this.buttonOutside = rootView.findViewById(R.id.buttonOutside);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static InsideOutsideBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating unattached and adding afterwards keeps the cast on the layout's own root;
        // attachToParent with a null parent throws at addView.
        View root = inflater.inflate(R.layout.wall_inside_outside, parent, false);
        if (attachToParent) parent.addView(root);
        return new InsideOutsideBinding((LinearLayout) root);
    }
}
