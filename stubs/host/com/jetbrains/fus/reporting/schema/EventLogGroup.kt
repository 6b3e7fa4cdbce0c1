// Stand-in for the host editor's API (usage statistics): events are recorded in a list the start prints.
package com.jetbrains.fus.reporting.schema

import fleet.host.HostApp

class EventLogGroup(val id: String, val version: Int) {
  val events = mutableListOf<EventId>()
  fun registerEvent(eventId: String): EventId = EventId(this, eventId).also { events += it }
}

class EventId(val group: EventLogGroup, val eventId: String) {
  fun log(vararg data: Pair<String, Any?>) = synchronized(HostApp.fusEvents) {
    HostApp.fusEvents += "${group.id}.$eventId" + if (data.isEmpty()) "" else " " + data.joinToString { "${it.first}=${it.second}" }
  }
}
