/*
 * Maps a customer contact onto a local table through column annotations. One constructor fills it
 * from a server item and marks it synced; another builds a new local contact marked active and
 * unsynced. loadHttpData copies the server fields over the local ones. uid, status and synced have
 * setters but no getters, and isQuality has a getter only.
 */
package com.jalsalin.utils.db;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.jalsalin.utils.http.HttpResponseData.CustomerItem;

/**
 * 客户（通讯录）数据，本地保存并与服务器同步
 */
@Table(name = "ContactsData")
public class ContactsData extends EntityBase {

    /**
     * 有效客户；0 表示本地已删除、待同步到服务器
     */
    public static final int STATUS_VALIABLE = 1;

    /**
     * Server-side customer id, set by loadHttpData, the long constructor or setCid.
     */
    @Column(column = "cid")
    private int cid;
    @Column(column = "open_cid")
    private String openCid;
    /**
     * loadHttpData does not touch it, so a record built from a server item keeps 0 until setUid is
     * called.
     */
    @Column(column = "user_id")
    private int uid;
    @Column(column = "name")
    private String name;
    /**
     * Set only by the long constructor and setFirstLetter; loadHttpData leaves it as it was.
     */
    @Column(column = "first_letter")
    private String firstLetter;
    /**
     * Five fixed phone slots. Slots the source does not fill stay null.
     */
    @Column(column = "phone1")
    private String phone1;
    @Column(column = "phone2")
    private String phone2;
    @Column(column = "phone3")
    private String phone3;
    @Column(column = "phone4")
    private String phone4;
    @Column(column = "phone5")
    private String phone5;
    @Column(column = "email")
    private String email;
    @Column(column = "remark")
    private String remark;
    /**
     * 0 女，1 男，2 未知（导入的联系人、名片识别的客户）
     */
    @Column(column = "gender")
    private int gender = 2;
    @Column(column = "company")
    private String company;
    /**
     * Filled from the item's title field in loadHttpData.
     */
    @Column(column = "positon")
    private String positon;
    @Column(column = "company_addr")
    private String companyAddr;
    @Column(column = "home_addr")
    private String homeAddr;
    @Column(column = "last_note")
    private String lastNote;
    /**
     * isQuality, qualityScore and qualityResult come from the item's qualityIsDone, qualityScore
     * and qualityData fields.
     */
    @Column(column = "is_quality")
    private int isQuality;
    @Column(column = "quality_score")
    private int qualityScore;
    @Column(column = "quality_result")
    private String qualityResult;
    /**
     * Only the long constructor sets STATUS_VALIABLE; the other two constructors leave 0 until
     * setStatus is called.
     */
    @Column(column = "status")
    private int status;
    /**
     * 1 after the server-item constructor and 0 after the long constructor; otherwise changed only
     * through setSynced.
     */
    @Column(column = "synced")
    private int synced;

    /**
     * Leaves every field at its default, including gender 2.
     */
    public ContactsData() {
    }

    /**
     * Copies the server item first, then marks the record synced; uid and status stay 0.
     */
    public ContactsData(CustomerItem item) {
        loadHttpData(item);
        synced = 1;
    }

    /**
     * Times go through the inherited setters. email, remark, the company fields and the quality
     * fields stay null or 0, and gender stays 2.
     */
    public ContactsData(String openCid, int uid, String name, String firstLetter, String phone1, String phone2,
            String phone3, String phone4, String phone5, int cid, int createTime, int updateTime) {
        this.openCid = openCid;
        this.uid = uid;
        this.name = name;
        this.firstLetter = firstLetter;
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.phone3 = phone3;
        this.phone4 = phone4;
        this.phone5 = phone5;
        this.cid = cid;
        setCreateTime(createTime);
        setUpdateTime(updateTime);
        status = STATUS_VALIABLE;
        synced = 0;
    }

    /**
     * 用服务器数据刷新本地客户
     */
    public void loadHttpData(CustomerItem item) {
        // Overwrites every server-backed field, including with nulls from the item; uid,
        // firstLetter, status and synced keep their values.
        cid = item.cid;
        openCid = item.openCid;
        name = item.name;
        phone1 = item.phone1;
        phone2 = item.phone2;
        phone3 = item.phone3;
        phone4 = item.phone4;
        phone5 = item.phone5;
        email = item.email;
        remark = item.remark;
        setCreateTime(item.createTime);
        setUpdateTime(item.updateTime);
        isQuality = item.qualityIsDone;
        qualityScore = item.qualityScore;
        qualityResult = item.qualityData;
        company = item.company;
        positon = item.title;
        companyAddr = item.companyAddr;
        homeAddr = item.homeAddr;
        // Replaces the default 2 with whatever gender value the item carries.
        gender = item.gender;
        lastNote = item.lastNote;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public String getOpenCid() {
        return openCid;
    }

    public void setOpenCid(String openCid) {
        this.openCid = openCid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getPhone3() {
        return phone3;
    }

    public void setPhone3(String phone3) {
        this.phone3 = phone3;
    }

    public String getPhone4() {
        return phone4;
    }

    public void setPhone4(String phone4) {
        this.phone4 = phone4;
    }

    public String getPhone5() {
        return phone5;
    }

    public void setPhone5(String phone5) {
        this.phone5 = phone5;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPositon() {
        return positon;
    }

    public void setPositon(String positon) {
        this.positon = positon;
    }

    public String getCompanyAddr() {
        return companyAddr;
    }

    public void setCompanyAddr(String companyAddr) {
        this.companyAddr = companyAddr;
    }

    public String getHomeAddr() {
        return homeAddr;
    }

    public void setHomeAddr(String homeAddr) {
        this.homeAddr = homeAddr;
    }

    public String getLastNote() {
        return lastNote;
    }

    public void setLastNote(String lastNote) {
        this.lastNote = lastNote;
    }

    public int getIsQuality() {
        return isQuality;
    }

    public int getQualityScore() {
        return qualityScore;
    }

    public void setQualityScore(int qualityScore) {
        this.qualityScore = qualityScore;
    }

    public String getQualityResult() {
        return qualityResult;
    }

    public void setQualityResult(String qualityResult) {
        this.qualityResult = qualityResult;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSynced(int synced) {
        this.synced = synced;
    }
}
