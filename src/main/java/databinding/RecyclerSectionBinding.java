/*
 * Inflates a wall section made of a title, a more button and a nested RecyclerView for the
 * section's items. The constructor looks each of them up once and exposes it as a final field.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.lesscouts.janu.R;

/** View binding of layout wall_recycler_section: a titled horizontal strip with a "more" button. */
public final class RecyclerSectionBinding {
    private final LinearLayout rootView;
    public final TextView title;
    public final Button moreButton;
    public final RecyclerView recyclerView;

    private RecyclerSectionBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.title = rootView.findViewById(R.id.title);
        this.moreButton = rootView.findViewById(R.id.moreButton);
        this.recyclerView = rootView.findViewById(R.id.recyclerView);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static RecyclerSectionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The returned view is this layout's root only because the layout is inflated unattached;
        // it is put into parent afterwards only when attachToParent is set.
        View root = inflater.inflate(R.layout.wall_recycler_section, parent, false);
        if (attachToParent) parent.addView(root);
        return new RecyclerSectionBinding((LinearLayout) root);
    }
}
