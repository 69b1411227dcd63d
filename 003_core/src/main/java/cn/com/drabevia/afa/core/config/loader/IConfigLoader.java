/*
 * Contract for loaders that build a config of type T or throw ConfigException.
 */
package cn.com.drabevia.afa.core.config.loader;

import cn.com.drabevia.afa.core.config.ConfigException;

public interface IConfigLoader<T> {

    T load() throws ConfigException;

}
