/*
 * Names the three update-server environments, and each one carries its own name as its type
 * string.
 */
package tech.cylavik.component.upgrade;

/**
 * 定义使用域名主机环境:正式上线,灰度上线,测试环境
 */
public enum HostEnvironment {
    TEST("TEST"), // 测试机环境
    WEB6("WEB6"), // 灰度机环境
    ONLINE("ONLINE"); // 正式环境

    private String type;

    HostEnvironment(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matching ignores case, so "test" gives TEST. Any other string, such as "prod", falls back to
     * ONLINE, and a null type throws NullPointerException.
     */
    public static HostEnvironment getEnvironment(String type) {
        if (type.equalsIgnoreCase(TEST.getType())) {
            return TEST;
        } else if (type.equalsIgnoreCase(WEB6.getType())) {
            return WEB6;
        } else {
            return ONLINE;
        }
    }

}
