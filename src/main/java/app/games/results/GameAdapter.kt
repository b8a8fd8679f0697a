/*
 * Binds completed game sheets to result rows in a RecyclerView, one row per sheet. The fragment
 * hands over the full list through setSheets, which redraws every row. Each holder fills its
 * title, answer lines and points according to the sheet's results type, and shows a check or cross
 * icon from the sheet's correctness flag. Points come from SheetPoints for each handled type and
 * are coloured with the activity's primary colour, read once when the adapter is built.
 */
package app.games.results

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R
import app.commerce.helpers.SheetPoints
import app.model.Sheet

class GameAdapter(private val activity: AppActivity): RecyclerView.Adapter<GameAdapter.SheetViewHolder>(){

    /**
     * Stays null until setSheets is first called; getItemCount reports 0 meanwhile, so no row is
     * bound before a list exists.
     */
    private var sheets: List<Sheet>? = null

    /**
     * Read once at construction; each new holder applies it to its points text in init, so a
     * colour change after that does not reach the rows.
     */
    val pointsColor = activity.getPrimaryColor()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SheetViewHolder{
        val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_game_result_item, parent, false)
        return SheetViewHolder(view, activity)
    }

    override fun onBindViewHolder(holder: SheetViewHolder, position: Int){
        // The non-null assertion relies on getItemCount returning 0 while sheets is null, so
        // binding only happens after setSheets.
        holder.bind(sheets!![position])
    }

    override fun getItemCount(): Int {
        return sheets?.size ?: 0
    }

    /**
     * The list is kept by reference and read again at each bind, so the caller's list is what the
     * rows show.
     */
    fun setSheets(games: List<Sheet>){
        sheets = games
        notifyDataSetChanged()
    }

    /**
     * Inner so that init can reach the adapter's pointsColor; the child views are looked up once
     * here and reused on every rebind.
     */
    inner class SheetViewHolder(v: View, private val activity: AppActivity): RecyclerView.ViewHolder(v) {

        private val view: View = v
        private val titleView = v.findViewById<TextView>(R.id.textViewTitle)
        private val myAnswerView = v.findViewById<TextView>(R.id.textViewMyAnswer)
        private val goodAnswerView = v.findViewById<TextView>(R.id.textViewGoodAnswer)
        private val pointsLabelView = v.findViewById<TextView>(R.id.textViewPointsLabel)
        private val pointsView = v.findViewById<TextView>(R.id.textViewPoints)
        private val stateIcon = v.findViewById<ImageView>(R.id.imageViewState)

        init {
            pointsView.setTextColor(pointsColor)
        }

        fun bind(sheet: Sheet) {

            titleView.text = sheet.title

            // Both move-based types show only the move count, hide the good-answer line and show
            // the points. For a results type other than the four handled here, only the title and
            // state icon are set.
            if (sheet.resultsType == Sheet.resultsMovesBeyondTen) {
                myAnswerView.visibility = VISIBLE
                myAnswerView.text = activity.getString(R.string.number_of_move, sheet.moveCount)
                goodAnswerView.visibility = GONE
                pointsView.text = SheetPoints.sheetPoints(sheet).toString()
            } else if (sheet.resultsType == Sheet.resultsMoves) {
                myAnswerView.visibility = VISIBLE
                myAnswerView.text = activity.getString(R.string.number_of_move, sheet.moveCount)
                goodAnswerView.visibility = GONE
                pointsView.text = SheetPoints.sheetPoints(sheet).toString()
            } else if (sheet.resultsType == Sheet.resultsChoices) {
                // One pass over the answers builds two comma-separated lists: correct texts and
                // texts the player checked. Example: A (correct, checked), B (checked) and C
                // (correct) give good "A, C" and mine "A, B", each with count 2.
                val myAnswersString = StringBuilder()
                val goodAnswersString = StringBuilder()
                var goodAnswerCount = 0
                var myAnswerCount = 0
                sheet.answers.forEach {
                    if (it.isCorrect) {
                        if (goodAnswerCount == 0) {
                            goodAnswersString.append(it.text)
                        } else {
                            goodAnswersString.append(", ").append(it.text)
                        }
                        goodAnswerCount++
                    }

                    if (it.isChecked) {
                        if (myAnswerCount == 0) {
                            myAnswersString.append(it.text)
                        } else {
                            myAnswersString.append(", ").append(it.text)
                        }
                        myAnswerCount++
                    }
                }

                myAnswerView.visibility = VISIBLE
                // The good-answer line shows unless the sheet hides it. On both lines a count of 0
                // or 1 picks the singular string and 2 or more the plural one, so an empty list
                // still uses the singular form.
                if (!sheet.isGoodAnswerHidden) {
                    goodAnswerView.text = if (goodAnswerCount <= 1) activity.getString(R.string.good_answer, goodAnswersString.toString()) else activity.getString(R.string.good_answers, goodAnswersString.toString())
                    goodAnswerView.visibility = VISIBLE
                } else {
                    goodAnswerView.visibility = GONE
                }
                myAnswerView.text = if (myAnswerCount <= 1) activity.getString(R.string.my_answer, myAnswersString.toString()) else activity.getString(R.string.my_answers, myAnswersString.toString())
                pointsView.text = SheetPoints.sheetPoints(sheet).toString()
            } else if (sheet.resultsType == Sheet.resultsText) {
                val goodAnswersString = StringBuilder()
                var goodAnswerCount = 0
                sheet.answers.forEach { choice ->
                    if (choice.isCorrect) {
                        // A correct choice may hold several accepted answers separated by commas;
                        // only the first non-blank piece is shown, and break ends the loop so each
                        // choice adds at most one entry. Example: " Paris , paris" adds "Paris",
                        // while ", ," adds nothing and leaves the count unchanged.
                        val subStrings = choice.text.trim().split(",")
                        for (sub in subStrings) {
                            val string = sub.trim { it <= ' ' }
                            if (string != "") {
                                if (goodAnswerCount == 0) {
                                    goodAnswersString.append(string)
                                } else {
                                    goodAnswersString.append(", ").append(string)
                                }
                                goodAnswerCount++
                                break
                            }
                        }
                    }
                }

                myAnswerView.visibility = VISIBLE
                if (!sheet.isGoodAnswerHidden) {
                    goodAnswerView.text = if (goodAnswerCount <= 1) activity.getString(R.string.good_answer, goodAnswersString.toString()) else activity.getString(R.string.good_answers, goodAnswersString.toString())
                    goodAnswerView.visibility = VISIBLE
                }else{
                    goodAnswerView.visibility = GONE
                }
                // The player's free-text reply is shown as typed, always with the singular label.
                myAnswerView.text = activity.getString(R.string.my_answer, sheet.userResponse)
                pointsView.text = SheetPoints.sheetPoints(sheet).toString()
            }

            // SRC_ATOP keeps the icon's shape and replaces its colour: green for a correct sheet,
            // red otherwise.
            if (sheet.isCorrect){
                val image = ContextCompat.getDrawable(activity, R.drawable.ic_big_check)!!
                image.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(activity, R.color.action_button_green), BlendModeCompat.SRC_ATOP)
                stateIcon.setImageDrawable(image)
            }else{
                val image = ContextCompat.getDrawable(activity, R.drawable.ic_big_cross)!!
                image.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(activity, R.color.beauty_red), BlendModeCompat.SRC_ATOP)
                stateIcon.setImageDrawable(image)
            }

        }

    }


}
