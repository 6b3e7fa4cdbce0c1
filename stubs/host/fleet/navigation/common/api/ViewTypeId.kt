// Stand-in for the host editor's API (view type ids).
package fleet.navigation.common.api

data class ViewTypeId<T>(val id: String)
