package app.commerce.helpers

import android.content.Context
import utils.Dimens

object CategoryIcons {

    /**
     * 50 px per 320 px of screen width, with integer division. Example: 1080 wide gives 54000 /
     * 320 = 168.
     */
    fun getIconSize(context: Context): Int {
        return Dimens.getScreenWidth(context) * 50 / 320
    }

    /**
     * Resolves a category icon name to a drawable resource id. Falls back to the
     * "app360_fleche_droite" icon if no drawable matches the name.
     */
    fun getCategoryIconRes(context: Context, categoryIcon: String): Int {
        var resource = context.resources
            .getIdentifier(
                String.format("app360_%1s", categoryIcon),
                "drawable",
                context.packageName
            )
        // getIdentifier returns 0 when no drawable matches; the fallback lookup can itself return
        // 0.
        if (resource == 0) {
            resource = context.resources
                .getIdentifier(
                    "app360_fleche_droite",
                    "drawable",
                    context.packageName
                )
        }
        return resource
    }
}
