/*
 * Wraps one xUtils DbUtils handle on the data.db database, opened at version 1. It offers save,
 * find, update and delete calls for any annotated entity, plus fixed queries on the ContactsData
 * table. Callers normally reach it through getInstance, which keeps a single shared instance. Each
 * database call catches DbException and only prints its stack trace. A failed write therefore does
 * nothing, and a failed read returns null or a default value instead of throwing.
 */
package com.jalsalin.utils.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class DatabaseUtils {

    /**
     * getInstance creates this shared instance lazily; it keeps the Context from that first call
     * and ignores any Context passed later.
     */
    static DatabaseUtils dbUtils;
    private int curVersion = 1;
    private Context mContext;
    private DbUtils db;

    public DatabaseUtils(Context context) {
        mContext = context;
        // The handle is opened here in the constructor, so it is ready before any other method
        // runs.
        db = DbUtils.create(mContext, "data.db", curVersion, new DbUtils.DbUpgradeListener() {
            @Override
            public void onUpgrade(DbUtils dbUtils, int oldVersion, int newVersion) {
            }
        });
    }

    public static DatabaseUtils getInstance(Context context) {
        if (dbUtils == null) {
            dbUtils = new DatabaseUtils(context);
        }
        return dbUtils;
    }

    public void saveBindingId(Object entity) {
        try {
            db.saveBindingId(entity);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void saveBindingAll(List<?> entities) {
        try {
            db.saveBindingIdAll(entities);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    public void save(Object entity) {
        try {
            db.save(entity);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void saveAll(List<?> entities) {
        try {
            db.saveAll(entities);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when no row has idValue and when the query throws, so callers cannot tell
     * the two cases apart.
     */
    public <T> T findById(Class<T> entityType, Object idValue) {
        T ret = null;
        try {
            ret = db.findById(entityType, idValue);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public <T> List<T> findAll(Class<T> entityType) {
        List<T> ret = null;
        try {
            ret = db.findAll(entityType);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The caller chooses T; it is not derived from the selector. The rows come back as List<?> and
     * must be cast to the selector's entity type.
     */
    public <T> List<?> findAll(Selector selector) {
        List<T> ret = null;
        try {
            ret = db.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public <T> T findFirst(Selector selector) {
        T ret = null;
        try {
            ret = db.findFirst(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Inserts or updates depending on whether a row with idValue exists. Example: no row with id 5
     * and an empty objectList saves only object. No row and a two-element objectList saves those
     * two with bound ids and does not save object. An existing row updates object and, if
     * objectList is non-null, saves or updates every element.
     */
    public <T> void saveOrUpdate(Class<T> entityType, Object idValue, Object object, List<?> objectList) {
        T existing = findById(entityType, idValue);
        if (existing == null) {
            if (objectList == null || objectList.size() == 0) {
                save(object);
            } else {
                saveBindingAll(objectList);
            }
        } else {
            update(object);
            if (objectList != null) {
                updateAll(objectList);
            }
        }
    }

    /**
     * Calls xUtils saveOrUpdate, so an entity with no matching row is inserted rather than
     * ignored.
     */
    public void update(Object object) {
        try {
            db.saveOrUpdate(object);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void updateAll(List<?> objectList) {
        try {
            db.saveOrUpdateAll(objectList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void deleteById(Class<?> entityType, Object idValue) {
        try {
            db.deleteById(entityType, idValue);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void delete(Object entity) {
        try {
            db.delete(entity);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    public void delete(Class<?> entityType, WhereBuilder whereBuilder) {
        try {
            db.delete(entityType, whereBuilder);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    public void deleteAll(Class<?> entityType) {
        try {
            db.deleteAll(entityType);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    public void dropTable(Class<?> entityType) {
        try {
            db.dropTable(entityType);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * Closes the handle that every other method here uses, so call it only when no more database
     * work follows.
     */
    public void closeDB() {
        db.close();
    }

    /**
     * Several specific functions for the ContactsData table.
     */

    public int customerGetLastUpdateTime() {
        ContactsData newest;
        int lastUpdate = 0;
        try {
            // orderBy with true sorts update_time descending, so findFirst returns the newest row;
            // an empty table or a failed query leaves the result at 0.
            newest = db.findFirst(Selector.from(ContactsData.class).orderBy("update_time", true));
            if (newest != null) {
                lastUpdate = newest.getUpdateTime();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        return lastUpdate;
    }

    public boolean customerIsExist(int cid) {
        ContactsData customer;
        boolean isExist = false;
        try {
            // Only presence matters: the first row with this cid is fetched and then discarded.
            customer = db.findFirst(Selector.from(ContactsData.class).where("cid", "=", cid));
            if (customer != null) {
                isExist = true;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        return isExist;
    }

    public ContactsData customerFetchByCid(int cid) {
        ContactsData customer = null;
        try {
            customer = db.findFirst(Selector.from(ContactsData.class).where("cid", "=", cid));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return customer;
    }

    public ContactsData customerFetchById(int id) {
        ContactsData customer = null;
        try {
            customer = db.findFirst(Selector.from(ContactsData.class).where("id", "=", id));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return customer;
    }

    public void customerUpdateByCid(ContactsData customer) {
        try {
            // Updates every row whose cid matches the entity's cid, rather than matching on the
            // primary key.
            db.update(customer, WhereBuilder.b("cid", "=", customer.getCid()));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void customerDeleteByCid(int cid) {
        try {
            db.delete(ContactsData.class, WhereBuilder.b("cid", "=", cid));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public List<ContactsData> customerFetchAllByUid(int uid) {
        List<ContactsData> dataList = null;
        try {
            // Keeps only this user's rows whose status equals ContactsData.STATUS_VALIABLE;
            // returns null if the query throws.
            dataList = db.findAll(Selector.from(ContactsData.class).where("user_id", "=", uid).and("status", "=", ContactsData.STATUS_VALIABLE));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return dataList;
    }

}
