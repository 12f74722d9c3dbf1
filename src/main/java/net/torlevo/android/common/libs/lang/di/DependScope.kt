/*
 * getOrPut stores each built object under its Class key, so later get calls return that object; a
 * class with neither constructor makes getConstructor throw, and nothing is cached.
 */
package net.torlevo.android.common.libs.lang.di

/**
 * 依赖作用域。
 *
 * 每个类在作用域内只有一个实例，首次 [get] 时创建：构造函数只接收一个 [DependScope] 时传入本作用域，
 * 否则使用无参构造函数。
 */
public class DependScope {
    private val instances: MutableMap<Class<*>, Any> = mutableMapOf()

    @Suppress("UNCHECKED_CAST")
    public fun <T : Any> get(clazz: Class<T>): T = instances.getOrPut(clazz) {
        clazz.constructors
            .firstOrNull { it.parameterTypes.contentEquals(arrayOf(DependScope::class.java)) }
            ?.newInstance(this)
            ?: clazz.getConstructor().newInstance()
    } as T
}
