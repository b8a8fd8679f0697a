package cart

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.squareup.picasso.Picasso
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.TestApp

/** Finders for the shop's tests: fragments anywhere in the activity, the latest dialog, list rows. */
object ShopScreens {
    /** Picasso's provider context is gone after the first test of a run: give Picasso its instance. */
    fun withPicasso() {
        try {
            Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).build())
        } catch (e: IllegalStateException) {
        }
    }

    /** TestApp.idleUntil, telling what it saw when it times out. */
    fun waitFor(seen: () -> Any?, done: () -> Boolean) {
        try {
            TestApp.idleUntil(done = done)
        } catch (e: AssertionError) {
            throw AssertionError("timed out; saw: ${seen()}")
        }
    }

    fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    inline fun <reified T : Fragment> find(activity: AppActivity): T? =
        all(activity.supportFragmentManager).filterIsInstance<T>().lastOrNull { it.isAdded && it.view != null }

    fun dialog(): AlertDialog = TestApp.latestDialog()!!

    fun title(dialog: AlertDialog): String = shadowOf(dialog).title.toString()

    fun message(dialog: AlertDialog): String = shadowOf(dialog).message.toString()

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    /** Lays the list out so that its rows exist as child views. */
    fun rows(recyclerView: RecyclerView): List<View> {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recyclerView.layout(0, 0, 1080, 4000)
        return (0 until recyclerView.childCount).map { recyclerView.getChildAt(it) }
    }
}
