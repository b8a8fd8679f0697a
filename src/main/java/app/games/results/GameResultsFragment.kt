package app.games.results

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.collection.LruCache
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R
import app.dao.AppDao
import app.commerce.helpers.SheetPoints
import io.realm.RealmResults
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import app.model.Sheet
import ui.DividerDecoration
import utils.Dimens

/**
 * This class is to show Game results
 */

class GameResultsFragment : DialogFragment() {



    private var themeColor = 0

    lateinit var activity: AppActivity

    private var sheetResults: RealmResults<Sheet>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be an AppActivity, or this cast throws ClassCastException.
        activity = getActivity() as AppActivity
        themeColor = activity.getPrimaryColor()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_game_results, container, false) as ViewGroup

    }

    /**
     * Draws c at the top and s directly below it, starting at c.height. The width comes from c, so
     * any part of s wider than c is cut off.
     */
    fun combineBitmaps(c: Bitmap, s: Bitmap): Bitmap {
        //creating a bitmap with the height of 2 combined bitmaps
        val cs = if (c.height > s.height) Bitmap.createBitmap(c.width, c.height + s.height, Bitmap.Config.ARGB_8888) else Bitmap.createBitmap(c.width, c.height + s.height, Bitmap.Config.ARGB_8888)
        val comboImage = Canvas(cs)
        comboImage.drawBitmap(c, 0f, 0f, null)
        comboImage.drawBitmap(s, 0f, c.height.toFloat(), null)
        return cs
    }

    /**
     * The view must already be laid out: a zero width or height makes createBitmap throw
     * IllegalArgumentException. The background is painted first, with white when there is none.
     */
    fun captureView(view: View): Bitmap {
        val returnedBitmap = Bitmap.createBitmap(view.width,
                view.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(returnedBitmap)
        val bgDrawable = view.background
        if (bgDrawable != null)
            bgDrawable.draw(c)
        else
            c.drawColor(Color.WHITE)
        view.draw(c)
        return returnedBitmap
    }

    /**
     * Binds every item into a fresh off-screen holder, so the image covers the whole list and not
     * only the visible rows. Each row is measured at the list's width with unbounded height.
     */
    fun captureList(view: RecyclerView): Bitmap {
        val adapter = view.adapter
        val bp: Bitmap
        var b: Bitmap?
        var holder: RecyclerView.ViewHolder?
        val l = adapter!!.itemCount
        var h = 0
        var paint: Paint? = null
        paint = Paint()
        // maxMemory is in bytes, so this is KiB. sizeOf is not overridden, so the limit counts
        // entries: a 256 MiB heap gives 262144 / 8 = 32768 items.
        val cacheSize = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val bitmaCache: LruCache<String, Bitmap> = LruCache<String, Bitmap>(cacheSize / 8)
        for (i in 0 until l) {
            holder = adapter.createViewHolder(view, adapter.getItemViewType(i))
            adapter.onBindViewHolder(holder, i)
            holder.itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED))
            holder.itemView.layout(0, 0, holder.itemView.measuredWidth,
                    holder.itemView.measuredHeight)
            holder.itemView.isDrawingCacheEnabled = true
            holder.itemView.buildDrawingCache()
            b = holder.itemView.drawingCache
            if (b != null) {
                bitmaCache.put(i.toString(), b);
            }
            h += holder.itemView.measuredHeight
        }
        // The height is the sum of all row heights, e.g. three rows of 120 px give 360 px.
        bp = Bitmap.createBitmap(view.measuredWidth, h,
                Bitmap.Config.ARGB_8888)
        val bigCanvas = Canvas(bp)
        bigCanvas.drawColor(Color.WHITE)
        var iHeight = 0f
        for (i in 0 until l) {
            var bitmap = bitmaCache.get(i.toString())
            bigCanvas.drawBitmap(bitmap!!, 0f, iHeight, paint)
            iHeight += bitmap.height.toFloat()
            bitmap!!.recycle()
        }

        return bp
    }


    override fun onDestroyView() {

        super.onDestroyView()
    }

    /**
     * The listener is registered only while resumed, so its requireView calls never run without a
     * view.
     */
    override fun onResume() {
        super.onResume()
        observeSheets()
    }

    override fun onPause() {
        sheetResults?.removeAllChangeListeners()
        super.onPause()
    }


    private fun observeSheets() {
        // Dropping the old listeners first stops a second resume from registering duplicates.
        sheetResults?.removeAllChangeListeners()
        sheetResults = activity.dao.sheetDao().gamesQuery().equalTo("isCompleted", true).findAllAsync().apply {
            addChangeListener { sheetsList, _ ->
                (requireView().findViewById<RecyclerView>(R.id.recyclerViewSheetsPlayed).adapter as GameAdapter).setSheets(sheetsList)
                val total = SheetPoints.totalSheetPoints(sheetsList)
                // A total of 0 or 1 takes the point string; 2 and above take points.
                requireView().findViewById<TextView>(R.id.textViewScore).text = "$total ${if (total<=1) activity.getString(R.string.point) else activity.getString(R.string.points)}"
                // Share and restart are hidden while there are no results.
                if(sheetsList.isEmpty()){
                    requireView().findViewById<LinearLayout>(R.id.linearLayoutButtons).visibility = View.GONE
                }else{
                    requireView().findViewById<LinearLayout>(R.id.linearLayoutButtons).visibility = View.VISIBLE
                }
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!activity.resources.getBoolean(R.bool.isTablet)){
            // On phones the host's toolbar shows this screen's title; tablets leave it unchanged.
            activity.findViewById<TextView>(R.id.toolbarTitle).text = activity.getString(R.string.games_results)
        }


        val shareResultsButton = requireView().findViewById<Button>(R.id.buttonShare)

        shareResultsButton.setOnClickListener {

            if (requireView().findViewById<RecyclerView>(R.id.recyclerViewSheetsPlayed).adapter!!.itemCount > 0){

                val list = requireView().findViewById<RecyclerView>(R.id.recyclerViewSheetsPlayed)
                val listBitmap = captureList(list)

                val resultBar = captureView(requireView().findViewById<LinearLayout>(R.id.linearLayoutResults))
                val test = combineBitmaps(listBitmap, resultBar)
                val outputFile: File = File.createTempFile("temp", ".png", activity.cacheDir)
                val bytes = ByteArrayOutputStream()
                // PNG is lossless, so the quality argument 0 has no effect.
                test.compress(Bitmap.CompressFormat.PNG, 0, bytes)
                var bitmapData = bytes.toByteArray()
                try {
                    var fileOutPutStream: FileOutputStream?
                    fileOutPutStream = FileOutputStream(outputFile)
                    fileOutPutStream.write(bitmapData)
                    fileOutPutStream.flush()
                    fileOutPutStream.close()

                    // The authority must match a FileProvider declared in the manifest, and its
                    // paths must cover cacheDir, or getUriForFile throws IllegalArgumentException.
                    ShareCompat.IntentBuilder(activity)
                            .setType("image/png")
                            .setChooserTitle(activity.getString(R.string.share_with))
                            .addStream(FileProvider.getUriForFile(
                                    activity,
                                    "com.lesscouts.janu.fileprovider",
                                    outputFile))
                            .startChooser()


                } catch (fileNotFoundException: Exception) {
                }

            }else{
                Dimens.showMessage(activity, "Vous devez avoir au moins un résultat de jeu pour partager.")
            }

        }


        val restartGamesButton = requireView().findViewById<Button>(R.id.buttonRestart)
        restartGamesButton.setOnClickListener {

            MaterialDialog.Builder(activity)
                    .title(activity.getString(R.string.delete_results_title))
                    .content(activity.getString(R.string.delete_results_body))
                    .positiveText(resources.getString(android.R.string.yes))
                    .onPositive{_: MaterialDialog, _: DialogAction ->
                        activity.dao.realm.executeTransactionAsync{ realm ->
                            val dao = AppDao(realm)
                            dao.sheetDao().deleteAll()
                        }
                    }
                    .negativeText(resources.getString(android.R.string.cancel))
                    .cancelable(true)
                    .show()
        }

        requireView().findViewById<LinearLayout>(R.id.linearLayoutTitle).setBackgroundColor(themeColor)
        requireView().findViewById<LinearLayout>(R.id.linearLayoutResults).setBackgroundColor(themeColor)

        requireView().findViewById<Button>(R.id.buttonShare).setTextColor(themeColor)



            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewSheetsPlayed)

            // Turns off the list's own nested scrolling.
            ViewCompat.setNestedScrollingEnabled(recyclerView, false)
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = LinearLayoutManager(activity)

            val adapter = GameAdapter(activity)
            recyclerView.addItemDecoration(DividerDecoration(ContextCompat.getDrawable(activity,
                    R.drawable.divider_square_1px)))
            recyclerView.adapter = adapter

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature has to be requested before the dialog gets its content. This runs here
        // because the content is attached after onCreateDialog returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    companion object {

        val TAG = "GameResultsFragment"

    }

}
