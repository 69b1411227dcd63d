package cn.com.drabevia.afa.omi;

import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.device.VirtualDevice;
import cn.com.drabevia.afa.core.scoreboard.DeviceState;
import cn.com.drabevia.afa.core.scoreboard.score.GroupScore;
import cn.com.drabevia.afa.core.scoreboard.score.ModuleScore;
import cn.com.drabevia.afa.core.scoreboard.score.ServiceScore;
import cn.com.drabevia.afa.core.statistics.GroupStat;

import java.util.List;

/**
 * 运维接口
 * 
 * <p>
 * 用于搭建AFA平台向外提供统一的运维操作接口, 如：获取配置文件信息、部署应用、获取评分、获取交易统计信息、设置运维权重，以及设备运营操作（启动、停止、添加、删除、挂起、恢复）
 * </p>
 */
public interface IOperationsManager {
    /**
     * 获取配置全集
     * 
     * @return 配置文件全集
     * @throws OmiException 获取配置文件列表失败时，抛出该错误码消息
     */
    ConfigFile getConfigFile() throws OmiException;

    /**
     * 更新全局配置信息<br/>
     * 更新入参的javabean对应的配置数据
     * 
     * @param globalConfig 配置数据
     * @throws OmiException 更新配置数据失败时，抛出该错误码消息
     */
    void updateGlobalConfig(byte[] globalConfig) throws OmiException;

    /**
     * 新增设备<br/>
     * 增加VDModule时，参数device传入属性module di的VDModule实例；新增VDService时，参数device传入VDService实例
     * 
     * @param groupConfig 设备配置（对应field任意）
     * @param vd 准备新增的设备
     * 
     * @throws OmiException 新增设备失败时，抛出该错误码消息
     * 
     * @see VDModule
     * @see VDService
     */
    void addDevice(byte[] groupConfig, VirtualDevice vd) throws OmiException;

    /**
     * 删除设备<br/>
     * 删除VDModule时，参数device传入属性module di的VDModule实例；删除VDService时，参数device传入VDService实例
     * 
     * @param groupConfig 设备配置（对应field任意）
     * @param vd 准备删除的设备
     * 
     * @throws OmiException 删除设备失败时，抛出该错误码消息
     * 
     * @see VDModule
     * @see VDService
     */
    void removeDevice(byte[] groupConfig, VirtualDevice vd) throws OmiException;

    /**
     * 更新设备<br/>
     * 更新VDModule时，参数device传入属性module di的VDModule实例；更新VDService时，参数device传入VDService实例
     * 
     * @param groupConfig 设备配置（对应field任意）
     * @param vd 准备更新的设备
     * @throws OmiException 更新设备失败时，抛出该错误码消息
     * 
     * @see VDModule
     * @see VDService
     */
    void updateDevice(byte[] groupConfig, VirtualDevice vd) throws OmiException;

    /**
     * 启动平台
     * 
     * @throws OmiException 启动平台失败时，抛出该错误码消息
     */
    void startPlatform() throws OmiException;

    /**
     * 停止平台
     * 
     * @throws OmiException 停止平台失败时，抛出该错误码消息
     */
    void stopPlatform() throws OmiException;

    /**
     * 启动设备
     * 
     * @param vd 准备启动的设备
     * 
     * @throws OmiException 启动设备失败时，抛出该错误码消息
     */
    void startDevice(VirtualDevice vd) throws OmiException;

    /**
     * 停止设备
     * 
     * @param vd 准备停止的设备
     * 
     * @throws OmiException 停止设备失败时，抛出该错误码消息
     */
    void stopDevice(VirtualDevice vd) throws OmiException;

    /**
     * 挂起设备
     * 
     * @param vd 准备挂起设备
     * @throws OmiException 挂起设备失败时，抛出该错误码消息
     */
    void suspendDevice(VirtualDevice vd) throws OmiException;

    /**
     * 恢复设备
     * 
     * @param vd 准备恢复的设备
     * @throws OmiException 恢复设备失败时，抛出该错误码消息
     */
    void resumeDevice(VirtualDevice vd) throws OmiException;

    /**
     * 获取设备状态
     * 
     * @param vd 查询状态的设备
     * 
     * @return {@link cn.com.drabevia.afa.core.scoreboard.DeviceState 设备状态}
     * 
     * @throws OmiException 获取设备状态失败时，抛出该错误码消息
     */
    DeviceState getDeviceState(VirtualDevice vd) throws OmiException;

    /**
     * 获取指定容器组评分
     * 
     * @param gid 容器组gid
     * @return {@link GroupScore 对应容器组运行时评分}
     * @throws OmiException 获取指定容器组评分失败时，抛出该错误码消息
     */
    GroupScore getGroupScore(int gid) throws OmiException;

    /**
     * 获取所有容器组评分
     * 
     * @return {@code List<GroupScore>} 所有容器组的组内评分列表
     * @throws OmiException 获取所有容器组评分失败时，抛出该错误码消息
     */
    List<GroupScore> getGroupScores() throws OmiException;

    /**
     * 获取模块评分
     * 
     * @param module 要获取评分的模块
     * @return {@link ModuleScore 对应模块评分}
     * @throws OmiException 获取模块评分失败时，抛出该错误码消息
     */
    ModuleScore getModuleScore(VDModule module) throws OmiException;

    /**
     * 获取指定容器组下的所有模块评分
     * 
     * @param gid 容器组gid
     * @return {@code List<ModuleScore>} 指定容器组内模块的评分列表
     * @throws OmiException 获取指定容器组下的所有模块评分失败时，抛出该错误码消息
     */
    List<ModuleScore> getModuleScores(int gid) throws OmiException;

    /**
     * 获取指定交易评分
     * 
     * @param service 对应待获取的交易
     * @return {@link ServiceScore 对应交易评分}
     * @throws OmiException 获取指定交易评分失败时，抛出该错误码消息
     */
    ServiceScore getServiceScore(VDService service) throws OmiException;

    /**
     * 获取指定模块下的所有交易评分
     * 
     * @param module 对应待获取的交易所在的模块
     * @return {@code List<ServiceScore>} 指定模块内所有交易的列表
     * @throws OmiException 获取指定模块下的所有交易评分失败时，抛出该错误码消息
     */
    List<ServiceScore> getServiceScores(VDModule module) throws OmiException;

    /**
     * 获取实例路径<br/>
     * 即instance conf节点的path属性
     * 
     * @return 实例路径
     * @throws OmiException 获取实例路径失败时，抛出该错误码消息
     */
    String getInstancePath() throws OmiException;

    /**
     * 取得所有容器组当前交易统计信息<br/>
     * 
     * @return 所有容器组当前交易统计信息
     * @throws OmiException 取得所有容器组交易统计信息失败时，抛出该错误码消息
     */
    List<GroupStat> getGroupStats() throws OmiException;

    /**
     * 取得指定容器组当前交易统计信息<br/>
     * 
     * @param gid 容器组GID
     * @return 指定容器组当前交易统计信息
     * @throws OmiException 取得指定容器组交易统计信息失败时，抛出该错误码消息
     */
    GroupStat getGroupStat(int gid) throws OmiException;

    /**
     * 添加交易运维配置信息
     * 
     * @param service 待添加交易信息的service实体(统一为交易)
     * @param tradeInfos 交易信息内容
     * @throws OmiException 添加交易信息异常
     */
    void addTradeInfos(VDService service, byte[] tradeInfos) throws OmiException;

    /**
     * 更新交易统计权重 <br/>
     * 
     * @param service 待更新运维权重的service实体(统一为交易)
     * @param mc XML配置样例文件中tradeinfo节点的measurement属性
     * @param tradeID XML配置样例文件中trade node的属性
     * @param weight 对应交易的运维权重
     * @throws OmiException 更新运维权重异常
     */
    void updateTradeWeight(VDService service, String mc, String tradeID, int weight) throws OmiException;

    /**
     * 删除指定交易下指定测量仪的交易运维配置信息<br/>
     * 
     * @param service 待删除运维配置的service实体(统一为交易)
     * @param mc XML配置样例文件中tradeinfo节点的measurement属性
     * @param tradeID XML配置样例文件中trade node的属性
     * @throws OmiException 删除运维配置信息异常
     */
    void deleteTradeInfosByMc(VDService service, String mc, String tradeID) throws OmiException;

    /**
     * 部署应用
     * 
     * @param gid 容器组的标识gid
     * @param aarId 应用id
     * @throws OmiException 部署失败
     */
    void deploy(int gid, String aarId) throws OmiException;

    /**
     * 传输应用程序
     * 
     * @param aarId 应用id
     * @param aarContent 被传输的 aar 包(可以分批进行传输)
     * @throws OmiException 传输应用程序异常
     */
    void transportAar(String aarId, byte[] aarContent) throws OmiException;

    /**
     * 删除应用程序<br/>
     * 本方法会移除已经传输的 aarId
     * 
     * @param aarId 之前传输的 aarId
     * @throws OmiException 删除应用程序异常
     */
    void removeAar(String aarId) throws OmiException;

    /**
     * 删除已部署的工程
     * 
     * @param gid 容器组的标识gid
     * @param projectName 工程名称
     * @throws OmiException 删除失败
     */
    void undeployProject(int gid, String projectName) throws OmiException;

    /**
     * 删除已部署的服务
     * 
     * @param gid 容器组的标识gid
     * @param projectName 工程名称
     * @param appName 服务名称
     * @throws OmiException 删除失败
     */
    void undeployApp(int gid, String projectName, String appName) throws OmiException;

    /**
     * 删除已部署的Service
     * 
     * @param gid 容器组ID
     * @param projectName 工程名称
     * @param packageName Package名称
     * @throws OmiException 删除失败
     */
    void undeployService(int gid, String projectName, String packageName) throws OmiException;
}
