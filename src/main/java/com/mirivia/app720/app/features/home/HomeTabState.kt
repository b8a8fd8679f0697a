package com.mirivia.app720.app.features.home

/** The tabs the home shows, in pager order; null before the home has built them. */
class HomeTabState(val tabs: List<HomeTab>?) {
    enum class HomeTab { WALL, AGENDA }
}
