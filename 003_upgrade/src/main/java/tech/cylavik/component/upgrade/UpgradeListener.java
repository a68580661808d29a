package tech.cylavik.component.upgrade;

import android.content.Context;

/**
 * 版本检查结果回调接口
 */
public interface UpgradeListener {

    /**
     * @param hasNewVersion 是否有新版本
     * @param upgradeInfo   版本信息，没有新版本时可能为null
     */
    void onUpgrade(Context context, boolean hasNewVersion, UpgradeInfo upgradeInfo);
}
