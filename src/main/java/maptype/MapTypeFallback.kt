package maptype

/** A map screen that falls back on the hybrid map type when no tile source is drawn. */
interface MapTypeFallback
