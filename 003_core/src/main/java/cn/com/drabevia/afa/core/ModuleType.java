/*
 * Fixed set of module kinds; modules report one, and @ServiceConf annotations name one.
 */
package cn.com.drabevia.afa.core;

/**
 * 模块类型
 */
public enum ModuleType {
	CTRL, MONITOR, CONSOLE, SVC, LSR, OUT, DCM
}
