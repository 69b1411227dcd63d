/*
 * Keeps a module's state and the scores of its services keyed by VDService. When the module is set
 * to Stopped, each service not yet Stopped is stopped too; this is how a group stop reaches the
 * services.
 */
package cn.com.drabevia.afa.core.scoreboard.score;

import cn.com.drabevia.afa.core.device.VDModule;
import cn.com.drabevia.afa.core.device.VDService;
import cn.com.drabevia.afa.core.scoreboard.DeviceState;

import java.util.HashMap;
import java.util.Map;

public class ModuleScore extends DeviceScore {
	private static final long serialVersionUID = 5376688839045439173L;
	
	private VDModule vdModule;
    private Map<VDService, ServiceScore> serviceScores = new HashMap<VDService, ServiceScore>();

    public ModuleScore() {
    }
    
    public ModuleScore(VDModule vdModule) {
        this.vdModule = vdModule;
    }
    
    @Override
	public void updateState(DeviceState deviceState) {
		super.updateState(deviceState);
		
		// A Running update does not start the services. A service score changes only through its
		// own updateState or through this stop cascade.
		if (deviceState == DeviceState.Stopped) {
			for (ServiceScore serviceScore : serviceScores.values()) {
				if (serviceScore.getState() != deviceState)
					serviceScore.updateState(deviceState);
			}
		}
	}
    
    public VDModule getVDModule() {
        return vdModule;
    }

    public Map<VDService, ServiceScore> getServiceScores() {
        // Live map, not a copy.
        return serviceScores;
    }
    
    public ServiceScore getServiceScore(VDService vdService) {
    	return serviceScores.get(vdService);
    }
    
    public void addServiceScore(ServiceScore serviceScore) {
    	// A later score for the same service replaces the earlier one under that key.
    	serviceScores.put(serviceScore.getVdService(), serviceScore);
    }
}
