package com.mirivia.app720.model

import app.model.Category

/** The wall's switch between the two root categories of an app split into inside and outside. */
class MenuInsideOutside(var inside: Category, var outside: Category)
