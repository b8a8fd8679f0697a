/*
 * A plain latitude/longitude pair, turned into LatLng map positions.
 */
package app.geo

data class Coordinates(val latitude: Double, val longitude: Double)
