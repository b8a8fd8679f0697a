package app.base

/** The code looks views up as ViewIds.name: these are the R.id of the same names. */
typealias ViewIds = com.lesscouts.janu.R.id
