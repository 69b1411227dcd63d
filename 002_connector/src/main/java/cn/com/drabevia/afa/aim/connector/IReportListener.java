/*
 * Callback that receives an AimMessage whose report could not be delivered.
 */
package cn.com.drabevia.afa.aim.connector;

import cn.com.drabevia.afa.aim.connector.aim.AimMessage;

public interface IReportListener {

    void reportFail(AimMessage message);
}
