// Stand-in for the host editor's API (validation errors).
package fleet.frontend.util

data class ValidationError(val message: String)
