/*
 * Inflates the favourites layout and keeps its list and empty-state text next to the root view;
 * both are found once by id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.lesscouts.janu.R;

/** View binding of layout fragment_favorites. */
public final class FragmentFavoritesBinding {
    private final FrameLayout rootView;
    public final RecyclerView recyclerView;
    public final TextView emptyView;

    private FragmentFavoritesBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.recyclerView = rootView.findViewById(R.id.recyclerView);
        this.emptyView = rootView.findViewById(R.id.emptyView);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentFavoritesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated unattached, so the returned view is the layout's own root
        // for the cast. With attachToParent it is then added to parent by hand, and a null parent
        // throws there.
        View root = inflater.inflate(R.layout.fragment_favorites, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentFavoritesBinding((FrameLayout) root);
    }
}
