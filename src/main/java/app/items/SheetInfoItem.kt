package app.items

import app.model.Sheet

/** The description row of a sheet's detail list. */
class SheetInfoItem(val sheet: Sheet)
