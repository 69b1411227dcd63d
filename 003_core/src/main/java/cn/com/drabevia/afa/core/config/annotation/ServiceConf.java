package cn.com.drabevia.afa.core.config.annotation;

import cn.com.drabevia.afa.core.ModuleType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 配置项注解<br>
 * 
 *
 */
@Target( { ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceConf {

	/**
	 * 对应哪种模块
	 */
	public ModuleType moduleType();

	/**
	 * 模块内部的类型
	 */
	public String serviceType();
}
