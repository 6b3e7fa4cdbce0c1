// Stand-in for the host editor's API (interval collections of a document).
package andel.intervals

class Interval<T>(val from: Long, val to: Long, val data: T, val closedLeft: Boolean, val closedRight: Boolean)

class Intervals<T>(val timestamp: Long, val items: List<Interval<T>>) {
  companion object {
    fun <T> fromSingle(from: Long, to: Long, timestamp: Long, data: T, closedLeft: Boolean, closedRight: Boolean): Intervals<T> =
      Intervals(timestamp, listOf(Interval(from, to, data, closedLeft, closedRight)))
  }
}
