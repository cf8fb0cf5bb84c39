/*
 * Lets callers read and change the persisted render tier.
 */
package win.nextbit.anynetgo.ui.util

/**
 * 图形加速档位的读写接口；平台不提供时调用方拿到 null。
 */
interface GraphicsBoostControl {
    fun current(): GraphicsBoost
    fun set(value: GraphicsBoost)
}
