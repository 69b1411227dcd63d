package cn.com.drabevia.afa.core.scoreboard;

import cn.com.drabevia.afa.core.device.VDGroup;
import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.device.VirtualDevice;
import cn.com.drabevia.afa.core.lifecycle.ILifecycle;
import cn.com.drabevia.afa.core.scoreboard.score.GroupScore;
import cn.com.drabevia.afa.core.scoreboard.score.ModuleScore;
import cn.com.drabevia.afa.core.scoreboard.score.ServiceScore;

import java.util.List;

/**
 * 维护各虚拟设备实时状态和执行情况的记分板接口
 * 
 */
public interface IScoreboard extends ILifecycle {

	/**
	 * 更新某一设备的运行状态
	 * 
	 * @param device 虚拟设备对象
	 * @param state 运行状态
	 */
	void updateDeviceState(VirtualDevice device, DeviceState state);

	/**
	 * 获取某一设备的运行状态
	 * 
	 * @param device 虚拟设备对象
	 * 
	 * @return DeviceState
	 */
	DeviceState getDeviceState(VirtualDevice device);

	/**
	 * 保存某一设备的标志信息
	 * 
	 * @param service  虚拟设备对象
	 * @param identifier  ID标志
	 */
	void saveServiceIdentifier(final VDService service, final String identifier);

	/**
	 * 根据ID标志获取虚拟设备服务
	 * 
	 * @param identifier  ID标志
	 * 
	 * @return VDService
	 */
	VDService getVDService(String identifier);

	/**
	 * 获取主机组级别上的运行成绩
	 * 
	 * @param groupId 主机组ID
	 * 
	 * @return GroupScore
	 * 
	 * @throws ScoreboardException  记分板异常
	 */
	GroupScore getGroupScore(int groupId) throws ScoreboardException;

	/**
	 * 获取所有主机组级别上的运行成绩列表
	 * 
	 * @return List<GroupScore>
	 * 
	 * @throws ScoreboardException  记分板异常
	 */
	List<GroupScore> getGroupScores() throws ScoreboardException;

	/**
	 * 获取虚拟设备模块级别上的运行成绩
	 * 
	 * @param module 虚拟设备模块对象
	 * 
	 * @return ModuleScore
	 * 
	 * @throws ScoreboardException  记分板异常
	 */
	ModuleScore getModuleScore(VDModule module) throws ScoreboardException;

	/**
	 * 获取主机组中所有虚拟设备模块级别上的运行成绩列表
	 * 
	 * @param groupId 主机组ID
	 * 
	 * @return List<ModuleScore>
	 * 
	 * @throws ScoreboardException 记分板异常
	 */
	List<ModuleScore> getModuleScores(int groupId) throws ScoreboardException;

	/**
	 * 获取虚拟设备服务级别上的运行成绩
	 * 
	 * @param service 虚拟设备服务对象
	 * 
	 * @return ServiceScore
	 * 
	 * @throws ScoreboardException 记分板异常
	 */
	ServiceScore getServiceScore(VDService service) throws ScoreboardException;

	/**
	 * 获取虚拟设备模块中所有虚拟设备服务级别上的运行成绩列表
	 * 
	 * @param module 虚拟设备模块对象
	 * 
	 * @return List<ServiceScore>
	 * 
	 * @throws ScoreboardException 记分板异常
	 */
	List<ServiceScore> getServiceScores(VDModule module) throws ScoreboardException;

	/**
	 * 设置当前设备所在的主机组
	 * 
	 * @param hostGroup 当前设备所在主机组的对象
	 */
	void setHostGroup(VDGroup hostGroup);
}
