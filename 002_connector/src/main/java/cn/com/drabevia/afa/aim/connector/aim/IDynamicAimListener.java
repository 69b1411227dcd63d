package cn.com.drabevia.afa.aim.connector.aim;

import cn.com.drabevia.afa.aim.connector.util.URL;

/**
 * 动态配置AIM地址接口
 */
public interface IDynamicAimListener {

    /**
     * Receives the AIM server URL; the reconnect flag is passed through unchanged.
     */
    public void addAimServer(URL aimUrl,boolean reconnect);

    public void deleteAimServer(URL aimUrl);

    public void destroyAimServer(URL aimUrl);
}
