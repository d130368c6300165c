package com.solrovik.pmod.itcbillvalidator.entity;

/**
 * Device details plus two tables indexed by bill type. billType holds values and billTypeLabel
 * holds labels, each with QUERY_BILL_TYPE_COUNT (16) slots.
 */
public class BVInfo {

    /**
     * 查询类型总数
     */
    public static final int QUERY_BILL_TYPE_COUNT = 0x10;

    /**
     * 制造商代码
     */
    private String manufacturerCode;

    /**
     * 产品代码
     */
    private String productCode;

    /**
     * 产品系列号
     */
    private String serialNumber;

    /**
     * 国家代码
     */
    private String countryCode;

    /**
     * 固件信息
     */
    private String firmwareInformation;

    /**
     * 修改日期
     */
    private String modificationDate;

    /**
     * 纸币的单位数
     */
    private int billDecimal;

    /**
     * 纸币类型
     */
    public double[] billType = new double[QUERY_BILL_TYPE_COUNT];

    /**
     * 纸币类型
     */
    public String[] billTypeLabel = new String[QUERY_BILL_TYPE_COUNT];

    /**
     * 获取制造商代码
     *
     * @return 制造商代码
     */
    public String getManufacturerCode() {
        return manufacturerCode;
    }

    /**
     * 设置制造商代码
     *
     * @param manufacturerCode 制造商代码
     */
    public void setManufacturerCode(String manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    /**
     * 获取产品系列号
     *
     * @return 产品系列号
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * 设置产品系列号
     *
     * @param serialNumber 产品系列号
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * 获取产品代码
     *
     * @return 产品代码
     */
    public String getProductCode() {
        return productCode;
    }

    /**
     * 设置产品代码
     *
     * @param productCode 产品代码
     */
    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    /**
     * 获取国家代码
     *
     * @return 国家代码
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * 设置国家代码
     *
     * @param countryCode 国家代码
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * 获取固件信息
     *
     * @return 固件信息
     */
    public String getFirmwareInformation() {
        return firmwareInformation;
    }

    /**
     * 设置固件信息
     *
     * @param firmwareInformation 固件信息
     */
    public void setFirmwareInformation(String firmwareInformation) {
        this.firmwareInformation = firmwareInformation;
    }

    /**
     * 获取修改日期
     *
     * @return 修改日期
     */
    public String getModificationDate() {
        return modificationDate;
    }

    /**
     * 设置修改日期
     *
     * @param modificationDate 修改日期
     */
    public void setModificationDate(String modificationDate) {
        this.modificationDate = modificationDate;
    }

    /**
     * 获取纸币的单位数
     *
     * @return 纸币的单位数
     */
    public int getBillDecimal() {
        return billDecimal;
    }

    /**
     * 设置纸币的单位数
     *
     * @param billDecimal 纸币的单位数
     */
    public void setBillDecimal(int billDecimal) {
        this.billDecimal = billDecimal;
    }

    /**
     * 获取纸币类型
     *
     * @return 纸币类型
     */
    public double[] getBillType() {
        // This returns the live array, so a caller's writes change this object.
        return billType;
    }

    /**
     * 设置纸币类型
     *
     * @param billType 纸币类型
     */
    public void setBillType(double[] billType) {
        // The given array is stored as is. Its length, not 16, then bounds the index accepted by
        // the item methods.
        this.billType = billType;
    }

    /**
     * 获取纸币类型
     *
     * @return 纸币类型
     */
    public String[] getBillTypeLabel() {
        return billTypeLabel;
    }

    /**
     * 设置纸币类型
     *
     * @param billTypeLabel 纸币类型
     */
    public void setBillTypeLabel(String[] billTypeLabel) {
        this.billTypeLabel = billTypeLabel;
    }

    /**
     * 设置纸币类型（根据索引ID）
     *
     * @param index    索引ID
     * @param billType 纸币类型
     */
    public void setBillTypeItem(int index, double billType) {
        // index must be within the array's bounds (0 to 15 by default), or an
        // ArrayIndexOutOfBoundsException is thrown.
        this.billType[index] = billType;
    }

    /**
     * 设置纸币类型（根据索引ID）
     *
     * @param index         索引ID
     * @param billTypeLabel 纸币类型
     */
    public void setBillTypeLabelItem(int index, String billTypeLabel) {
        // The same index bounds apply to the label table.
        this.billTypeLabel[index] = billTypeLabel;
    }

    /**
     * 获取纸币类型（根据索引ID）
     *
     * @param index 索引ID
     * @return 纸币类型
     */
    public double getBillTypeItem(int index) {
        return billType[index];
    }

    /**
     * 获取纸币类型（根据索引ID）
     *
     * @param index 索引ID
     * @return 纸币类型
     */
    public String getBillTypeLabelItem(int index) {
        return billTypeLabel[index];
    }

}
