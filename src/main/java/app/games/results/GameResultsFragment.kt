/*
 * Shows the player's completed game sheets with a total score, and lets them share the results as
 * one image or delete them all. onCreate caches the activity and its primary colour, and
 * onViewCreated wires the buttons and attaches a GameAdapter. onResume starts an async Realm query
 * for completed sheets, whose change listener refreshes the adapter, the score and the button row;
 * onPause removes that listener. Sharing renders every row off screen, stacks them above the score
 * bar, writes a PNG to the cache directory and offers it through a FileProvider URI.
 */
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



    /**
     * Cached in onCreate and applied in onViewCreated to the title bar, the score bar and the
     * share button text.
     */
    private var themeColor = 0

    /**
     * Set in onCreate; the cast throws if the host is not an AppActivity.
     */
    lateinit var activity: AppActivity

    /**
     * Kept so its change listeners can be removed in onPause and before a new query replaces it.
     */
    private var sheetResults: RealmResults<Sheet>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as AppActivity
        themeColor = activity.getPrimaryColor()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_game_results, container, false)

    }

    /**
     * Draws upper at the top and lower directly below it, starting at upper.height. The width comes from upper, so
     * any part of lower wider than upper is cut off.
     */
    fun combineBitmaps(upper: Bitmap, lower: Bitmap): Bitmap {
        //creating a bitmap with the height of 2 combined bitmaps
        val combined = if (upper.height > lower.height) Bitmap.createBitmap(upper.width, upper.height + lower.height, Bitmap.Config.ARGB_8888) else Bitmap.createBitmap(upper.width, upper.height + lower.height, Bitmap.Config.ARGB_8888)
        // Example: upper 1080x2000 and lower 1080x150 give a 1080x2150 bitmap with lower starting
        // at y 2000.
        val canvas = Canvas(combined)
        canvas.drawBitmap(upper, 0f, 0f, null)
        canvas.drawBitmap(lower, 0f, upper.height.toFloat(), null)
        return combined
    }

    /**
     * Uses the view's current laid-out size, so the view must already have a nonzero width and
     * height. Without a background, the canvas is filled white first so the content is not drawn
     * over transparency.
     */
    fun captureView(view: View): Bitmap {
        val returnedBitmap = Bitmap.createBitmap(view.width,
                view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        val bgDrawable = view.background
        if (bgDrawable != null)
            bgDrawable.draw(canvas)
        else
            canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return returnedBitmap
    }

    /**
     * Renders every adapter item, not only the visible rows. Each row gets a fresh holder bound to
     * its position, is measured and laid out at the origin, and its drawing cache is stored under
     * its index. A second pass draws the rows top to bottom on white. Example: rows of 120 and 80
     * pixels give a bitmap 200 pixels high, with the second row at y 120.
     */
    fun captureList(view: RecyclerView): Bitmap {
        val adapter = view.adapter
        val listBitmap: Bitmap
        var rowBitmap: Bitmap?
        var holder: RecyclerView.ViewHolder?
        val itemCount = adapter!!.itemCount
        var totalHeight = 0
        var paint: Paint? = null
        paint = Paint()
        val cacheSize = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val bitmapCache: LruCache<String, Bitmap> = LruCache<String, Bitmap>(cacheSize / 8)
        for (i in 0 until itemCount) {
            holder = adapter.createViewHolder(view, adapter.getItemViewType(i))
            adapter.onBindViewHolder(holder, i)
            // Width is fixed to the list's width and height is unconstrained, so each row takes
            // its natural height, which both the total and the row offsets use.
            holder.itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED))
            holder.itemView.layout(0, 0, holder.itemView.measuredWidth,
                    holder.itemView.measuredHeight)
            holder.itemView.isDrawingCacheEnabled = true
            holder.itemView.buildDrawingCache()
            rowBitmap = holder.itemView.drawingCache
            if (rowBitmap != null) {
                bitmapCache.put(i.toString(), rowBitmap);
            }
            totalHeight += holder.itemView.measuredHeight
        }
        listBitmap = Bitmap.createBitmap(view.measuredWidth, totalHeight,
                Bitmap.Config.ARGB_8888)
        val bigCanvas = Canvas(listBitmap)
        bigCanvas.drawColor(Color.WHITE)
        var rowTop = 0f
        for (i in 0 until itemCount) {
            var bitmap = bitmapCache.get(i.toString())
            bigCanvas.drawBitmap(bitmap!!, 0f, rowTop, paint)
            rowTop += bitmap.height.toFloat()
            bitmap.recycle()
        }

        return listBitmap
    }


    override fun onDestroyView() {

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        observeSheets()
    }

    override fun onPause() {
        sheetResults?.removeAllChangeListeners()
        super.onPause()
    }


    /**
     * Removes listeners from any earlier query first, so repeated resumes do not stack them. The
     * listener runs once the results load and after each change. It looks up views and casts the
     * adapter set in onViewCreated.
     */
    private fun observeSheets() {
        sheetResults?.removeAllChangeListeners()
        sheetResults = activity.dao.sheetDao().gamesQuery().equalTo("isCompleted", true).findAllAsync().apply {
            addChangeListener { sheetsList, _ ->
                (requireView().findViewById<RecyclerView>(R.id.recyclerViewSheetsPlayed).adapter as GameAdapter).setSheets(sheetsList)
                val total = SheetPoints.totalSheetPoints(sheetsList)
                // A total of 0 or 1 takes the point string; 2 and above take points.
                requireView().findViewById<TextView>(R.id.textViewScore).text = "$total ${if (total<=1) activity.getString(R.string.point) else activity.getString(R.string.points)}"
                // With no completed sheets the button row is hidden.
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

        // Only when isTablet is false is the activity's toolbar title set.
        if (!activity.resources.getBoolean(R.bool.isTablet)){
            activity.findViewById<TextView>(R.id.toolbarTitle).text = activity.getString(R.string.games_results)
        }


        val shareResultsButton = requireView().findViewById<Button>(R.id.buttonShare)

        shareResultsButton.setOnClickListener {

            // Sharing needs at least one result; otherwise a message is shown.
            if (requireView().findViewById<RecyclerView>(R.id.recyclerViewSheetsPlayed).adapter!!.itemCount > 0){

                val list = requireView().findViewById<RecyclerView>(R.id.recyclerViewSheetsPlayed)
                val listBitmap = captureList(list)

                val resultBar = captureView(requireView().findViewById<LinearLayout>(R.id.linearLayoutResults))
                val shareBitmap = combineBitmaps(listBitmap, resultBar)
                val outputFile: File = File.createTempFile("temp", ".png", activity.cacheDir)
                val bytes = ByteArrayOutputStream()
                // PNG is lossless, so compress ignores the quality argument 0.
                shareBitmap.compress(Bitmap.CompressFormat.PNG, 0, bytes)
                var bitmapData = bytes.toByteArray()
                try {
                    var outputStream: FileOutputStream?
                    outputStream = FileOutputStream(outputFile)
                    outputStream.write(bitmapData)
                    outputStream.flush()
                    outputStream.close()

                    // getUriForFile needs this authority to match a declared FileProvider whose
                    // paths include the cache directory.
                    ShareCompat.IntentBuilder(activity)
                            .setType("image/png")
                            .setChooserTitle(activity.getString(R.string.share_with))
                            .addStream(FileProvider.getUriForFile(
                                    activity,
                                    "com.lesscouts.janu.fileprovider",
                                    outputFile))
                            .startChooser()


                } catch (e: Exception) {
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

            ViewCompat.setNestedScrollingEnabled(recyclerView, false)
            // The list's size does not depend on its contents, so adapter updates need no relayout
            // of the list itself.
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = LinearLayoutManager(activity)

            val adapter = GameAdapter(activity)
            recyclerView.addItemDecoration(DividerDecoration(ContextCompat.getDrawable(activity,
                    R.drawable.divider_square_1px)))
            // Attached here, before onResume starts the query whose listener casts this adapter.
            recyclerView.adapter = adapter

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the title area when the fragment is shown as a dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    companion object {

        val TAG = "GameResultsFragment"

    }

}
