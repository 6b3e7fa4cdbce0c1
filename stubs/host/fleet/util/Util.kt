// Stand-in for the host editor's API (utilities).
package fleet.util

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.toPersistentList
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.EnumSet
import java.util.UUID

class PersistentListSerializer<T>(element: KSerializer<T>) : KSerializer<PersistentList<T>> {
  private val list = ListSerializer(element)
  override val descriptor: SerialDescriptor = list.descriptor
  override fun serialize(encoder: Encoder, value: PersistentList<T>) = list.serialize(encoder, value)
  override fun deserialize(decoder: Decoder): PersistentList<T> = list.deserialize(decoder).toPersistentList()
}

data class UID(val id: String) { companion object { fun random() = UID(UUID.randomUUID().toString()) } }

inline fun <reified E : Enum<E>> enumSetOf(vararg values: E): EnumSet<E> = EnumSet.noneOf(E::class.java).apply { addAll(values) }

inline fun <T> T.letIf(condition: Boolean, f: (T) -> T): T = if (condition) f(this) else this
