/*
 * Holds a group's state, an optional process id, and its modules' scores keyed by VDModule.
 * Stopping the group pushes Stopped down to each module that is not already stopped, and
 * ModuleScore passes it on to its services, so one call stops the whole tree. pid stays -1 until
 * setPid is called.
 */
package cn.com.drabevia.afa.core.scoreboard.score;

import cn.com.drabevia.afa.core.device.VDGroup;
import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.scoreboard.DeviceState;

import java.util.HashMap;
import java.util.Map;

public class GroupScore extends DeviceScore {
	private static final long serialVersionUID = -65469856593500428L;
	
	private VDGroup vdGroup;
	private int pid = -1;
	private Map<VDModule, ModuleScore> moduleScores = new HashMap<VDModule, ModuleScore>();
	
	public GroupScore() {
	}
	
	public GroupScore(VDGroup vdGroup) {
		this.vdGroup = vdGroup;
	}
	
	@Override
	public void updateState(DeviceState deviceState) {
		super.updateState(deviceState);
		
		// Only Stopped cascades, so a Running update leaves module states untouched. Modules
		// already Stopped are skipped, which keeps their restart data and their own cascade from
		// being rerun.
		if (deviceState == DeviceState.Stopped) {
			for (ModuleScore moduleScore : moduleScores.values()) {
				if (moduleScore.getState() != deviceState)
					moduleScore.updateState(deviceState);
			}
		}
	}
	
	public VDGroup getVdGroup() {
		return vdGroup;
	}

	public Map<VDModule, ModuleScore> getModuleScores() {
		// Returns the live map, so changes made by callers alter this score.
		return moduleScores;
	}

	public ModuleScore getModuleScore(VDModule vdModule) {
		return moduleScores.get(vdModule);
	}
	
	public void addModuleScore(ModuleScore moduleScore) {
		// Keyed by the score's own module, so adding a second score for the same module replaces
		// the first.
		moduleScores.put(moduleScore.getVDModule(), moduleScore);
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}
}
