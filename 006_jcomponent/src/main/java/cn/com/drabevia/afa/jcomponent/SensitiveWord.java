/*
 * Builds the per-trade map of sensitive fields for an application: P_ExtractSSW takes the filter
 * keys registered for application code mc, copies from sswSource only the entries whose key is in
 * that list, and stores the new map in the trade context holder.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;
import cn.com.drabevia.afa.svc.javaengine.context.JavaTradeContextHolder;

import galaxy.ide.tech.cpt.Component;
import galaxy.ide.tech.cpt.ComponentGroup;
import galaxy.ide.tech.cpt.InParams;
import galaxy.ide.tech.cpt.Param;
import galaxy.ide.tech.cpt.Return;
import galaxy.ide.tech.cpt.Returns;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ComponentGroup(level = "平台", groupName = "敏感词类组件")
public class SensitiveWord {
	/**
	 * 从数据源中抽取应用需要过滤的敏感词字段
	 * @param sswSource
	 * @param mc
	 * @return
	 */
	@InParams(param = {
			@Param(name = "sswSource", type=JavaDict.class, comment = "敏感词数据源"),
			@Param(name = "mc", type=String.class, comment = "应用代码")
	})
	@Returns( returns = {
			@Return(id = "0", desp = "失败"),
			@Return(id = "1", desp = "成功")
	})
	@Component( 
		label = "抽取敏感词",
		style = "判断型",
		type = "同步组件",
		date = "2017-02-15 11:08:00"
	)
	public static TCResult P_ExtractSSW(JavaDict sswSource,String mc){
		try {
			List<String> filterKeys = JavaTradeContextHolder.getHolder().getFilterKey(mc);
			Map<String, String> filterMap = new HashMap<String,String>();
			// 如果有需要过滤的字段
			for (Object k : sswSource.keySet()) {
				String key = (String)k;
				// Keys and values are cast to String, so a non-String entry throws
				// ClassCastException, which the catch below handles.
				if (filterKeys.contains(key)) {
					String value = (String) sswSource.get(k);
					filterMap.put(key, value);
				}
			}
			JavaTradeContextHolder.getHolder().setFilterMap(filterMap);
		} catch (Exception e) {
			// Any exception from the key lookup, the casts or the store comes back as a failure
			// tagged ERR_ERRCTL instead of propagating.
			return TCResult.newFailureResult(ErrorCode.IOCTL, e);
		}
		return TCResult.newSuccessResult();
	}
}
