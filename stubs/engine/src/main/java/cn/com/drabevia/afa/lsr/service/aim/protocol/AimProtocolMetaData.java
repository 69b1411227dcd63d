/*
 * Stand-in for the AIM listener (lsr) protocol metadata: the kinds of AIM message, sent by label
 * in the "actionType" property of an AimOutMessage.
 */
package cn.com.drabevia.afa.lsr.service.aim.protocol;

public class AimProtocolMetaData {
	private AimProtocolMetaData() {
	}

	public enum ActionType {
		REQUEST("request"), CONTROL("control"), REPORT("report");

		private final String label;

		ActionType(String label) {
			this.label = label;
		}

		public String label() {
			return label;
		}
	}
}
