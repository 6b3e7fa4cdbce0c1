/*
 * Boots the host once and checks two things in one test: what the plugin load contributed, and
 * that each of the three dialogs renders. The first half reads the registered contributions by
 * kind and compares their keys, ids or counts with fixed lists, so the order of each list matters.
 * The second half drives the same screen with text commands. It then searches the returned
 * rendering for labels and button states.
 */
package fleet.docker.frontend

import fleet.frontend.run.api.TaskTypeBuilder
import fleet.host.HostApp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LoadTest {
  @Test
  fun `load registers everything it names and the dialogs open`() {
    val screen = HostFixture.boot()
    val c = HostApp.contributions
    // Each kind is read untyped. The lines below cast every entry to the builder type they expect,
    // so a contribution of another type fails the test with a ClassCastException rather than a
    // mismatch.
    fun names(kind: String) = c.all<Any?>(kind)
    assertEquals(listOf("docker-push-image-dialog", "docker-run-with-custom-options-dialog", "docker-ssh-connection-dialog"),
                 names("dialogRenderer").map { (it as fleet.frontend.DialogRendererSpec<*>).key.name })
    assertEquals(listOf("docker", "docker-container-files"), names("viewType").map { (it as fleet.frontend.navigation.ViewTypeBuilder<*>).id.id })
    assertEquals(listOf("Docker executable"), names("setting").map { (it as fleet.frontend.settings.SettingBuilder).ui.presentableName })
    assertEquals(listOf("docker.pullImage"), names("gotoProvider").map { (it as Pair<*, *>).first })
    assertTrue(names("action").size >= 2)
    assertEquals(listOf("docker.delete"), names("keyBoundableAction").map { (it as fleet.frontend.actions.KeyBoundAction).id })
    assertTrue(names("reportedAction").isNotEmpty())
    assertEquals(listOf("docker.imageName", "docker.runOptions"), names("schemaCompletion").map { ((it as Pair<*, *>).first as fleet.schema.common.api.SchemaKey).id })
    assertEquals(listOf("docker-run", "docker-build", "docker-compose-up"), c.all<TaskTypeBuilder>("runTask").map { it.type })
    assertTrue(c.all<TaskTypeBuilder>("runTask").all { it.schema!!.fields.isNotEmpty() })
    assertEquals(listOf("forwardPorts"), names("shipCommandHandler").map { (it as Pair<*, *>).first })
    assertEquals(1, names("eventLogGroup").size)
    assertEquals(2, names("worker").size)
    assertEquals(1, names("runCurrentFile").size)
    assertEquals(listOf(1, 1), listOf(names("documentHandler").size, names("gutterWidgetRenderer").size))
    assertEquals(1, names("api").size)
    assertEquals(3, HostApp.entityTypes.size)

    val push = screen.command("dialog docker-push-image-dialog")
    assertTrue("Push image" in push && "<Test Image>" in push && "(Push)" in push, push)
    screen.command("cancel")
    val run = screen.command("dialog docker-run-with-custom-options-dialog")
    assertTrue("Run image" in run && "<-d>" in run, run)
    screen.command("cancel")
    val ssh = screen.command("dialog docker-ssh-connection-dialog")
    assertTrue("SSH Connection Settings" in ssh && "(Connect) (disabled)" in ssh, ssh)
    // The number 3 refers to the element numbering of the SSH dialog rendered just before. Typing
    // a host there is expected to turn Connect from disabled to enabled.
    val typed = screen.command("type 3 example.com")
    assertTrue("(Connect)" in typed && "(Connect) (disabled)" !in typed, typed)
  }
}
