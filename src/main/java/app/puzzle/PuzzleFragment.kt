/*
 * Runs a picture puzzle in which the player swaps tiles by drag and drop until every tile shows
 * its own slice of the picture. The order of calls matters: onViewCreated sets gridSize,
 * loadPieces cuts the picture into solvedPieces, tile ImageViews are built in rows, and
 * shufflePieces hands out a shuffled copy. A dropped tile swaps drawables with the tile it lands
 * on. The move count is written to the sheet through Realm, and isSolved compares the tiles
 * against solvedPieces in order. gameState gates dragging, and leaving mid-game saves a snapshot
 * of the board.
 */
package app.puzzle

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.dao.AppDao
import app.game.GameFragment
import app.game.GameFragment.GameState
import app.model.ImageFile
import app.model.Sheet
import app.search.ImageSaver
import app.search.QueryBuilder
import utils.Dimens
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.clans.fab.FloatingActionButton
import com.lesscouts.janu.R
import io.realm.Realm
import java.util.Collections
import kotlin.math.sqrt

class PuzzleFragment : GameFragment() {

    /**
     * Tiles per row and per column, the whole-number square root of the sheet's pieceCount (9
     * gives 3, 10 also gives 3).
     */
    private var gridSize = 0
    private var moveCount = 0
    private var currentPicture: ImageFile? = null
    /**
     * The tile whose drag is in progress, or null. Touches start a new drag only while this is
     * null, and the drag handler clears it on drop or end.
     */
    private var dragSource: View? = null

    private var tiles = mutableListOf<ImageView>()
    /**
     * The pieces in solved order, row by row. Tile i is correct when it holds the very same
     * Drawable object as element i.
     */
    private var solvedPieces: List<Drawable> = ArrayList()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_puzzle, container, false) as ViewGroup
        super.onCreateView(inflater, container, savedInstanceState)
        return view
    }


    override fun onDestroyView() {
        dragSource = null
        val sheet = currentSheet
        // A snapshot is kept only for a live game: state PLAY, a Realm sheet that is still valid,
        // and a sheet marked as started.
        if (gameState != GameState.PLAY || sheet == null || !sheet.isValid() || !sheet.isStarted) {
            super.onDestroyView()
            return
        }

        // The size check makes sure that tiles[i] and solvedPieces[i] pair up before the loop
        // indexes both lists.
        if (tiles.isNotEmpty() && solvedPieces.isNotEmpty() && tiles.size == solvedPieces.size) {
            // Gray out misplaced tiles before saving a snapshot of the board
            val grayDrawable: Drawable = ColorDrawable(Color.GRAY)
            for (i in solvedPieces.indices) {
                if (tiles[i].drawable != solvedPieces[i]) {
                    tiles[i].setImageDrawable(grayDrawable)
                }
            }
            saveBoardImage()
        }

        super.onDestroyView()
    }


    /**
     * Reads the sheet again from the dao and skips it once completed, so a finished board's image
     * is not replaced. It draws the board into a bitmap, saves it to a file, and stores the
     * returned path asynchronously. An empty path skips the write.
     */
    private fun saveBoardImage() {
        val appActivity = getAppActivity()
        val sheet = appActivity.dao.sheetDao().findById(sheetId)
        if (sheet == null || sheet.isCompleted) return

        val bitmap = captureView(requireView().findViewById<LinearLayout>(R.id.puzzleBoard))
        val path = ImageSaver.saveBitmap(getAppActivity(), bitmap, sheetId)
        if (path.isNotEmpty()) {
            appActivity.dao.realm.executeTransactionAsync { realm -> storeBoardPath(this, path, realm) }
        }
    }


    private fun isSolved(): Boolean {
        val currentPieces = currentPieces()
        // List equality compares element by element with Drawable.equals, which falls back to
        // identity. Only the same objects in the same order count as solved.
        return solvedPieces == currentPieces
    }


    /**
     * Shows a saved board snapshot behind the tiles. When the file cannot be decoded into a
     * bitmap, the board is left as it was.
     */
    private fun loadBackground(backgroundPath: String?) {
        val bitmap = BitmapFactory.decodeFile(backgroundPath)
        if (bitmap != null) {
            val drawable: Drawable = BitmapDrawable(resources, bitmap)
            for (iv in tiles) iv.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.puzzleBoard).background = drawable
        }
    }


    private fun currentPieces(): List<Drawable> {
        val pieces = mutableListOf<Drawable>()
        for (iv in tiles) {
            pieces.add(iv.drawable)
        }
        return pieces
    }


    private fun clearBackground() {
        for (iv in tiles) iv.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.puzzleBoard).setBackgroundColor(Color.WHITE)
    }


    private fun captureView(view: View): Bitmap {
        // Needs the view already laid out. Its width and height set the bitmap size, and ARGB_8888
        // uses four bytes per pixel.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }


    /**
     * Finds the sheet's first game image as a large sheet ImageFile and splits it into gridSize
     * squared pieces. If any lookup or decode comes back empty, solvedPieces keeps its previous
     * value, and currentPicture is set even when decoding fails.
     */
    fun loadPieces() {
        val appActivity = getAppActivity()
        val sheet = currentSheet
        val firstImage = sheet?.gameImages?.takeIf { it.isNotEmpty() }?.first()

        if (firstImage != null) {
            val picture = QueryBuilder.queryImageFile(
                appActivity.dao.realm,
                ImageFile.TYPE_SHEET_LARGE,
                sheetId,
                firstImage.imageId
            ).findFirst()

            if (picture != null) {
                currentPicture = picture
                val bitmap = BitmapFactory.decodeFile(picture.path)
                if (bitmap != null) {
                    solvedPieces = splitPicture(bitmap, gridSize)
                }
            }
        }
    }


    fun restartPuzzle() {
        // INPROCESS blocks drags until shufflePieces switches the state to PLAY.
        gameState = GameState.INPROCESS
        resetProgress()
        clearBackground()
        hideResult()
        shufflePieces()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val sheet = currentSheet ?: return

        // gridSize must be set before loadPieces, because splitPicture divides the picture by it.
        gridSize = sqrt(sheet.pieceCount.toDouble()).toInt()
        tiles = mutableListOf()
        gameState = GameState.INPROCESS
        // When this leaves solvedPieces empty, tilesPerSide below is 0 and no tiles are built.
        loadPieces()

        requireView().findViewById<TextView>(R.id.puzzleTitle).text = sheet.title

        val pieces: List<Drawable> = solvedPieces.toList()
        val imageWidth = Dimens.getScreenWidth(getAppActivity()) - Dimens.dpToPx(getAppActivity(), 16f).toInt()
        val padding = Dimens.dpToPx(getAppActivity(), 4f).toInt()
        // Example: on a 1080 px screen at density 3, imageWidth = 1080 - 48 = 1032 and padding =
        // 12. With gridSize 3, imageSize = (1032 - 36) / 3 = 332 px per tile.
        val imageSize = (imageWidth - padding * gridSize) / gridSize
        // The layout is sized from the list solvedPieces.toList returns. shufflePieces indexes the shuffled copy
        // by tile index, so the number of tiles must not exceed solvedPieces.size.
        val tilesPerSide = sqrt(pieces.size.toDouble()).toInt()

        for (i in 0 until tilesPerSide) {
            val rowLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            val row = LinearLayout(getAppActivity())
            row.setBackgroundColor(Color.TRANSPARENT)
            row.layoutParams = rowLayoutParams
            requireView().findViewById<LinearLayout>(R.id.puzzleBoard).addView(row)

            for (j in 0 until tilesPerSide) {
                val imageView = ImageView(getAppActivity())
                imageView.adjustViewBounds = true
                imageView.setPadding(2, 2, 2, 2)
                imageView.scaleType = ImageView.ScaleType.FIT_XY

                val imageLayoutParams = LinearLayout.LayoutParams(
                    imageSize,
                    imageSize
                )

                // Tiles are appended row by row, so tile index i = row * tilesPerSide + column,
                // the same order splitPicture produces.
                tiles.add(imageView)
                imageView.layoutParams = imageLayoutParams
                imageView.setOnClickListener { v ->
                    playCompletionAnimation(this, sheet, v)
                }
                imageView.setOnTouchListener { v, event ->
                    onTileTouch(this, imageView, v, event)
                }
                imageView.setOnDragListener { v, event ->
                    onTileDrag(this, imageView, v, event)
                }
                row.addView(imageView)
            }
        }

        val fab = requireView().findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener { v -> onFabClick(this, v) }

        // A new sheet is shuffled. A started one keeps the board as rebuilt here, restores its
        // saved move count, and shows the saved snapshot behind it, or the full picture if no
        // snapshot path is stored.
        if (!sheet.isStarted) {
            shufflePieces()
        } else {
            moveCount = sheet.moveCount
            updateMoveText()

            val backgroundPath = sheet.boardImagePath

            if (backgroundPath.isNotEmpty()) {
                loadBackground(backgroundPath)
            } else {
                val picPath = currentPicture?.path
                if (picPath != null && picPath.isNotEmpty()) {
                    requireView().findViewById<LinearLayout>(R.id.puzzleBoard).background =
                        BitmapDrawable(getAppActivity().resources, picPath)
                }
            }
        }
    }


    fun splitPicture(picture: Bitmap, gridSize: Int): List<Drawable> {
        val pieces = mutableListOf<Drawable>()
        // Integer division drops leftover pixels. A 300x200 picture at gridSize 3 gives 100x66
        // pieces, so the bottom two pixel rows are never used.
        val pieceWidth = picture.width / gridSize
        val pieceHeight = picture.height / gridSize

        for (row in 0 until gridSize) {
            for (col in 0 until gridSize) {
                val bitmap = Bitmap.createBitmap(
                    picture,
                    col * pieceWidth,
                    row * pieceHeight,
                    pieceWidth,
                    pieceHeight
                )
                val drawable: Drawable = BitmapDrawable(getAppActivity().resources, bitmap)
                pieces.add(drawable)
            }
        }

        return pieces
    }


    fun shufflePieces() {
        // ShuffledDrawables shuffles its own copy, so solvedPieces keeps the solved order that
        // isSolved relies on.
        val shuffled = ShuffledDrawables(solvedPieces)
        for (i in tiles.indices) {
            tiles[i].setImageDrawable(shuffled[i])
            tiles[i].setPadding(2, 2, 2, 2)
        }

        // Restarting the board also restarts the counter shown on screen.
        moveCount = 0
        updateMoveText()
        gameState = GameState.PLAY
    }


    fun updateMoveText() {
        val view = requireView()
        val currentActivity = getAppActivity()
        val movesTextView = view.findViewById<TextView>(R.id.movesTextView)
        movesTextView.text = currentActivity.getString(R.string.number_of_move, moveCount)
    }


    fun onPuzzleSolved() {
        gameState = GameState.WIN_OR_LOOSE
        // Dropping the padding makes the finished tiles meet without gaps.
        for (iv in tiles) iv.setPadding(0, 0, 0, 0)

        val appActivity = getAppActivity()
        val sheet = currentSheet

        // Only on the first solve does the full picture get saved and stored as the board image,
        // in the background.
        if (sheet != null && !sheet.isCompleted) {
            val gameImages = ArrayList(sheet.gameImages)

            if (gameImages.isNotEmpty()) {
                val firstImage = gameImages[0]
                val picture = QueryBuilder.queryImageFile(
                    appActivity.dao.realm,
                    ImageFile.TYPE_SHEET_LARGE,
                    sheetId,
                    firstImage.imageId
                ).findFirst()
                if (picture != null) {
                    val bitmap = BitmapFactory.decodeFile(picture.path)
                    val path = ImageSaver.saveBitmap(appActivity, bitmap, sheetId)
                    if (path.isNotEmpty()) {
                        appActivity.dao.realm.executeTransactionAsync { realm ->
                            storeSolvedPath(this, path, realm)
                        }
                    }
                }
            }
        }

        // This synchronous transaction records completion with the final move count before the
        // sheet is read back. currentSheet then reports isCompleted, which stops further moves and
        // enables the click animation.
        appActivity.dao.realm.executeTransaction { realm -> saveSolvedMoves(this, realm) }

        val updatedSheet = appActivity.dao.sheetDao().findById(sheetId)
        currentSheet = updatedSheet

        showResult()

        val board = requireView().findViewById<LinearLayout>(R.id.puzzleBoard)
        YoYo.with(Techniques.Tada)
            .duration(1000)
            .playOn(board)
    }

    /**
     * The ArrayList constructor copies the given list, and the init block then shuffles that copy
     * in place.
     */
    class ShuffledDrawables(drawables: List<Drawable>) : ArrayList<Drawable>(drawables) {
        init {
            Collections.shuffle(this)
        }
    }

    companion object {
        private const val TAG = "PuzzleFragment"


        fun getTag(): String {
            return TAG
        }


        /**
         * The sheet id and algorithm name travel in the arguments Bundle under the keys
         * GameFragment defines.
         */
        fun newInstance(sheetId: String, algo: String?): PuzzleFragment {
            val fragment = PuzzleFragment()
            val args = Bundle()
            args.putString(GameFragment.sheetIdKey(), sheetId)
            args.putString(GameFragment.algoKey(), algo)
            fragment.arguments = args
            return fragment
        }


        private fun storeBoardPath(fragment: PuzzleFragment, path: String, realm: Realm) {
            AppDao(realm).sheetDao().setBoardImage(fragment.sheetId, path)
        }


        /**
         * A tile click replays the board animation, but only after the sheet captured when the
         * tiles were built reports completion.
         */
        private fun playCompletionAnimation(fragment: PuzzleFragment, sheet: Sheet, v: View) {
            if (fragment.currentSheet == null || !sheet.isCompleted) {
                return
            }

            YoYo.with(Techniques.Tada)
                .duration(1000)
                .playOn(fragment.requireView().findViewById<LinearLayout>(R.id.puzzleBoard))
        }


        private fun onTileTouch(
            fragment: PuzzleFragment,
            tile: ImageView,
            v: View,
            event: MotionEvent
        ): Boolean {
            // A drag starts only when none is running and play is active. The tile is passed as
            // local state so the drop handler can find the source view.
            if (fragment.dragSource == null) {
                if (fragment.gameState == GameState.PLAY) {
                    fragment.dragSource = v
                    val shadow = View.DragShadowBuilder(v)
                    tile.startDragAndDrop(null, shadow, tile, 0)
                }
            }
            // Returning false leaves the touch unconsumed, so the tile's click listener can still
            // fire.
            return false
        }


        private fun onTileDrag(
            fragment: PuzzleFragment,
            tile: ImageView,
            v: View,
            event: DragEvent
        ): Boolean {
            // Returning true for actions other than the ones below, including ACTION_DRAG_STARTED,
            // keeps this view receiving the later events of the drag.
            when (event.action) {
                DragEvent.ACTION_DRAG_ENTERED -> {
                    return true
                }

                DragEvent.ACTION_DRAG_ENDED -> {
                    fragment.dragSource = null
                    return false
                }

                DragEvent.ACTION_DROP -> {
                    val draggedView = event.localState as? ImageView
                    fragment.dragSource = null
                    // A drop with no source tile, or onto the tile it started from, counts as no
                    // move.
                    if (draggedView == null || draggedView == tile) {
                        return false
                    }

                    if (fragment.gameState != GameState.PLAY) {
                        return true
                    }

                    val sheet = fragment.currentSheet
                    if (sheet == null) {
                        return true
                    }

                    // On an unfinished sheet the count is raised and saved before the drawables
                    // are swapped. The swap is then checked for a solved board, so the winning
                    // move is included in the completed count.
                    if (!sheet.isCompleted) {
                        fragment.moveCount++
                        fragment.getAppActivity().dao.realm
                            .executeTransaction { realm -> saveMoveCount(fragment, realm) }

                        val updatedSheet = fragment.getAppActivity().dao.sheetDao().findById(fragment.sheetId)
                        fragment.currentSheet = updatedSheet

                        val movesTextView =
                            fragment.requireView().findViewById<TextView>(R.id.movesTextView)
                        movesTextView.text = fragment.getAppActivity()
                            .getString(R.string.number_of_move, fragment.moveCount)

                        // Only drawables move, and the ImageViews stay in place. tiles keeps its
                        // layout order, which currentPieces reads.
                        val drawableA = draggedView.drawable
                        val drawableB = tile.drawable
                        draggedView.setImageDrawable(drawableB)
                        tile.setImageDrawable(drawableA)
                        if (fragment.isSolved()) {
                            fragment.onPuzzleSolved()
                        }
                    }
                    return true
                }

                else -> return true
            }
        }


        /**
         * Must run inside a Realm write transaction; the caller wraps it in executeTransaction.
         */
        private fun saveMoveCount(fragment: PuzzleFragment, realm: Realm) {
            AppDao(realm).sheetDao().setMoveCount(fragment.sheetId, fragment.moveCount)
        }


        private fun onFabClick(fragment: PuzzleFragment, v: View) {
            val sheet = fragment.getAppActivity().dao.sheetDao().findById(fragment.sheetId)
            // Restart is allowed only for a sheet that has been started, read fresh from the dao.
            if (sheet == null || !sheet.isStarted) {
                return
            }
            fragment.restartPuzzle()
        }


        private fun storeSolvedPath(fragment: PuzzleFragment, path: String, realm: Realm) {
            AppDao(realm).sheetDao().setBoardImage(fragment.sheetId, path)
        }


        /**
         * Marks the sheet complete with the move count, inside the transaction opened by
         * onPuzzleSolved.
         */
        private fun saveSolvedMoves(fragment: PuzzleFragment, realm: Realm) {
            AppDao(realm).sheetDao().completeSheet(fragment.sheetId, fragment.moveCount)
        }

    }
}
