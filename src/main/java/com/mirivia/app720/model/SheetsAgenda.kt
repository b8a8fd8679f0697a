package com.mirivia.app720.model

import app.model.SheetInstance

/** The wall's agenda strip: the next occurrences of scheduled sheets. */
class SheetsAgenda(var sheets: List<SheetInstance>)
