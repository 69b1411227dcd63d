/*
 * Records a global error as three values (type, code, message) on the current environment context,
 * and copies them back out into a JavaDict. setGlobalError writes the values under fixed property
 * keys and logs them. putGlobalErrorToDict reads the same keys from the context got the same way,
 * so the two methods share state only through that context. Both return result id 1 on success,
 * and 0 with code ERR_AGR when an argument is null.
 */
package cn.com.drabevia.afa.jcomponent;

import cn.com.drabevia.afa.svc.context.IContext;
import cn.com.drabevia.afa.svc.holder.EnvContextHolder;
import cn.com.drabevia.afa.svc.javaengine.AppLogger;
import cn.com.drabevia.afa.svc.javaengine.TCResult;
import cn.com.drabevia.afa.svc.javaengine.context.JavaDict;

import galaxy.ide.tech.cpt.Component;
import galaxy.ide.tech.cpt.ComponentGroup;
import galaxy.ide.tech.cpt.InParams;
import galaxy.ide.tech.cpt.Param;
import galaxy.ide.tech.cpt.Return;
import galaxy.ide.tech.cpt.Returns;

@ComponentGroup(level = "平台", groupName = "平台内嵌类组件")
public class GlobalErrorHolder {

    /**
     * Both methods must use these same three property keys, or putGlobalErrorToDict would read
     * values that setGlobalError never wrote.
     */
    private static final String ERRORTYPE = "ERR_TYPE";
    private static final String ERRORCODE = "ERR_CODE";
    private static final String ERRORMSG = "ERR_MSG";

    @InParams(param = {
            @Param(name = "errorType", type = Object.class, comment = "错误类型"),
            @Param(name = "errorCode", type = Object.class, comment = "错误代码"),
            @Param(name = "errorMsg", type = Object.class, comment = "错误信息")})
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")})
    @Component(label = "设置全局错误", comment = "设置全局错误", type = "同步组件", style = "判断型", author = "Anonymous", date = "2015-12-02 03:30:35")
    public static TCResult setGlobalError(Object errorType, Object errorCode, Object errorMsg) {
        // All three values are required, and each is also dereferenced by the toString calls that
        // build the log line.
        if (errorType == null || errorCode == null || errorMsg == null) {
            return TCResult.newFailureResult("ERR_AGR", "错误类型、错误代码和错误信息都不能为空");
        } else {
            IContext ctx = EnvContextHolder.getHolder().getContext();
            ctx.setProperty(ERRORTYPE, errorType);
            ctx.setProperty(ERRORCODE, errorCode);
            ctx.setProperty(ERRORMSG, errorMsg);
            // For example, type "BIZ", code "E01" and message "bad" give the log line ERROR
            // TYPE:[BIZ],ERROR CODE:[E01],ERROR MESSAGE:[bad].
            String errMsg = "ERROR TYPE:[" + errorType.toString() + "],ERROR CODE:[" + errorCode.toString() + "],ERROR MESSAGE:[" + errorMsg.toString() + "]";
            AppLogger.error(errMsg);
            return TCResult.newSuccessResult();
        }
    }

    @InParams(param = {
            @Param(name = "dict", type = JavaDict.class, comment = "装载所要获取的全局错误的JavaDict容器"),
            @Param(name = "errorTypeKey", type = String.class, comment = "错误类型对应的关键字Key"),
            @Param(name = "errorCodeKey", type = String.class, comment = "错误代码对应的关键字Key"),
            @Param(name = "errorMsgKey", type = String.class, comment = "错误信息对应的关键字Key")})
    @Returns(returns = {
            @Return(id = "0", desp = "失败"),
            @Return(id = "1", desp = "成功")})
    @Component(label = "取全局错误到容器", comment = "取全局错误到容器", type = "同步组件", style = "判断型", author = "Anonymous", date = "2015-12-02 03:37:34")
    public static TCResult putGlobalErrorToDict(JavaDict dict, String errorTypeKey, String errorCodeKey, String errorMsgKey) {
        // dict is checked before the keys, so a null container is reported with its own message.
        if (dict == null) {
            return TCResult.newFailureResult("ERR_AGR", "入参字典dict容器不能为null");
        }
        if (errorTypeKey == null || errorCodeKey == null || errorMsgKey == null) {
            return TCResult.newFailureResult("ERR_AGR", "错误类型、错误代码和错误信息对应的关键字Key都不能为空");
        } else {
            IContext ctx = EnvContextHolder.getHolder().getContext();
            // The caller picks the dict keys, so one stored error can be copied out under any
            // names; the values are put as read from the context, with no null check.
            dict.setItem(errorTypeKey, ctx.getProperty(ERRORTYPE));
            dict.setItem(errorCodeKey, ctx.getProperty(ERRORCODE));
            dict.setItem(errorMsgKey, ctx.getProperty(ERRORMSG));
            return TCResult.newSuccessResult();
        }
    }
}
