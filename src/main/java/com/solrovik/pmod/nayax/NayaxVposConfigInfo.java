/*
 * Holds the reader configuration filled in by NayaxVposBJUtils.parsingConfigPacket from payload
 * bytes 1 to 8. NayaxVposManager.getGoodsPrice turns raw prices into amounts with scaleFactor and
 * decimial.
 */
package com.solrovik.pmod.nayax;

/**
 * 配置信息
 */

public class NayaxVposConfigInfo {
    /**
     * Every int field is a byte widened as signed, so its range is -128 to 127.
     */
    public int level;
    public String countryCode; //国家代码
    public int scaleFactor; //比例因子
    public int decimial; //小数点
    public int appResponseTime; //应用程序响应时间
    public int otherSetting;
    public int otherData; //其他信息

    @Override
    public String toString() {
        return "NayaxVposConfigInfo{" +
                "level=" + level +
                ", countryCode=" + countryCode +
                ", scaleFactor=" + scaleFactor +
                ", decimial=" + decimial +
                ", appResponseTime=" + appResponseTime +
                ", otherSetting=" + otherSetting +
                ", otherData=" + otherData +
                '}';
    }
}
