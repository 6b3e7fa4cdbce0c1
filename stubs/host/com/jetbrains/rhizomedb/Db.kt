// Stand-in for the host editor's API (entity database): in memory, typed instances, refs with
// cascade delete. One lock guards it; every change bumps the version that waiters watch.
package com.jetbrains.rhizomedb

import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Int

interface Entity {
  val eid: EID
  operator fun <T> set(attr: Attribute<*, T>, value: T) = Db.write(eid, attr, value)
  operator fun <T> get(attr: Attribute<*, T>): T = Db.read(eid, attr)
}

enum class RefFlags { CASCADE_DELETE, CASCADE_DELETE_BY }

abstract class Attribute<out E : Entity, T>(val name: String, val ref: Boolean, val flags: Set<RefFlags>) {
  open val default: T? get() = null
  operator fun getValue(thisRef: Entity, property: KProperty<*>): T = Db.read(thisRef.eid, this)
  override fun toString() = name
}

/** Holds attributes; an entity type also builds instances. */
abstract class Mixin<E : Entity>(val ident: String) {
  inner class Required<T>(name: String, ref: Boolean = false, flags: Set<RefFlags> = emptySet()) : Attribute<E, T>(name, ref, flags)
  inner class Optional<T>(name: String, ref: Boolean = false, flags: Set<RefFlags> = emptySet()) : Attribute<E, T?>(name, ref, flags)
  inner class Many<T>(name: String, ref: Boolean = false, flags: Set<RefFlags> = emptySet()) : Attribute<E, Set<T>>(name, ref, flags) {
    override val default: Set<T> get() = emptySet()
  }

  fun <T> requiredTransient(name: String): Required<T> = Required("$ident/$name")
  fun <T> required(name: String): Required<T> = Required("$ident/$name")
  fun <T> optionalTransient(name: String): Optional<T> = Optional("$ident/$name")
  fun <T> optional(name: String): Optional<T> = Optional("$ident/$name")
  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): Required<T> = Required("$ident/$name", true, flags.toSet())
  fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags): Optional<T> = Optional("$ident/$name", true, flags.toSet())
  fun <T : Entity> manyRef(name: String, vararg flags: RefFlags): Many<T> = Many("$ident/$name", true, flags.toSet())
}

abstract class EntityType<E : Entity>(kClass: KClass<E>, val constructor: (EID) -> E) : Mixin<E>(kClass.simpleName ?: "entity") {
  @Suppress("UNCHECKED_CAST")
  fun all(): List<E> = Db.all().filter { Db.typeOf(it.eid) === this }.map { it as E }
}

/** The database itself. */
object Db {
  private class Rec(val type: EntityType<*>, val instance: Entity) { val values = HashMap<Attribute<*, *>, Any?>() }
  private val records = LinkedHashMap<EID, Rec>()
  private var nextId = 1
  val version = MutableStateFlow(0L)

  @Synchronized fun reset() { records.clear(); version.value++ }
  @Synchronized fun all(): List<Entity> = records.values.map { it.instance }
  @Synchronized fun typeOf(eid: EID): EntityType<*>? = records[eid]?.type
  @Synchronized fun exists(eid: EID) = eid in records

  @Synchronized fun <E : Entity> create(type: EntityType<E>): E {
    val eid = nextId++
    val e = type.constructor(eid)
    records[eid] = Rec(type, e)
    return e
  }

  @Suppress("UNCHECKED_CAST")
  @Synchronized fun <T> read(eid: EID, attr: Attribute<*, T>): T {
    val rec = records[eid] ?: throw IllegalStateException("entity $eid does not exist (reading $attr)")
    if (attr in rec.values) return rec.values[attr] as T
    if (attr is Mixin<*>.Required<*>) throw IllegalStateException("required $attr is not set on entity $eid")
    return attr.default as T
  }

  @Synchronized fun <T> write(eid: EID, attr: Attribute<*, T>, value: T) {
    val rec = records[eid] ?: throw IllegalStateException("entity $eid does not exist (writing $attr)")
    if (value == null) rec.values.remove(attr) else rec.values[attr] = value
    version.value++
  }

  @Synchronized fun entitiesWith(attr: Attribute<*, *>, value: Any?): List<Entity> =
    records.values.filter { r ->
      val v = r.values[attr]
      if (attr is Mixin<*>.Many<*>) (v as Set<*>?)?.contains(value) == true else attr in r.values && v == value
    }.map { it.instance }

  private val cascades = HashMap<EID, MutableSet<EID>>()
  @Synchronized fun cascade(owner: EID, target: EID) { cascades.getOrPut(owner) { mutableSetOf() } += target }

  @Synchronized fun delete(eid: EID) {
    val rec = records.remove(eid) ?: return
    val doomed = mutableSetOf<EID>()
    cascades.remove(eid)?.let { doomed += it }
    for ((attr, v) in rec.values) if (attr.ref && RefFlags.CASCADE_DELETE in attr.flags) {
      if (v is Set<*>) v.forEach { doomed += (it as Entity).eid } else if (v is Entity) doomed += v.eid
    }
    for (r in records.values.toList()) for ((attr, v) in r.values.toList()) if (attr.ref) {
      if (v is Set<*> && v.any { (it as Entity).eid == eid }) r.values[attr] = v.filter { (it as Entity).eid != eid }.toSet()
      else if (v is Entity && v.eid == eid) {
        if (RefFlags.CASCADE_DELETE_BY in attr.flags || attr is Mixin<*>.Required<*>) doomed += r.instance.eid else r.values.remove(attr)
      }
    }
    version.value++
    doomed.forEach { delete(it) }
  }
}

/** Writes happen inside a change. */
open class ChangeScope {
  fun <E : Entity> new(type: EntityType<E>, init: E.(E) -> Unit = {}): E = Db.create(type).also { it.init(it) }
  @JvmName("newOfType") fun <E : Entity> EntityType<E>.new(init: E.(E) -> Unit = {}): E = new(this, init)
  fun <T> set(entity: Entity, attr: Attribute<*, T>, value: T) = Db.write(entity.eid, attr, value)
  fun delete(entity: Entity) = Db.delete(entity.eid)
}

fun Entity.exists(): Boolean = Db.exists(eid)
operator fun <T> Entity.get(attr: Attribute<*, T>): T = Db.read(eid, attr)
fun <T> Entity.getOptional(attr: Attribute<*, T?>): T? = if (exists()) Db.read(eid, attr) else null

@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> entities(attr: Attribute<E, T>, value: T): List<E> = Db.entitiesWith(attr, value) as List<E>

@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> entities(attr: Mixin<E>.Many<T>, value: T): List<E> = Db.entitiesWith(attr, value) as List<E>

fun <E : Entity, T> entityOnNonUniqueAttribute(attr: Attribute<E, T>, value: T): E? = entities(attr, value).firstOrNull()
