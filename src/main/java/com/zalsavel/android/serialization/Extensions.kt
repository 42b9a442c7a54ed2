/*
 * Reflection helpers that walk a class and its superclasses for fields and methods, read the type
 * arguments of parameterized types, and sort a class into number, boolean, string, collection, map
 * or JsonElement. Every classifier calls isAssignableFrom on the receiver. So a subclass or
 * implementing type matches its base type too. For example, ArrayList passes isList, isCollection
 * and isIterable.
 */
package com.zalsavel.android.serialization

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.LinkedList
import java.util.TreeMap

/**
 * Joins this class's declared fields with those of each superclass in turn, so subclass fields
 * come first. The recursion stops when superclass is null, as for Object, interfaces and
 * primitives. Fields declared on implemented interfaces are not included.
 */
val Class<*>.allFields
    get(): Array<Field> = declaredFields.let { fields ->
        return fields + if (superclass != null) superclass.allFields else emptyArray<Field>()
    }

/**
 * Walks the chain the same way as allFields, so methods declared only on interfaces are not
 * included.
 */
val Class<*>.allMethods
    get(): Array<Method> = declaredMethods.let { methods ->
        return methods + if (superclass != null) superclass.allMethods else emptyArray<Method>()
    }

/**
 * Returns the first match, so a subclass field shadows a superclass field with the same name.
 * Returns null when no class in the chain declares it.
 */
fun Class<*>.findField(name: String): Field? {
    return allFields.find { it.name == name }
}

/**
 * For List<String> this gives [String]. A plain Class or any other non-parameterized Type gives an
 * empty array.
 */
val Type.genericTypeArguments
    get(): Array<Type> = (this as? ParameterizedType)?.actualTypeArguments ?: emptyArray()

val Class<*>.isBigDecimal
    get() = BigDecimal::class.java.isAssignableFrom(this)

/**
 * True for the primitive boolean class and for java.lang.Boolean. The numeric checks below follow
 * the same pattern.
 */
val Class<*>.isBoolean
    get() = java.lang.Boolean.TYPE.isAssignableFrom(this) || Boolean::class.javaObjectType.isAssignableFrom(this) || java.lang.Boolean.TYPE?.isAssignableFrom(this) == true

val Class<*>.isInt
    get() = java.lang.Integer.TYPE.isAssignableFrom(this) || Int::class.javaObjectType.isAssignableFrom(this) || java.lang.Integer.TYPE?.isAssignableFrom(this) == true

val Class<*>.isLong
    get() = java.lang.Long.TYPE.isAssignableFrom(this) || Long::class.javaObjectType.isAssignableFrom(this) || java.lang.Long.TYPE?.isAssignableFrom(this) == true

val Class<*>.isShort
    get() = java.lang.Short.TYPE.isAssignableFrom(this) || Short::class.javaObjectType.isAssignableFrom(this) || java.lang.Short.TYPE?.isAssignableFrom(this) == true

val Class<*>.isDouble
    get() = java.lang.Double.TYPE.isAssignableFrom(this) || Double::class.javaObjectType.isAssignableFrom(this) || java.lang.Double.TYPE?.isAssignableFrom(this) == true


val Class<*>.isFloat
    get() = java.lang.Float.TYPE.isAssignableFrom(this) || Float::class.javaObjectType.isAssignableFrom(this) || java.lang.Float.TYPE?.isAssignableFrom(this) == true

val Class<*>.isString
    get() = String::class.java.isAssignableFrom(this)

/**
 * Matches java.util.List and every implementation, so ArrayList and LinkedList pass as well.
 * isArrayList and isLinkedList narrow the check.
 */
val Class<*>.isList
    get() = List::class.java.isAssignableFrom(this)

val Class<*>.isLinkedList
    get() = LinkedList::class.java.isAssignableFrom(this)

val Class<*>.isArrayList
    get() = ArrayList::class.java.isAssignableFrom(this)

val Class<*>.isMutableList
    get() = List::class.java.isAssignableFrom(this)

val Class<*>.isSet
    get() = Set::class.java.isAssignableFrom(this)

val Class<*>.isHashSet
    get() = HashSet::class.java.isAssignableFrom(this)

val Class<*>.isLinkedHashSet
    get() = LinkedHashSet::class.java.isAssignableFrom(this)

val Class<*>.isMutableSet
    get() = Set::class.java.isAssignableFrom(this)

/**
 * Lists and sets pass this check and maps do not, because Map does not extend Collection.
 */
val Class<*>.isCollection
    get() = Collection::class.java.isAssignableFrom(this)

val Class<*>.isIterable
    get() = Iterable::class.java.isAssignableFrom(this)

val Class<*>.isMap
    get() = Map::class.java.isAssignableFrom(this)

val Class<*>.isHashMap
    get() = HashMap::class.java.isAssignableFrom(this)

val Class<*>.isTreeMap
    get() = TreeMap::class.java.isAssignableFrom(this)

val Class<*>.isMutableMap
    get() = Map::class.java.isAssignableFrom(this)

/**
 * The deserializer uses this to send JsonElement targets to their own context.
 */
val Class<*>.isJsonElement
    get() = JsonElement::class.java.isAssignableFrom(this)
