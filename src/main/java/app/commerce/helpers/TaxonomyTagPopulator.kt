/*
 * Fills a tag container with a sheet's tags, grouped by tag group and coloured by usage count, or
 * hides the container when the sheet has no tags. Tags are matched to groups by comparing each
 * tag's createdAt with the group identifier, with one Realm query per distinct value. Groups are
 * then ordered by count and tags within a group by sortOrder. The colours are set on the container
 * immediately before each addTag call, so each tag is added with its own colours.
 */
package app.commerce.helpers

import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat
import co.lujun.androidtagview.TagContainerLayout
import com.mirivia.app720.app.AppActivity
import com.lesscouts.janu.R
import app.model.Sheet
import app.model.Tag
import app.model.TagGroup
import app.theme.ThemeColorResolver

object TaxonomyTagPopulator {
    fun populateTags(activity: AppActivity, tagContainerLayout: TagContainerLayout, sheet: Sheet) {
        tagContainerLayout.removeAllTags()
        val tags = sheet.tags
        if (!tags.isEmpty()) {
            // Each group is fetched only once per distinct createdAt value. Tags whose group
            // is not found are never shown.
            val taxonomyMap = HashMap<Long, TagGroup>()
            for (tag in tags) {
                if (!taxonomyMap.containsKey(tag.createdAt)) {
                    val taxonomy: TagGroup? =
                        activity.dao.realm.where(TagGroup::class.java).equalTo("identifier", tag.createdAt)
                            .findFirst()
                    if (taxonomy != null) {
                        taxonomyMap[tag.createdAt] = taxonomy
                    }
                }
            }
            // Groups are ordered by ascending count. Within each group, tags follow ascending
            // sortOrder.
            val taxonomies: List<TagGroup> = taxonomyMap.values.sortedWith(TaxonomyOrderComparator())
            val sortedTagList: MutableList<Tag> = ArrayList()
            for (taxonomy in taxonomies) {
                // All tags are sorted again for each group and then filtered down to that group's
                // identifier.
                for (tag in tags.sortedWith(SheetTagOrderComparator())) {
                    if (tag.createdAt == taxonomy.identifier) {
                        sortedTagList.add(tag)
                    }
                }
            }
            val themeColors = ThemeColorResolver.resolveColors(activity.getAppPreferences())
            for (tag in sortedTagList) {
                // Themed tags are filled with their color; others get a grey border on white
                var backgroundColor = Color.WHITE
                val borderColor: Int
                val textColor: Int
                // usageCount 1 to 5 maps to themeColors index 0 to 4, so usageCount 3 uses
                // themeColors[2]; 0 or any value above 5 gets the grey style.
                if (tag.usageCount in 1..5) {
                    borderColor = themeColors[tag.usageCount - 1]
                    textColor = Color.WHITE
                    backgroundColor = borderColor
                } else {
                    borderColor = ContextCompat.getColor(activity, R.color.colorGreyLight)
                    textColor = ContextCompat.getColor(activity, R.color.colorGreyDark)
                }
                tagContainerLayout.setTagBorderColor(borderColor)
                tagContainerLayout.setTagBackgroundColor(backgroundColor)
                tagContainerLayout.setTagTextColor(textColor)
                tagContainerLayout.addTag(tag.title)
            }
            tagContainerLayout.setVisibility(View.VISIBLE)
        } else {
            tagContainerLayout.setVisibility(View.GONE)
        }
    }

    internal class TaxonomyOrderComparator : Comparator<TagGroup> {
        override fun compare(tag1: TagGroup, tag2: TagGroup): Int {
            // sortedWith is stable, so groups with equal counts keep the HashMap's iteration
            // order.
            return tag1.count.compareTo(tag2.count)
        }
    }

    internal class SheetTagOrderComparator : Comparator<Tag> {
        override fun compare(tag1: Tag, tag2: Tag): Int {
            return tag1.sortOrder.compareTo(tag2.sortOrder)
        }
    }
}
