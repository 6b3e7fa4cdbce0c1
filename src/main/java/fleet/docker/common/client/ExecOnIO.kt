package fleet.docker.common.client

import com.github.dockerjava.api.command.SyncDockerCmd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs a docker-java command off the event loop. */
suspend fun <T> SyncDockerCmd<T>.execOnIO(): T = withContext(Dispatchers.IO) { exec() }
