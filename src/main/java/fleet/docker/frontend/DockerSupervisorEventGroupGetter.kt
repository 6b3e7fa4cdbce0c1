/*
 * Returns the Docker supervisor event log group from the reports object passed to the constructor,
 * through a call that takes no arguments.
 */
package fleet.docker.frontend

import com.jetbrains.fus.reporting.schema.EventLogGroup
import fleet.docker.frontend.connector.DockerSupervisorReports

class DockerSupervisorEventGroupGetter(private val reports: DockerSupervisorReports) {
  operator fun invoke(): EventLogGroup {
    return reports.DockerSupervisorEventGroup
  }
}
