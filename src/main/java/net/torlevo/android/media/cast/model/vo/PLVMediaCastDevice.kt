package net.torlevo.android.media.cast.model.vo

/**
 * 投屏控制绑定的目标设备。
 */
public class PLVMediaCastDevice
