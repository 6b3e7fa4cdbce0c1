// Stand-in for the host editor's API (durable remote calls): runs the block once.
package fleet.rpc.client

suspend fun <T> durable(block: suspend () -> T): T = block()
