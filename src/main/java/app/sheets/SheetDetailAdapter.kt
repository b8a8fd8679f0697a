/*
 * Turns a mixed list of plain objects into rows of one RecyclerView. getItemViewType maps each
 * item's class to a row type, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder casts the item back to that class. setSheet and setShareable only assign
 * fields, so they must run before the rows that read those fields are created or bound. Title
 * items also serve as sticky headers through HeaderProvider, and an optional footer row follows
 * the last item.
 */
package app.sheets

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.commerce.helpers.SheetTimeFormatter
import app.commerce.helpers.TranslationBinder
import app.decoration.HeaderItemDecoration
import app.dividers.DividerItemDecoration
import app.items.SheetInfoItem
import app.model.ContactInfo
import app.model.Occurrence
import app.model.PlaceGeo
import app.model.Sheet
import app.translation.MainAppViewModel
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.lesscouts.janu.R
import com.mirivia.app720.app.AppActivity
import databinding.TranslationViewBinding
import model.Section
import utils.Dimens
import java.util.Date

/**
 * The detail list under a sheet's header: description, occurrences grouped by day, technical
 * sheet sections, addresses with their map, contacts, complementary information and the rows of
 * other sheets, each section after its title. With the action button shown, a last empty row
 * keeps the list clear of it.
 */
class SheetDetailAdapter(
    private val activity: AppActivity,
    private val fragment: Fragment,
    private val accentColor: Int,
    private val sheetId: String,
    private val techSheetClientId: String?,
    private val categoryId: String?,
    private val mainAppViewModel: MainAppViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), HeaderItemDecoration.HeaderProvider {

    /**
     * The key is a pair of start and end days; a null end, or an end equal to the start, is shown
     * as a single long-format date.
     */
    class OccurrenceGroup(val entry: Map.Entry<Pair<Date, Date?>, List<Occurrence>>)

    /**
     * hasNoGeo hides the map view, but the row and its onClick stay in place.
     */
    class MapItem(val geos: List<LatLng>, val hasNoGeo: Boolean, val onClick: () -> Unit)

    private var items: List<Any> = emptyList()
    /**
     * When true, getItemCount reports one more row than items holds, and that extra last position
     * is the footer.
     */
    private var footerShown = false
    /**
     * Read only at bind time, so description rows bound before a change keep the old selectability
     * until they are bound again.
     */
    private var shareable = false
    private var sheet: Sheet? = null

    fun setShareable(shareable: Boolean) {
        this.shareable = shareable
    }

    /**
     * The sheet title is read when an occurrences holder is created, so call this before the first
     * setItems.
     */
    fun setSheet(sheet: Sheet) {
        this.sheet = sheet
    }

    fun setItems(items: List<Any>, showFooter: Boolean) {
        this.items = items
        footerShown = showFooter
        notifyDataSetChanged()
    }

    /**
     * Positions past the items, such as the footer, are never headers.
     */
    override fun isHeader(position: Int): Boolean = items.getOrNull(position) is SheetFragment.TitleItem

    override fun getItemCount(): Int = items.size + if (footerShown) 1 else 0

    /**
     * getOrNull turns the footer position into null, which gives TYPE_FOOTER. An item of any class
     * not listed here throws, so the list may hold only these types.
     */
    override fun getItemViewType(position: Int): Int = when (val item = items.getOrNull(position)) {
        null -> TYPE_FOOTER
        is SheetFragment.TitleItem -> TYPE_TITLE
        is SheetInfoItem -> TYPE_DESCRIPTION
        is OccurrenceGroup -> TYPE_OCCURRENCES
        is MapItem -> TYPE_MAP
        is SheetFragment.SheetsItem -> TYPE_SHEETS
        else -> if (item is PlaceGeo || item is ContactInfo || item is Section) TYPE_ROW
        else throw IllegalArgumentException("No row for $item")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_TITLE -> TitleViewHolder(inflater.inflate(R.layout.holder_sheet_section_title, parent, false))
            TYPE_DESCRIPTION -> DescriptionViewHolder(TranslationViewBinding.inflate(inflater, parent, false))
            TYPE_OCCURRENCES -> OccurrencesViewHolder(inflater.inflate(R.layout.holder_sheet_occurrence_group, parent, false))
            TYPE_MAP -> MapViewHolder(inflater.inflate(R.layout.holder_sheet_map, parent, false))
            TYPE_SHEETS -> SheetsViewHolder(inflater.inflate(R.layout.holder_sheet_others, parent, false))
            TYPE_ROW -> RowViewHolder(inflater.inflate(R.layout.holder_sheet_text_row, parent, false))
            else -> object : RecyclerView.ViewHolder(Space(parent.context).also {
                // The footer is a blank Space 88 dp tall that leaves room under the action button.
                it.layoutParams = ViewGroup.LayoutParams(1, Dimens.dpToPx(parent.context, 88f).toInt())
            }) {}
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer has no item and nothing to bind.
        val item = items.getOrNull(position) ?: return
        when (holder) {
            is TitleViewHolder -> holder.bind(item as SheetFragment.TitleItem)
            is DescriptionViewHolder -> holder.bind(item as SheetInfoItem)
            is OccurrencesViewHolder -> holder.bind(item as OccurrenceGroup)
            is MapViewHolder -> holder.bind(item as MapItem)
            is SheetsViewHolder -> holder.bind(item as SheetFragment.SheetsItem)
            is RowViewHolder -> holder.bind(item)
        }
    }

    inner class TitleViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(item: SheetFragment.TitleItem) {
            (itemView as TextView).also {
                it.text = item.title
                it.setTextColor(accentColor)
            }
        }
    }

    inner class DescriptionViewHolder(private val binding: TranslationViewBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: SheetInfoItem) {
            TranslationBinder.bindSheet(item.sheet, binding, mainAppViewModel, null)
            // The description text can be selected only when shareable is set.
            binding.contentText.setTextIsSelectable(shareable)
        }
    }

    /** One day (or span of days) and a chip per occurrence, each opening the occurrence dialog. */
    inner class OccurrencesViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val dayView: TextView = v.findViewById(R.id.textViewOccurrenceDay)
        private val chips: RecyclerView = v.findViewById(R.id.recyclerViewOccurrences)
        /**
         * One nested adapter serves each holder and is reused for every group the holder binds.
         * The title is captured once here, so a holder created before setSheet keeps an empty
         * title.
         */
        private val adapter = SheetOccurrenceAdapter(activity, fragment, accentColor, sheet?.title ?: "", sheetId)

        init {
            chips.layoutManager = LinearLayoutManager(v.context, RecyclerView.HORIZONTAL, false)
            chips.addItemDecoration(DividerItemDecoration(adapter))
            chips.adapter = adapter
        }

        fun bind(group: OccurrenceGroup) {
            val (start, end) = group.entry.key
            // A key of (d, d) or (d, null) shows one long-format date. A key of (d, e), with e
            // different from d, shows both days in medium format joined by " - ".
            dayView.text = if (end == null || end == start) activity.dateFormatLong.format(start)
            else activity.dateFormatMedium.format(start) + " - " + activity.dateFormatMedium.format(end)
            adapter.occurrences = group.entry.value
        }
    }

    /** A small map with a marker per place; a tap opens the full map. */
    inner class MapViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val mapView: MapView = v.findViewById(R.id.mapViewSheet)
        /**
         * Null until getMapAsync delivers the map. Both bind and the callback call showMarkers, so
         * the markers appear whichever of the two happens last.
         */
        var googleMap: GoogleMap? = null
            private set
        private var item: MapItem? = null

        init {
            // onCreate with no saved state runs before getMapAsync.
            mapView.onCreate(null)
            mapView.getMapAsync { map ->
                googleMap = map
                showMarkers()
            }
            // The tap reads item at the moment of the tap, so a recycled holder runs the onClick
            // of the item it was bound to last.
            v.findViewById<View>(R.id.viewMapClick).setOnClickListener { item?.onClick?.invoke() }
        }

        fun bind(item: MapItem) {
            this.item = item
            mapView.visibility = if (item.hasNoGeo) View.GONE else View.VISIBLE
            showMarkers()
        }

        private fun showMarkers() {
            // If either the map or the item is missing, there is nothing to draw yet; the later of
            // bind and the map callback draws the markers.
            val map = googleMap ?: return
            val geos = item?.geos ?: return
            // Clearing first removes markers left from a previous item when the holder is
            // recycled.
            map.clear()
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL)
            geos.forEach { map.addMarker(MarkerOptions().position(it)) }
            // A single place gets a fixed zoom of 14 around it. Several places are fitted within
            // their bounds with 24 dp of padding.
            if (geos.size == 1) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(geos[0], 14f))
            } else {
                val bounds = LatLngBounds.Builder().also { b -> geos.forEach { b.include(it) } }.build()
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, Dimens.dpToPx(activity, 24f).toInt()))
            }
        }
    }

    inner class SheetsViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The value passed on is the screen width divided by 2.5 and truncated; for example, 1080
         * gives 432.
         */
        private val adapter = OtherSheetAdapter(activity, (Dimens.getScreenWidth(activity) / 2.5).toInt())

        init {
            (v as RecyclerView).layoutManager = LinearLayoutManager(v.context, RecyclerView.HORIZONTAL, false)
            v.adapter = adapter
        }

        fun bind(item: SheetFragment.SheetsItem) {
            // The current sheet id is passed along with the list, then the whole nested list is
            // redrawn.
            adapter.updateSheets(item.sheets, sheetId)
            adapter.notifyDataSetChanged()
        }
    }

    /** A place (title and address), a technical section, or a contact whose tap dials, mails or browses. */
    inner class RowViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val titleView: TextView = v.findViewById(R.id.textViewRowTitle)
        private val valueView: TextView = v.findViewById(R.id.textViewRowValue)

        fun bind(item: Any) {
            // Clearing the listener first stops a recycled row from keeping the previous contact's
            // action.
            itemView.setOnClickListener(null)
            when (item) {
                is PlaceGeo -> show(item.title, item.address)
                is Section -> show(item.title, null)
                is ContactInfo -> {
                    show(item.title, item.value)
                    // Only the phone, email and web types get a tap action. For a value V, phone
                    // opens tel:V, email opens mailto:V, and web parses V itself as the address.
                    val uri = when (item.type) {
                        "phone" -> Uri.parse("tel:" + item.value)
                        "email" -> Uri.parse("mailto:" + item.value)
                        "web" -> Uri.parse(item.value)
                        else -> null
                    }
                    if (uri != null) itemView.setOnClickListener {
                        // ACTION_DIAL fills in the number without placing the call; the other
                        // types open the URI with ACTION_VIEW.
                        activity.startActivity(Intent(if (item.type == "phone") Intent.ACTION_DIAL else Intent.ACTION_VIEW, uri))
                    }
                }
            }
        }

        private fun show(title: String, value: String?) {
            titleView.text = title
            valueView.text = value
            // A null or empty value hides the second line, leaving only the title.
            valueView.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    companion object {
        /**
         * Row view types; in onCreateViewHolder, any type not matched here falls through to the
         * footer's Space.
         */
        private const val TYPE_TITLE = 0
        private const val TYPE_DESCRIPTION = 1
        private const val TYPE_OCCURRENCES = 2
        private const val TYPE_MAP = 3
        private const val TYPE_SHEETS = 4
        private const val TYPE_ROW = 5
        private const val TYPE_FOOTER = 6
    }
}
