/*
 * Abstract serializable base that declares the primary key and the create_time, update_time,
 * op_type and server_id columns, all as ints, each with a getter and a setter.
 */
package com.jalsalin.utils.db;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NotNull;

import java.io.Serializable;

public abstract class EntityBase implements Serializable {
    /**
     * The primary key that DatabaseUtils.findById and deleteById match on.
     */
    @Id
    @NotNull
    private int id;
    @Column(column = "create_time")
    @NotNull
    private int create_time;
    @Column(column = "update_time")
    @NotNull
    private int update_time;
    @Column(column = "op_type")
    private int op_type;
    /**
     * The Java field is serverId but the column is server_id, and queries must use the column
     * name.
     */
    @Column(column = "server_id")
    private int serverId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCreateTime() {
        return create_time;
    }

    public void setCreateTime(int create_time) {
        this.create_time = create_time;
    }

    public int getUpdateTime() {
        return update_time;
    }

    public void setUpdateTime(int update_time) {
        this.update_time = update_time;
    }

    public int getOpType() {
        return op_type;
    }

    public void setOpType(int op_type) {
        this.op_type = op_type;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

}
