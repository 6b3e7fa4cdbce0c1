// Stand-in for the host editor's API (event log group registration).
package fleet.common.fus

import com.jetbrains.fus.reporting.schema.EventLogGroup
import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.plugins.ContributionScope

fun ContributionScope.eventLogGroup(group: EventLogGroup, kind: FusApiKind) = register("eventLogGroup", group)
