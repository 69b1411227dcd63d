/*
 * Keeps parameter sources in the order addParamSource receives them, duplicates included;
 * getParamSources returns that same list, which starts empty.
 */
package cn.com.drabevia.afa.core.config;

import java.util.ArrayList;
import java.util.List;

/**
 * svc参数内存化配置（platform/workgroups/workgroup/svc/paramMemorize）
 */
public class ParamMemorizeConfig {

	private List<String> paramSources = new ArrayList<String>();

	public ParamMemorizeConfig() {
	}

	public List<String> getParamSources() {
		return paramSources;
	}

	public void addParamSource(String paramSource) {
		this.paramSources.add(paramSource);
	}
}
