// Stand-in for the host editor's API (typed open maps).
package fleet.util.openmap

class BoundedOpenMap<K, V>(val values: Map<Any, V> = emptyMap())
