package tech.cylavik.component.upgrade;

/**
 * 升级配置信息
 */
class UpgradeConfig {
    /**
     * 检测版本更新信息的方式
     */
    public final static String NEW_VERSION_CHECK_TYPE = "new_version_check_type";
    /**
     * 是否是第一次更新检测
     */
    public final static String NEW_VERSION_IS_FIRST_NOTIFY = "new_version_is_first_notify";
    /**
     * 第一次提醒用户存在新版本的时间
     */
    public final static String NEW_VERSION_FIRST_NOTIFY_TIME = "new_version_first_notify_time";
    /**
     * 最后一次提醒用户存在新版本的时间
     */
    public final static String NEW_VERSION_LAST_NOTIFY_TIME = "new_version_last_notify_time";
    /**
     * 提醒用户存在新版本的次数
     */
    public final static String NEW_VERSION_NOTIFY_TIMES = "new_version_notify_times";
    /**
     * 该版本不再提醒的标志
     */
    public final static String NEW_VERSION_NOTIFY_DISABLED = "new_version_notify_disabled";
    /**
     * 新版本信息
     */
    public final static String NEW_VERSION_INFO = "new_version_info";
    /**
     * 这个版本被下载下来后的路径
     */
    public final static String NEW_VERSION_LOCAL_URL = "new_version_local_url";

}
