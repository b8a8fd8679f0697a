package com.mirivia.app720.model

/** The wall's favourites strip: the user's favourite sheets, occurrences and categories. */
class Favorites(var items: List<Any>)
