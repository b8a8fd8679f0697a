package c4

interface LinkCallback {
    fun onLinkChanged(newLinkId: Long)
}
