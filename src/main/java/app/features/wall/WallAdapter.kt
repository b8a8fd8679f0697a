/*
 * Turns several separately loaded data sources into one scrolling wall: an optional inside/outside
 * switch, the category grid, a favorites strip, an agenda strip and a titled news section of
 * announcements. Callers hand each source to its setter, which stores it and either patches the
 * matching row in place or calls rebuildItems to assemble the flat items list from every stored
 * source. getItemViewType picks a view type from each item's runtime class, onCreateViewHolder
 * builds the matching holder, and onBindViewHolder casts the item back for that holder. The
 * DividerProvider overrides choose spacing or a grey divider line for each view type. Nothing
 * appears until categories have been set, because rebuildItems returns early without them.
 */
package app.features.wall

import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import category.CategoryClickListener
import category.CategoryWithImageHolder
import category.CategoryWithoutImageHolder
import app.base.BaseApplication
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.features.home.HomeFragment
import com.mirivia.app720.app.features.home.HomeTabState
import com.mirivia.app720.common.fix.ViewPagerFixed
import com.mirivia.app720.model.Favorites
import com.mirivia.app720.model.MenuInsideOutside
import com.mirivia.app720.model.SheetsAgenda
import app.model.AppEnvironment
import app.model.Category
import app.model.ImageFile
import app.model.Announcement
import com.lesscouts.janu.R
import com.squareup.picasso.Picasso
import databinding.InsideOutsideBinding
import databinding.MessageBinding
import databinding.MessageWithAvatarBinding
import databinding.RecyclerSectionBinding
import databinding.TitleBinding
import app.dividers.DividerItemDecoration
import app.dividers.DividerProvider
import app.commerce.helpers.CategoryIcons
import app.commerce.helpers.ImageLoader
import app.commerce.helpers.ViewStyler
import message.MessageWithAvatarHolder
import app.navigation.SheetNavigator
import app.search.QueryBuilder
import app.spacing.Spacing
import app.theme.ThemeColorResolver
import utils.Dimens

/**
 * The context parameter is used only in init, for dimensions and the divider drawable; activity
 * supplies resources, preferences, the dao and navigation everywhere else.
 */
class WallAdapter(
    context: Context,
    val activity: AppActivity,
    val fragment: WallFragment,
    val onCategoryClickListener: CategoryClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    DividerProvider {
    /**
     * Resolved on first use, which is the first MessageHolder bind; tags for messages whose
     * logType is not "creation" use this color.
     */
    val orangeClosedColor by lazy {
        ContextCompat.getColor(activity, R.color.orange_closed)
    }

    /**
     * Border and background color of the tag on messages whose logType is "creation".
     */
    val beautyGreenColor by lazy {
        ContextCompat.getColor(activity, R.color.beauty_green)
    }

    /**
     * Set once in init from the display width, so it stays fixed for the life of this adapter;
     * both nested strip adapters receive it.
     */
    val itemWidth: Int
    private val startEndDecoration: Spacing.FixedSpacing
    private val gridDecoration: Spacing.FixedSpacing
    private val favoritesDecoration: Spacing.FixedSpacing
    private val sheetsDecoration: Spacing
    private val dividerDecoration: Spacing
    val categoryColors: List<Int>
    /**
     * Null until the first rebuild that finds categories; getItemCount reports 0 for null, and the
     * other methods use !! on the assumption that they only run for existing positions.
     */
    var items: List<Any?>? = null
        private set
    private var categories: List<Category>? = null
    private var messages: List<Announcement>? = null
    private var menuInsideOutside: MenuInsideOutside? = null
    private var favorites: Favorites? = null
    private var sheetsAgenda: SheetsAgenda? = null
    /**
     * Starts from the environment default, is replaced by setCategories, and goes to category
     * cells without an image and to the favorites strip adapter.
     */
    private var categoriesStyle: String

    init {
        val resources = context.resources
        startEndDecoration = Spacing.FixedSpacing(resources.getDimension(R.dimen.common_space_start_end).toInt())
        gridDecoration = Spacing.FixedSpacing(resources.getDimension(R.dimen.common_space_between_grid).toInt())
        favoritesDecoration = Spacing.FixedSpacing(Dimens.dpToPx(context, 14f).toInt())
        sheetsDecoration = Spacing.FixedSpacing(Dimens.dpToPx(context, 24f).toInt())
        // A zero-width, one-pixel-high fill, so the drawable acts as a thin grey line whose width
        // comes from the bounds it is drawn into.
        fun createColorDrawable() = GradientDrawable().apply {
            setSize(0, 1)
            setColor(ContextCompat.getColor(context, R.color.colorGreyLight))
        }
        val layerDrawable = LayerDrawable(arrayOf<Drawable>(createColorDrawable()))
        // Insets the line on the left and right by the same start/end spacing the category cells
        // use, so the divider stops short of both screen edges.
        layerDrawable.setLayerInset(
            0,
            startEndDecoration.getSpacing(),
            0,
            startEndDecoration.getSpacing(),
            0
        )
        dividerDecoration = Spacing.DrawableSpacing(layerDrawable)
        categoriesStyle = AppEnvironment.defaultCategoriesStyle()
        categoryColors = ThemeColorResolver.resolveColors(activity.getAppPreferences())
        val betweenSpacing = activity.getResources().getDimension(R.dimen.wall_card_space_between).toInt()
        val borderSpacing = activity.getResources().getDimension(R.dimen.wall_card_space_border).toInt()
        // Example: a 1080 px wide phone with 16 px border and 8 px gap between cards gives (1080 -
        // 32 - 8) / 2 = 520 px per card; the integer division drops any remainder.
        val columnCount = if (activity.getResources().getBoolean(R.bool.isTablet)) 4 else 2
        val display = activity.getWindowManager().getDefaultDisplay()
        val pointSize = Point()
        display.getSize(pointSize)
        // Width of one card so that the columns fill the screen
        itemWidth = (pointSize.x - borderSpacing * 2 - betweenSpacing * (columnCount - 1)) / columnCount
    }

    /**
     * Always rebuilds; this is the only setter that can make a list appear, since rebuildItems
     * does nothing while categories is null.
     */
    fun setCategories(categories: List<Category>, categoriesStyle: String) {
        this.categories = categories
        this.categoriesStyle = categoriesStyle
        rebuildItems()
    }

    /**
     * The row is patched in place only when a Favorites row already exists: its items are copied
     * into the object already in the list, and only that position is notified. A null value, or no
     * row yet, falls through to a full rebuild, which adds or removes the strip.
     */
    fun setFavorites(favorites: Favorites?) {
        this.favorites = favorites

        // Evaluates to -1 both when items is still null and when the list has no Favorites row,
        // for example because the preference hides it.
        val index = items?.indexOfFirst { it is Favorites } ?: -1

        if (favorites != null && index != -1) {
            (items!![index] as Favorites).items = favorites.items
            notifyItemChanged(index)
        } else {
            rebuildItems()
        }
    }

    /**
     * Only position 0 is checked, because rebuildItems always inserts the switch before anything
     * else.
     */
    fun setMenuInsideOutside(menuInsideOutside: MenuInsideOutside?) {
        this.menuInsideOutside = menuInsideOutside
        val current = items?.firstOrNull() as? MenuInsideOutside

        // Copies both halves into the existing object so the row keeps its identity; a null
        // argument rebuilds the list without the switch.
        if (menuInsideOutside != null && current != null) {
            current.inside = menuInsideOutside.inside
            current.outside = menuInsideOutside.outside
            notifyItemChanged(0)
        } else {
            rebuildItems()
        }
    }

    /**
     * Always rebuilds; an empty list produces no news title and no message rows.
     */
    fun setMessages(messages: List<Announcement>) {
        this.messages = messages
        rebuildItems()
    }

    /**
     * Same in-place patch as setFavorites, copying only the sheets into the existing agenda row;
     * otherwise the list is rebuilt.
     */
    fun setSheetsAgenda(sheetsAgenda: SheetsAgenda?) {
        this.sheetsAgenda = sheetsAgenda
        val index = items?.indexOfFirst { it is SheetsAgenda } ?: -1

        if (sheetsAgenda != null && index != -1) {
            (items!![index] as SheetsAgenda).sheets = sheetsAgenda.sheets
            notifyItemChanged(index)
        } else {
            rebuildItems()
        }
    }

    /**
     * Conditions are tried top to bottom, so a category cell followed by favorites gets the 14 dp
     * gap, while agenda, favorites and title rows get the inset grey line whatever follows them.
     */
    override fun getSpanDecoration(itemType: Int, nextItemType: Int): Spacing? {
        return when {
            itemType == TYPE_CATEGORY_WITH_IMAGE && nextItemType == TYPE_FAVORITES -> favoritesDecoration
            itemType == TYPE_CATEGORY_WITHOUT_IMAGE && nextItemType == TYPE_FAVORITES -> favoritesDecoration
            itemType == TYPE_AGENDA || itemType == TYPE_FAVORITES || itemType == TYPE_TITLE -> dividerDecoration
            else -> null
        }
    }

    /**
     * Only category cells get a start gap; every other row spans the full width.
     */
    override fun getStartDecoration(itemType: Int): Spacing? {
        return when (itemType) {
            TYPE_CATEGORY_WITH_IMAGE -> startEndDecoration
            TYPE_CATEGORY_WITHOUT_IMAGE -> startEndDecoration
            else -> null
        }
    }

    /**
     * Category cells are separated from the next column by the grid gap, and message rows end with
     * the divider line.
     */
    override fun getEndDecoration(itemType: Int): Spacing? {
        return when (itemType) {
            TYPE_CATEGORY_WITH_IMAGE -> gridDecoration
            TYPE_CATEGORY_WITHOUT_IMAGE -> gridDecoration
            TYPE_MESSAGE_WITH_AVATAR -> dividerDecoration
            TYPE_MESSAGE -> dividerDecoration
            else -> null
        }
    }

    /**
     * Every view type gets the same top gap; itemType is not consulted.
     */
    override fun getTopDecoration(itemType: Int): Spacing? {
        return startEndDecoration
    }

    /**
     * nextItemType is ignored here: categories, agenda and favorites get a 24 dp gap below,
     * messages the divider line, and titles and the switch nothing.
     */
    override fun getBottomDecoration(itemType: Int, nextItemType: Int): Spacing? {
        return when (itemType) {
            TYPE_CATEGORY_WITH_IMAGE -> sheetsDecoration
            TYPE_CATEGORY_WITHOUT_IMAGE -> sheetsDecoration
            TYPE_AGENDA -> sheetsDecoration
            TYPE_FAVORITES -> sheetsDecoration
            TYPE_MESSAGE_WITH_AVATAR -> dividerDecoration
            TYPE_MESSAGE -> dividerDecoration
            else -> null
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Refresh the stored data when a message card comes into view while scrolling back up
        val shouldRefresh = fragment.getScrollPosition() > 0 &&
                (holder is MessageWithAvatarHolder || holder is MessageHolder) &&
                fragment.scrollOffset < 0
        // All three conditions must hold: the fragment is scrolled past its start, the row is a
        // message of either kind, and the offset is negative; the refresh then lets later binds
        // read the latest Realm data.
        if (shouldRefresh) {
            activity.dao.realm.refresh()
        }
    }

    /**
     * Resets the tag so colors and text set in one bind are not carried onto the next message this
     * holder shows.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is MessageHolder) {
            holder.recycle()
        }
    }

    /**
     * Nulls every source as well as the list, so setters other than setCategories rebuild nothing
     * until categories arrive again.
     */
    fun clearItems() {
        categories = null
        menuInsideOutside = null
        favorites = null
        sheetsAgenda = null
        messages = null
        items = null
        notifyDataSetChanged()
    }

    /**
     * Example: a Category whose imageName is "" or only spaces is TYPE_CATEGORY_WITHOUT_IMAGE; an
     * Announcement of TYPE_NORMAL gets the avatar layout, any other type the plain message layout.
     * A null entry or any unlisted class throws.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items!![position]
        return when (item) {
            is Category -> if (item.imageName.isBlank()) TYPE_CATEGORY_WITHOUT_IMAGE else TYPE_CATEGORY_WITH_IMAGE
            is Announcement -> if (item.type == Announcement.TYPE_NORMAL) TYPE_MESSAGE_WITH_AVATAR else TYPE_MESSAGE
            is String -> TYPE_TITLE
            is MenuInsideOutside -> TYPE_INSIDE_OUTSIDE
            is Favorites -> TYPE_FAVORITES
            is SheetsAgenda -> TYPE_AGENDA
            else -> throw IllegalStateException()
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * The casts line up because onCreateViewHolder pairs each view type with exactly one holder
     * class; a holder of any other class is left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CategoryWithImageHolder -> holder.bind(items!![position] as Category)
            is CategoryWithoutImageHolder -> holder.bind(items!![position] as Category, categoriesStyle)
            is MessageWithAvatarHolder -> holder.bind(items!![position] as Announcement)
            is TitleHolder -> holder.bind(items!![position] as String)
            is InsideOutsideHolder -> holder.bind(items!![position] as MenuInsideOutside)
            is MessageHolder -> holder.bind(items!![position] as Announcement)
            is FavoritesHolder -> holder.bind(items!![position] as Favorites)
            is AgendaHolder -> holder.bind(items!![position] as SheetsAgenda)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // A lambda, so a LayoutInflater is only looked up inside the branch that is taken.
        val inflater = { LayoutInflater.from(parent.context) }

        return when (viewType) {
            TYPE_TITLE -> {
                val binding = TitleBinding.inflate(inflater(), parent, false)
                TitleHolder(binding)
            }
            TYPE_MESSAGE_WITH_AVATAR -> {
                val binding = MessageWithAvatarBinding.inflate(inflater(), parent, false)
                MessageWithAvatarHolder(binding, activity, fragment)
            }
            TYPE_MESSAGE -> {
                val binding = MessageBinding.inflate(inflater(), parent, false)
                MessageHolder(binding)
            }
            TYPE_INSIDE_OUTSIDE -> {
                val binding = InsideOutsideBinding.inflate(inflater(), parent, false)
                InsideOutsideHolder(binding, fragment)
            }
            TYPE_CATEGORY_WITH_IMAGE -> {
                val view = inflater().inflate(R.layout.viewholder_wall_category_with_image, parent, false)
                CategoryWithImageHolder(view, activity, onCategoryClickListener)
            }
            TYPE_CATEGORY_WITHOUT_IMAGE -> {
                val view = inflater().inflate(R.layout.viewholder_wall_category_without_image, parent, false)
                CategoryWithoutImageHolder(view, activity, onCategoryClickListener)
            }
            // Favorites and agenda share one section layout but have separate view types, so each
            // holder keeps its own nested adapter.
            TYPE_FAVORITES -> {
                val binding = RecyclerSectionBinding.inflate(inflater(), parent, false)
                FavoritesHolder(binding)
            }
            TYPE_AGENDA -> {
                val binding = RecyclerSectionBinding.inflate(inflater(), parent, false)
                AgendaHolder(binding)
            }
            else -> throw IllegalStateException()
        }
    }

    /**
     * Order of the rebuilt list: switch, categories, favorites, agenda, then the news title
     * followed by the messages. Preferences are read on every rebuild, so a stored source is kept
     * even while its section is hidden.
     */
    private fun rebuildItems() {
        // Returning here leaves the previous list in place and sends no notification.
        if (categories == null) return

        val result = mutableListOf<Any?>()

        menuInsideOutside?.let { result.add(it) }
        categories?.let { result.addAll(it) }

        if (activity.getAppPreferences().showFavorites) {
            favorites?.let { result.add(it) }
        }

        if (activity.getAppPreferences().showSheetsAgenda) {
            sheetsAgenda?.let { result.add(it) }
        }

        if (activity.getAppPreferences().showMessages) {
            messages?.takeUnless { it.isEmpty() }?.let { msgs ->
                result.add(activity.getString(R.string.news))
                result.addAll(msgs)
            }
        }

        items = result
        notifyDataSetChanged()
    }

    inner class TitleHolder(private val binding: TitleBinding) : RecyclerView.ViewHolder(binding.getRoot()) {
        fun bind(title: String) {
            binding.getRoot().text = title
        }
    }

    /**
     * Background and tag visibility are set once per holder in init; bind only changes content.
     */
    inner class MessageHolder(private val binding: MessageBinding) : RecyclerView.ViewHolder(binding.getRoot()) {
        init {
            binding.header.tag.setVisibility(View.VISIBLE)
            binding.card.setBackground(ViewStyler.createRippleDrawable(fragment.getSelectedColor()))
        }

        fun bind(message: Announcement) {
            val messageId = message.id
            // The id is copied into a local, so the listener opens the message bound at this
            // moment.
            binding.getRoot().setOnClickListener { openMessage(messageId, it) }
            binding.header.tag.setTagTextColor(-1)

            // A logType of "creation" gets the green creation tag; any other value, null included,
            // gets the orange update tag.
            if (message.logType == "creation") {
                binding.header.tag.setTagBorderColor(beautyGreenColor)
                binding.header.tag.setTagBackgroundColor(beautyGreenColor)
                binding.header.tag.setTagText(activity.getString(R.string.message_log_creation))
            } else {
                binding.header.tag.setTagBorderColor(orangeClosedColor)
                binding.header.tag.setTagBackgroundColor(orangeClosedColor)
                binding.header.tag.setTagText(activity.getString(R.string.message_log_update))
            }

            val buttonAction = message.buttonActionType
            // Sheet and gallery links both resolve through the sheet dao below; a category link
            // shows that category; any other action hides the row.
            if (buttonAction != Announcement.TYPE_SHEET && buttonAction != Announcement.TYPE_GALLERY) {
                if (buttonAction == Announcement.TYPE_CATEGORY) {
                    val category = activity.dao.categoryDao().findById(message.buttonLinkId)
                    if (category != null) {
                        binding.simpleDraweeViewLog.setVisibility(View.VISIBLE)
                        binding.titleText.setText(category.title)

                        if (category.imageName.isBlank()) {
                            binding.image.setVisibility(View.VISIBLE)

                            val drawable = ContextCompat.getDrawable(activity, R.drawable.category_image_icon_background)!!
                            // The icon background is tinted with the category's theme color, so
                            // colorIndex must be a valid index into categoryColors.
                            drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                categoryColors[category.colorIndex],
                                BlendModeCompat.SRC_ATOP
                            ))
                            binding.simpleDraweeViewLog.setImageDrawable(drawable)

                            val iconResId = CategoryIcons.getCategoryIconRes(activity, category.iconName)
                            Picasso.get().load(iconResId).into(binding.image)
                            binding.image.setColorFilter(-1)
                        } else {
                            binding.image.setVisibility(View.GONE)

                            // Looks up the stored image record by type, category id and image key;
                            // findFirst may return null, and the loader receives that together
                            // with the image name.
                            val imageFile = QueryBuilder.queryImageFile(
                                activity.dao.realm,
                                ImageFile.TYPE_CATEGORY,
                                category.id,
                                category.imageKey
                            ).findFirst()

                            ImageLoader.loadImage(imageFile, category.imageName, binding.simpleDraweeViewLog)
                        }

                        itemView.visibility = View.VISIBLE
                    } else {
                        // The category could not be found, so the row is hidden but stays in
                        // items.
                        itemView.visibility = View.GONE
                    }
                } else {
                    // A message linking to no sheet, gallery or category has nothing to show.
                    itemView.visibility = View.GONE
                }
            } else {
                binding.image.setVisibility(View.GONE)
                val sheet = activity.dao.sheetDao().findById(message.buttonLinkId)
                if (sheet != null) {
                    binding.titleText.setText(sheet.title)

                    if (!sheet.photos.isEmpty()) {
                        binding.simpleDraweeViewLog.setVisibility(View.VISIBLE)

                        // Uses the first photo flagged as main; if none is flagged, null is passed
                        // to the loader.
                        val primaryImage = sheet.photos.firstOrNull { it.isMain }
                        ImageLoader.loadArticleImage(
                            activity.dao.realm,
                            activity.getAppPreferences(),
                            primaryImage,
                            binding.simpleDraweeViewLog
                        )
                    } else {
                        binding.simpleDraweeViewLog.setVisibility(View.GONE)
                    }

                    itemView.visibility = View.VISIBLE
                } else {
                    itemView.visibility = View.GONE
                }
            }
        }

        fun recycle() {
            binding.header.tag.reset()
        }

        private fun openMessage(messageId: String, view: View) {
            SheetNavigator.openAnnouncement(activity, messageId)
        }
    }

    /**
     * The inside/outside choice lives in the fragment; this holder only mirrors it, and tapping
     * the already selected side does nothing.
     */
    inner class InsideOutsideHolder(private val binding: InsideOutsideBinding, private val fragment: WallFragment) : RecyclerView.ViewHolder(binding.getRoot()) {
        init {
            binding.buttonInside.setOnClickListener { view -> onInsideClick(view) }
            binding.buttonOutside.setOnClickListener { view -> onOutsideClick(view) }
        }

        private fun onInsideClick(view: View) {
            if (!fragment.getInsideSelected()) {
                updateSelection(true)
                fragment.setInsideSelected(true)
            }
        }

        private fun onOutsideClick(view: View) {
            if (fragment.getInsideSelected()) {
                updateSelection(false)
                fragment.setInsideSelected(false)
            }
        }

        fun bind(menuInsideOutside: MenuInsideOutside) {
            binding.buttonInside.setText(menuInsideOutside.inside.title)
            binding.buttonOutside.setText(menuInsideOutside.outside.title)
            updateSelection(fragment.getInsideSelected())
        }

        /**
         * The two buttons always receive opposite style flags and opposite text colors, and their
         * corner flags are mirrored, so exactly one side shows as selected in the fragment's
         * color.
         */
        fun updateSelection(insideSelected: Boolean) {
            val color = fragment.getSelectedColor()
            val corners = ViewStyler.buildCornerRadii(false, true, Dimens.dpToPx(activity, 5.0f))
            val strokeWidth = Dimens.dpToPx(activity, 1.0f).toInt()

            if (insideSelected) {
                ViewStyler.applyRippleBackground(binding.buttonOutside, color, true, corners, strokeWidth)
                ViewStyler.applyRippleBackground(binding.buttonInside, color, false, ViewStyler.buildCornerRadii(true, false, Dimens.dpToPx(activity, 5.0f)), strokeWidth)
                binding.buttonOutside.setTextColor(color)
                binding.buttonInside.setTextColor(-1)
            } else {
                ViewStyler.applyRippleBackground(binding.buttonOutside, color, false, corners, strokeWidth)
                ViewStyler.applyRippleBackground(binding.buttonInside, color, true, ViewStyler.buildCornerRadii(true, false, Dimens.dpToPx(activity, 5.0f)), strokeWidth)
                binding.buttonInside.setTextColor(color)
                binding.buttonOutside.setTextColor(-1)
            }
        }
    }

    /**
     * The nested adapter and its decoration are set up once per holder; bind only pushes new data
     * into that same adapter.
     */
    inner class FavoritesHolder(private val binding: RecyclerSectionBinding) : RecyclerView.ViewHolder(binding.getRoot()) {
        init {
            binding.title.setText(activity.getString(R.string.my_favorites))
            binding.moreButton.setTextColor(activity.getPrimaryColor())
            binding.moreButton.setOnClickListener { view -> openFavoritesScreen(view) }

            val recyclerView = binding.recyclerView
            val adapter = FavoritesAdapter(activity, itemWidth, onCategoryClickListener)
            // Assumes the application object is a BaseApplication; any other type makes this cast
            // throw.
            val decorationConfig = (itemView.context.getApplicationContext() as BaseApplication).getDecorationConfig()

            recyclerView.addItemDecoration(DividerItemDecoration(decorationConfig))
            recyclerView.setAdapter(adapter)
            // Keeps the nested list from taking part in nested scrolling with the outer wall.
            ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        }

        private fun openFavoritesScreen(view: View) {
            SheetNavigator.openFavorites(activity)
        }

        fun bind(favorites: Favorites) {
            // The cast holds because init installed a FavoritesAdapter on this RecyclerView.
            val adapter = binding.recyclerView.adapter as FavoritesAdapter
            adapter.updateFavorites(favorites.items, categoriesStyle)
        }
    }

    inner class AgendaHolder(private val binding: RecyclerSectionBinding) : RecyclerView.ViewHolder(binding.getRoot()) {
        init {
            binding.title.setText(activity.getString(R.string.events))
            binding.moreButton.setTextColor(activity.getPrimaryColor())
            binding.moreButton.setOnClickListener { view -> navigateToAgenda(view) }

            val recyclerView = binding.recyclerView
            val adapter = SheetsAgendaAdapter(activity, itemWidth)
            val decorationConfig = (itemView.context.getApplicationContext() as BaseApplication).getDecorationConfig()

            recyclerView.addItemDecoration(DividerItemDecoration(decorationConfig))
            recyclerView.setAdapter(adapter)
            ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        }

        // Switches the home pager to the agenda tab, if the home screen has one
        private fun navigateToAgenda(view: View) {
            // Throws if the parent fragment is null or not a HomeFragment.
            val homeFragment = fragment.getParentFragment() as HomeFragment

            // Example: with tabs [HOME, AGENDA] the pager moves to index 1; with no tab list or no
            // AGENDA tab, the click does nothing.
            homeFragment.getTabState().tabs?.let { tabs ->
                val tabIndex = tabs.indexOfFirst { it == HomeTabState.HomeTab.AGENDA }.takeIf { it != -1 }
                tabIndex?.let {
                    homeFragment.requireView().findViewById<ViewPagerFixed>(R.id.viewPager).currentItem = it
                }
            }
        }

        /**
         * Hands only the sheets to the nested adapter created in init.
         */
        fun bind(sheetsAgenda: SheetsAgenda) {
            (binding.recyclerView.adapter as SheetsAgendaAdapter).updateSheets(sheetsAgenda.sheets)
        }
    }

    /**
     * Category types are public, the rest private. The decoration methods compare against these
     * named values.
     */
    companion object {
        val TYPE_CATEGORY_WITH_IMAGE = 1
        /**
         * Each value must stay distinct, since getItemViewType, onCreateViewHolder and the
         * decoration methods all branch on it.
         */
        val TYPE_CATEGORY_WITHOUT_IMAGE = 0
        private val TYPE_MESSAGE_WITH_AVATAR = 2
        private val TYPE_TITLE = 3
        private val TYPE_INSIDE_OUTSIDE = 4
        private val TYPE_MESSAGE = 5
        private val TYPE_FAVORITES = 6
        private val TYPE_AGENDA = 7
    }
}
