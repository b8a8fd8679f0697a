package livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

object LiveDataUtils {
    /** The latest values of both sources as a pair, emitted again whenever either one changes. */
    fun <A, B> combine(first: LiveData<A>, second: LiveData<B>): LiveData<Pair<A?, B?>> {
        val result = MediatorLiveData<Pair<A?, B?>>()
        result.addSource(first) { result.value = Pair(it, second.value) }
        result.addSource(second) { result.value = Pair(first.value, it) }
        return result
    }
}
