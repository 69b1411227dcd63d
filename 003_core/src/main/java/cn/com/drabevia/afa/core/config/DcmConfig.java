/*
 * Module configuration whose getId always returns 1, overriding the inherited id.
 */
package cn.com.drabevia.afa.core.config;

public class DcmConfig extends ModuleConfig{

	@Override
	public int getId() {
		return 1;
	}
}
