/*
 * Serializable statistics for one workgroup identified by gid. SvcStat entries are appended
 * through addSvcStat to a list that getSvcStats returns directly.
 */
package cn.com.drabevia.afa.core.statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 工作组的统计：组内各模块的SvcStat
 */
public class GroupStat implements Serializable {
	private static final long serialVersionUID = 1L;

	private int gid;
	private List<SvcStat> svcStats = new ArrayList<SvcStat>();

	/**
	 * This form leaves gid at 0.
	 */
	public GroupStat() {
	}

	public GroupStat(int gid) {
		this.gid = gid;
	}

	public int getGid() {
		return gid;
	}

	public List<SvcStat> getSvcStats() {
		return svcStats;
	}

	public void addSvcStat(SvcStat svcStat) {
		this.svcStats.add(svcStat);
	}
}
