/*
 * Looks up a parameter by system id and key in the environment's ParamMemorize store. A found
 * value is returned as the single success element; a missing value fails with ERR_AGR, and a
 * lookup ParamException fails with ERR_PARAM.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.parammemorize.ParamMemorize;

/**
 * 参数固化有关类提供工具类方法
 * 
 */
public class ParamMemorizer {
	
	/**
	 * 获取指定参数
	 */
	public static TCResult getParam(String sysId,String key){
		try {
			ParamMemorize paramMemorize = EnvContextHolder.getHolder().getParamMemorize();
			String value = paramMemorize.getParam(sysId, key);
			if(value == null){
				return TCResult.newFailureResult("ERR_AGR","参数不存在");
			}else{
				return TCResult.newSuccessResult(new Object[]{value});
			}
		} catch (ParamMemorize.ParamException e) {
			return TCResult.newFailureResult("ERR_PARAM","获取参数失败");
		}
	}
}
